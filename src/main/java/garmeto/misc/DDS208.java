/*
 * Holds the board's ladder status bytes, its flash layout and its register base addresses. It also
 * turns register names such as DM12 into memory addresses, at two bytes per register.
 */
package garmeto.misc;

public class DDS208 
{
	public static final byte LADDER_START   = (byte)0x5a;
	public static final byte LADDER_RUNNING = (byte)0x55;
	public static final byte LADDER_ERROR   = (byte)0xaa; 

	public static final int FLASH_PAGE_DIM           = 0x80; 
	public static final int FIRST_LADDER_SECTOR_START = 0x10000;
	public static final int SECOND_LADDER_SECTOR_START = 0x20000;
	/**
	 * Ladder code starts four bytes into the first sector, at 0x10004.
	 */
	public static final int LADDER_CODE_START = FIRST_LADDER_SECTOR_START+4;

	public static final int s_BaseAddressIR = 0x0FFFC000; 
	public static final int s_BaseAddressX  = 0x0FFFC340;
	public static final int s_BaseAddressY  = 0x0FFFC342; 
	public static final int s_BaseAddressDM = 0x0FFFC344;  
	
	public static int DMToAddress(int DMNum)
	{
		return s_BaseAddressDM + (DMNum*2);
	}
	
	public static int locationToAddress(String location)
	{
		int offset,address;
		String 
			regex = "(?<=[\\w&&\\D])(?=\\d)",
			tokens[] = location.toUpperCase().split(regex);
		// A name without exactly one such split, or with an unknown prefix, maps to 0. A
		// non-numeric tail such as 12A makes parseInt throw.
		if(tokens.length != 2) return 0;
		offset = Integer.parseInt(tokens[1])*2;
		if(tokens[0].equals("DM")) address = s_BaseAddressDM + offset;
		else if(tokens[0].equals("X")) address = s_BaseAddressX + offset;
		else if(tokens[0].equals("Y")) address = s_BaseAddressY + offset;
		else if(tokens[0].equals("IR")) address = s_BaseAddressIR + offset;
		else address = 0;
		return (address);
	}
}
