/*
 * Swing push button that, while domo is enabled, writes a fixed byte sequence to one remote memory
 * address over UDP on every click. The bytes, address, host, port and timeout are set through
 * setters before use. The send can optionally be bracketed by a semaphore given to
 * setSynchronization, which is acquired and released through Utility helpers around each write.
 */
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

// DOMOGUI
// Button GUI component.
//

public class DomoButton extends JButton implements ActionListener, DomoComponent
{
	private static final long serialVersionUID = -2617596037949027686L;

	private boolean domoEnabled;
	
	/**
	 * Empty by default, so a click before setOutputData writes zero bytes.
	 */
	private byte[] outputData;
	private int remoteMemoryAddress;
	private InetAddress remoteHost;
	private int remotePort;
	
	private CommUDP comm;
	private int timeout;
	
	private Semaphore semaphore;
	private boolean blockingSemaphore;

	public DomoButton(String caption)
	{
		super(caption);
		
		timeout = 1000;
		
		domoEnabled = false;
		
		remoteMemoryAddress = 0;
		outputData = new byte[0];
		try
		{
			// On lookup failure the host stays null until setRemoteHost succeeds.
			remoteHost = InetAddress.getLocalHost();
		}
		catch(UnknownHostException ex) {}
		remotePort = CommUDP.PORT_COMM;		
		
		comm = new CommUDP();
		
		semaphore = null;
		blockingSemaphore = false;
		
		this.addActionListener(this);
	}
	
	public void setOutputData(byte[] data)
	{
		// Copies element by element, so later changes to the caller's array do not change what is
		// sent.
		outputData = new byte[data.length];
		for(int i=0; i<data.length; i++)
			outputData[i] = data[i];
	}
	
	public void setRemoteMemoryAddress(int address)
	{
		remoteMemoryAddress = address;
	}
	
	public boolean setRemoteHost(String host)
	{
		try
		{
			// On a failed lookup the previous host is kept and false is returned.
			remoteHost = InetAddress.getByName(host);
			return true;
		}
		catch(UnknownHostException ex) {}
		return false;
	}
	
	public void setRemotePort(int port)
	{
		remotePort = port;
	}
	
	public void setDomoEnabled(boolean enable)
	{
		domoEnabled = enable;
	}
	
	public boolean isDomoEnabled()
	{
		return domoEnabled;
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// Disabled buttons skip the semaphore as well as the send.
		if(!domoEnabled)
			return;

		// The acquire and release calls bracket only the write. The blocking flag is passed
		// through to the Utility helpers unchanged.
		Utility.acquireSemaphoreIfAny(semaphore, blockingSemaphore);
		
		comm.sendCommand(CommProtocol.writeMemory(remoteMemoryAddress, outputData), remoteHost, remotePort, timeout);

		Utility.releaseSemaphoreIfAny(semaphore, blockingSemaphore);
	}
	
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
	{
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}
	
	public int getTimeout()
	{
		return timeout;
	}
	
	public void setTimeout(int t)
	{
		// Non-positive input falls back to 1000.
		if(t > 0)
			timeout = t;
		else
			timeout = 1000;
	}
	
	/**
	 * Stores the semaphore and flag that actionPerformed hands to Utility on each click; the
	 * constructor leaves the semaphore null.
	 */
	public void setSynchronization(Semaphore semaphore, boolean blockingSemaphore)
	{
		this.semaphore = semaphore;
		this.blockingSemaphore = blockingSemaphore;
	}
}
