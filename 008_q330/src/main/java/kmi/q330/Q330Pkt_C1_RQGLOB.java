package kmi.q330;

/**
 * Prototype for class that handles RQGLOB.
 *
 */
public class Q330Pkt_C1_RQGLOB extends Q330Pkt
{

    public Q330Pkt_C1_RQGLOB(int seqno)
    {
	// Command 27 with no data, so the data length stays 0.
	super(27, seqno);
    }
}
