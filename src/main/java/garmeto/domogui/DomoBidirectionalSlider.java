package garmeto.domogui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/**
 * A JPanel that is made of a JLabel associated with a JSlider and a JSpinner. 
 * It is bound to a specific automation memory variable.<br>
 * 
 * It serves as a general purpose interactive bidirectional slider or spinner to the automation memory.
 * It has its own update thread (it can be enabled and/or disabled with the setDomoEnabled(..)
 * method), meaning that the slider's or spinner state will automatically show the variable value !<br>
 * 
 * If and only if it can use the JDDServer UDP protocol to set the state
 * of the remote variable, to read the state and to automatically refresh the slider or spinner.<br>
 *
 * To work properly the memory variable has to be in the the automation memory on the remote host.
 * Another very important condition is that the remote host variable is defined with the same type 
 * as the dataType parameter of this object.<br>
 *
 * The read and set operations are kept in sync with the slider and spinner when needed.
 *
 * 
 */
public class DomoBidirectionalSlider extends JPanel implements ChangeListener, DomoConstants,
    PollingListener, ActionListener, DomoComponent 
{
  private static final long serialVersionUID = -2617596037949027686L;
  // members (datas)
  private boolean domoEnabled;
  private int dataType;
  private int remoteMemoryAddress;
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
  private JSlider slider;
  private JSpinner valueSpinner;
  
  /**
   * Create a new DomoBidirectionalSlider. Private constructor used to initialize the common part of all the other constructors.
   *
   * @param orientation The orientation of the component (JSlider.HORIZONTAL or JSlider.VERTICAL).
   * @param caption The String caption.
   * @param minValue The minimum value for the JSlider.
   * @param maxValue The maximum value for the JSlider.
   * @param currentValue The initial value shown by the JSlider and the JSpinner.
   */
  private DomoBidirectionalSlider(int orientation, String caption, int minValue, int maxValue, int currentValue)
  {
    // An unsigned single byte suits the default slider range.
    dataType = DATA_TYPE_UNSIGNED_BYTE; // default data type for this object
    domoEnabled = false;
    remoteMemoryAddress = 0;
    try {
      remoteHost = InetAddress.getLocalHost(); // default remote host is localhost
    } catch (UnknownHostException e) {}
    remotePort = CommUDP.PORT_COMM; // default remote port
    comm = new CommUDP();
    timeout = 1000; // default one second timeout
    responding = false; // is the remote host responding or not ?
    semaphore = null; // the thread sync semaphore is null by default
    blockingSemaphore = false; // not blocking by default if the semaphore is not null
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    boolean vertical = (orientation == JSlider.VERTICAL);
    JLabel l = new JLabel(caption); // the label is positionned first
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
    layout.setConstraints(l, constraints);
		add(l);

    slider = new JSlider(orientation, minValue, maxValue, currentValue);
    // Both the slider and the spinner report to stateChanged, which keeps the two in step.
    slider.addChangeListener(this); // These two components are tightly coupled: 
    // this is the slider that calls the ChangeListener function stateChanged(changeEvent)
    constraints.gridx = vertical?0:1;
		constraints.gridy = vertical?1:0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = vertical?0.0:1.0;
		constraints.weighty = vertical?1.0:0.0;
    layout.setConstraints(slider, constraints);
		add(slider); // then, the slider     
    
    // The spinner uses the same limits as the slider, so a value one accepts the other accepts
    // too.
    valueSpinner = new JSpinner(new SpinnerNumberModel(currentValue, minValue, maxValue, 1)); // default is with a step of 1
    valueSpinner.addChangeListener(this);
    constraints.gridx = vertical?0:2;
		constraints.gridy = vertical?2:0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
    layout.setConstraints(valueSpinner, constraints);
		add(valueSpinner); // then, the spinner     
    
  }
  
  /**
   * Create a new self-timed DomoBidirectionalSlider (with its own refresh thread).
   *
   * @param orientation The orientation of the component (JSlider.HORIZONTAL or JSlider.VERTICAL).
   * @param caption The String caption.
   * @param minValue The minimum value for the JSlider.
   * @param maxValue The maximum value for the JSlider.
   * @param currentValue The initial value shown by the JSlider and the JSpinner.
   * @param refreshMillis The auto-refresh interval in milliseconds (must be above 0).
   */
  public DomoBidirectionalSlider(int orientation, String caption, 
      int minValue, int maxValue, int currentValue, int refreshMillis)
  {
    this(orientation, caption, minValue, maxValue, currentValue);
    selfTimed = true; // has its own refresh thread
    this.refreshMillis = refreshMillis;
    timer = new Timer(refreshMillis, this);
    // register itself because the slider will have to be notified about its own period, see actionPerformed()
  }
  
  /**
   * Create a new "polled" DomoBidirectionalSlider (using another thread and a PollingTimer).
   *
   * @param orientation The orientation of the component (JSlider.HORIZONTAL or JSlider.VERTICAL).
   * @param caption The String caption.
   * @param minValue The minimum value for the JSlider.
   * @param maxValue The maximum value for the JSlider.
   * @param currentValue The initial value shown by the JSlider and the JSpinner.
   * @param poller The polling thread's PollingTimer object.
   */
  public DomoBidirectionalSlider(int orientation, String caption, int minValue, int maxValue, int currentValue, PollingTimer poller) 
  {
    this(orientation, caption, minValue, maxValue, currentValue);
    selfTimed = false; // is not using its own refresh thread
    poller.addPollingListener(this); 
    // register to the PollingTimer, in order to automatically get the polling event notifications 
  }
  
  /**
   * Create a new self-timed DomoBidirectionalSlider (with its own refresh thread).
   *
   * @param caption The String caption.
   * @param minValue The minimum value for the JSlider.
   * @param maxValue The maximum value for the JSlider.
   * @param currentValue The initial value shown by the JSlider and the JSpinner.
   * @param refreshMillis The auto-refresh interval in milliseconds (must be above 0).
   */
  public DomoBidirectionalSlider(String caption, int minValue, int maxValue, int currentValue, int refreshMillis)
  {
    // Constructors without an orientation give a vertical slider.
    this(JSlider.VERTICAL, caption, minValue, maxValue, currentValue, refreshMillis);
  }
  
  /**
   * Create a new "polled" DomoBidirectionalSlider (using another thread and a PollingTimer).
   *
   * @param caption The String caption.
   * @param minValue The minimum value for the JSlider.
   * @param maxValue The maximum value for the JSlider.
   * @param currentValue The initial value shown by the JSlider and the JSpinner.
   * @param poller The polling thread's PollingTimer object.
   */
  public DomoBidirectionalSlider(String caption, int minValue, int maxValue, int currentValue, PollingTimer poller) 
  {
    this(JSlider.VERTICAL, caption, minValue, maxValue, currentValue, poller);
  }
  
  /**
   * Set the type of the data that reside in the automation memory.
   *
   * @param dataType Data type (see class constants).
   */
  public void setDataType(int dataType) { this.dataType = dataType; }

  /**
   * Set the remote memory address to write and read to set and read the remote variable.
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
   * When false, the DomoBidirectionalSlider does nothing. <br>
   * When true, the DomoBidirectionalSlider writes and reads the remote host variable.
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
   * Returns whether the domotic behavior is enabled or not. 
   * @return False (false) or True (true).
   */ 
  public boolean isDomoEnabled() { return domoEnabled; }
  
  /**
   * ChangeListener implementation : Called when the slider value is changed, in order to set the
   * equivalent state of the spinner or vice-versa.<br>
   * This also writes the corresponding values in the remote automation memory, if the domoEnabled flag is true.
   * IMPORTANT : it takes into account the different data type...
   * 
   * @see javax.swing.event.ChangeListener#stateChanged( javax.swing.event.ChangeEvent)
   */
  public void stateChanged(ChangeEvent e) {
    if(e.getSource() == slider) { // if this was a slider change
      // Setting the spinner fires stateChanged again, and that call sets the slider to the same
      // value; JSlider does not fire for an unchanged value, so the pair stops after one round
      // instead of looping.
      valueSpinner.setValue(slider.getValue()); // then set the new spinner's value
    } else { // if this was a spinner change
      slider.setValue((Integer) valueSpinner.getValue()); // then set the new slider's value
    }
    // The slider and spinner stay in step even when disabled; only the remote write is skipped.
    if(!domoEnabled) return; // if we are not allowed to do it, then stop here.
    // create the data array depending on the requested data type
    byte[] outputData = null;
    // Types 1 and 2 write one byte, 3 and 4 two bytes little endian, 5 and 6 two bytes big endian;
    // the signed and unsigned kinds of each size share an encoder because the bit pattern is the
    // same.
    switch(dataType) {
      case DATA_TYPE_SIGNED_BYTE:
      case DATA_TYPE_UNSIGNED_BYTE: outputData = Utility.byteData(slider.getValue());
        break;
      case DATA_TYPE_SIGNED_WORD_LE:
      case DATA_TYPE_UNSIGNED_WORD_LE: outputData = Utility.wordDataLE(slider.getValue());
        break;
      case DATA_TYPE_SIGNED_WORD_BE:
      case DATA_TYPE_UNSIGNED_WORD_BE: outputData = Utility.wordDataBE(slider.getValue());
        break;
      // Any unknown data type is written as a single byte.
      default: outputData = Utility.byteData(slider.getValue());
    }
    Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
    // The slider value is written on every change event, so dragging sends one write per step.
    comm.sendCommand(CommProtocol.writeMemory(remoteMemoryAddress, outputData), remoteHost, remotePort, timeout);
    Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
  }

  /**
   * Refresh the GUI object with the remote variable value.<br>
   * This method reads the remote memory and sets the slider's value (and thus the spinner's)
   * from the data read.<br> 
   * IMPORTANT : it takes into account the different data type...
   */
  private void refresh() 
  {
    if(!domoEnabled) return; // if we are not allowed to do it, then stop here.
    boolean valid = false;
    int newValue = 0;
    
    // One acquire covers the whole switch, and the release after it runs whatever the case.
    Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
    switch(dataType) {
      case DATA_TYPE_SIGNED_BYTE: 
        responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1), remoteHost,
          remotePort, timeout); // get the first byte
        // Here, unlike the bit classes, the length is checked without first testing responding;
        // the result is dropped below when responding is false.
        if(comm.getLastAnswerLength() >= 8) {
          byte[] answer = comm.getLastAnswer();
          // Byte 7 is used as a signed byte, so 0xFF gives -1.
          newValue = answer[7] ; // signed 8-bit (default conversion)
          valid = true;
        }
        break;
      case DATA_TYPE_UNSIGNED_BYTE:
        responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1), remoteHost,
          remotePort, timeout); // get the first byte
        if(comm.getLastAnswerLength() >= 8) {
          byte[] answer = comm.getLastAnswer();
          // Adding 256 to a negative byte gives the unsigned value: 0xFF becomes 255.
          newValue = (answer[7] < 0) ? answer[7] + 256 : answer[7]; // convert to unsigned 8-bit
          valid = true;
        }
        break;
      case DATA_TYPE_SIGNED_WORD_LE:
        responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost,
          remotePort, timeout); // get the first two bytes
        if(comm.getLastAnswerLength() >= 9) {
          byte[] answer = comm.getLastAnswer();
          // The second byte (offset 8) is the high byte: 0x34 at 7 and 0x12 at 8 give 0x1234.
          int res = (answer[8] < 0) ? answer[8] + 256 : answer[8];
          res <<= 8;
          res |= (answer[7] < 0) ? answer[7] + 256 : answer[7]; // convert each byte to unsigned
          // Bit 15 set means a negative 16-bit value: 0xFFFE minus 65536 gives -2.
          if((res & 0x8000) != 0) res = res - 65536; // sign-extend the 16-bit value
          // and bind the 2 bytes (little endian)
          newValue = res;
          valid = true;
        }
        break;
      case DATA_TYPE_UNSIGNED_WORD_LE: 
        responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost,
          remotePort, timeout); // get the first two bytes
        if(comm.getLastAnswerLength() >= 9) {
          byte[] answer = comm.getLastAnswer();
          // Same byte order as case 3 without sign extension, so 0xFFFE stays 65534.
          int res = (answer[8] < 0) ? answer[8] + 256 : answer[8];
          res <<= 8;
          res |= (answer[7] < 0) ? answer[7] + 256 : answer[7]; 
          newValue = res; // and bind the 2 bytes (little endian)
          valid = true;
        }
        break;
      case DATA_TYPE_SIGNED_WORD_BE:
        responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost,
          remotePort, timeout); // get the first two bytes
        if(comm.getLastAnswerLength() >= 9) {
          byte[] answer = comm.getLastAnswer();
          // Here offset 7 is the high byte: 0x12 at 7 and 0x34 at 8 give 0x1234.
          int res = (answer[7] < 0) ? answer[7] + 256 : answer[7];
          res <<= 8;
          res |= (answer[8] < 0) ? answer[8] + 256 : answer[8]; // convert each byte to unsigned 8-bit
          if((res & 0x8000) != 0) res = res - 65536; // sign-extend the 16-bit value
          // and bind the 2 bytes (big endian)
          newValue = res;
          valid = true;
        }
        break;
      case DATA_TYPE_UNSIGNED_WORD_BE: 
        responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 2), remoteHost,
          remotePort, timeout); // get the first two bytes
        if(comm.getLastAnswerLength() >= 9) {
          byte[] answer = comm.getLastAnswer();
          // Big endian without sign extension, range 0 to 65535.
          int res = (answer[7] < 0) ? answer[7] + 256 : answer[7]; // convert each byte to unsigned 8-bit
          res <<= 8;
          res |= (answer[8] < 0) ? answer[8] + 256 : answer[8]; 
          newValue = res; // and bind the 2 bytes (big endian)
          valid = true;
        }
    }
    
    Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
    
    // Both checks are needed: a reply may be too short for the type, and a failed send may leave
    // an old answer in the buffer.
    if(!responding || !valid) return;
    // if invalid stuff..
    // A value the slider cannot show is left alone: the slider would clamp it and write the
    // clamped value back over the remote variable.
    if(newValue < slider.getMinimum() || newValue > slider.getMaximum()) return;
    // set the right position on the slider and the spinner
    slider.setValue(newValue);
    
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
    // Only the self-timed timer is registered here, so the source is not checked.
    if(selfTimed) refresh(); // refresh immediately if it is an auto-refresh timer
  }

  /**
   * Inquires about whether this is self-timed or not.
   * @return False (false) or True (true).
   */
  public boolean isSelfTimed() { return selfTimed; }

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
   * Return if the remote host was responding. 
   * @return The state of the last received message (false or true)
   */ 
  public boolean isResponding() { return responding; }
  
}
