/*
 * Swing toggle button that, while domo is enabled, sends one set-bit or reset-bit command over UDP
 * on each click. Selecting the button uses the "pressed" settings (memory address, bit number, bit
 * value, host, port), and deselecting it uses the "released" settings. Each setting has a per-side
 * setter and a setter that writes both sides at once. Nothing is read back from the remote side,
 * so the button's state shows only what was last sent.
 */
package garmeto.domogui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JToggleButton;

import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;

// DOMOGUI
// Bit toggle button GUI component.
//

public class DomoBitToggleButton extends JToggleButton implements ActionListener, DomoComponent
{
	private static final long serialVersionUID = -2617596037949027686L;
	
	/**
	 * Starts false, so clicks send nothing until setDomoEnabled(true) is called.
	 */
	private boolean domoEnabled;
	
	/**
	 * Used when a click leaves the button selected.
	 */
	private int actionBitNumberPressed;
	private boolean actionBitValuePressed;
	private int remoteMemoryAddressPressed;
	
	private InetAddress remoteHostPressed;
	private int remotePortPressed;
	
	/**
	 * Used when a click leaves the button deselected.
	 */
	private int actionBitNumberReleased;
	private boolean actionBitValueReleased;
	private int remoteMemoryAddressReleased;
	
	private InetAddress remoteHostReleased;
	private int remotePortReleased;
	
	private CommUDP comm;
	private int timeout;

	public DomoBitToggleButton(String caption)
	{
		super(caption);
		
		// Default of 1000, the same value setTimeout falls back to for non-positive input.
		timeout = 1000;
		
		domoEnabled = false;
		
		remoteMemoryAddressReleased = 0;
		remoteMemoryAddressPressed = 0;
		
		actionBitNumberReleased = 0;
		actionBitNumberPressed = 0;
		
		actionBitValueReleased = false;
		actionBitValuePressed = false;
		try
		{
			// If the local host lookup fails, the exception is swallowed and the host stays null
			// until a setRemoteHost call succeeds.
			remoteHostPressed = InetAddress.getLocalHost();
			remoteHostReleased = InetAddress.getLocalHost();
		}
		catch(UnknownHostException ex) {}
		remotePortReleased = CommUDP.PORT_COMM;
		remotePortPressed = CommUDP.PORT_COMM;

		comm = new CommUDP();
		
		// The button listens to itself, so every click reaches actionPerformed.
		this.addActionListener(this);
	}
	
	public void setActionBitNumberPressed(int n)
	{
		actionBitNumberPressed = n;
	}
	
	public void setActionBitValuePressed(boolean b)
	{
		actionBitValuePressed = b;
	}
	
	public void setActionBitNumberReleased(int n)
	{
		actionBitNumberReleased = n;
	}
	
	public void setActionBitValueReleased(boolean b)
	{
		actionBitValueReleased = b;
	}
	
	/**
	 * Sets both sides together. For example, setActionBitNumber(3) with pressed value true and
	 * released value false makes selecting set bit 3 and deselecting clear it.
	 */
	public void setActionBitNumber(int n)
	{
		actionBitNumberReleased = n;
		actionBitNumberPressed = n;
	}
	
	public void setActionBitValue(boolean b)
	{
		actionBitValueReleased = b;
		actionBitValuePressed = b;
	}
	
	public void setRemoteMemoryAddressPressed(int address)
	{
		remoteMemoryAddressPressed = address;
	}
	
	public void setRemoteMemoryAddressReleased(int address)
	{
		remoteMemoryAddressReleased = address;
	}
	
	public void setRemoteMemoryAddress(int address)
	{
		remoteMemoryAddressReleased = address;
		remoteMemoryAddressPressed = address;
	}
	
	public boolean setRemoteHostPressed(String host)
	{
		try
		{
			// On a failed lookup the previous host is kept and false is returned.
			remoteHostPressed = InetAddress.getByName(host);
			return true;
		}
		catch(UnknownHostException ex) {}
		return false;
	}
	
	public boolean setRemoteHostReleased(String host)
	{
		try
		{
			remoteHostReleased = InetAddress.getByName(host);
			return true;
		}
		catch(UnknownHostException ex) {}
		return false;
	}
	
	public boolean setRemoteHost(String host)
	{
		boolean result = true;
		// &= does not short-circuit, so both setters run even when the first fails; the result is
		// true only if both resolve.
		result &= setRemoteHostPressed(host);
		result &= setRemoteHostReleased(host);
		return result;
	}
	
	public void setRemotePortPressed(int port)
	{
		remotePortPressed = port;
	}
	
	public void setRemotePortReleased(int port)
	{
		remotePortReleased = port;
	}
	
	public void setRemotePort(int port)
	{
		remotePortReleased = port;
		remotePortPressed = port;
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
		if(!domoEnabled)
			return;
		
		// When the action event fires, isSelected already reflects the state after this click.
		if(this.isSelected())
		{
			if(actionBitValuePressed)
				comm.sendCommand(CommProtocol.setBit(remoteMemoryAddressPressed, actionBitNumberPressed), remoteHostPressed, remotePortPressed, timeout);
			else
				comm.sendCommand(CommProtocol.resetBit(remoteMemoryAddressPressed, actionBitNumberPressed), remoteHostPressed, remotePortPressed, timeout);
		}
		else
		{
			if(actionBitValueReleased)
				comm.sendCommand(CommProtocol.setBit(remoteMemoryAddressReleased, actionBitNumberReleased), remoteHostReleased, remotePortReleased, timeout);
			else
				comm.sendCommand(CommProtocol.resetBit(remoteMemoryAddressReleased, actionBitNumberReleased), remoteHostReleased, remotePortReleased, timeout);
		}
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
		// Zero or negative input falls back to 1000; for example, setTimeout(-5) stores 1000.
		if(t > 0)
			timeout = t;
		else
			timeout = 1000;
	}
}
