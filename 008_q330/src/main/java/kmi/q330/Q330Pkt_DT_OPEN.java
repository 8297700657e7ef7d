package kmi.q330;

public class Q330Pkt_DT_OPEN extends Q330Pkt 
{
	/**
	 * @param pktSeqno
	 */
	public Q330Pkt_DT_OPEN(int pktSeqno) 
	{
		// The payload is left empty.
		super(11, pktSeqno);
		// There is nothing to do.
	}
}
