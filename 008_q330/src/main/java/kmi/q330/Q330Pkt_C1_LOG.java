/*
 * Wraps a received LOG packet's buffer and exposes 2-byte port settings at fixed absolute offsets.
 * Only the port flags can be written back.
 */
package kmi.q330;

/**
 * Prototype for class that holds Q330 LOG packet data.
 *
 */
public class Q330Pkt_C1_LOG extends Q330Pkt
{
	public final int PORTFLAGS_DATAINDEX = 14;
	public final int WINDOWSIZE_DATAINDEX = 28;
	public final int DATASEQNO_DATAINDEX = 30;
	public final int FIRSTCHFREQ_DATAINDEX = 32;
	public final int MINACKCOUNT_DATAINDEX = 44;
	public final int ACKTIMEOUT_DATAINDEX = 46;

	public Q330Pkt_C1_LOG(Q330Pkt pkt)
	{
		super(pkt._buf);
	}

	public int getPortFlags()
	{
		return _buf.get2ByteInt(PORTFLAGS_DATAINDEX);
	}

	public void setPortFlags(int flags)
	{
		_buf.set2ByteInt(PORTFLAGS_DATAINDEX, flags);
	}

	public int getWindowSize() 
	{
		return _buf.get2ByteInt(WINDOWSIZE_DATAINDEX);
	}
	public int getDataSeqNo()
	{
		return _buf.get2ByteInt(DATASEQNO_DATAINDEX);
	}
	public int getMinAckCount()
	{
		return _buf.get2ByteInt(MINACKCOUNT_DATAINDEX);
	}
	public int getAckTimeout() 
	{
		return _buf.get2ByteInt(ACKTIMEOUT_DATAINDEX);
	}
	
	/**
	 * Channels 0 to 5 use consecutive 2-byte slots from offset 32, so channel 5 reads at 42; any
	 * other number gives 0.
	 */
	public int getChFreqs(int channelNo) 
	{
		if ((channelNo < 0) || (channelNo > 5)) 
		{
			return 0;
		}
		return _buf.get2ByteInt(FIRSTCHFREQ_DATAINDEX + channelNo * 2);
	}
}
