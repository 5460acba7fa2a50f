package garmeto.domogui;

import java.util.Arrays;

/**
 * Two nodes are equal, and hash alike, when their MAC bytes match; IP and netmask are ignored, so
 * an entry keeps its identity after its address changes.
 */
class NodeData 
{
	byte[] macAddress;
	byte[] ipAddress;
	byte[] netmask;
  
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof NodeData)) return false;
		else return Arrays.equals(macAddress, ((NodeData)o).macAddress);
	}
	
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(macAddress);
	}
	
	@Override
	public String toString()
	{
		int i,val;
		StringBuffer buffer = new StringBuffer("MAC=");
		for(i = 0;i < macAddress.length;i++)
		{
			if(i > 0) buffer.append(':');
			// Bytes are signed in Java, so negatives are shifted up by 0x100: byte -1 prints as
			// "ff", and byte 5 is padded to "05".
			val = macAddress[i] < 0 ? (macAddress[i] + 0x100) : macAddress[i]; 
			if(val < 0x10) buffer.append('0');
			buffer.append(Integer.toHexString(val));
		}
		buffer.append("  IP=");
		for(i = 0;i < ipAddress.length;i++)
		{
			if(i > 0) buffer.append('.');
			buffer.append((ipAddress[i] < 0 ? (ipAddress[i] + 0x100) : ipAddress[i]));
		}
		buffer.append("  Netmask=");
		for(i = 0;i < netmask.length;i++)
		{
			if(i > 0) buffer.append('.');
			buffer.append((netmask[i] < 0 ? (netmask[i] + 0x100) : netmask[i]));
		}
		return buffer.toString();
	}
}
