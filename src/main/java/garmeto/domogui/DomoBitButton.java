package garmeto.domogui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;

/**
 * A JButton which is bound to a specific bit of an automation memory:
 * It serves as a general purpose interactive switch to the automation memory.
 * If and only if it can use the JDDServer UDP protocol to set the state
 * of the remote bit.
 * 
 */
public class DomoBitButton extends JButton implements ActionListener, DomoComponent 
{
  private static final long serialVersionUID = -2617596037949027686L;
  // members (datas)
  private boolean domoEnabled = false;
  private boolean actionBitValue = false;
  private int actionBitNumber = 0;
  private int remoteMemoryAddress = 0;
  private InetAddress remoteHost;
  private int remotePort;
  private CommUDP comm;
  private int timeout;
  private Semaphore semaphore; // reference to the shared semaphore (NULL if unused)
  private boolean blockingSemaphore; // flag that determines if the semaphore is blocking (if there is one)
  
  /**
   * Create a new DomoBitButton.
   *
   * @param caption The String caption.
   */
  public DomoBitButton(String caption) 
  {
    super(caption);
    try {
      remoteHost = InetAddress.getLocalHost(); // default remote host is localhost
    } catch (UnknownHostException e) {}
    remotePort = CommUDP.PORT_COMM; // default remote port
    comm = new CommUDP();
    timeout = 1000; // default one second timeout
    semaphore = null; // the thread sync semaphore is null by default
    blockingSemaphore = false; // not blocking by default if the semaphore is not null
    // The button listens to itself, so each click reaches actionPerformed.
    addActionListener(this); // auto register
  }
  
  /**
   * Set the bit number (0 to 15) of the automation memory bit to be pushed and reset by this GUI object.
   *
   * @param n The bit number (0 to 15).
   */
  public void setActionBitNumber(int n) { actionBitNumber = n; }
  
  /**
   * Set whether the bit is set to TRUE or FALSE.
   *
   * @param b The bit value (default is false).
   */
  public void setActionBitValue(boolean b) { actionBitValue = b; }

  /**
   * Set the remote memory address to write to change the remote bit state.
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
   * Set the domotic behavior of this GUI object.
   * When false, the DomoBitButton does nothing. <br>
   * When true, the DomoBitButton sets the state of the remote host bit.
   *
   * @param enable True or false.
   */
  public void setDomoEnabled(boolean enable) 
  {
    domoEnabled = enable;
  }
  
  /**
   * Returns whether the domotic behavior is enabled or not. 
   * @return False (false) or True (true).
   */ 
  public boolean isDomoEnabled() { return domoEnabled; }
  
  /**
   * ActionListener implementation : Called when an action is performed on the object on which
   * addActionListener(..) was called (e.g. when a button is clicked).
   * This method creates (if domotic behavior is enabled) the set-bit or reset-bit command set.
   * And finally, it sends the action to the remote host, using the UDP protocol.
   *
   * @param e The ActionEvent.
   */
  public void actionPerformed(ActionEvent e) 
  {
    // When disabled, clicks are ignored and nothing is sent.
    if(!domoEnabled) return; // if we are not allowed to do it, then stop here.
    // The semaphore is held only while the one command goes out, and the reply is not checked.
    Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
    // Each click sends the fixed actionBitValue, so a click always forces the bit to one state and
    // never toggles it.
    if(actionBitValue) comm.sendCommand(CommProtocol.setBit(remoteMemoryAddress, actionBitNumber), remoteHost, remotePort, timeout);
    else comm.sendCommand(CommProtocol.resetBit(remoteMemoryAddress, actionBitNumber), remoteHost, remotePort, timeout);
    Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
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
   * Return the socket timeout (in ms).
   * @return The current socket timeout (in ms).
   */ 
  public int getTimeout() { return timeout; }

  /**
   * Set the socket timeout for the communication.
   *
   * @param t The requested timeout value (in milliseconds).
   */
  public void setTimeout(int t) 
  {
    // Zero or a negative value falls back to 1000 ms.
    if(t > 0) timeout = t; else timeout = 1000; // apply requested value or default value (1000 ms)
  }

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
  
}
