/*
 * Runs one UDP discovery on its own thread. It sends a single command from a socket bound to the
 * given local address, then gathers every datagram that arrives until the timeout has passed. Each
 * datagram is stored as a separate copy. The listener is then called on this thread with all of
 * them, or with an empty array if an I/O error occurs.
 */
package garmeto.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;

class CommDiscoveryThread extends Thread {
	private Vector<byte[]> answers;
	private byte[] commandOut;
	private InetAddress remoteHost;
	private int remotePort;
	private int timeout;

	private CommDiscoveryListener listener;
	
	/**
	 * Local address and port the socket binds to; it is passed in from CommUDP.
	 */
	private InetSocketAddress m_networkInterface;

	public CommDiscoveryThread(byte[] commandOut, InetAddress remoteHost, int remotePort, int timeout, CommDiscoveryListener listener, InetSocketAddress networkInterface) {
		this.answers = new Vector<byte[]>();
		this.commandOut = commandOut;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.timeout = timeout;
		this.listener = listener;
		m_networkInterface = networkInterface;
	}

	public void run() {
		DatagramSocket datagramSocket = null;
 		DatagramPacket commandPacket;
		DatagramPacket answerPacket;
		byte[] answerBuffer = new byte[CommProtocol.COMMAND_MAX_LENGTH];
		byte[] answer;
		int i;
		long timeoutEndMillis;

		try {
			datagramSocket = new DatagramSocket(m_networkInterface);
			commandPacket = new DatagramPacket(commandOut, commandOut.length, remoteHost, remotePort);
			answerPacket = new DatagramPacket(answerBuffer, answerBuffer.length);
	
			datagramSocket.setSoTimeout(timeout);

			// Send command packet and wait for answers
			datagramSocket.send(commandPacket);
			// The socket timeout only limits each receive, so this wall-clock deadline ends the
			// whole gathering; for example, with a 1000 ms timeout, replies keep being collected
			// for about one second after the send.
			timeoutEndMillis = System.currentTimeMillis() + this.timeout;
			do {
				try {
					datagramSocket.receive(answerPacket);
					// The receive buffer is reused on the next pass, so each reply is copied out
					// at its actual received length.
					answer = new byte[answerPacket.getLength()];
					for (i = answer.length-1 ; i >= 0 ; i--) {
						answer[i] = answerBuffer[i];
					}
					this.answers.addElement(answer);
				} catch (SocketTimeoutException e) {
				}
			} while (System.currentTimeMillis() < timeoutEndMillis);
			
			// Close the socket and notify the listener
			datagramSocket.close();
			// Passing a presized array lets toArray fill it in order of arrival.
			byte[][] answerArray = new byte[this.answers.size()][];
			answerArray = this.answers.toArray(answerArray);
			this.listener.discoveryCompleted(answerArray);
		} catch (IOException e) {
			e.printStackTrace();
			if (datagramSocket != null) {
				datagramSocket.close();
			}
			// The listener still hears of the end, with no answers, when sending or receiving
			// fails.
			this.listener.discoveryCompleted(new byte[0][]);
		}
	}

}
