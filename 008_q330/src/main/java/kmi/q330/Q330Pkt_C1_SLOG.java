package kmi.q330;

public class Q330Pkt_C1_SLOG extends Q330Pkt
{
	/**
	 * These offsets index the whole buffer, header included, as in the LOG packet.
	 */
	public final int PORTFLAGS_DATAINDEX = 14;
	public final int FIRSTCHFREQ_DATAINDEX = 32;
	public final int OLDDATATHRESHTIME_DATAINDEX = 48;

	public Q330Pkt_C1_SLOG(Q330Pkt_C1_LOG logPkt, int seqno)
	{
		// Starts from the LOG packet's data, so fields left untouched go back as received.
		super(23, seqno);
		byte[] data = logPkt.getData();
		setData(data, data.length);
	}

	//PortNum(DATA_INDEX) should be called outside for the safety(this is the same field as RQLOG's).
	public void setLogicalPort(int portNum) 
	{
		// Overwrites the first two data bytes.
		_buf.set2ByteInt(DATA_INDEX, portNum);
	}

	public int getPortFlags()
	{
		return _buf.get2ByteInt(PORTFLAGS_DATAINDEX);
	}

	public void setPortFlags(int flags)
	{
		
		_buf.set2ByteInt(PORTFLAGS_DATAINDEX, flags);
	}

	/**
	 * @param channelNo: 0-5 for data logging
	 * @param chFreq: frequency value for the channel
	 */
	public void setChFreqs(int channelNo, int chFreq)
	{
		// Channels outside 0-5 are ignored without notice.
		if ((channelNo < 0) || (channelNo > 5))
		{
			return;
		}
		_buf.set2ByteInt(FIRSTCHFREQ_DATAINDEX + 2 * channelNo, chFreq);
	}

	//PORTFLAGS_DATAINDEX
	// Delete old data that causes a gap at the beginning of new containers.
	public final int FLUSH_MASK = 0x802;

	public void setFlushFlag()
	{
		// ORs in the flush bits so the other port flags are kept.
		setPortFlags(getPortFlags() | FLUSH_MASK);
		// clear the old data threshold time
		_buf.setInt(OLDDATATHRESHTIME_DATAINDEX,  0);
	}

	//PORTFLAGS_DATAINDEX
	// Puts port parameters into EEROM
	public final int SAVE_TO_EEPROM_MASK = 0x8000;

	public void setSaveToEEPROMFlag()
	{
		// ORs in the bit so the other port flags are kept.
		setPortFlags(getPortFlags() | SAVE_TO_EEPROM_MASK);
	}
}
