package kmi.q330;

import kmi.tools.ByteUtil;

public class Q330Pkt_C2_SBPWR extends Q330Pkt 
{
	public final int FLAGS_DATAINDEX = 14;

	/**
	 * Channel mask value that flushes the dt filters.
	 */
	public static final int FLUSH = 0x0B000;
	/**
	 * @param pktSeqno
	 * @param channelMask
	 */
	public Q330Pkt_C2_SBPWR(int pktSeqno, int channelMask) 
	{
		super(89, pktSeqno);
		byte[] buf = new byte[4];
		// The mask fills the last two bytes of a 4-byte payload, and the first two stay zero.
		ByteUtil.stuff2ByteInt(channelMask, buf, 2);
		setData(buf, buf.length);
	}
}
