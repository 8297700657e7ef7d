package kmi.q330;

/**
 * Prototype for class that hold Q330 SGLOB packet data.
 *
 */
public class Q330Pkt_C1_SGLOB extends Q330Pkt
{

	public Q330Pkt_C1_SGLOB(Q330Pkt_C1_GLOB glob, int seqno)
	{
		// Command 26. Resends the GLOB data, including changes made through its setters.
		super(26, seqno);
		byte[] data = glob.getData();
		setData(data, data.length);
	}

}
