/*
 * Runs CommUDP against a Responder on the loopback address, swapping its handler to drop, garble
 * or withhold replies. The tests check retries and their timeouts, and that only a reply from the
 * expected host counts. They also check that the reply's job decides success or error, that a
 * discovery which cannot bind still ends with an empty answer list, and what testRemoteHost
 * returns.
 */
package garmeto.comm;

import static garmeto.Bytes.of;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import garmeto.Gui;
import garmeto.Responder;
import garmeto.artnet.ArtnetProtocol;
import garmeto.artnet.ArtnetUDP;

class CommUDPTest {
	static final InetAddress HOST = InetAddress.getLoopbackAddress();

	@Test
	void eachAttemptWaitsItsTimeoutUntilAReplyArrives() throws Exception {
		try (Responder board = new Responder("127.0.0.1", 0)) {
			AtomicInteger count = new AtomicInteger();
			// The first two requests since the count was last cleared get no reply; from the third
			// on, the default board answers.
			board.handler = f -> count.incrementAndGet() > 2 ? board.board(f) : null;
			CommUDP comm = new CommUDP();
			comm.setTimeout(200);
			comm.setNumAttempts(2);
			assertFalse(comm.sendCommand(CommProtocol.readMemory(0, 1), HOST, board.port()));
			assertEquals(0, comm.getLastAnswerLength());
			comm.setNumAttempts(3);
			count.set(0);
			long start = System.currentTimeMillis();
			assertTrue(comm.sendCommand(CommProtocol.readMemory(0, 1), HOST, board.port()));
			assertTrue(System.currentTimeMillis() - start >= 400);
			// Two requests come from the failed call and three from this one, whose two silent 200
			// ms attempts give the 400 ms.
			assertEquals(5, board.requests.size());
			// Memory is empty, so the ReadMemory reply echoes address 0 and carries one zero byte.
			assertArrayEquals(of(0, 6, 0x97, 0, 0, 0, 0, 0), comm.getLastAnswer());
		}
	}

	@Test
	void onlyTheExpectedHostsReplyCountsAndItsJobGivesTheOutcome() throws Exception {
		try (Responder board = new Responder("127.0.0.1", 0)) {
			CommUDP comm = new CommUDP();
			assertFalse(comm.sendCommand(CommProtocol.enableDMX(), HOST, board.port(), 300, InetAddress.getByName("127.0.0.2")));
			assertTrue(comm.sendCommand(CommProtocol.writeMemory(0, of(1)), HOST, board.port(), 300, HOST));
			assertTrue(comm.isLastAnswerSuccess());
			assertFalse(comm.isLastAnswerError());
			assertTrue(comm.sendCommand(CommProtocol.enableDMX(), HOST, board.port()));
			// The default board answers EnableDMX with error job 0x99.
			assertTrue(comm.isLastAnswerError());
			assertFalse(comm.isLastAnswerSuccess());
		}
	}

	@Test
	void discoveryThatCannotBindStillEndsWithNoAnswers() throws Exception {
		// The machine is not expected to own this interface address, so neither discovery can
		// bind.
		InetAddress absent = InetAddress.getByName("192.0.2.1");
		List<byte[][]> ends = new CopyOnWriteArrayList<>();
		CommUDP comm = new CommUDP();
		comm.setNetworkInterfaceAddress(absent);
		comm.sendDiscoveryCommand(CommProtocol.discoverNode(), HOST, 4150, 200, ends::add);
		ArtnetUDP artnet = new ArtnetUDP();
		artnet.setNetworkInterfaceAddress(absent);
		artnet.sendDiscoveryCommand(ArtnetProtocol.artPoll(true), HOST, 6454, 200, ends::add);
		Gui.until("both discoveries ended", () -> ends.size() == 2);
		assertEquals(0, ends.get(0).length + ends.get(1).length);
	}

	@Test
	void testRemoteHostSaysWhetherABoardAnswers() throws Exception {
		try (Responder board = new Responder("127.0.0.1", 0)) {
			assertTrue(CommUDP.testRemoteHost("127.0.0.1", board.port(), 300));
			// Two bytes do not form a board frame.
			board.handler = f -> of(1, 2);
			assertFalse(CommUDP.testRemoteHost("127.0.0.1", board.port(), 300));
			board.silent = true;
			assertFalse(CommUDP.testRemoteHost("127.0.0.1", board.port(), 300));
			// A host string that cannot be parsed gives false.
			assertFalse(CommUDP.testRemoteHost("[no host", board.port(), 300));
		}
	}
}
