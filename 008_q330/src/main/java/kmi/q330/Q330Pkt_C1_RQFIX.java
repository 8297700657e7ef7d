package kmi.q330;

/**
 * Prototype for class that handles Q330 RQFIX.
 *
 */
public class Q330Pkt_C1_RQFIX extends Q330Pkt
{

	public Q330Pkt_C1_RQFIX(int seqno)
	{
		// Command 28 with no data, so the data length stays 0.
		super(28, seqno);
	}

}
