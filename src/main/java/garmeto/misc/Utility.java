/*
 * Gathers static helpers that pack integers into one or two bytes, let the user pick a local IPv4
 * network interface, launch a browser through a Windows command, and take or return a semaphore
 * that may be absent. The interface picker lists each interface's first IPv4 address, skips
 * loopback, and opens a dialog only when there is a choice to make. Each releaseSemaphoreIfAny
 * pairs with a successful acquireSemaphoreIfAny, since a release on its own adds a permit.
 */
package garmeto.misc;

import java.awt.Component;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

public class Utility 
{
    public static class NetworkInterfaceData
    {
        public String name;
        public String displayName;
        public InetAddress address;
        
        @Override
        public String toString()
        {
            return name + " (" + displayName + ")" + " " + address.getHostAddress();
        }
    }
   
	/**
	 * Keeps only the low 8 bits, so 0x1FF gives the single byte 0xFF.
	 */
	public static byte[] byteData(int b)
	{
		byte[] array = new byte[1];
		array[0] = (byte)(b&0xff);
		return array;
	}
	
	/**
	 * Little-endian: 0x1234 gives {0x34, 0x12}, and bits above 16 are dropped.
	 */
	public static byte[] wordDataLE(int w)
	{
		byte[] array = new byte[2];
		array[0] = (byte)(w&0xff);
		array[1] = (byte)((w>>8)&0xff);
		return array;
	}

	/**
	 * Big-endian: 0x1234 gives {0x12, 0x34}.
	 */
	public static byte[] wordDataBE(int w)
	{
		byte[] array = new byte[2];
		array[1] = (byte)(w&0xff);
		array[0] = (byte)((w>>8)&0xff);
		return array;
	}
	
    public static InetAddress pickNetworkInterfaceAddress(Component parent,boolean bypassIfSingleChoice)
    {
        NetworkInterfaceData ifaceData = pickNetworkInterface(parent,bypassIfSingleChoice);
        // Null here means no usable interface, a cancelled dialog or a socket error.
        if(ifaceData == null) return null;
        return ifaceData.address;
    }
    
    public static NetworkInterfaceData pickNetworkInterface(Component parent,boolean bypassIfSingleChoice)
    {
        try
        {
            Enumeration interfacesEnumeration = NetworkInterface.getNetworkInterfaces();
            Vector interfacesVector = new Vector();
            while(interfacesEnumeration.hasMoreElements())
            {
                NetworkInterface iface = (NetworkInterface) interfacesEnumeration.nextElement();
                Enumeration interfaceAddressesEnumeration = iface.getInetAddresses();
                Inet4Address interfaceAddress = null;
                while(interfaceAddressesEnumeration.hasMoreElements())
                {
                    InetAddress address = (InetAddress) interfaceAddressesEnumeration.nextElement();
                    if (address instanceof Inet4Address)
                    {
                        interfaceAddress = (Inet4Address)address;
                        // Only the first IPv4 address of each interface is considered; the break
                        // stops the scan there.
                        break;
                    }
                }
                // got a non-loopback interface?
                if (interfaceAddress != null && !interfaceAddress.isLoopbackAddress()) {
                    NetworkInterfaceData ifaceData = new NetworkInterfaceData();
                    ifaceData.name = iface.getName();
                    ifaceData.displayName = iface.getDisplayName();
                    ifaceData.address = interfaceAddress;
                    interfacesVector.add(ifaceData);
                }
            }
            if(interfacesVector.size() == 0) return null;
            else if(interfacesVector.size() == 1 && bypassIfSingleChoice) return (NetworkInterfaceData) interfacesVector.get(0);
            else
            {
                NetworkInterfaceData interfacesArray[] = new NetworkInterfaceData[interfacesVector.size()],choice;
                interfacesArray = (NetworkInterfaceData[])interfacesVector.toArray(interfacesArray);
                // With an array of values, showInputDialog shows a selection list labelled by
                // toString and returns null when cancelled.
                choice = (NetworkInterfaceData) JOptionPane.showInputDialog(
                        parent,"Pick network interface",
                        "Network interface selection",
                        JOptionPane.QUESTION_MESSAGE,null,interfacesArray,null);
                return choice;
            }
        }
        catch(SocketException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public static void openBrowser(String URL)
    {
		// rundll32 with url.dll hands the address to the Windows default handler; an exec failure
		// is printed and otherwise ignored.
		String commandLine = "rundll32 url.dll,FileProtocolHandler " + URL;
		try 
		{
			Runtime.getRuntime().exec(commandLine); 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    }
    
    public static boolean acquireSemaphoreIfAny(Semaphore semaphore,boolean blockingSemaphore)
    {
    	if(semaphore != null) 
    	{
    		try 
    		{
    			if(blockingSemaphore) 
    			{
    				// Blocking mode waits for a permit and fails only on interrupt; non-blocking
    				// mode returns tryAcquire's result at once.
    				semaphore.acquire();
    				return true;
    			}
    			else return semaphore.tryAcquire();
			} 
    		catch(InterruptedException e) 
			{
				e.printStackTrace();
				return false;
			}
    	}
    	// With no semaphore there is nothing to lock, so the call counts as acquired.
    	return true;
    }
    
    public static void releaseSemaphoreIfAny(Semaphore semaphore,boolean blockingSemaphore)
    {
    	if(semaphore != null) 
    	{
    		// Releases one permit whichever mode was used to acquire it.
    		semaphore.release();
    	}
    }
}
