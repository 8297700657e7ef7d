/*
 * Builds a type-10 acknowledge packet with an ack value and six appended ints: zero, four
 * event-status values, zero.
 */
package kmi.q330;

import kmi.tools.ByteBuffer;

public class Q330Pkt_DT_DACK extends Q330Pkt 
{
	/**
	 * @param pktSeqno
	 * @param eventStatusVal
	 * @param ackVal
	 */
	public Q330Pkt_DT_DACK(int pktSeqno, int[] eventStatusVal, int ackVal) 
	{
		super(10, pktSeqno);
		setAckVal(ackVal);
		ByteBuffer buf = new ByteBuffer();
		buf.append(0);
		// eventStatusVal must hold at least four elements.
		for(int i=0; i<4; i++) buf.append(eventStatusVal[i]);
		buf.append(0);
		byte[] b = buf.toByteArray(0, buf.size());
		setData(b, b.length);
	}
}
