package garmeto.domogui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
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
public class DomoDiagBit 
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
	
	/**
	 * True only when built with a refresh rate; then the Swing timer drives reads, otherwise the
	 * PollingTimer does through pollingPerformed.
	 */
	private boolean selfTimed;
	
	//refresh rate, set only at creation time
	private int refreshMillis;
    /**
     * Created only by the refresh-rate constructor and null otherwise, so every use of it is
     * guarded by selfTimed.
     */
    private Timer timer;
    
	private JCheckBox pollCheckBox;
	private JButton setValueButton;
	private JButton resetValueButton;
		
	private int actionBitNumber;
		
	//CONSTRUCTOR
	public DomoDiagBit(String label){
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
    	pollCheckBox.addActionListener(this);    	
    	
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
        	
		//SET BUTTON
		setValueButton = new JButton("Set");
		setValueButton.addActionListener(this);
		    	
		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.gridwidth = 1;    	
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		layout.setConstraints(setValueButton, constraints);
		add(setValueButton);

		//RESET BUTTON
		resetValueButton = new JButton("Reset");
		resetValueButton.addActionListener(this);
		    	
		constraints.gridx = 3;
		constraints.gridy = 0;
		constraints.gridwidth = 1;    	
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		layout.setConstraints(resetValueButton, constraints);
		add(resetValueButton);
		
	}
	
	// refreshMillis
	public DomoDiagBit(String label, int refreshMillis){
		// The label constructor builds the panel first; the timer is created here but does not run
		// until setDomoEnabled(true).
		this(label);
		
		selfTimed = true;
		
		// REFRESH TIMER
		this.refreshMillis = refreshMillis;
        // A Swing Timer fires on the event dispatch thread, so refresh can update the checkbox
        // directly.
        timer = new Timer(this.refreshMillis, this);
	}
	
	// PollingListener
	public DomoDiagBit(String label, PollingTimer poller){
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
			// Enabling starts the periodic reads and disabling stops them; refresh also checks the
			// flag.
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
    		
    	//the data byte is at index 7 of the answer
        byte answer[];
        
    	//read the remote value using the comm class
        comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1), remoteHost, remotePort, timeout);
        // The data byte is at index 7, so at least 8 bytes are needed; with a short or missing
        // answer the checkbox keeps its last state.
        if(comm.getLastAnswerLength() >= 8){
            answer = comm.getLastAnswer();
                   	
    	    //test the selected bit
    	    int res = 0x00000001;
    	    // Builds the mask for the chosen bit, for example bit 3 gives 0x08.
    	    res <<= actionBitNumber;
            if((res & answer[7]) != 0) pollCheckBox.setSelected(true);
            else pollCheckBox.setSelected(false);            					
        }
    }
    
  //action listener
    public void actionPerformed(ActionEvent e){
    	// While disabled, timer ticks and button presses are ignored.
    	if(!domoEnabled) return;
    	
    	// Timer events count only in self-timed mode.
    	if((e.getSource() == timer) && selfTimed){
    		//self timed, response to timer 
    		
        	refresh();
        	
    	}else if(e.getSource() == setValueButton){
        	   
        	// Set and Reset do not update the checkbox; the new state shows on the next read.
        	comm.sendCommand(
        		CommProtocol.setBit(remoteMemoryAddress, actionBitNumber),
            	remoteHost, remotePort, timeout);
        	   	
        }else if(e.getSource() == resetValueButton){
        	   
        	comm.sendCommand(
        		CommProtocol.resetBit(remoteMemoryAddress, actionBitNumber),
            	remoteHost, remotePort, timeout);
        	   	
        }	
    }
    
    public void setActionBitNumber(int n){
    	actionBitNumber = n;
    }
    
    public void pollingPerformed(Object source, long timeMillis){
    	// In self-timed mode the external poller is ignored, so the value is not read twice.
    	if(!selfTimed) refresh();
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
		// Zero or a negative value falls back to the default of 1000 ms.
		if(t > 0) timeout = t;
		else timeout = 1000;
	}	
}
