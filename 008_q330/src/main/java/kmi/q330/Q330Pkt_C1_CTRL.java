/*
 * Builds a command-25 packet whose 2-byte payload is an OR of the flag constants; for example,
 * REBOOT | GPS_ON gives 0x0A, and the packet totals 14 bytes.
 */
package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that hold Q330 CTRL packet data.
 *
 */
public class Q330Pkt_C1_CTRL extends Q330Pkt
{
	public static final int SAVE_TO_EEPROM   = 0x01;
	public static final int REBOOT           = 0x02;
	public static final int RESYNC           = 0x04;
	public static final int GPS_ON           = 0x08;
	public static final int GPS_OFF          = 0x10;
	public static final int GPS_COLDSTART    = 0x20;

	public Q330Pkt_C1_CTRL(int seqno, int bits)
	{
		super(25, seqno);
		byte[] data = new byte[2];
		ByteUtil.stuff2ByteInt(bits, data, 0);
		setData(data, data.length);
	}

}
