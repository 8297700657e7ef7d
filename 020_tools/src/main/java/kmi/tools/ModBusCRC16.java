/*
 * Folds bytes into a running 16-bit CRC from seed 0xFFFF using reflected polynomial 0xA001; reset
 * restores the seed.
 */
package kmi.tools;

public class ModBusCRC16
{
	public int value;
	private final int CRC_constant = 0xa001;
	private final int CRC_SEED = 0x0000FFFF;
	private int _startVal = CRC_SEED;

	public ModBusCRC16() {
		value = _startVal;
	}

	public void update(byte c) {
		value ^= (0x000000FF & c);
		for(int x=0;x<8;x++) {
			if((value & 0x0000001) == 1)
			{	value >>= 1;
				value ^= CRC_constant;
			} else {
				value >>= 1;
			}
		}
	}

	public void update(byte[] c) {
		for(int i=0;i<c.length;i++) {
			update(c[i]);
		}
	}

	/**
	 * The bound length is an end index, not a count: i=2, length=5 feeds bytes 2 to 4.
	 */
	public void update(byte[] c, int i, int length)
	{	for(int x = i; x < length; x++)
			update(c[x]);
	}

	public void reset() {
		value = _startVal;
	}

	public int value() {
		return value;
	}
}
