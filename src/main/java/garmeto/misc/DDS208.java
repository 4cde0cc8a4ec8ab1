/*
 * Holds fixed byte codes, flash sizes and sector addresses, and maps a DM number to a memory
 * address.
 */
package garmeto.misc;

public class DDS208
{
	public static final byte LADDER_START=0x5A;

	public static final byte LADDER_RUNNING=0x55;

	public static final byte LADDER_ERROR=(byte)0xAA;
	
	public static final int FLASH_PAGE_DIM=128;
	
	public static final int FIRST_LADDER_SECTOR_START=65536;
	
	public static final int SECOND_LADDER_SECTOR_START=131072;
	
	public static final int LADDER_CODE_START=FIRST_LADDER_SECTOR_START+4;
	
	public static final int DM_BASE_ADR=0x0FFFC344;

	/**
	 * Entries are two bytes apart, e.g. DMNum 3 gives DM_BASE_ADR+6.
	 */
	public static int DMToAddress(int DMNum)
	{
		return DM_BASE_ADR+DMNum*2;
	}
}
