package kmi.q330;

/**
 * Prototype for class that holds Q330 MEM packet data.
 *
 */
public class Q330Pkt_C1_MEM extends Q330Pkt
{
	public final int STATIONID_DATAINDEX = 29;

	public Q330Pkt_C1_MEM(Q330Pkt pkt)
	{
		super(pkt._buf);
	}

	/**
	 * Four bytes from offset 29, decoded with the platform default charset.
	 */
	public String getStationID() 
	{
		_buf.getInt(STATIONID_DATAINDEX);
		return new String(_buf.toByteArray(STATIONID_DATAINDEX, 4));
	}

	public int getStationIDVal() 
	{
		return _buf.getInt(STATIONID_DATAINDEX);
	}
}
