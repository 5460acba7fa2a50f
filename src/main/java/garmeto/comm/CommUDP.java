/*
 * Sends commands to a node over UDP and holds the most recent reply for the getters. Each
 * sendCommand call makes up to m_numAttempts tries. Every try opens its own socket on the chosen
 * local address, sends once and waits for a datagram from the expected host. A failed try sets the
 * reply length to 0, so the success and error checks then return false. Discovery is handed to a
 * CommDiscoveryThread, which reports its results through a listener.
 */
package garmeto.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CommUDP {
	public static final int PORT_COMM=4150;
	public static final int WAIT_COMMAND_TIMEOUT = 1000; // ms

	private byte[] lastAnswer;
	private int lastAnswerLength;
	
	/**
	 * When null, no local address is chosen for the socket; setNetworkInterfaceAddress sets or
	 * clears it.
	 */
	private InetSocketAddress m_networkInterface = null;
	
	private int m_timeout;
	
	/**
	 * Defaults to 1; each attempt sends the command again and waits up to the full timeout.
	 */
	private int m_numAttempts;
	
	public CommUDP() {
		this.lastAnswer = new byte[CommProtocol.COMMAND_MAX_LENGTH];
		this.lastAnswerLength = 0;
		m_timeout = WAIT_COMMAND_TIMEOUT;
		m_numAttempts = 1;
	}

	public void setTimeout(int timeout) {
		m_timeout = timeout;
	}
	
	public void setNumAttempts(int numAttempts) {
		m_numAttempts = numAttempts;
	}
	
	public int getLastAnswerLength() {
		return this.lastAnswerLength;
	}

	/**
	 * Returns a copy of only the bytes received, so callers cannot change the stored reply.
	 */
	public byte[] getLastAnswer() {
		byte[] buffer = new byte[this.lastAnswerLength];
		int i;

		for (i = 0 ; i < this.lastAnswerLength ; i++) {
			buffer[i] = this.lastAnswer[i];
		}
		return buffer;
	}

	public boolean isLastAnswerSuccess() {
		// Byte 2 is the job byte, which comes after the two length bytes.
		if ((this.lastAnswerLength > 0) &&
		    (this.lastAnswer[2] == (byte)0x97)) { // success job code
			return true;
		} else {
			return false;
		}
	}

	public boolean isLastAnswerError() {
		if ((this.lastAnswerLength > 0) &&
			(this.lastAnswer[2] == (byte)0x99)) { // error job code
			return true;
		} else {
			return false;
		}
	}

	public boolean sendCommand(byte[] commandOut, InetAddress remoteHost, int remotePort) {
		return sendCommand(commandOut, remoteHost, remotePort, m_timeout);
	}

	public boolean sendCommand(byte[] commandOut, InetAddress remoteHost, int remotePort, int timeout) {
		// With no response host given, only replies from the host the command was sent to are
		// accepted.
		return sendCommand(commandOut, remoteHost, remotePort, timeout, remoteHost);
	}

	public boolean sendCommand(byte[] commandOut, InetAddress remoteHost, int remotePort, int timeout, InetAddress responseHost) {
		// With m_numAttempts at 0 or below, nothing is sent and the method returns false.
		for (int i = 0 ; i < m_numAttempts ; i++) {
			DatagramSocket datagramSocket = null;
			try {
				datagramSocket = new DatagramSocket(m_networkInterface);
				DatagramPacket commandPacket;
				DatagramPacket answerPacket;
		
				commandPacket = new DatagramPacket(commandOut, commandOut.length, remoteHost, remotePort);
				answerPacket = new DatagramPacket(this.lastAnswer, this.lastAnswer.length);
		
				datagramSocket.setSoTimeout(timeout);
		
				// Send command packet and wait for answer
				datagramSocket.send(commandPacket);
				// Datagrams from any other address are dropped, and a new receive starts with the
				// full timeout, so stray packets can make the wait longer.
				for (;;) {
					datagramSocket.receive(answerPacket);
					// Check address
					if (responseHost.equals(answerPacket.getAddress())) {
						break;
					}
				}
				// The packet was built on lastAnswer, so this hands back the same array, and
				// getLength gives the size of this reply.
				this.lastAnswer = answerPacket.getData();
				this.lastAnswerLength = answerPacket.getLength();
			} catch (SocketTimeoutException e) {
				this.lastAnswerLength = 0;
				datagramSocket.close();
				continue;
			} catch (IOException e) {
				if (datagramSocket != null) {
					datagramSocket.close();
				}
				this.lastAnswerLength = 0;
				continue;
			}
			datagramSocket.close();
			return true;
		}
		return false;
	}

	/**
	 * Returns at once, before any reply arrives; the listener is called later on the discovery
	 * thread.
	 */
	public boolean sendDiscoveryCommand(byte[] commandOut, InetAddress remoteHost, int remotePort, int timeout, CommDiscoveryListener listener) {
		CommDiscoveryThread discoveryThread = new CommDiscoveryThread(commandOut, remoteHost, remotePort, timeout, listener, m_networkInterface);
		discoveryThread.start();
		return true;
	}

	/**
	 * Port 0 lets the system pick a free local port; null clears the choice.
	 */
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress) {
		if (interfaceAddress == null)
			m_networkInterface = null;
		else
			m_networkInterface = new InetSocketAddress(interfaceAddress, 0);
	}
	
	public InetAddress getNetworkInterfaceAddress() {
		if (m_networkInterface == null)
			return null;
		return m_networkInterface.getAddress();
	}
	
	/**
	 * Probes a host by sending a one-byte readMemory at address 0; it returns true only if a reply
	 * arrives whose length header matches its size. An unresolvable name returns false.
	 */
	public static boolean testRemoteHost(String remoteHostName, int remotePort, int timeout) {
		try {
			InetAddress remoteHost = InetAddress.getByName(remoteHostName);
			CommUDP comm = new CommUDP();
			return testRemoteHost(comm, remoteHost, remotePort, timeout);
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	private static boolean testRemoteHost(CommUDP comm, InetAddress remoteHost, int remotePort, int timeout) {
		if (!comm.sendCommand(CommProtocol.readMemory(0, 1), remoteHost, remotePort, timeout)) {
			return false;
		}
		return CommProtocol.isCommPacket(comm.getLastAnswer());
	}
}
