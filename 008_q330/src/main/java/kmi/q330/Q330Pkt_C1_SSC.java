package kmi.q330;

/**
 * An answer packet to Q330Pkt_C1_SC commands.  There are no extra data fields
 * in this packet; it just copies the contents of the question packet to
 * the reply packet.
 */
public class Q330Pkt_C1_SSC extends Q330Pkt 
{
	/**
	 * @param question
	 * @param pktSeqno
	 */
	public Q330Pkt_C1_SSC(Q330Pkt_C1_SC question, int pktSeqno) 
	{
		super(46, pktSeqno);
		// The question's data and its full length become this packet's payload.
		byte[] buf = question.getData();
		setData(buf, buf.length);
	}
}
