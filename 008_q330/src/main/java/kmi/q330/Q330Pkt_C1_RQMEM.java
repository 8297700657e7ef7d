package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that handles Q330 RQMEM.
 *
 */
public class Q330Pkt_C1_RQMEM extends Q330Pkt
{
	public static final int DP1_REQUEST = 1;

	public static final int DP1_REQUEST_OFFS    = 6;

	public Q330Pkt_C1_RQMEM(int seqno)
	{
		super(65, seqno);
		//
		// Stuff data: 24 bytes, all zero except the data port 1 request
		//
		byte[] buf = new byte[24];
		// Writes 1 at data bytes 6-7 (packet offset 18). All other bytes of the 24 stay zero.
		ByteUtil.stuff2ByteInt(DP1_REQUEST, buf, DP1_REQUEST_OFFS);
		setData(buf, buf.length);
	}

}
