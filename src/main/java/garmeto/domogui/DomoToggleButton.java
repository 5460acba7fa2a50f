/*
 * A toggle button that, once enabled, writes a byte payload to a remote memory location over UDP
 * on every click, choosing the "pressed" settings when the click leaves it selected and the
 * "released" settings when it leaves it deselected. Each side keeps its own payload, memory
 * address, host and port, and the combined setters write the same value into both sides at once.
 * Clicks are ignored until setDomoEnabled(true) is called. With the constructor defaults, an
 * enabled click passes an empty payload for address 0 to the local host on CommUDP.PORT_COMM. The
 * result of sendCommand is discarded, so a failed write gives the user no feedback.
 */
package garmeto.domogui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JToggleButton;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;

/***********************************************************************************************************************
DomoToggleButton

This class implements a JToggleButton that can send two different messages depending on the button state.
***********************************************************************************************************************/
public class DomoToggleButton extends JToggleButton implements ActionListener, DomoComponent {

	/*******************************************************************************************************************
	Attributes
	*******************************************************************************************************************/

	//SUID
	private static final long serialVersionUID = -2617596037949027686L;
	
	//Whether this component is enabled
	private boolean domoEnabled;
		
	//Instance attributes
	private byte[] outputDataPressed;
	/**
	 * The Pressed fields are read when isSelected() is true after a click, and the matching
	 * Released fields below when it is false.
	 */
	private int remoteMemoryAddressPressed;
	private InetAddress remoteHostPressed;
	private int remotePortPressed;
	private byte[] outputDataReleased;
	private int remoteMemoryAddressReleased;
	private InetAddress remoteHostReleased;
	private int remotePortReleased;
	private CommUDP comm;
	/**
	 * Passed unchanged to every sendCommand call as the reply wait in milliseconds.
	 */
	private int timeout;
		
	/*******************************************************************************************************************
	Constructors
	*******************************************************************************************************************/
	
	public DomoToggleButton(String caption){
		//Call JToggleButton constructor
		super(caption);
		
		//Setup defaults
		domoEnabled = false;
		remoteMemoryAddressPressed = 0;
		remoteMemoryAddressReleased = 0;
		outputDataPressed = new byte[0];
		outputDataReleased = new byte[0];
		// If getLocalHost throws, any host field not yet assigned stays null until one of the
		// setRemoteHost methods succeeds.
		try {
			remoteHostPressed = InetAddress.getLocalHost();
			remoteHostReleased = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {}
		remotePortReleased = CommUDP.PORT_COMM;
		remotePortPressed = CommUDP.PORT_COMM;
		comm = new CommUDP();
		timeout = 1000;
		
		//Register an action listener for this button
		this.addActionListener(this);
	}
		
	/*******************************************************************************************************************
	Interface methods
	*******************************************************************************************************************/
	
	public void setOutputDataPressed(byte[] data){		
		// The array is copied element by element, so later changes to the caller's array do not
		// change what is sent; a null argument throws NullPointerException at data.length.
		outputDataPressed = new byte[data.length];
		for(int i = 0; i < data.length; i++)
			outputDataPressed[i] = data[i];
	}
	
	public void setOutputDataReleased(byte[] data){		
		outputDataReleased = new byte[data.length];
		for(int i = 0; i < data.length; i++)
			outputDataReleased[i] = data[i];
	}
	
	/**
	 * Each side gets its own copy, so a later setOutputDataPressed call leaves the released
	 * payload untouched.
	 */
	public void setOutputData(byte[] data){		
		outputDataPressed = new byte[data.length];
		outputDataReleased = new byte[data.length];
		for(int i = 0; i < data.length; i++){
			outputDataPressed[i] = data[i];
			outputDataReleased[i] = data[i];
		}
	}
	
	public void setRemoteMemoryAddressPressed(int address){
		remoteMemoryAddressPressed = address;
	}
	
	public void setRemoteMemoryAddressReleased(int address){
		remoteMemoryAddressReleased = address;
	}
	
	public void setRemoteMemoryAddress(int address){
		remoteMemoryAddressReleased = address;
		remoteMemoryAddressPressed = address;
	}	
	
	/**
	 * On an unresolvable name this returns false and keeps the previous pressed host.
	 */
	public boolean setRemoteHostPressed(String host){
		try {
			remoteHostPressed = InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	public boolean setRemoteHostReleased(String host){
		try {
			remoteHostReleased = InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	/**
	 * The non-short-circuit &= makes the released side get resolved even when the pressed side
	 * fails; the result is true only when both succeed.
	 */
	public boolean setRemoteHost(String host){
		boolean result = true;
		result &= setRemoteHostPressed(host);
		result &= setRemoteHostReleased(host);
		return result;
	}	
	
	public void setRemotePortPressed(int port){
		remotePortPressed = port;
	}
	
	public void setRemotePortReleased(int port){
		remotePortReleased = port;
	}
	
	public void setRemotePort(int port){
		remotePortReleased = port;
		remotePortPressed = port;
	}	
	
	/**
	 * Enabling sends nothing by itself; only later clicks trigger writes.
	 */
	public void setDomoEnabled(boolean enable){
		domoEnabled = enable;
	}
	
	public boolean isDomoEnabled(){
		return domoEnabled;
	}
	
	/*******************************************************************************************************************
	actionPerformed(ActionEvent e)
	
	Implementation of the ActionListener method
	*******************************************************************************************************************/
	
	@Override
	public void actionPerformed(ActionEvent e) {
		//Return directly if component was not configured by the user
		if(domoEnabled == false)
			return;
		
		//Should this component send a pressed or a released command?
		if(this.isSelected()){
			//Send the pressed command
			comm.sendCommand(CommProtocol.writeMemory(remoteMemoryAddressPressed, outputDataPressed), remoteHostPressed, remotePortPressed, timeout);
		}
		else{
			//Send the released command
			comm.sendCommand(CommProtocol.writeMemory(remoteMemoryAddressReleased, outputDataReleased), remoteHostReleased, remotePortReleased, timeout);
		}
	}
	
	/*******************************************************************************************************************
	Communication methods
	*******************************************************************************************************************/
			
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress){
		// A single CommUDP object serves both sides, so this interface address applies to pressed
		// and released writes alike.
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}
	
	public int getTimeout(){
		return timeout;
	}
	
	public void setTimeout(int newTimeout){
		// Zero or negative values fall back to the default of 1000 ms.
		if(newTimeout > 0)
			timeout = newTimeout;
		else
			timeout = 1000;
	}
}
