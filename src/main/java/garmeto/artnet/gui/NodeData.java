/*
 * Holds one network node's addresses, name, port and universe lists for display in the GUI;
 * toString builds the one-line label "MAC - IP - \"name\"", and it expects macAddress, ipAddress
 * and name to be set.
 */
package garmeto.artnet.gui;

import java.util.Arrays;

/**
 * Node entry for the GUI; two entries count as equal, and hash alike, when their MAC bytes match,
 * whatever the other fields hold.
 */
class NodeData {
	byte[] macAddress;
	byte[] ipAddress;
	String name;
	byte[] netmask;
	byte[] broadcastIPAddress;
	int artnetPort;
	int subswitch;
	byte[] inputUniverses;
	byte[] outputUniverses;
	
	public boolean equals(Object o) {
		if (!(o instanceof NodeData)) {
			return false;
		}
		return Arrays.equals(macAddress, ((NodeData) o).macAddress);
	}
	
	public int hashCode() {
		return Arrays.hashCode(macAddress);
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		int i;

		for (i = 0 ; i < macAddress.length ; i++) {
			if (i > 0) {
				buffer.append(':');
			}
			// Bytes are signed in Java, so negatives get 256 added to show 0 to 255; for example,
			// byte -1 becomes 255 and prints "FF".
			int val = (macAddress[i] < 0) ? (macAddress[i] + 256) : macAddress[i];
			// Pads single hex digits so each MAC group has two characters; for example, 10 prints
			// "0A".
			if (val < 16) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(val).toUpperCase());
		}
		buffer.append(" - ");
		for (i = 0 ; i < ipAddress.length ; i++) {
			if (i > 0) {
				buffer.append('.');
			}
			buffer.append((ipAddress[i] < 0) ? (ipAddress[i] + 256) : ipAddress[i]);
		}
		buffer.append(" - \"");
		// Names over 16 characters become the first 13 plus "...", so the label part never exceeds
		// 16 characters.
		if (name.length() > 16) {
			buffer.append(name.substring(0, 13));
			buffer.append("...");
		} else {
			buffer.append(name);
		}
		buffer.append('"');
		return buffer.toString();
	}
}
