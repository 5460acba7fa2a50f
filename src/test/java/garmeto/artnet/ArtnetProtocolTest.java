/*
 * Checks how ArtnetProtocol builds requests byte for byte and reads reply fields at fixed offsets.
 * The first test builds poll, address and IP-programming packets and checks their header, opcode
 * and field bytes. The second fills zeroed reply buffers by hand, reads each field back, and then
 * reads the same fields from a reply cut short.
 */
package garmeto.artnet;

import static garmeto.Bytes.of;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArtnetProtocolTest {
	@Test
	void requestsAreBuiltAsNodesReadThem() {
		byte[] poll = ArtnetProtocol.artPoll(true);
		// The opcode 0x2000 sits at bytes 8 and 9 low byte first, followed by the version bytes 0
		// and 14.
		assertArrayEquals(of('A', 'r', 't', '-', 'N', 'e', 't', 0, 0, 0x20, 0, 14, 2, 0), poll);
		assertTrue(ArtnetProtocol.isArtnetPacketWithOpcode(ArtnetProtocol.OPCODE_OpPoll, poll));
		assertFalse(ArtnetProtocol.isArtnetPacketWithOpcode(ArtnetProtocol.OPCODE_OpAddress, poll));
		// Nine bytes end inside the opcode, so the packet is not accepted.
		assertFalse(ArtnetProtocol.isArtnetPacket(Arrays.copyOf(poll, 9)));

		byte[] address = ArtnetProtocol.artAddress("a short name too long", "Long", of(1, 0x7F, 3, 4), null, (byte)5);
		assertEquals(107, address.length);
		assertTrue(ArtnetProtocol.isArtnetPacketWithOpcode(ArtnetProtocol.OPCODE_OpAddress, address));
		// The 21-character short name is cut to 17, so byte 31 stays zero.
		assertEquals("a short name too ", new String(address, 14, 17));
		assertEquals(0, address[31]);
		assertEquals("Long", new String(address, 32, 4));
		// Universes 1, 3 and 4 and the last value 5 get the top bit set, 0x7F passes unchanged,
		// and the null array fills bytes 100 to 103 with 0x7F.
		assertArrayEquals(of(0x81, 0x7F, 0x83, 0x84, 0x7F, 0x7F, 0x7F, 0x7F, 0x85), Arrays.copyOfRange(address, 96, 105));
		byte[] unchanged = ArtnetProtocol.artAddress(null, null, null, null, ArtnetProtocol.NO_CHANGE);
		// Null names leave both name fields starting with zero, and NO_CHANGE goes to byte 104
		// without the top bit.
		assertEquals(0, unchanged[14] | unchanged[32]);
		assertEquals(ArtnetProtocol.NO_CHANGE, unchanged[104]);

		byte[] program = ArtnetProtocol.artIpProg(of(10, 0, 0, 5), of(255, 255, 0, 0), 6454);
		assertTrue(ArtnetProtocol.isArtnetPacketWithOpcode(ArtnetProtocol.OPCODE_OpIpProg, program));
		// The command byte is 0x87 when IP, mask and port all change, and port 6454 follows high
		// byte first as 0x19 0x36.
		assertArrayEquals(of(0x87, 0, 10, 0, 0, 5, 255, 255, 0, 0, 0x19, 0x36), Arrays.copyOfRange(program, 14, 26));
		// A port alone gives 0x81, and port -1 with nothing else to change gives 0.
		assertArrayEquals(of(0x81), Arrays.copyOfRange(ArtnetProtocol.artIpProg(null, null, 1), 14, 15));
		assertEquals(0, ArtnetProtocol.artIpProg(null, null, -1)[14]);
	}

	@Test
	void repliesAreReadAtTheirOffsetsAndShortOnesReadZero() {
		byte[] reply = new byte[239];
		// The poll reply's port bytes 0x36 0x19 at 14 and 15 read low byte first as 6454, while
		// bytes 18 and 19 (1, 2) read high byte first as subswitch 258.
		System.arraycopy(of(10, 0, 0, 5, 0x36, 0x19, 0, 0, 1, 2), 0, reply, 10, 10);
		System.arraycopy("Short".getBytes(), 0, reply, 26, 5);
		System.arraycopy("Long name".getBytes(), 0, reply, 44, 9);
		System.arraycopy(of(1, 2, 3, 4, 5, 6, 7, 8), 0, reply, 186, 8);
		System.arraycopy(of(2, 0, 0, 0, 0, 0x20), 0, reply, 201, 6);
		assertArrayEquals(of(10, 0, 0, 5), ArtnetProtocol.getIPFromPollReply(reply));
		assertEquals(6454, ArtnetProtocol.getPortFromPollReply(reply));
		assertEquals(258, ArtnetProtocol.getSubswitchFromPollReply(reply));
		assertEquals("Short", ArtnetProtocol.getShortNameFromPollReply(reply));
		assertEquals("Long name", ArtnetProtocol.getLongNameFromPollReply(reply));
		assertArrayEquals(of(1, 2, 3, 4), ArtnetProtocol.getInputUniversesFromPollReply(reply));
		assertArrayEquals(of(5, 6, 7, 8), ArtnetProtocol.getOutputUniversesFromPollReply(reply));
		assertArrayEquals(of(2, 0, 0, 0, 0, 0x20), ArtnetProtocol.getMACAddressFromPollReply(reply));
		// In a 30-byte reply the MAC and long name lie past the end and read as zeros and empty,
		// and the short name keeps only bytes 26 to 29.
		byte[] cut = Arrays.copyOf(reply, 30);
		assertArrayEquals(new byte[6], ArtnetProtocol.getMACAddressFromPollReply(cut));
		assertEquals("", ArtnetProtocol.getLongNameFromPollReply(cut));
		assertEquals("Shor", ArtnetProtocol.getShortNameFromPollReply(cut));

		byte[] programReply = new byte[34];
		System.arraycopy(of(10, 0, 0, 6, 255, 255, 255, 0, 0x19, 0x37), 0, programReply, 16, 10);
		assertArrayEquals(of(10, 0, 0, 6), ArtnetProtocol.getIPFromIPProgReply(programReply));
		assertArrayEquals(of(255, 255, 255, 0), ArtnetProtocol.getNetmaskFromIPProgReply(programReply));
		// Here the port is high byte first: 0x19 0x37 is 6455.
		assertEquals(6455, ArtnetProtocol.getPortFromIPProgReply(programReply));
		assertEquals(0xFF000001, ArtnetProtocol.getIntegerFromBytes((byte)0xFF, (byte)0, (byte)0, (byte)1));
	}
}
