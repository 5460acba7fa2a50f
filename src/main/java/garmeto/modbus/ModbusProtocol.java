package garmeto.modbus;

/**
 * Classe dedicata alla generazione di comandi del protocollo Modbus TCP/IP.
 * La classe contiene soltanto funzioni statiche, non comporta pertanto la
 * creazione di particolari oggetti.
 * @see ModbusUDP
 *
 */
public class ModbusProtocol
{
	/** Lunghezza massima dei comandi */
	public static final int COMMAND_MAX_LENGTH = 270;

	/**
	 * Restituisce un array di bytes con la rappresentazione binaria di
	 * un comando per la lettura di registri multipli.
	 * L'array restituito e' sempre di dimensione fissa corrispondente alla
	 * rappresentazione in bytes del comando (12 bytes nel caso di Modbus UDP).
	 * @param reference Indirizzo di partenza
	 * @param count Numero di registri da leggere
	 * @return Un array di bytes con il comando generato
	 */
	public static byte[] readMultipleRegisters(int reference, int count)
	{
		// Fixed 12-byte frame: 7-byte MBAP header (bytes 0-6), function code, then start address
		// and register count, each 16-bit big-endian.
		byte[] commandOut = new byte[12];

		// Transaction identifier
		commandOut[0] = (byte)0;
		commandOut[1] = (byte)0;

		// Protocol identifier - always 0
		commandOut[2] = (byte)0;
		commandOut[3] = (byte)0;

		// Length of command in bytes except for the first 6
		commandOut[4] = (byte)0;
		// Byte 5 counts the unit id, function code and the four parameter bytes: 1 + 1 + 4 = 6.
		commandOut[5] = (byte)6;	// This because we assume not to have any
									// "command data" following the first parameters

		// "Unit id" parameter (used for serial communication) - may assume any
		// value in serial communication, however we use always 1
		commandOut[6] = (byte)1;

		// Command code
		commandOut[7] = (byte)3;   // Read multiple registers - there exist others (such as 1 for coils...)

		// Command parameter
		commandOut[8] = (byte)((reference >> 8) & 0xff);
		// Only the low 16 bits of reference are sent; higher bits are dropped silently.
		commandOut[9] = (byte)(reference & 0xff);
		commandOut[10] = (byte)((count >> 8) & 0xff);
		// Only the low 16 bits of count are sent; count 0 is encoded as given, with no check.
		commandOut[11] = (byte)(count & 0xff);

		return commandOut;
	}

	/**
	 * Restituisce un array di bytes con la rappresentazione binaria di
	 * un comando per la scrittura di registri multipli.
	 * L'array restituito e' sempre di dimensione fissa corrispondente alla
	 * rappresentazione in bytes del comando (13 bytes + 2*n, dove 'n' &egrave;
	 * il numero di parole da scrivere).
	 * @param reference Indirizzo di partenza
	 * @param data Dati da scrivere
	 * @return Un array di bytes con il comando generato
	 */
	public static byte[] writeMultipleRegisters(int reference, int[] data)
	{
		// 13 header and parameter bytes plus 2 per register, e.g. 3 registers give 13 + 6 = 19
		// bytes.
		byte[] commandOut = new byte[13 + (data.length * 2)];

		// Transaction identifier
		commandOut[0] = (byte)0;
		commandOut[1] = (byte)0;

		// Protocol identifier - always 0
		commandOut[2] = (byte)0;
		commandOut[3] = (byte)0;

		// Length of command in bytes except for the first 6
		commandOut[4] = (byte)0;
		// Only the low byte of the length is written, so it is correct only while 7 + 2*n stays
		// below 256, i.e. n up to 124 registers; 3 registers give 13.
		commandOut[5] = (byte)(2 + 4 + 1 + (data.length * 2));   // in this particular case it's
															  // constant (except for the last parameter,
															  // which depends on the number of words to send...)

		// "Unit id" parameter (used for serial communication) - may assume any
		// value in serial communication, however we use always 1
		commandOut[6] = (byte)1;

		// Command code
		commandOut[7] = (byte)16;   // Write multiple registers

		// Command parameter
		commandOut[8] = (byte)((reference >> 8) & 0xff);
		commandOut[9] = (byte)(reference & 0xff);
		commandOut[10] = (byte)((data.length >> 8) & 0xff);
		commandOut[11] = (byte)(data.length & 0xff);
		// Byte count of the data part, truncated to 8 bits; with 3 registers it is 6.
		commandOut[12] = (byte)((data.length * 2) & 0xff);   // Lenght in bytes of the data part

		// Data part
		for (int i = 0; i < data.length; i ++)
		{
			// Each value goes out as a big-endian 16-bit word; bits above 16 are discarded.
			commandOut[13 + i*2] = (byte)((data[i] >> 8) & 0xff);
			commandOut[13 + i*2 + 1] = (byte)(data[i] & 0xff);
		}

		return commandOut;
	}
}
