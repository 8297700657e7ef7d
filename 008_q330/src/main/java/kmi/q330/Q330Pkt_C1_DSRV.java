package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that handles DSRV
 *
 */
public class Q330Pkt_C1_DSRV extends Q330Pkt
{

	public Q330Pkt_C1_DSRV(int seqno, long data)
	{
		// Command 18. The 8-byte value is the whole data.
		super(18, seqno);
		byte[] buf = new byte[8];
		ByteUtil.stuffLong(data, buf, 0);
		setData(buf, buf.length);
	}

}
