package garmeto.domogui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;

/***********************************************************************************************************************
DomoSlider

This class creates a slider with a label and a spinner that are automatically synchronized (enter a value in the
spinner to move the slider and vice versa). The slider sends new values to a remote memory location whenever it is
moved (and it is enabled).
***********************************************************************************************************************/
public class DomoSlider extends JPanel implements ChangeListener, DomoConstants, DomoComponent {

	/*******************************************************************************************************************
	Attributes
	*******************************************************************************************************************/

	//SUID
	private static final long serialVersionUID = -2617596037949027686L;
	
	//Whether this component is enabled
	private boolean domoEnabled;
		
	//Instance attributes
	private InetAddress remoteHost;
	private int remotePort;
	private int remoteMemoryAddress;
	private int dataType;
	private CommUDP comm;
	private int timeout = 1000;
	
	//Synchronization objects
	private Semaphore semaphore;
	private boolean blockingSemaphore;
	
	//GUI
	private JSlider slider;
	private JSpinner valueSpinner;
	
	/*******************************************************************************************************************
	Constructors
	*******************************************************************************************************************/
	
	public DomoSlider(int orientation, String label, int min, int max, int current){
		//Setup defaults
		domoEnabled = false;
		remoteMemoryAddress = 0;
		try {
			remoteHost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {}
		remotePort = CommUDP.PORT_COMM;
		comm = new CommUDP();
						
		//Create the layout
		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		
		//Determine whether the slider is horizontal or vertical
		boolean vertical = (orientation == JSlider.VERTICAL);
		
		//Add the label
		JLabel l = new JLabel(label);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 0;
		layout.setConstraints(l, constraints);
		this.add(l);
				
		//Add the slider
		slider = new JSlider(orientation, min, max, current);
		slider.addChangeListener(this);
		// Vertical layout stacks label, slider and spinner in column 0; horizontal layout places
		// them side by side in row 0, and the slider takes the extra space along its axis.
		constraints.gridx = vertical ? 0 : 1;
		constraints.gridy = vertical ? 1 : 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = vertical ? 0 : 1;
		constraints.weighty = vertical ? 1 : 0;
		layout.setConstraints(slider, constraints);
		this.add(slider);
		
		//Add the spinner
		valueSpinner = new JSpinner(new SpinnerNumberModel(current, min, max, 1));
		valueSpinner.addChangeListener(this);
		constraints.gridx = vertical ? 0 : 2;
		constraints.gridy = vertical ? 2 : 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 0;
		layout.setConstraints(valueSpinner, constraints);
		this.add(valueSpinner);		
		
		//Setup synchronization to no blocking semaphore
		semaphore = null;
		blockingSemaphore = false;		
	}
	
	public DomoSlider(String label, int min, int max, int current){
		this(JSlider.VERTICAL, label, min, max, current);		
	}
		
	/*******************************************************************************************************************
	Interface methods
	*******************************************************************************************************************/
	
	public void setDataType(int dataType){
		this.dataType = dataType;
	}
	
	public void setRemoteMemoryAddress(int address){
		remoteMemoryAddress = address;
	}
	
	public boolean setRemoteHost(String host){
		try {
			remoteHost = InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	public void setRemotePort(int port){
		remotePort = port;
	}
	
	public void setDomoEnabled(boolean enable){
		domoEnabled = enable;
	}
	
	public boolean isDomoEnabled(){
		return domoEnabled;
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		//The user changed the slider or the spinner value
		if(e.getSource() == slider)
			valueSpinner.setValue(slider.getValue());
		else
			slider.setValue((Integer)valueSpinner.getValue());
		
		//Should this component send new slider values?
		if(domoEnabled == false)
			return;
		
		//Encode the value according to the data type
		byte[] outputData = null;
		// Types 1-2 send one byte, 3-4 a little-endian word, 5-6 a big-endian word; unknown types
		// fall back to one byte.
		switch(dataType){
		case DATA_TYPE_SIGNED_BYTE:
		case DATA_TYPE_UNSIGNED_BYTE:
			outputData = Utility.byteData(slider.getValue());
			break;
		case DATA_TYPE_SIGNED_WORD_LE:
		case DATA_TYPE_UNSIGNED_WORD_LE:
			outputData = Utility.wordDataLE(slider.getValue());
			break;
		case DATA_TYPE_SIGNED_WORD_BE:
		case DATA_TYPE_UNSIGNED_WORD_BE:
			outputData = Utility.wordDataBE(slider.getValue());
			break;
		default:
			outputData = Utility.byteData(slider.getValue());
			break;
		}
		
		//Synchronize if needed
		Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);

		//Send the write command
		comm.sendCommand(CommProtocol.writeMemory(remoteMemoryAddress, outputData), remoteHost, remotePort, timeout);
			
		//End synchronization if needed
		Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
	}
	
	/*******************************************************************************************************************
	Communication methods
	*******************************************************************************************************************/
	
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress){
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}
	
	/*******************************************************************************************************************
	getTimeout()
	
	Getter method for the maximum amount of time the UI should wait for a reply before displaying an error condition.
	@return 	Maximum number of milliseconds to wait for a reply to be received 
	*******************************************************************************************************************/
	
	public int getTimeout(){
		return timeout;
	}
	
	/*******************************************************************************************************************
	setTimeout()
	
	Sets the maximum amount of time the UI should wait for a reply before displaying an error condition.
	@param newTimeout 	Maximum number of milliseconds to wait for a reply to be received 
	*******************************************************************************************************************/
	
	public void setTimeout(int newTimeout){
		if(newTimeout > 0)
			timeout = newTimeout;
		else
			timeout = 1000;
	}
	
	/*******************************************************************************************************************
	setSynchronization(Semaphore semaphore, boolean blockingSemaphore)
	
	Sets the Semaphore acquired around each communication with the board.
	
	@param semaphore			The Semaphore to be used for synchronization (or null for none)
	@param blockingSemaphore	Flag passed along with the Semaphore when acquiring and releasing it
	*******************************************************************************************************************/
	
	public void setSynchronization(Semaphore semaphore, boolean blockingSemaphore){
		this.semaphore = semaphore;
		this.blockingSemaphore = blockingSemaphore;
	}
}
