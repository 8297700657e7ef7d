package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that handles RQSTAT
 *
 */
public class Q330Pkt_C1_RQSTAT extends Q330Pkt
{

	public Q330Pkt_C1_RQSTAT(int seqno, int reqBits)
	{
		// Command 31. The 4-byte reqBits is the whole data.
		super(31, seqno);
		//
		// Stuff data
		//
		byte[] buf = new byte[4];
		ByteUtil.stuffInt(reqBits, buf, 0);
		setData(buf, buf.length);
	}

}
