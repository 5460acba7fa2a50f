package garmeto.domogui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.polling.PollingListener;
import garmeto.polling.PollingTimer;

/**
	Class that wraps a boolean datatype for use in diagnosis applications
	The class does the polling itself and the component can be forced to respond
	As a polling listener
*/
public class DomoDiagDisplayBit 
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
	
	//the communication object
	private CommUDP comm;
	
	//time to wait for a response
	private int timeout = 1000;
	
	private boolean selfTimed;
	
	//refresh rate, set only at creation time
	private int refreshMillis;
    private Timer timer;
    
	private JCheckBox pollCheckBox;
	
	/**
	 * Bit 0..15 counted from remoteMemoryAddress; bits 8..15 are in the next byte.
	 */
	private int actionBitNumber;
	
	//CONSTRUCTOR
	public DomoDiagDisplayBit(String label){
		try{ 
			remoteHost = InetAddress.getLocalHost();
			
		}catch(UnknownHostException e){
		}		
		remotePort = CommUDP.PORT_COMM;
		comm = new CommUDP();
		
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
	   		  	
		//CHECKBOX, POLLING
    	pollCheckBox = new JCheckBox("", false);
    	
		// The checkbox has no listener and only shows the bit that was read.
		constraints.gridx = 4;
		constraints.gridy = 0;
		constraints.gridwidth = 1;   
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		layout.setConstraints(pollCheckBox, constraints);
		add(pollCheckBox);
		
	}
	
	// refreshMillis
	public DomoDiagDisplayBit(String label, int refreshMillis){
		this(label);
		
		selfTimed = true;
		
		// REFRESH TIMER
		this.refreshMillis = refreshMillis;
        timer = new Timer(this.refreshMillis, this);
	}
	
	// PollingListener
	public DomoDiagDisplayBit(String label, PollingTimer poller){
		this(label);

		selfTimed = false;
		
		// add associated component as PollingListener
		poller.addPollingListener(this);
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
    	if(!domoEnabled) return;

    	//bits above 7 are in the next byte
    	int remoteAdr = remoteMemoryAddress;
    	int remoteBit;
    	// For example bit 10 reads address + 1 and tests bit 2, mask 0x04.
    	if(actionBitNumber > 7){
    		remoteAdr++;
    		remoteBit = actionBitNumber - 8;
    	}else remoteBit = actionBitNumber;
    		
    	//the data byte is at index 7 of the answer
        byte[] answer;
        
    	//read the remote value using the comm class
        comm.sendCommand(
        	CommProtocol.readMemory(remoteAdr, 1),
            remoteHost, remotePort, timeout);
        // The data byte is at index 7, so at least 8 bytes are needed; otherwise the checkbox
        // keeps its last state.
        if(comm.getLastAnswerLength() >= 8){
            answer = comm.getLastAnswer();
                   	
    	    //test the selected bit
    	    int res = 0x00000001;
    	    res <<= remoteBit;
            if((res & answer[7]) != 0) pollCheckBox.setSelected(true);
            else pollCheckBox.setSelected(false);            					
        }
    }
 
    public void setActionBitNumber(int n){
    	actionBitNumber = n;
    }
    
    public void pollingPerformed(Object source, long timeMillis){
    	if(!selfTimed) refresh();
    }

    //action listener
    public void actionPerformed(ActionEvent e){
    	// Only the timer sends action events here, and they count only in self-timed mode.
    	if(selfTimed) refresh();
    }

	public void setNetworkInterfaceAddress(InetAddress interfaceAddress){
		comm.setNetworkInterfaceAddress(interfaceAddress);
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
	
}
