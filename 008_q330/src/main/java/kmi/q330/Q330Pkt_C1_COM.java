/*
 * Wraps a received COM packet's buffer and reads or sets one bit, bit 24, of the 4-byte field at
 * buffer offset 40. setContinuous does a read-modify-write so the other bits keep their values.
 */
package kmi.q330;

/**
 * Prototype for class that hold Q330 COM packet data.
 *
 */
public class Q330Pkt_C1_COM extends Q330Pkt
{
	public final int POWERFLAGSBITMAP_DATAINDEX = 40;

	public final int POWERCYCLE_CONTINUOUS = 0x01000000;

	public Q330Pkt_C1_COM(Q330Pkt pkt)
	{
		super(pkt._buf);
	}

	public boolean getContinuous()
	{
		int pcFLag = _buf.getInt(POWERFLAGSBITMAP_DATAINDEX);
		if ((pcFLag & POWERCYCLE_CONTINUOUS) == 0) 
		{
			return false;
		}
		return true;
	}

	public void setContinuous(boolean cont)
	{
		int pcFLag = _buf.getInt(POWERFLAGSBITMAP_DATAINDEX);
		int newFlag = 0;
		if (cont) 
		{
			newFlag = pcFLag | POWERCYCLE_CONTINUOUS;
		}
		else 
		{
			newFlag = pcFLag & ~POWERCYCLE_CONTINUOUS;
		}
		// The CRC is not updated here; write recomputes it before sending.
		_buf.setInt(POWERFLAGSBITMAP_DATAINDEX, newFlag);
	}

}
