package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that handles RQSRV
 *
 */
public class Q330Pkt_C1_RQSRV extends Q330Pkt
{
	
	public Q330Pkt_C1_RQSRV(int seqno, long serial)
	{
		// Command 16. The 8-byte serial is the whole data.
		super(16, seqno);
		//
		// Stuff data
		//
		byte[] buf = new byte[8];
		ByteUtil.stuffLong(serial, buf, 0);
		setData(buf, buf.length);
	}

}
