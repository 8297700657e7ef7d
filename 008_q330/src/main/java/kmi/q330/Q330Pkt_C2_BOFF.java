/*
 * Builds a type-91 packet whose four data bytes hold the resync delay seconds.
 */
package kmi.q330;

import kmi.tools.ByteUtil;

public class Q330Pkt_C2_BOFF extends Q330Pkt 
{
	public Q330Pkt_C2_BOFF(int pktSeqno, int resyncDelaySeconds) 
	{
		super(91, pktSeqno);
		byte[] buf = new byte[4];
		ByteUtil.stuffInt(resyncDelaySeconds, buf, 0);
		setData(buf, buf.length);
	}
}
