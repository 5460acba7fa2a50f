package garmeto.domogui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.Utility;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/**
	Class that wraps a integer datatype for use in diagnosis applications
	The class does the polling itself and the component can be forced to respond
	As a polling listener
*/
public class DomoDiagDisplay 
	extends JPanel 
	implements ActionListener, DomoConstants, PollingListener, DomoComponent
{
	private static final long serialVersionUID = -2617596037949027686L;
		
	//flag indicating if the remote procedure can be called the moment
	private boolean domoEnabled = false;
	
	//the address to where the component is connected
	private InetAddress remoteHost;
	
	//port at DomoServer
	private int remotePort;
	
	private int remoteMemoryAddress = 0;
	
	/**
	 * Selects the decoding: 1 signed byte, 2 unsigned byte, 3 and 4 signed and unsigned 16 bit
	 * little endian, 5 and 6 the same in big endian. For any other value refresh sends nothing and
	 * Write ignores the input.
	 */
	private int displayDataType;
	
	//the communication object
	private CommUDP comm;
	
	//time to wait for a response
	private int timeout = 1000;
	
	//responding status
	private boolean responding;
	
	//semaphore
	private Semaphore semaphore;
	/**
	 * Passed with the semaphore to the Utility acquire and release calls; the semaphore is null
	 * until setSynchronization is called.
	 */
	private boolean blockingSemaphore;
	
	private boolean selfTimed;
	
	//refresh rate, set only at creation time
	private int refreshMillis;
    private Timer timer;
    
    private JTextField dataTextField;
	private JCheckBox pollCheckBox;
	private JButton writeValueButton;
	
	//CONSTRUCTOR
	public DomoDiagDisplay(String label){
		try{ 
			remoteHost = InetAddress.getLocalHost();
			
		}catch(UnknownHostException e){
		}		
		remotePort = CommUDP.PORT_COMM;
		comm = new CommUDP();
		responding = false;
		semaphore = null;
		blockingSemaphore = false;
		
		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
    	setLayout(layout);
    	    	
    	//LABEL
    	JLabel l = new JLabel(label);
    	
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;   
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		layout.setConstraints(l, constraints);
		add(l);
	   		
    	//TEXTFIELD
    	dataTextField = new JTextField(6);
    	dataTextField.setEditable(true);
    	
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;   
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		layout.setConstraints(dataTextField, constraints);
		add(dataTextField);
    	
		//CHECKBOX, POLLING
    	pollCheckBox = new JCheckBox("Read", false);
    	pollCheckBox.addActionListener(this);    	
    	
		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.gridwidth = 1;   
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		layout.setConstraints(pollCheckBox, constraints);
		add(pollCheckBox);
        	
		//WRITE BUTTON
		writeValueButton = new JButton("Write");
		writeValueButton.addActionListener(this);
		    	
		constraints.gridx = 3;
		constraints.gridy = 0;
		constraints.gridwidth = 1;    	
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		layout.setConstraints(writeValueButton, constraints);
		add(writeValueButton);
	}
	
	// refreshMillis
	public DomoDiagDisplay(String label, int refreshMillis){
		this(label);
		
		selfTimed = true;
		
		// REFRESH TIMER
		this.refreshMillis = refreshMillis;
        timer = new Timer(this.refreshMillis, this);
	}
	
	// PollingListener
	public DomoDiagDisplay(String label, PollingTimer poller){
		this(label);

		selfTimed = false;
		
		// add associated component as PollingListener
		poller.addPollingListener(this);
	}
	
	public void setDisplayDataType(int dataType){
		displayDataType = dataType;
	}

	//Memory address
	public void setRemoteMemoryAddress(int address){
		remoteMemoryAddress = address;
	}
	
	//return true when no error
	public boolean setRemoteHost(String host){
		try{ 
			remoteHost = InetAddress.getByName(host);
			return true;	
		}catch(UnknownHostException e){
			return false;
		}
	}
	
	public void setRemotePort(int port){
		remotePort = port;
	}	
	
	public void setDomoEnabled(boolean enable){
		// if selftimed, start or stop polling timer
		if(selfTimed){
			if(enable) timer.start();
			else timer.stop();
		}
		domoEnabled = enable;
	}
	
	public boolean isDomoEnabled(){
		return domoEnabled;
	}
	
    private void refresh(){
    	// Reads only while enabled and while the Read box is ticked, in both timing modes.
    	if(!domoEnabled || !pollCheckBox.isSelected()) return;
    	
    	// The release comes after the switch, so no path between acquire and release may return
    	// early, including an unknown data type.
    	Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
    		
        switch(displayDataType){
		case DATA_TYPE_SIGNED_BYTE: //signed byte
	        //the data byte is at index 7 of the answer
	        byte[] answer1;
	        
	    	//read the remote value using the comm class
	        responding = comm.sendCommand(
	        	CommProtocol.readMemory(remoteMemoryAddress, 1),
	            remoteHost, remotePort, timeout);
	        // The data byte is at index 7, so at least 8 bytes are needed; otherwise the text
	        // field keeps its old value.
	        if(comm.getLastAnswerLength() >= 8){
	            answer1 = comm.getLastAnswer();
	            dataTextField.setText(Byte.toString(answer1[7]));
	        }
			break;
		case DATA_TYPE_UNSIGNED_BYTE: //unsigned byte
	        //the data byte is at index 7 of the answer
	        byte[] answer2;
	        
	    	//read the remote value using the comm class
	        responding = comm.sendCommand(
	        	CommProtocol.readMemory(remoteMemoryAddress, 1),
	            remoteHost, remotePort, timeout);
	        if(comm.getLastAnswerLength() >= 8){
	            answer2 = comm.getLastAnswer();
	            // The byte is shown as 0..255, for example 0xFD (-3 as a byte) shows 253.
	            dataTextField.setText(Integer.toString(
	            	answer2[7] < 0 ? answer2[7] + 256 : answer2[7]));
	        }
			break;
		case DATA_TYPE_SIGNED_WORD_LE: //signed 16 bit, little endian
	        //the data bytes are at index 7 and 8 of the answer
	        byte[] answer3;
	        
	    	//read the remote value using the comm class
	        responding = comm.sendCommand(
	        	CommProtocol.readMemory(remoteMemoryAddress, 2),
	            remoteHost, remotePort, timeout);
	        
	        // Two data bytes at indexes 7 and 8 need an answer of at least 9 bytes.
	        if(comm.getLastAnswerLength() >= 9){
	            answer3 = comm.getLastAnswer();
	            
	            //combine the 2 data bytes as unsigned, then apply the sign
	            int res = answer3[8] < 0 ? answer3[8] + 256 : answer3[8];
	            res <<= 8;
	            res |= answer3[7] < 0 ? answer3[7] + 256 : answer3[7];
	            
	            // Sign from bit 15, for example 0xFFFE becomes 0xFFFE - 0x10000 = -2.
	            if((res & 0x00008000) != 0) res -= 0x00010000;

	            //set the text
	            dataTextField.setText(Integer.toString(res));
	        }
			break;
		case DATA_TYPE_UNSIGNED_WORD_LE: //unsigned 16 bit, little endian
	        //the data bytes are at index 7 and 8 of the answer
	        byte[] answer4;
	        
	    	//read the remote value using the comm class
	        responding = comm.sendCommand(
	        	CommProtocol.readMemory(remoteMemoryAddress, 2),
	            remoteHost, remotePort, timeout);
	        
	        if(comm.getLastAnswerLength() >= 9){
	            answer4 = comm.getLastAnswer();
                //the low byte comes first, so put both bytes in the correct order
                int res = answer4[8] < 0 ? answer4[8] + 256 : answer4[8];
                res <<= 8;
                res |= answer4[7] < 0 ? answer4[7] + 256 : answer4[7];
	            //set the text
	            dataTextField.setText(Integer.toString(res));
	        }
            break;
        case DATA_TYPE_SIGNED_WORD_BE: //signed 16 bit, big endian
	        //the data bytes are at index 7 and 8 of the answer
	        byte[] answer5;
	        
	    	//read the remote value using the comm class
	        responding = comm.sendCommand(
	        	CommProtocol.readMemory(remoteMemoryAddress, 2),
	            remoteHost, remotePort, timeout);
	        
	        if(comm.getLastAnswerLength() >= 9){
	            answer5 = comm.getLastAnswer();
	            
	            //combine the 2 data bytes as unsigned, then apply the sign
	            int res = answer5[7] < 0 ? answer5[7] + 256 : answer5[7];
	            res <<= 8;
	            res |= answer5[8] < 0 ? answer5[8] + 256 : answer5[8];
	            
	            if((res & 0x00008000) != 0) res -= 0x00010000;

	            //set the text
	            dataTextField.setText(Integer.toString(res));
	        }
			break;
		case DATA_TYPE_UNSIGNED_WORD_BE: //unsigned 16 bit, big endian
	        //the data bytes are at index 7 and 8 of the answer
	        byte[] answer6;
	        
	    	//read the remote value using the comm class
	        responding = comm.sendCommand(
	        	CommProtocol.readMemory(remoteMemoryAddress, 2),
	            remoteHost, remotePort, timeout);
	        
	        if(comm.getLastAnswerLength() >= 9){
	            answer6 = comm.getLastAnswer();
	            
	            //combine the 2 data bytes as unsigned
	            int res = answer6[7] < 0 ? answer6[7] + 256 : answer6[7];
	            res <<= 8;
	            res |= answer6[8] < 0 ? answer6[8] + 256 : answer6[8];

	            //set the text
	            dataTextField.setText(Integer.toString(res));	            
	        }
            break;        	
        }

        Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
    }
    
    //action listener
    public void actionPerformed(ActionEvent e){
    	// Timer ticks refresh only in self-timed mode; in polled mode pollingPerformed does the
    	// reading.
    	if((e.getSource() == timer) && selfTimed){
    		//self timed, react on timer 
    		
        	refresh();
        	
    	}else if((e.getSource() == pollCheckBox) && selfTimed){
    		//self timed, react on event, start/stop polling  
    		
    		if(pollCheckBox.isSelected()) timer.start();
    		else timer.stop();
    		
        }else if(e.getSource() == writeValueButton){
            // Writing needs the component to be enabled.
            if(!domoEnabled) return;
    		
    		//a number in decimal, hex or octal form (0xab, 10, 0222)
        	try{
        		byte b[] = null;
        		// Accepts an optional sign and decimal, 0x or # hex, or leading 0 octal; bad text
        		// throws and the write is skipped without notice.
        		Integer value = Integer.decode(dataTextField.getText());

        		//assemble byte array in the byte order of the data type
            	switch(displayDataType){
            	case DATA_TYPE_SIGNED_BYTE:
            	case DATA_TYPE_UNSIGNED_BYTE:
            		b = new byte[1];
            		// Keeps only the low 8 bits, for example 300 is sent as 44.
            		b[0] = value.byteValue();
            		break;
            	case DATA_TYPE_SIGNED_WORD_LE:
            	case DATA_TYPE_UNSIGNED_WORD_LE:
            		b = new byte[2];
            		// Low byte first, for example 0x1234 gives b[0]=0x34 and b[1]=0x12; bits above
            		// 16 are dropped.
            		b[0] = (byte)(value & 0xff);
            		b[1] = (byte)(value >> 8 & 0xff);		            		
            		break;
            	case DATA_TYPE_SIGNED_WORD_BE:
            	case DATA_TYPE_UNSIGNED_WORD_BE:
            		b = new byte[2];
            		// High byte first, for example 0x1234 gives b[0]=0x12 and b[1]=0x34.
            		b[0] = (byte)(value >> 8 & 0xff);
            		b[1] = (byte)(value & 0xff);
            		break;
            	}
            	
            	// b stays null for an unknown data type, so nothing is sent.
            	if(b != null){
            		// The semaphore is held only around the send, so a write does not overlap a
            		// read that uses the same semaphore.
            		Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
        	
            	    //write the remote value using the comm class
                	comm.sendCommand(
        				CommProtocol.writeMemory(remoteMemoryAddress, b),
						remoteHost, remotePort, timeout);
                	
                    Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
            	}
        	}catch(NumberFormatException e1){       		
        	}		
        }
    }//end action listener
	
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress){
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}
	
    public void pollingPerformed(Object source, long timeMillis){
    	if(!selfTimed) refresh();
    }

	public boolean isSelfTimed() {
		return selfTimed;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int t) {
		if(t > 0) timeout = t;
		else timeout = 1000;
	}

	/**
	 * Passing the same semaphore to several components serializes their traffic; passing null
	 * turns this off.
	 */
	public void setSynchronization(
		Semaphore semaphore, boolean blockingSemaphore) {
		this.semaphore = semaphore;
		this.blockingSemaphore = blockingSemaphore;
	}

	public boolean isResponding() {
		return responding;
	}
}
