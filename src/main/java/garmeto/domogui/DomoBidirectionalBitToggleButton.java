package garmeto.domogui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JToggleButton;
import javax.swing.Timer;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/**
 * A JToggleButton which is bound to a specific bit of an automation memory.<br>
 * 
 * It serves as a general purpose interactive bidirectional bit switch to the automation memory.
 * It has its own update thread (it can be enabled and/or disabled with the setDomoEnabled(..)
 * method), meaning that the button's state will automatically show the bit value !<br>
 * 
 * If and only if it can use the JDDServer UDP protocol to set the state
 * of the remote bit, to read the state and to automatically refresh the button's state.
 * 
 */
public class DomoBidirectionalBitToggleButton extends JToggleButton implements ActionListener, PollingListener, DomoComponent 
{
  private static final long serialVersionUID = -2617596037949027686L;
  // members (datas)
  private boolean domoEnabled = false;
  private int actionBitNumber = 0;
  private boolean actionBitValueWhenOn = true;
  private int remoteMemoryAddress = 0;
  private InetAddress remoteHost;
  private int remotePort;
  private CommUDP comm;
  private int timeout;
  private boolean responding;
  private Semaphore semaphore; // reference to the shared semaphore (NULL if unused)
  private boolean blockingSemaphore; // flag that determines if the semaphore is blocking (if there is one)
  private boolean selfTimed;
  private int refreshMillis; // auto-refresh interval (in milliseconds)
  private Timer timer;
  private Color onColor;
  private Color offColor;
  
  /**
   * Create a new DomoBidirectionalBitToggleButton. Private internal initialization constructor.
   *
   * @param caption The String caption.
   */
  private DomoBidirectionalBitToggleButton(String caption) 
  {
    super(caption);
    try {
      remoteHost = InetAddress.getLocalHost(); // default remote host is localhost
    } catch (UnknownHostException e) {}
    remotePort = CommUDP.PORT_COMM; // default remote port
    comm = new CommUDP();
    timeout = 1000; // default one second timeout
    responding = false; // is the remote host responding or not ?
    semaphore = null; // the thread sync semaphore is null by default
    blockingSemaphore = false; // not blocking by default if the semaphore is not null
    // Both colours start as the current background, so the look does not change until setOnColor
    // or setOffColor is called.
    onColor = offColor = getBackground();
    // default colors (used to reflect the button's "on"/"off" state)
    addActionListener(this); // auto register
  }
  
  /**
   * Create a new self-timed DomoBidirectionalBitToggleButton (with its own refresh thread).
   *
   * @param caption The String caption.
   * @param refreshMillis The auto-refresh interval in milliseconds (must be above 0).
   */
  public DomoBidirectionalBitToggleButton(String caption, int refreshMillis) 
  {
    this(caption);
    selfTimed = true; // has its own refresh thread
    this.refreshMillis = refreshMillis;
    // The timer is created here but only started by setDomoEnabled(true).
    timer = new Timer(refreshMillis, this);
    // register itself because the button will have to be notified about its own period
  }
  
  /**
   * Create a new "polled" DomoBidirectionalBitToggleButton (using another thread and a PollingTimer).
   *
   * @param caption The String caption.
   * @param poller The polling thread's PollingTimer object.
   */
  public DomoBidirectionalBitToggleButton(String caption, PollingTimer poller) 
  {
    this(caption);
    selfTimed = false; // is not using its own refresh thread
    // A polled button has no timer, so setDomoEnabled leaves timer alone in that mode.
    poller.addPollingListener(this); 
    // register to the PollingTimer, in order to automatically get the polling event notifications 
  }
  
  /**
   * Set the bit number (0 to 15) of the automation memory bit to be set and read by this GUI object.
   *
   * @param n The bit number (0 to 15).
   */
  public void setActionBitNumber(int n) { actionBitNumber = n; }
  
  /**
   * Set the value that should be written as the "on" state value.
   *
   * @param b The bit "on" value (default is true).
   */
  public void setActionBitValueWhenOn(boolean b) { actionBitValueWhenOn = b; }

  /**
   * Set the remote memory address to write and read to change and read the remote bit state.
   *
   * @param address The remote memory address.
   */
  public void setRemoteMemoryAddress(int address) { remoteMemoryAddress = address; }

  /**
   * Set the remote host address, which must be specified for the UDP communication.
   * This method attempts to find the internet address of the specified remote host. <br>
   * This method takes a host name or an IP address in a string representation. <br>
   * If it is a valid IP address, then it skips the name resolution step and directly
   * creates an InetAddress instance for that address.
   * According to the Java API spec, only the syntax of the IP address is checked and no reverse
   * DNS lookup is performed.
   *
   * @param host The remote host name (String).
   * @return True if the remote host name was valid.
   */
  public boolean setRemoteHost(String host) 
  {
    try {
      remoteHost = InetAddress.getByName(host);
      return true;
    } catch (UnknownHostException e) {
      return false;
    }
  }

  /**
   * Set the remote host port, which must be specified for the UDP communication.
   *
   * @param port The remote host port.
   */
  public void setRemotePort(int port) { remotePort = port; }

  /**
   * Set the domotic behavior of this GUI object. <br>
   * When false, the DomoBidirectionalBitToggleButton does nothing. <br>
   * When true, the DomoBidirectionalBitToggleButton sets and reads the state of the remote host bit.
   * This is also responsible for starting and stopping the self-timing thread.
   *
   * @param enable True or false.
   */
  public void setDomoEnabled(boolean enable) 
  {
    // The timer is started or stopped only for the self-timed mode; the polled mode has no timer.
    if(selfTimed) { // if this is self-timed
      if(enable) timer.start(); // then, have the timer start auto-refreshing if requested
      else timer.stop(); // if it is disabled, then the thread is stopped (not really needed, but just to help performance)
    }
    domoEnabled = enable;
  }

  /**
   * Refresh the GUI object with the remote bit state.
   * This method reads the remote memory byte holding the bit and sets the button's selection state in
   * function of the parameters : actionBitNumber, actionBitValueWhenOn, etc. 
   */
  private void refresh() 
  {
    // A disabled button does no network traffic, even when the poller keeps calling.
    if(!domoEnabled) return;
    // if we are not allowed to do it, then stop here.
    int remoteAdr = remoteMemoryAddress;
    int remoteBit = actionBitNumber;
    // Bits 8 to 15 live in the next byte, so bit 10 at address 20 becomes bit 2 of byte 21; only
    // one byte is read, and any number above 15 gives a bit past that byte.
    if(remoteBit > 7) {
      remoteAdr++;
      remoteBit -= 8;
    } // adapt the bit parameters for the normal byte R/W mode
    // The semaphore is taken before the exchange and released after the answer is read, so a
    // shared CommUDP answer buffer is not replaced by another component mid-read.
    Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
    // The reply is kept in responding; a failed or short reply leaves the selection state
    // unchanged instead of forcing it off.
    responding = comm.sendCommand(CommProtocol.readMemory(remoteAdr, 1), remoteHost,
        remotePort, timeout);
    // get the first byte
    if(responding && comm.getLastAnswerLength() >= 8) {
      byte[] answer = comm.getLastAnswer(); // retrieve the memory data
      int res = 1;
      res <<= remoteBit;
      // The bit is compared with actionBitValueWhenOn, so an "on" value of false selects the
      // button when the remote bit is 0.
      if(((res & answer[7]) != 0) == actionBitValueWhenOn) setSelected(true); // enabled
      else setSelected(false); // disabled
    }
    // This release runs on every path after the acquire, including a reply that is missing or too
    // short.
    Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
  }

  /**
   * Method called by a PollingTimer to indicate a polling event.
   *
   * @param source The object (instance of PollingTimer) from which the polling event originates.
   * @param timeMillis The current time in milliseconds.
   * @see PollingTimer
   * @see PollingListener
   */
  public void pollingPerformed(Object source, long timeMillis) 
  {
    if(!selfTimed) refresh(); // refresh immediately if it is polled
  }

  /**
   * ActionListener implementation : Called when an action is performed on the object on which
   * addActionListener(..) was called (e.g. when a button is clicked).
   * This method creates (if domotic behavior is enabled) the set-bit or reset-bit command set.
   * And finally, it sends the action to the remote host, using the UDP protocol.
   * If the button is self-timed, this method also makes the call to refresh() when it is requested
   * (upon an internal timer event). 
   *
   * @param e The ActionEvent.
   */
  public void actionPerformed(ActionEvent e) 
  {
    // When disabled, clicks still toggle the local state but nothing is sent, and timer ticks do
    // nothing.
    if(!domoEnabled) return; // if we are not allowed to do it, then stop here.
    if(e.getSource() == this) // is this a DomoBidirectionalBitToggleButton event ?
    { 		
      Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
      int remoteAdr = remoteMemoryAddress;
      int remoteBit = actionBitNumber;
      if(remoteBit > 7) {
        remoteAdr++;
        remoteBit -= 8;
      } // adapt the bit parameters for the normal byte R/W mode
      // isSelected() already holds the new state when a click reaches here; when it differs from
      // actionBitValueWhenOn the bit is reset, otherwise it is set. With the default true,
      // selected sends setBit and deselected sends resetBit.
      if(isSelected() ^ actionBitValueWhenOn) {
		comm.sendCommand(CommProtocol.resetBit(remoteAdr, remoteBit), remoteHost, remotePort, timeout);
	  } else {
		comm.sendCommand(CommProtocol.setBit(remoteAdr, remoteBit), remoteHost, remotePort, timeout);
	  }	  	
      Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
      // The button is recoloured whether or not the send worked; the next refresh puts back the
      // remote state.
      updateAppearance(); // change the look of the button
    } else if(e.getSource() == timer && selfTimed) refresh(); 
    // if it is the refresh timer (and if we are self-timed)
  }

  /**
   * Set the network interface by its address (associated with a local host name or address).
   * This method overrides the setNetworkInterfaceAddress() member function of DomoComponent.
   *
   * @param interfaceAddress The network interface address.
   * @see DomoComponent#setNetworkInterfaceAddress(InetAddress interfaceAddress)
   */
  public void setNetworkInterfaceAddress(InetAddress interfaceAddress) 
  {
    comm.setNetworkInterfaceAddress(interfaceAddress);
  }

  /**
   * Set the socket timeout for the communication.
   *
   * @param t The requested timeout value (in milliseconds).
   */
  public void setTimeout(int t) 
  {
    // Zero or a negative value falls back to 1000 ms instead of being stored.
    if(t > 0) timeout = t; else timeout = 1000; // apply requested value or default value (1000 ms)
  }

  /**
   * Set the synchronization semaphore that is shared among multiple UDP communication threads.
   *
   * @param semaphore The java.util.concurrent.Semaphore object (or null) being used to synchronize the
   * 		multiple threads.
   * @param blockingSemaphore If true, the thread will wait to acquire the semaphore.
   */
  public void setSynchronization(Semaphore semaphore, boolean blockingSemaphore) 
  {
    this.semaphore = semaphore;
    this.blockingSemaphore = blockingSemaphore;
  }

  /**
   * Set the button's state for true of false.
   *
   * @param status Boolean.
   * @see javax.swing.JToggleButton#setSelected(boolean b)
   */
  public void setSelected(boolean status)
  { 
    // Every change of selection, from the user or from refresh(), goes through here so the colour
    // always follows the state.
    super.setSelected(status);
    updateAppearance();
  }

  /**
   * Set the color that reflects the "on" button state.
   *
   * @param c The color.
   */
  public void setOnColor(Color c) 
  {
    onColor = c;
  }

  /**
   * Set the color that reflects the "off" button state.
   *
   * @param c The color.
   */
  public void setOffColor(Color c) 
  {
    offColor = c;
  }

  /**
   * Change the appearance of this GUI object in function of the selection state.
   * This method changes the button's background color to reflect its state.
   */
  private void updateAppearance() 
  {
    this.setBackground(isSelected() ? onColor : offColor);
  }

  /**
   * Return whether the button's domotic state is active or not.  
   * @return False (false) or True (true).
   */ 
  public boolean isDomoEnabled() { return domoEnabled; }
  
  /**
   * Return whether the button's self-timing function is enabled or not.
   * @return False (false) or True (true).
   */ 
  public boolean isSelfTimed() { return selfTimed; }

  /**
   * Return the socket timeout (in ms).
   * @return The current socket timeout (in ms).
   */ 
  public int getTimeout() { return timeout; }

  /**
   * Return if the remote host was responding. 
   * @return The state of the last received message (false or true)
   */ 
  public boolean isResponding() { return responding; }
  
}
