package garmeto.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One TCP session to a node. Each command gets a reply framed by a two-byte big-endian length that
 * counts the bytes after the header.
 */
public class CommConnection {
	public static final int PORT_COMM=4150;
	public static final int WAIT_COMMAND_TIMEOUT = 10000; // ms

	private Socket socket;
	private InputStream sin;
	private OutputStream sout;
	private byte[] lastAnswer;
	private int lastAnswerLength;
	
	/**
	 * The same timeout is used for connecting and for every later read. Returns false on any
	 * IOException. The reply buffer is only allocated once the connection succeeds.
	 */
	public boolean connect(InetAddress remoteHost, int remotePort, int timeout) {
		socket = new Socket();
		lastAnswerLength = 0;
		try {
			socket.setSoTimeout(timeout);
		    socket.connect(new InetSocketAddress(remoteHost, remotePort), timeout);
			sin = socket.getInputStream();
			sout = socket.getOutputStream();
			lastAnswer = new byte[CommProtocol.COMMAND_MAX_LENGTH];
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean connect(InetAddress remoteHost, int remotePort) {
		return this.connect(remoteHost, remotePort, 2000);
	}

	public void disconnect() {
		if (socket==null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public boolean isConnected() {
		// This stays true after disconnect(), because Socket.isConnected reports whether the
		// socket ever connected. Use isClosed to check for a closed session.
		if ((socket==null) || (!socket.isConnected())) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isClosed() {
		if ((socket!=null) && (!socket.isClosed())) {
			return false;
		} else {
			return true;
		}
	}

	public int getLastAnswerLength() {
		return lastAnswerLength;
	}

	/**
	 * Returns a copy of the reply, header bytes included, so callers cannot alter the stored
	 * reply.
	 */
	public byte[] getLastAnswer() {
		byte[] buffer = new byte[lastAnswerLength];
		int i;

		for (i = 0 ; i < lastAnswerLength ; i++) {
			buffer[i] = lastAnswer[i];
		}
		return buffer;
	}

	public boolean isLastAnswerSuccess() {
		// Byte 2 is the job code, the first byte after the two-byte length.
		if ((lastAnswerLength > 0) &&
		    (lastAnswer[2] == (byte)0x97)) { // success job code
			return true;
		} else {
			return false;
		}
	}

	public boolean isLastAnswerError() {
		if ((lastAnswerLength > 0) &&
			(lastAnswer[2] == (byte)0x99)) { // error job code
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the command and blocks for one reply. Returns false on a read timeout, an I/O error
	 * (the session ending mid-reply among them) or an out-of-range length, and any of these sets
	 * the reply length to 0.
	 */
	public boolean sendCommand(byte[] commandOut) {
		int size;
		
		try {
			if (sout == null) {
				return false;
			}
			sout.write(commandOut);

			// Two-byte answer length header (MSB first)
			size = (byte)sin.read();
			size = size << 8;
			size = size | (sin.read() & 0xFF);
			// The body must fit after the two header bytes, so size can be at most 268 with a
			// 270-byte buffer.
			if ((size < 0) || (size > lastAnswer.length - 2)) {
				lastAnswerLength = 0;
				return false;
			}
			lastAnswer[0] = (byte)((size >> 8) & 0xFF);
			lastAnswer[1] = (byte)(size & 0xFF);
			// Reads until all size bytes have arrived, as a reply may come in several segments;
			// a session that ends first counts as an I/O error.
			if (sin.readNBytes(lastAnswer, 2, size) < size) {
				lastAnswerLength = 0;
				return false;
			}
			lastAnswerLength = size + 2;
			return true;
		} catch (SocketTimeoutException e) {
			lastAnswerLength = 0;
			return false;
		} catch (IOException e) {
			lastAnswerLength = 0;
			return false;
		}
	}
}
