/*
 * Reads per-channel 4-byte counts for channels 1 to 6 from a received packet's buffer and returns
 * -1 for any other channel number.
 */
package kmi.q330;

/**
 * Prototype for class that hold Q330 DCP packet data.
 *
 */
public class Q330Pkt_C1_DCP extends Q330Pkt
{
	public final int CH1GROUNDEDCOUNTS_DATAINDEX = 12;
	public final int CH1REFERENCECOUUNTS_DATAINDEX = 36;

	public Q330Pkt_C1_DCP(Q330Pkt pkt)
	{
		super(pkt._buf);
	}

	public int getGroundedInputCounts(int channelNo)
	{
		if ((channelNo < 1) || (channelNo > 6))
		{
			return -1;
		}
		// Offsets are absolute in the buffer; channel 3 reads at 12 + 4 * 2 = 20.
		return _buf.getInt(CH1GROUNDEDCOUNTS_DATAINDEX + 4 * (channelNo - 1));
	}

	public int getReferenceInputCounts(int channelNo)
	{
		if ((channelNo < 1) || (channelNo > 6))
		{
			return -1;
		}
		return _buf.getInt(CH1REFERENCECOUUNTS_DATAINDEX + 4 * (channelNo - 1));
	}

}
