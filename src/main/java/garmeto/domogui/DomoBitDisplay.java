package garmeto.domogui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JLabel;
import javax.swing.Timer;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/**
 * A JLabel which is bound to a specific bit of an automation memory.
 * It displays the state of the remote bit with its background color,
 * if and only if it can use the JDDServer UDP protocol to read the state of the remote bit.<br>
 * 
 * This is a particular implementation of the polling interface. To use this interface,
 * instantiate the constructor, specifying a self-timed approach, or the PollingTimer approach.<br>
 * Notice that this DomoBitDisplay object is also an ActionListener that receives
 * actionPerformed messages from its refresh timer.
 * 
 */
public class DomoBitDisplay extends JLabel implements ActionListener, DomoConstants, PollingListener, DomoComponent 
{
  private static final long serialVersionUID = -2617596037949027686L;
  // members (datas)
  private boolean domoEnabled;
  private int bitNumber;
  private int remoteMemoryAddress;
  private InetAddress remoteHost;
  private int remotePort;
  private CommUDP comm;
  private int timeout;
  private boolean responding;
  private Semaphore semaphore; // reference to the shared semaphore (NULL if unused)
  private boolean blockingSemaphore; // flag that determines if the semaphore is blocking (if there is one)
  private boolean selfTimed; // is using its own refresh thread
  private int refreshMillis; // auto-refresh interval (in milliseconds)
  private Timer timer;
  private Color m_onColor;
  private Color m_offColor;
  
  /**
   * Create a new DomoBitDisplay. Private constructor used to initialize the common part
   * of all the other constructors.
   *
   * @param label The String label.
   * @param onColor The background color when the bit is in the "on" state.
   * @param offColor The background color when the bit is in the "off" state.
   */
  private DomoBitDisplay(String label, Color onColor, Color offColor)
  {
    super(label, JLabel.CENTER);
	m_onColor = onColor;
	m_offColor = offColor;
    timeout = 1000; // default one second timeout
    domoEnabled = false;
    remoteMemoryAddress = 0;
    try {
      remoteHost = InetAddress.getLocalHost();
      // default remote host is localhost
    } catch (UnknownHostException e) {}
    remotePort = CommUDP.PORT_COMM; // default
    // remote port
    comm = new CommUDP();
    semaphore = null; // the thread sync semaphore is null by default
    blockingSemaphore = false; // not blocking by default if the semaphore is not null
  }
  
  /**
   * Create a new self-timed DomoBitDisplay (with its own refresh thread).
   *
   * @param label The String label.
   * @param onColor The background color when the bit is in the "on" state.
   * @param offColor The background color when the bit is in the "off" state.
   * @param refreshMillis The auto-refresh interval in milliseconds (must be above 0).
   */
  public DomoBitDisplay(String label, Color onColor, Color offColor,
						int refreshMillis)
  {
    this(label, onColor, offColor);
    selfTimed = true; // has its own refresh thread
    this.refreshMillis = refreshMillis;
    // The timer ticks only after setDomoEnabled(true) starts it.
    timer = new Timer(refreshMillis, this);
    // register itself because the display will have to be notified about its own period
  }
  
  /**
   * Create a new "polled" DomoBitDisplay (using another thread and a PollingTimer).
   *
   * @param label The String label.
   * @param onColor The background color when the bit is in the "on" state.
   * @param offColor The background color when the bit is in the "off" state.
   * @param poller The polling thread's PollingTimer object.
   */
  public DomoBitDisplay(String label, Color onColor, Color offColor,
						PollingTimer poller)
  {
    this(label, onColor, offColor);
    selfTimed = false; // is not using its own refresh thread
    poller.addPollingListener(this); 
    // register to the PollingTimer, in order to automatically get the polling event notifications 
  }
  
  /**
   * Set the bit number (0 to 15) of the automation memory bit to be displayed by this GUI object.
   *
   * @param n The bit number (0 to 15).
   */
  public void setBitNumber(int n) { bitNumber = n; }
  
  /**
   * Set the remote memory address to read to get the remote bit state.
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
   * When false, the DomoBitDisplay does nothing. <br>
   * When true, the DomoBitDisplay reads the state of the remote host bit and displays its color
   * depending on the current state.
   * This is also responsible for starting and stopping the self-timing thread.
   *
   * @param enable True or false.
   */
  public void setDomoEnabled(boolean enable) 
  {
    if(selfTimed) {  // if this is self-timed
      if(enable) timer.start(); // then, have the timer start auto-refreshing if requested
      else timer.stop(); // if it is disabled, then the thread is stopped (not really needed, but just to help performance)
    }
    domoEnabled = enable;
  }
  
  /**
   * Check whether the domotic behavior is enabled or not. 
   *
   * @return False (false) or True (true).
   */
  public boolean isDomoEnabled() { return domoEnabled; }
  
  /**
   * Refresh the GUI object with the remote bit state.
   * This method reads the remote memory byte holding the bit and sets the background color
   * to the "on" or "off" color depending on the bit value.
   */
  private void refresh() 
  {
    if(!domoEnabled) return; // if we are not allowed to do it, then stop here.
    int remoteAdr = remoteMemoryAddress;
    int remoteBit = bitNumber;
    // Bits 8 to 15 are taken from the next byte, as bit 12 at address 4 becomes bit 4 of byte 5;
    // only one byte is read.
    if(remoteBit > 7) {
      remoteAdr++;
      remoteBit -= 8;
    } // adapt the bit parameters for the normal byte R/W mode
    Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
    responding = comm.sendCommand(CommProtocol.readMemory(remoteAdr, 1), remoteHost,
        remotePort, timeout);
    // get the first byte
    if(responding && comm.getLastAnswerLength() >= 8) {
      byte[] answer = comm.getLastAnswer();
      int res = 1;
      res <<= remoteBit;
      // A set bit shows m_onColor; there is no inverted "on" value as in the toggle button.
      if((res & answer[7]) !=0 ) {
      	// enabled
      	setBackground(m_onColor);
	  } else {
	  	setBackground(m_offColor);
	  }
      // JLabel is transparent by default, so without setOpaque the background colour would not be
      // drawn; it is only set after the first good reply.
      setOpaque(true);
    }
    // The release runs whether or not the answer was used.
    Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
  }
  
  /**
   * Convert a raw bit value to the text to display.
   *
   * @param bitValue The raw value of the bit in the automation memory.
   * @return The text representation.
   */
  protected String getDisplayValue(int bitValue) 
  {
    // Subclasses change the shown number by overriding calculateDisplayValue; refresh() here sets
    // only the colour and never calls these.
    return Integer.toString(calculateDisplayValue(bitValue));
  }
    
  /**
   * Calculate the numerical value of the bit value to display.
   * @param bitValue The raw value of the bit in the automation memory.
   * @return The value to display in the text area.
   */
  protected int calculateDisplayValue(int bitValue) 
  {
    return bitValue;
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
   * Called when an action is performed by the timer.
   *
   * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
   */
  public void actionPerformed(ActionEvent e) 
  {
    // Only this display's own timer is registered, so the source is not checked.
    if(selfTimed) refresh(); // refresh immediately if it is self-timed
  }
  
  /**
   * Inquire whether this is self-timed or not.
   */
  public boolean isSelfTimed() { return selfTimed; }
  
  /**
   * Set the socket timeout used for the communication.
   *
   * @param t The requested timeout value (in milliseconds).
   */
  public void setTimeout(int t) 
  {
    // Zero or a negative value falls back to 1000 ms.
    if(t > 0) timeout = t; else timeout = 1000; // default one second timeout
  }
  
  /**
   * Get the current timeout.
   *
   * @return The current socket timeout (in ms).
   */
  public int getTimeout() { return timeout; }
  
  /**
   * Set the synchronization semaphore that is shared among multiple UDP communication threads.
   *
   * @param semaphore The <code>java.util.concurrent.Semaphore</code> object (or <code>null</code>) being used to synchronize the
   * 		multiple threads.
   * @param blockingSemaphore If true, the thread will wait to acquire the semaphore.
   */
  public void setSynchronization(Semaphore semaphore, boolean blockingSemaphore) 
  {
    this.semaphore = semaphore;
    this.blockingSemaphore = blockingSemaphore;
  }
  
  /**
   * Access the last responding state (whether the remote host was responding).
   *
   * @return The state of the last received message (false or true)
   */
  public boolean isResponding() { return responding; }
  
}
