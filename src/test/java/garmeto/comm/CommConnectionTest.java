/*
 * Drives CommConnection over TCP against a loopback ServerSocket that plays the board. Each reply
 * is written before its command is sent, so it waits in the socket until the connection reads it.
 * The test checks framing by a two-byte length, the success and error jobs 0x97 and 0x99, a reply
 * split across two writes, and a length that never completes.
 */
package garmeto.comm;

import static garmeto.Bytes.of;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import garmeto.Gui;

class CommConnectionTest {
	@Test
	void eachCommandGetsItsLengthFramedReply() throws Exception {
		InetAddress host = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, host)) {
			CommConnection connection = new CommConnection();
			// Sending before connect fails.
			assertFalse(connection.sendCommand(CommProtocol.enableDMX()));
			assertTrue(connection.connect(host, server.getLocalPort(), 500));
			try (Socket board = server.accept()) {
				InputStream in = board.getInputStream();
				OutputStream out = board.getOutputStream();

				out.write(of(0, 1, 0x97));
				assertTrue(connection.sendCommand(CommProtocol.enableDMX()));
				assertArrayEquals(CommProtocol.enableDMX(), in.readNBytes(3));
				assertTrue(connection.isLastAnswerSuccess());

				out.write(of(0, 6, 0x97, 0, 0, 0, 0, 0xAB));
				assertTrue(connection.sendCommand(CommProtocol.readMemory(0, 1)));
				assertArrayEquals(of(0, 6, 0x97, 0, 0, 0, 0, 0xAB), connection.getLastAnswer());

				// Only five of the eight bytes arrive now; the last three come 300 ms later, and
				// the answer is expected joined.
				out.write(of(0, 6, 0x97, 0, 0));
				new Thread(() -> {
					Gui.pause(300);
					try {
						out.write(of(0, 0, 0x12));
					} catch (IOException e) {
					}
				}).start();
				assertTrue(connection.sendCommand(CommProtocol.readMemory(0, 1)));
				assertArrayEquals(of(0, 6, 0x97, 0, 0, 0, 0, 0x12), connection.getLastAnswer());

				out.write(of(0, 1, 0x99));
				assertTrue(connection.sendCommand(CommProtocol.readSessionID()));
				assertTrue(connection.isLastAnswerError());

				// The declared length 0x010D (269 bytes) never follows: the command fails, leaves
				// no answer, and the next command fails too.
				out.write(of(1, 13));
				assertFalse(connection.sendCommand(CommProtocol.readSessionID()));
				assertEquals(0, connection.getLastAnswerLength());
				assertFalse(connection.sendCommand(CommProtocol.readSessionID()));
			}
			connection.disconnect();
			assertTrue(connection.isClosed());
		}
	}
}
