package garmeto;

public class Bytes {
	/** Writes a frame as ints, each cut to a byte. */
	public static byte[] of(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte)values[i];
		}
		return b;
	}
}
