package kmi.q330;

/**
 * Prototype for class that handles Q330 RQCOM.
 *
 */
public class Q330Pkt_C1_RQCOM extends Q330Pkt
{

	public Q330Pkt_C1_RQCOM(int seqno)
	{
		// Command 58 with no data, so the data length stays 0.
		super(58, seqno);
	}

}
