/*
 * Checks byte for byte the frames ModbusProtocol builds for reading and writing registers. After
 * six header bytes ending in the remaining length come unit 1, the function code and big-endian
 * 16-bit fields.
 */
package garmeto.modbus;

import static garmeto.Bytes.of;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ModbusProtocolTest {
	@Test
	void registerFramesCarryHeaderFunctionAndBigEndianWords() {
		assertArrayEquals(of(0, 0, 0, 0, 0, 6, 1, 3, 1, 2, 0, 3), ModbusProtocol.readMultipleRegisters(0x102, 3));
		// The length 13 counts the unit, the function, the address, the count, the byte count 6
		// and three words. The value -2 is sent as its low 16 bits, FF FE.
		assertArrayEquals(of(0, 0, 0, 0, 0, 13, 1, 16, 0, 7, 0, 3, 6, 0, 10, 0x12, 0x34, 0xFF, 0xFE),
				ModbusProtocol.writeMultipleRegisters(7, new int[] {10, 0x1234, -2}));
	}
}
