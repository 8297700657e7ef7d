/*
 * Builds a command-52 packet: a 2-byte flag mask, or a 4-byte payload ending in 1 when enableEvent
 * is true; mask 0x0003 with the event on gives 00 03 00 01.
 */
package kmi.q330;

import kmi.tools.ByteUtil;

/**
 * Prototype for class that handles Q330 RQFLGS.
 *
 */
public class Q330Pkt_C1_RQFLGS extends Q330Pkt
{

	public Q330Pkt_C1_RQFLGS(int seqno, int eventFlagBits, boolean enableEvent)
	{
		super(52, seqno);
		//
		// Stuff data
		//
		byte[] buf = null;
		if (enableEvent) 
		{
			buf = new byte[4];
		}
		else 
		{
			buf = new byte[2];
		}
		ByteUtil.stuff2ByteInt(eventFlagBits, buf, 0);
		if (enableEvent)
		{
			ByteUtil.stuff2ByteInt(1, buf, 2);
		}
		setData(buf, buf.length);
	}

}
