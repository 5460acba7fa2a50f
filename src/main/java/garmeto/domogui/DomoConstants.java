package garmeto.domogui;

// DOMOGUI
// Parameters that indicate the format of the values read from and written to
// the remote memory.
//

public interface DomoConstants
{
	/**
	 * Codes for the byte width, signedness and byte order of remote values; words are 16 bits, LE
	 * is low byte first and BE is high byte first.
	 */
	public static final int DATA_TYPE_SIGNED_BYTE = 1;
	public static final int DATA_TYPE_UNSIGNED_BYTE = 2;
	public static final int DATA_TYPE_SIGNED_WORD_LE = 3;
	public static final int DATA_TYPE_UNSIGNED_WORD_LE = 4;
	public static final int DATA_TYPE_SIGNED_WORD_BE = 5;
	public static final int DATA_TYPE_UNSIGNED_WORD_BE = 6;
}
