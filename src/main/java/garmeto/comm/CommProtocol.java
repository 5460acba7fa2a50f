package garmeto.comm;

/**
 * Builds command frames: bytes 0-1 hold the length of everything after them (big-endian), byte 2
 * holds the job code, and the parameters follow. Multi-byte fields are MSB first.
 */
public class CommProtocol {
	/**
	 * Largest frame in bytes. It sizes all receive buffers.
	 */
	public static final int COMMAND_MAX_LENGTH = 270;

	public static final byte JOB_DiscoverNodeResponse = (byte)0xBF;
	public static final byte JOB_ReadBroadcastIP = (byte)0xC8;
	public static final byte JOB_ReadBroadcastIPResponse = (byte)0xC9;
	public static final byte JOB_ArtnetRemoteControl = (byte)0xCA;

	public static final byte REMOTE_COMMAND_Stop = 0x00;
	public static final byte REMOTE_COMMAND_Play = 0x01;
	public static final byte REMOTE_COMMAND_Record = 0x02;
	public static final byte REMOTE_COMMAND_Pause = 0x03;
	public static final byte REMOTE_COMMAND_Resume = 0x04;

	// =========================================================================
	// Static methods
	// =========================================================================

	// -------------------------------------------------------------------------
	// JddServer
	// -------------------------------------------------------------------------

	public static int getIntegerFromBytes(byte b3, byte b2, byte b1, byte b0) {
		// Joins four bytes MSB first, each masked to 0..255. For example 0x01,0x02,0x03,0x04 gives
		// 0x01020304. If b3 is 0x80 or more the result is negative.
		int integer = (b3 < 0) ? (b3 + 256) : b3;
		
		integer <<= 8;
		integer |= (b2 < 0) ? (b2 + 256) : b2;
		integer <<= 8;
		integer |= (b1 < 0) ? (b1 + 256) : b1;
		integer <<= 8;
		integer |= (b0 < 0) ? (b0 + 256) : b0;

		return integer;
	}

	/**
	 * The length is 7: job byte, 4-byte address and 2-byte size. Only the low 16 bits of size are
	 * sent.
	 */
	public static byte[] readMemory(int address, int size) {
		byte[] commandOut;

		commandOut = new byte[9];
		commandOut[0] = (byte)0; // Length
		commandOut[1] = (byte)7; // Length
		commandOut[2] = (byte)0xA0; // Job: ReadMemory
		commandOut[3] = (byte)((address >> 24) & 0xFF); // Address (MSB)
		commandOut[4] = (byte)((address >> 16) & 0xFF); // Address
		commandOut[5] = (byte)((address >> 8) & 0xFF); // Address
		commandOut[6] = (byte)(address & 0xFF); // Address (LSB)
		commandOut[7] = (byte)((size >> 8) & 0xFF); // Size (MSB)
		commandOut[8] = (byte)(size & 0xFF); // Size (LSB)
		return commandOut;
	}

	public static byte[] writeMemory(int address, byte[] content) {
		byte[] commandOut;
		int i;

		// The length is 5 plus the content: job byte and 4-byte address. For example, 10 content
		// bytes give 0x000F and a 17-byte frame.
		commandOut = new byte[7+content.length];
		commandOut[0] = (byte)((5+content.length>>8) & 0xFF); // Length (MSB)
		commandOut[1] = (byte)((5+content.length) & 0xFF); // Length (LSB)
		commandOut[2] = (byte)0x9E; // Job: WriteMemory
		commandOut[3] = (byte)((address >> 24) & 0xFF); // Address (MSB)
		commandOut[4] = (byte)((address >> 16) & 0xFF); // Address
		commandOut[5] = (byte)((address >> 8) & 0xFF); // Address
		commandOut[6] = (byte)(address & 0xFF); // Address (LSB)
		for (i = 0 ; i < content.length ; i++) {
			commandOut[7+i] = content[i];
		}
		return commandOut;
	}

	public static byte[] writeEEPROM(int offset, byte[] content) {
		byte[] commandOut;
		int i;

		// The length is 3 plus the content: job byte and 2-byte offset. Only the low 16 bits of
		// offset are sent.
		commandOut = new byte[5+content.length];
		commandOut[0] = (byte)((3+content.length>>8) & 0xFF); // Length (MSB)
		commandOut[1] = (byte)((3+content.length) & 0xFF); // Length (LSB)
		commandOut[2] = (byte)0xB2; // Job: WriteEEPROM
		commandOut[3] = (byte)((offset >> 8) & 0xFF); // Offset (MSB)
		commandOut[4] = (byte)(offset & 0xFF); // Offset (LSB)
		for (i = 0 ; i < content.length ; i++) {
			commandOut[5+i] = content[i];
		}
		return commandOut;
	}

	public static byte[] startLadder() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0x9A; // Job: StartLadder
		return commandOut;
	}

	public static byte[] stopLadder() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0x9C; // Job: StopLadder
		return commandOut;
	}

	public static byte[] enableScheduler() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xA6; // Job: EnableScheduler
		return commandOut;
	}

	public static byte[] disableScheduler() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xA8; // Job: DisableScheduler
		return commandOut;
	}

	public static byte[] enableEngine() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xAA; // Job: EnableEngine
		return commandOut;
	}

	public static byte[] disableEngine() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xAC; // Job: DisableEngine
		return commandOut;
	}

	public static byte[] enableDMX() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xAE; // Job: EnableDMX
		return commandOut;
	}

	public static byte[] disableDMX() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xB0; // Job: DisableDMX
		return commandOut;
	}

	public static byte[] writeFlash(int address, byte[] buffer, int startOffset, int length) {
		byte[] commandOut;
		int i;

		// Clamps length so the copy stops at the end of the buffer. startOffset is not checked,
		// and a negative offset or a negative length throws.
		if ((startOffset + length) > buffer.length) {
			length = buffer.length - startOffset;
		}
		// The length is 5 plus the copied count, as in writeMemory.
		commandOut = new byte[7+length];
		commandOut[0] = (byte)((5+length>>8) & 0xFF); // Length (MSB)
		commandOut[1] = (byte)((5+length) & 0xFF); // Length (LSB)
		commandOut[2] = (byte)0x98; // Job: WriteFlash
		commandOut[3] = (byte)((address >> 24) & 0xFF); // Address (MSB)
		commandOut[4] = (byte)((address >> 16) & 0xFF); // Address
		commandOut[5] = (byte)((address >> 8) & 0xFF); // Address
		commandOut[6] = (byte)(address & 0xFF); // Address (LSB)
		for (i = 0 ; i < length ; i++) {
			commandOut[7+i] = buffer[i+startOffset];
		}
		return commandOut;
	}

	/**
	 * Sends the whole buffer.
	 */
	public static byte[] writeFlash(int address, byte[] buffer) {
		return writeFlash(address, buffer, 0, buffer.length);
	}

	public static byte[] eraseFlash(int address) {
		byte[] commandOut;

		commandOut = new byte[7];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)5; // Length (LSB)
		commandOut[2] = (byte)0x96; // Job: EraseFlash
		commandOut[3] = (byte)((address >> 24) & 0xFF); // Address (MSB)
		commandOut[4] = (byte)((address >> 16) & 0xFF); // Address
		commandOut[5] = (byte)((address >> 8) & 0xFF); // Address
		commandOut[6] = (byte)(address & 0xFF); // Address (LSB)
		return commandOut;
	}

	public static byte[] readSessionID() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xA2; // Job: ReadSessionID
		return commandOut;
	}

	/**
	 * The key is sent as four bytes, MSB first.
	 */
	public static byte[] unlock(int unlockKey) {
		byte[] commandOut;

		commandOut = new byte[7];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)5; // Length (LSB)
		commandOut[2] = (byte)0xA4; // Job: Unlock
		commandOut[3] = (byte)((unlockKey >> 24) & 0xFF); // (MSB)
		commandOut[4] = (byte)((unlockKey >> 16) & 0xFF); //
		commandOut[5] = (byte)((unlockKey >> 8) & 0xFF); //
		commandOut[6] = (byte)(unlockKey & 0xFF); // (LSB)
		return commandOut;
	}
	
	/**
	 * Index and value are each cut to 16 bits.
	 */
	public static byte[] writeSingleDM(int index, int value) {
		byte[] commandOut;

		commandOut = new byte[7];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)5; // Length (LSB)
		commandOut[2] = (byte)0xB6; // Job: WriteSingleDM
		commandOut[3] = (byte)((index >> 8) & 0xFF); // Index (MSB)
		commandOut[4] = (byte)(index & 0xFF); // Index (LSB)
		commandOut[5] = (byte)((value >> 8) & 0xFF); // Value (MSB)
		commandOut[6] = (byte)(value & 0xFF); // Value (LSB)
		return commandOut;
	}

	public static byte[] readSingleDM(int index) {
		byte[] commandOut;

		commandOut = new byte[5];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)3; // Length (LSB)
		commandOut[2] = (byte)0xB8; // Job: ReadSingleDM
		commandOut[3] = (byte)((index >> 8) & 0xFF); // Index (MSB)
		commandOut[4] = (byte)(index & 0xFF); // Index (LSB)
		return commandOut;
	}

	/**
	 * Only the low 8 bits of bit are sent.
	 */
	public static byte[] setBit(int address, int bit) {
		byte[] commandOut;

		commandOut = new byte[8];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)6; // Length (LSB)
		commandOut[2] = (byte)0xBA; // Job: SetBit
		commandOut[3] = (byte)((address >> 24) & 0xFF); // Address (MSB)
		commandOut[4] = (byte)((address >> 16) & 0xFF); // Address
		commandOut[5] = (byte)((address >> 8) & 0xFF); // Address
		commandOut[6] = (byte)(address & 0xFF); // Address (LSB)
		commandOut[7] = (byte)(bit & 0xFF); // Bit
		return commandOut;
	}

	public static byte[] resetBit(int address, int bit) {
		byte[] commandOut;

		commandOut = new byte[8];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)6; // Length (LSB)
		commandOut[2] = (byte)0xBC; // Job: ResetBit
		commandOut[3] = (byte)((address >> 24) & 0xFF); // Address (MSB)
		commandOut[4] = (byte)((address >> 16) & 0xFF); // Address
		commandOut[5] = (byte)((address >> 8) & 0xFF); // Address
		commandOut[6] = (byte)(address & 0xFF); // Address (LSB)
		commandOut[7] = (byte)(bit & 0xFF); // Bit
		return commandOut;
	}

	public static byte[] discoverNode() {
		byte[] commandOut;

		commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = (byte)0xBE; // Job: DiscoverNode
		return commandOut;
	}

	/**
	 * mac must have at least 6 bytes and ip at least 4; extra bytes are ignored. 11 = job + 6 + 4.
	 */
	public static byte[] programNodeIP(byte[] mac, byte[] ip) {
		byte[] commandOut;

		commandOut = new byte[13];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)11; // Length (LSB)
		commandOut[2] = (byte)0xC0; // Job: ProgramNodeIPAddress
		commandOut[3] = mac[0]; // MAC address
		commandOut[4] = mac[1]; // MAC address
		commandOut[5] = mac[2]; // MAC address
		commandOut[6] = mac[3]; // MAC address
		commandOut[7] = mac[4]; // MAC address
		commandOut[8] = mac[5]; // MAC address
		commandOut[9] = ip[0]; // IP address
		commandOut[10] = ip[1]; // IP address
		commandOut[11] = ip[2]; // IP address
		commandOut[12] = ip[3]; // IP address
		return commandOut;
	}

	/**
	 * Same layout as programNodeIP, carrying the netmask in place of the IP.
	 */
	public static byte[] programNodeNetmask(byte[] mac, byte[] netmask) {
		byte[] commandOut;

		commandOut = new byte[13];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)11; // Length (LSB)
		commandOut[2] = (byte)0xC2; // Job: ProgramNodeNetmaskAddress
		commandOut[3] = mac[0]; // MAC address
		commandOut[4] = mac[1]; // MAC address
		commandOut[5] = mac[2]; // MAC address
		commandOut[6] = mac[3]; // MAC address
		commandOut[7] = mac[4]; // MAC address
		commandOut[8] = mac[5]; // MAC address
		commandOut[9] = netmask[0]; // Netmask
		commandOut[10] = netmask[1]; // Netmask
		commandOut[11] = netmask[2]; // Netmask
		commandOut[12] = netmask[3]; // Netmask
		return commandOut;
	}

	public static byte[] setTemporaryCH0Value(byte tempCH0) {
		byte[] commandOut;

		commandOut = new byte[4];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)2; // Length (LSB)
		commandOut[2] = (byte)0xC4; // Job: SetTemporaryCH0Value
		commandOut[3] = tempCH0;
		return commandOut;
	}

	/**
	 * broadcastIP needs at least 4 bytes. 5 = job + 4.
	 */
	public static byte[] programNodeBroadcastIP(byte[] broadcastIP) {
		byte[] commandOut = new byte[7];
		commandOut[0] = (byte)0; // Length
		commandOut[1] = (byte)5; // Length
		commandOut[2] = (byte)0xC6; // Job: ProgramNodeBroadcastIP
		commandOut[3] = broadcastIP[0];
		commandOut[4] = broadcastIP[1];
		commandOut[5] = broadcastIP[2];
		commandOut[6] = broadcastIP[3];
		return commandOut;
	}

	public static byte[] readBroadcastIP() {
		byte[] commandOut = new byte[3];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)1; // Length (LSB)
		commandOut[2] = JOB_ReadBroadcastIP;
		return commandOut;
	}

	/**
	 * The length of 14 covers the job byte, 6 parameter bytes and 7 zero bytes. showNumber and
	 * frameRate are cut to 16 bits.
	 */
	public static byte[] artnetRemoteControl(byte command, int showNumber, byte loopControl, int frameRate) {
		byte[] commandOut = new byte[16];
		commandOut[0] = (byte)0; // Length (MSB)
		commandOut[1] = (byte)14; // Length (LSB)
		commandOut[2] = JOB_ArtnetRemoteControl;
		commandOut[3] = command;
		commandOut[4] = (byte)((showNumber >> 8) & 0xFF);
		commandOut[5] = (byte)(showNumber & 0xFF);
		commandOut[6] = loopControl;
		commandOut[7] = (byte)((frameRate >> 8) & 0xFF);
		commandOut[8] = (byte)(frameRate & 0xFF);
		commandOut[9] = 0; // Unused byte 1
		commandOut[10] = 0; // Unused byte 2
		commandOut[11] = 0; // Unused byte 3
		commandOut[12] = 0; // Unused byte 4
		commandOut[13] = 0; // Unused byte 5
		commandOut[14] = 0; // Unused byte 6
		commandOut[15] = 0; // Unused byte 7
		return commandOut;
	}

	// -------------------------------------------------------------------------
	// Packet validation method
	// -------------------------------------------------------------------------

	public static boolean isCommPacket(byte[] packet) {
		// The two length bytes, MSB first, must give the number of bytes after them.
		if ((packet == null) || (packet.length < 3) || ((((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF)) != packet.length-2)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isCommPacketWithJob(byte job, byte[] packet) {
		if (isCommPacket(packet) && (packet[2] == job)) {
			return true;
		} else {
			return false;
		}
	}

	// -------------------------------------------------------------------------
	// Packet extract information methods
	// -------------------------------------------------------------------------

	public static byte[] getBroadcastIPFromReadBroadcastIPResponse(byte[] readBroadcastIPResponse) {
		// Expects bytes 3..6 to be present, and throws otherwise. Check the packet with
		// isCommPacketWithJob first.
		return new byte[] {readBroadcastIPResponse[3], readBroadcastIPResponse[4], readBroadcastIPResponse[5], readBroadcastIPResponse[6]};
	}
	
	public static byte[] getMACAddressFromDiscoverNodeResponse(byte[] discoverNodeResponse) {
		// MAC is at bytes 3..8; the packet needs at least 9 bytes.
		return new byte[] {discoverNodeResponse[3], discoverNodeResponse[4], discoverNodeResponse[5], discoverNodeResponse[6], discoverNodeResponse[7], discoverNodeResponse[8]};
	}
}
