package kmi.q330;

/**
 * Prototype for class that handles SCOM
 *
 */
public class Q330Pkt_C1_SCOM extends Q330Pkt
{

	public Q330Pkt_C1_SCOM(Q330Pkt_C1_COM comPkt, int seqno)
	{
		// Command 57. Resends the COM data, including changes made through setContinuous.
		super(57, seqno);
		byte[] data = comPkt.getData();
		setData(data, data.length);
	}

}
