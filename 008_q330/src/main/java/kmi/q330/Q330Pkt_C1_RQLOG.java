package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that handles Q330 RQLOG.
 *
 */
public class Q330Pkt_C1_RQLOG extends Q330Pkt
{

	public Q330Pkt_C1_RQLOG(int seqno, int phyMask)
	{
		// Command 24. The 2-byte phyMask is the whole data.
		super(24, seqno);
		//
		// Stuff data
		//
		byte[] buf = new byte[2];
		ByteUtil.stuff2ByteInt(phyMask, buf, 0);
		setData(buf, buf.length);
	}

}
