/*
 * Checks CommProtocol frames byte for byte: a two-byte length, high byte first, that counts the
 * job byte and parameters, then the job and its parameters. The first test runs a table of built
 * and expected frames for upkeep commands. The second covers memory, bit and node frames, then the
 * packet checks and the readers for replies.
 */
package garmeto.comm;

import static garmeto.Bytes.of;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommProtocolTest {
	@Test
	void upkeepFramesCarryTheirJobLengthAndParameters() {
		byte[][][] frames = {
			{CommProtocol.writeEEPROM(0x1234, of(7, 8)), of(0, 5, 0xB2, 0x12, 0x34, 7, 8)},
			{CommProtocol.writeFlash(0x10004, of(1, 2, 3), 1, 5), of(0, 7, 0x98, 0, 1, 0, 4, 2, 3)},
			{CommProtocol.writeFlash(0x10004, of(1)), of(0, 6, 0x98, 0, 1, 0, 4, 1)},
			{CommProtocol.eraseFlash(0x20000), of(0, 5, 0x96, 0, 2, 0, 0)},
			{CommProtocol.startLadder(), of(0, 1, 0x9A)},
			{CommProtocol.stopLadder(), of(0, 1, 0x9C)},
			{CommProtocol.enableScheduler(), of(0, 1, 0xA6)},
			{CommProtocol.disableScheduler(), of(0, 1, 0xA8)},
			{CommProtocol.enableEngine(), of(0, 1, 0xAA)},
			{CommProtocol.disableEngine(), of(0, 1, 0xAC)},
			{CommProtocol.enableDMX(), of(0, 1, 0xAE)},
			{CommProtocol.disableDMX(), of(0, 1, 0xB0)},
			{CommProtocol.readSessionID(), of(0, 1, 0xA2)},
			{CommProtocol.unlock(0x01020304), of(0, 5, 0xA4, 1, 2, 3, 4)},
			{CommProtocol.readSingleDM(300), of(0, 3, 0xB8, 1, 44)},
			{CommProtocol.writeSingleDM(300, -2), of(0, 5, 0xB6, 1, 44, 0xFF, 0xFE)},
			{CommProtocol.setTemporaryCH0Value((byte)9), of(0, 2, 0xC4, 9)},
		};
		for (byte[][] frame : frames) {
			assertArrayEquals(frame[1], frame[0]);
		}
	}

	@Test
	void memoryBitAndNodeFramesAreBuiltAndRead() {
		byte[] mac = of(2, 0, 0, 0, 0, 0x20);
		// The address takes four bytes and the count two.
		assertArrayEquals(of(0, 7, 0xA0, 0x0F, 0xFF, 0xC3, 0x58, 0, 2), CommProtocol.readMemory(0x0FFFC358, 2));
		// As a 32-bit int, -7548 is 0xFFFFE284.
		assertArrayEquals(of(0, 7, 0x9E, 0xFF, 0xFF, 0xE2, 0x84, 5, 6), CommProtocol.writeMemory(-7548, of(5, 6)));
		assertArrayEquals(of(0, 6, 0xBA, 0, 0, 0, 1, 9), CommProtocol.setBit(1, 9));
		assertArrayEquals(of(0, 6, 0xBC, 0, 0, 0, 1, 9), CommProtocol.resetBit(1, 9));
		assertArrayEquals(of(0, 1, 0xBE), CommProtocol.discoverNode());
		assertArrayEquals(of(0, 11, 0xC0, 2, 0, 0, 0, 0, 0x20, 10, 0, 0, 21), CommProtocol.programNodeIP(mac, of(10, 0, 0, 21)));
		assertArrayEquals(of(0, 11, 0xC2, 2, 0, 0, 0, 0, 0x20, 255, 255, 0, 0), CommProtocol.programNodeNetmask(mac, of(255, 255, 0, 0)));
		assertArrayEquals(of(0, 5, 0xC6, 10, 0, 0, 255), CommProtocol.programNodeBroadcastIP(of(10, 0, 0, 255)));
		assertArrayEquals(of(0, 1, 0xC8), CommProtocol.readBroadcastIP());
		// The values 1, 0x102, 3 and 0x405 take one, two, one and two bytes, then seven zeros
		// bring the frame to 14 bytes after the length.
		assertArrayEquals(of(0, 14, 0xCA, 1, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0), CommProtocol.artnetRemoteControl((byte)1, 0x102, (byte)3, 0x405));

		assertTrue(CommProtocol.isCommPacketWithJob((byte)0xBF, of(0, 15, 0xBF, 2, 0, 0, 0, 0, 0x20, 10, 0, 0, 20, 255, 255, 255, 0)));
		assertFalse(CommProtocol.isCommPacketWithJob((byte)0xBF, of(0, 1, 0x97)));
		// The length says 2, but only one byte follows.
		assertFalse(CommProtocol.isCommPacket(of(0, 2, 0x97)));
		assertFalse(CommProtocol.isCommPacket(of(0, 1)));
		assertFalse(CommProtocol.isCommPacket(null));
		// The length field 0x012C is 300, and exactly 300 bytes follow; clearing its high byte
		// makes it 44, which no longer matches.
		byte[] large = Arrays.copyOf(of(1, 44, 0x97), 302);
		assertTrue(CommProtocol.isCommPacket(large));
		large[0] = 0;
		assertFalse(CommProtocol.isCommPacket(large));
		assertArrayEquals(mac, CommProtocol.getMACAddressFromDiscoverNodeResponse(of(0, 15, 0xBF, 2, 0, 0, 0, 0, 0x20, 10, 0, 0, 20)));
		assertArrayEquals(of(10, 0, 0, 255), CommProtocol.getBroadcastIPFromReadBroadcastIPResponse(of(0, 5, 0xC9, 10, 0, 0, 255)));
		// High byte first, so 0x80 on top gives a negative int.
		assertEquals(0x80FF0001, CommProtocol.getIntegerFromBytes((byte)0x80, (byte)0xFF, (byte)0, (byte)1));
	}
}
