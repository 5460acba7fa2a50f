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

/***********************************************************************************************************************
DomoPingLabel

This class presents a label-like UI element that can be used to notify the user when a board is not reachable via the
network
***********************************************************************************************************************/
public class DomoPingLabel extends JLabel implements ActionListener, DomoConstants, PollingListener, DomoComponent {
	
	/*******************************************************************************************************************
	Attributes
	*******************************************************************************************************************/

	//SUID
	private static final long serialVersionUID = -2617596037949027686L;
	
	//Whether this component is enabled
	private boolean domoEnabled;
		
	//Reference to the variable memory address from which data should be polled
	private int remoteMemoryAddress;
	private InetAddress remoteHost;
	private int remotePort;
	
	//Communication object
	private CommUDP comm;
	
	//Timeout, in milliseconds, for a reply to be received
	private int timeout = 1000;
		
	//Whether the remote host is currently responding
	private boolean responding;
	
	//Synchronization objects
	private Semaphore semaphore;
	private boolean blockingSemaphore;
	
	//Whether the auto refresh is active
	private boolean selfTimed;
	
	//Timer (if self timed)
	private int refreshMillis;
	private Timer timer;
	
	//UI texts
	private String onlineText;
	private String offlineText;
	
	//UI colors
	private Color onlineColor;
	private Color offlineColor;	
	
	/*******************************************************************************************************************
	Constructors
	*******************************************************************************************************************/
	
	private DomoPingLabel(){
		super("");
		domoEnabled = false;
		remoteMemoryAddress = 0;
		try {
			// If the local host cannot be resolved, remoteHost stays null until setRemoteHost
			// succeeds.
			remoteHost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {}
		remotePort = CommUDP.PORT_COMM;
		comm = new CommUDP();
		onlineText = "Online";
		offlineText = "Offline";
		onlineColor = Color.GREEN.darker();
		offlineColor = Color.RED.darker();
		semaphore = null;		//No synchronization by default
		blockingSemaphore = false;
	}
	
	/**
	 * Self-timed mode: the Swing timer fires every refreshMillis ms, but only starts once
	 * setDomoEnabled(true) is called.
	 */
	public DomoPingLabel(int refreshMillis){
		this();
		selfTimed = true;
		this.refreshMillis = refreshMillis;
		timer = new Timer(this.refreshMillis, this);
	}
	
	/**
	 * Poller-driven mode: refreshes come from the PollingTimer and the internal timer is never
	 * created.
	 */
	public DomoPingLabel(PollingTimer poller){
		this();
		selfTimed = false;
		poller.addPollingListener(this);
	}
	
	/*******************************************************************************************************************
	Interface methods
	*******************************************************************************************************************/
	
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
		// Only the self-timed variant owns a timer; in poller mode timer is null and must not be
		// touched.
		if(selfTimed){
			if(enable)
				timer.start();
			else
				timer.stop();
		}
		domoEnabled = enable;
	}
	
	public boolean isDomoEnabled(){
		return domoEnabled;
	}
	
	private void refresh(){
		//Return directly if component was not configured by the user
		if(domoEnabled == false)
			return;
		
		//Synchronize if needed
		Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);

		//Send a read command and wait for the reply
		responding = comm.sendCommand(CommProtocol.readMemory(remoteMemoryAddress, 1), remoteHost, remotePort, timeout);
		
		//Set label text and color
		if(!responding){
			this.setText(offlineText);
			this.setForeground(offlineColor);
		}
		else{
			this.setText(onlineText);
			this.setForeground(onlineColor);				
		}
		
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
	DomoPingLabel::pollingPerformed(Object source, long timeMillis)
	
	Implementation of the PollingListener method
	*******************************************************************************************************************/
	
	@Override
	public void pollingPerformed(Object source, long timeMillis) {
		//Refresh the status if not self timed
		if(!selfTimed)
			refresh();
	}

	/*******************************************************************************************************************
	DomoPingLabel::actionPerformed(ActionEvent e)
	
	Implementation of the ActionListener method
	*******************************************************************************************************************/

	@Override
	public void actionPerformed(ActionEvent e) {
		//Refresh the status if self timed
		if(selfTimed)
			refresh();
	}
	
	public boolean isSelfTimed() {
		return selfTimed;
	}
	
	/*******************************************************************************************************************
	DomoPingLabel::setTimeout(int newTimeout)
	
	Sets the maximum amount of time the GUI should wait for a reply before displaying an error condition.
	@param newTimeout 	Maximum number of milliseconds to wait for a reply to be received 
	*******************************************************************************************************************/
	
	public void setTimeout(int newTimeout){
		if(newTimeout > 0)
			timeout = newTimeout;
		else
			timeout = 1000;
	}
	
	/*******************************************************************************************************************
	DomoPingLabel::getTimeout()
	
	Getter method for the maximum amount of time the GUI should wait for a reply before displaying an error condition.
	@return 	Maximum number of milliseconds to wait for a reply to be received 
	*******************************************************************************************************************/
	
	public int getTimeout(){
		return timeout;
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
	
	/*******************************************************************************************************************
	DomoPingLabel::isResponding()
	
	Returns whether the remote board is currently responding or not
	*******************************************************************************************************************/
	
	public boolean isResponding(){
		return responding;
	}
	
	/*******************************************************************************************************************
	setOnlineText(String text)
	
	Sets the text displayed when the remote board is responding
	*******************************************************************************************************************/
	
	public void setOnlineText(String text){
		onlineText = text;
	}
	
	/*******************************************************************************************************************
	setOfflineText(String text)
	
	Sets the text displayed when the remote board is not responding
	*******************************************************************************************************************/
	
	public void setOfflineText(String text){
		offlineText = text;
	}
	
	/*******************************************************************************************************************
	setOnlineColor(Color color)
	
	Sets the text color displayed when the remote board is responding
	*******************************************************************************************************************/
	
	public void setOnlineColor(Color color){
		onlineColor = color;
	}
	
	/*******************************************************************************************************************
	setOfflineColor(Color color)
	
	Sets the text color displayed when the remote board is not responding
	*******************************************************************************************************************/
	
	public void setOfflineColor(Color color){
		offlineColor = color;
	}	
}
