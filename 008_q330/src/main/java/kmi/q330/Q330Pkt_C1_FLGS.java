package kmi.q330;

/**
 * Prototype for class that hold Q330 FLGS packet data.
 *
 */
public class Q330Pkt_C1_FLGS extends Q330Pkt
{

	/**
	 * Wraps the received buffer. No fields are decoded here.
	 */
	public Q330Pkt_C1_FLGS(Q330Pkt pkt)
	{
		super(pkt._buf);
	}

}
