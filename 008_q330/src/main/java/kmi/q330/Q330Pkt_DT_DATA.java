package kmi.q330;

import java.util.Vector;

import kmi.tools.UserMsg;

/**
 * Data sample packet.
 */
public class Q330Pkt_DT_DATA extends Q330Pkt
{
	/**
	 * This digitizer is used for a per digitizer cache of start times.
	 */
	private Q330Digitizer _digitizer = null;
	/**
	 * Start time for this data, if one was found in a blockette.
	 * -1 by default.
	 */
	private long _startTime = -1;
    // Easy to refer to indexes relative to packet start.
	public final int DATARECSEQNO_DATAINDEX = 12;
	/**
	 * The first blockette's type byte sits here, which is also where parseBlockettes starts
	 * reading.
	 */
	public final int FIRSTCHANNELMASK_DATAINDEX = 16;
	
	/**
	 * @param p The raw packet bytes.
	 * @param digitizer Pass a reference to the digitizer that generated this packet. It is
	 * used for start time estimation.
	 */
	public Q330Pkt_DT_DATA(Q330Pkt p, Q330Digitizer digitizer)
    {
        super(p._buf);
        // getStartTime reads this digitizer whenever no start time was parsed, so it must not be
        // null.
        _digitizer = digitizer;
    }
	
    /**
     * Get the sequence number associated with this data.
     */
    public int getDataRecordSeqNo()
    {
        return _buf.getInt(DATARECSEQNO_DATAINDEX);
    }
    
    /**
     * Get the channel mask of this packet.
     */
    public int getChannelMask()
    {
		// Masked to 0..255 so a set high bit does not sign-extend.
		return 0xFF & _buf.getByte(FIRSTCHANNELMASK_DATAINDEX);
    }
    
    /**
     * Get the start time for this data.
     * This will return -1 if it is called and no start time has yet been determined, and
     * the parseBlockettes() method has not been called.
     * @return mS since the epoch.
     */
    public long getStartTime()
    {
    	// If no start time was determined for this packet:
    	if(_startTime <= 0)
    	{
    		// Have any digitizer packet been successfully parsed yet?
    		if(_digitizer.lastKnownStartTime <= 0) return -1;
    		// OK, we'll estimate based on the offset from this, and the last start-time packet we parsed.
    		// The nominal time should get used.  We're unlikely to be able to estimate phase in time.
    		return _digitizer.lastKnownStartTime + ((getDataRecordSeqNo() - _digitizer.drsnForLKStartTime) * 1000);
    	}
    	else return _startTime;
    }
    
    /**
     * Parse all the blockettes in this packet and return a vector
     * of Blockette's.
     * @param v Vector to load old with blockette objects as they
     * are parsed.
     * @return int Number of blockettes that were parsed.
     */
    public int parseBlockettes(Vector v)
    {
        // Walks blockettes from offset 16 to the end of the buffer. Each branch derives bltSize
        // from the type byte. The returned count covers every blockette stepped over, including
        // those that add nothing to v.
        int lim = _buf.size();
        int cnt = 0;
        int bltType = 0;
        int bytesRead = 16; // Relative to packet start.
        int bltSize = 0;
        while(bytesRead < lim)
        {
            Blockette b = null;
            /*
             Blockette types tested in order of the table in the data manual.
             */
            bltType = 0xFF & _buf.getByte(bytesRead);
            // Type with the low 3 bits masked off.
            int bltGroup = bltType & 0xF8;
            // Types 0x00..0x7F: the top three bits pick a fixed size of 4, 4, 8 or 12. These types
            // are skipped without creating objects.
            if((bltType & 0xE0) == 0x00) 
            {
				bltSize = 4;
            }
			else if((bltType & 0xE0) == 0x20) 
			{
				bltSize = 4;
			}
			else if((bltType & 0xE0) == 0x40) 
			{
				bltSize = 8;
			}
			else if((bltType & 0xE0) == 0x60) 
			{
				bltSize = 12;
			}
			else if(bltGroup == 0x80) 
			{
				bltSize = 4;
				// Objects are built only once a start time is known, either parsed or estimated.
				// Otherwise the blockette is just stepped over.
				if(getStartTime() > 0)
				{
					int bidx = 0;
					// Each bidx++ makes the first test match low bits 0 and the next match low
					// bits 1. Other low bits in this group add nothing.
					if((bltType & 0x07) == bidx++)
					{
						// Blockette 1001
                        b = new StatusSampleBlockette(bltGroup, false, 1001, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 1, 1);
                        v.addElement(b);
                        // Blockette 1002
                        b = new StatusSampleBlockette(bltGroup, true, 1002, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 1);
                        v.addElement(b);
					}
					else if((bltType & 0x07) == bidx++)
					{
						// Blockette 1004
                        b = new StatusSampleBlockette(bltGroup, false, 1004, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 1, 1);
                        v.addElement(b);
                        // Blockette 1005
                        b = new StatusSampleBlockette(bltGroup, false, 1005, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 1);
                        v.addElement(b);
					}
				}
			}
			else if(bltGroup == 0x88) 
			{
				bltSize = 4;
				if(getStartTime() > 0)
				{
					int bidx = 0;
					if((bltType & 0x07) == bidx++)
					{
						// Blockette 1010
                        b = new StatusSampleBlockette(bltGroup, true, 1010, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 2);
                        v.addElement(b);
					}
				}
			}
            else if(bltGroup == 0x90) 
            {
				bltSize = 8;
            }
            else if(bltGroup == 0x98) 
            {
				// Worked example: seq 100, offset 5 s and 250000 us give 105*1000 + 250 +
				// 946684800000 = 946684905250 ms. Integer division drops sub-millisecond
				// microseconds.
				bltSize = 12;
				// STARTTIME PACKET.
				/* Bytes 4..7 of the blockette hold a seconds offset that is added to
				 * the data record sequence number, bytes 8..11 the microseconds.
				 */
				// Convert the start time into ms since the epoch.
				// 01/01/00 in ms is 946684800000
				_startTime = getDataRecordSeqNo();
				_startTime += _buf.getInt(bytesRead+4);;
				// secs to mS.
				_startTime *= 1000;
				// Add the usecs as mS.
				_startTime += (_buf.getInt(bytesRead+8)/1000);
				_startTime += 946684800000L;
				// Keep this start time as a reference for subsequent packet's that we can't
				// find a start time for.
				if(_startTime > _digitizer.lastKnownStartTime) 
				{
					// Only a later start time replaces the reference, so an out-of-order older
					// packet never moves it backwards.
					_digitizer.drsnForLKStartTime = getDataRecordSeqNo();
					_digitizer.lastKnownStartTime = _startTime;						
				}
                // Blockette 1020
                b = new StatusSampleBlockette(bltGroup, false, 1020, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 2);
                v.addElement(b);
                // Blockette 1021
                b = new StatusSampleBlockette(bltGroup, false, 1021, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 1, 1);
                v.addElement(b);
            }
            else if(bltGroup == 0xA0) 
            {
				bltSize = 4;
				// Only 0xA0..0xA2 create objects here, and 0xA3..0xA7 are just sized. This group,
				// like 0xD0, does not wait for a start time, so its objects can carry -1.
				if(bltType == 0xA0)
				{
					// Blockette 1050
                    b = new StatusSampleBlockette(bltGroup, true, 1050, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 1, 1);
                    v.addElement(b);
                    // Blockette 1051
                    b = new StatusSampleBlockette(bltGroup, true, 1051, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 1);
                    v.addElement(b);
                    // Blockette 1052
                    b = new StatusSampleBlockette(bltGroup, true, 1052, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 3, 1);
                    v.addElement(b);
				}
				if(bltType == 0xA1)
				{
					// Blockette 1053
                    b = new StatusSampleBlockette(bltGroup, true, 1053, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 1, 1);
                    v.addElement(b);
                    // Blockette 1054
                    b = new StatusSampleBlockette(bltGroup, true, 1054, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 1);
                    v.addElement(b);
                    // Blockette 1055
                    b = new StatusSampleBlockette(bltGroup, true, 1055, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 3, 1);
                    v.addElement(b);
				}
				if(bltType == 0xA2)
				{
					// Blockette 1056
                    b = new StatusSampleBlockette(bltGroup, true, 1056, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 1, 1);
                    v.addElement(b);
                    // Blockette 1057
                    b = new StatusSampleBlockette(bltGroup, true, 1057, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 1);
                    v.addElement(b);
				}
            }
            else if(bltGroup == 0xA8) 
            {
				bltSize = 4;
            }
            else if(bltGroup == 0xB0) 
            {
				bltSize = 8;
				if(getStartTime() > 0)
				{
					int bidx = 0;
					if((bltType & 0x07) == bidx++)
					{
						// Blockette 1011
                        b = new StatusSampleBlockette(bltGroup, true, 1011, getStartTime(), _buf.toByteArray(bytesRead, bltSize), 2, 2);
                        v.addElement(b);
					}
				}
			}
			else if(bltGroup == 0xB8) 
			{
				bltSize = 12;
			}
            else if(bltGroup == 0xC0) 
            {
				bltSize = 4;
            }
            else if(bltGroup == 0xC8) 
            {
				bltSize = 4;
            }
            else if(bltGroup == 0xD0) 
            {
				bltSize = 8;
				b = null;
				// The same array is handed to every object built from this blockette.
				byte[] buf = _buf.toByteArray(bytesRead, bltSize);
				switch(bltType & 0x07)
				{
					case 0x0:
						// Blockette 1030
                        b = new StatusSampleBlockette(bltGroup, false, 1030, getStartTime(), buf, 2, 2);
                        v.addElement(b);
                        // Blockette 1031
                        b = new StatusSampleBlockette(bltGroup, false, 1031, getStartTime(), buf, 4, 2);
                        v.addElement(b);
						break;
					case 0x01:
						b = new AuxSampleBlockette(bltGroup, 2001, getStartTime(), buf, 2, 2);
                        v.addElement(b);
						b = new AuxSampleBlockette(bltGroup, 2002, getStartTime(), buf, 4, 2);
                        v.addElement(b);
						b = new AuxSampleBlockette(bltGroup, 2003, getStartTime(), buf, 6, 2);
                        v.addElement(b);
						break;
					case 0x02:
						b = new AuxSampleBlockette(bltGroup, 2004, getStartTime(), buf, 2, 2);
                        v.addElement(b);
						b = new AuxSampleBlockette(bltGroup, 2005, getStartTime(), buf, 4, 2);
                        v.addElement(b);
						b = new AuxSampleBlockette(bltGroup, 2006, getStartTime(), buf, 6, 2);
                        v.addElement(b);
						break;
					case 0x03:
						b = new AuxSampleBlockette(bltGroup, 2007, getStartTime(), buf, 2, 2);
                        v.addElement(b);
						b = new AuxSampleBlockette(bltGroup, 2008, getStartTime(), buf, 4, 2);
                        v.addElement(b);
						break;
					default:
						break;
				}
            }
			else if(bltGroup == 0xD8) 
			{
				bltSize = 12;
			}
			else if(bltGroup == 0xE0) 
			{
				bltSize = 8;
				// Parse single sample.
                if(getStartTime() > 0)
                {
                    // The low three bits give channel 1..8.
                    int chIdx = 1 + (bltType & 0x07);
                    b = new SingleSampleDataBlockette(bltGroup, chIdx, getStartTime(), _buf.toByteArray(bytesRead, bltSize));
                    v.addElement(b);
                }
			}
			else if(bltGroup == 0xE8) 
			{
				// Size is the low 10 bits of the two bytes at blockette offset 2, so at most 1023.
				bltSize = 0x3FF & _buf.get2ByteInt(bytesRead + 2);
                // Parse compressed sample.
                if(getStartTime() > 0)
                {
                    int chIdx = 1 + (bltType & 0x07);
                    b = new CompressedSampleDataBlockette(bltGroup, chIdx, getStartTime(), _buf.toByteArray(bytesRead, bltSize));
                    v.addElement(b);
                }
			}
			else if(bltGroup == 0xF0) 
			{
				bltSize = 0x3FF & _buf.get2ByteInt(bytesRead + 2);
                // Parse compressed sample.
                if(getStartTime() > 0)
                {
                    int chIdx = 1 + (bltType & 0x07);
                    b = new CompressedSegmentedBlockette(bltGroup, chIdx, getStartTime(), _buf.toByteArray(bytesRead, bltSize));
                    v.addElement(b);
                }
			}
			else if(bltGroup == 0xF8) 
			{
				// 28 also covers 0xFC..0xFF, which no test below matches.
				bltSize = 28;
				if(bltType == 0xF8) 
				{
					bltSize = 28;
				}
				else if(bltType == 0xF9) 
				{
					bltSize = 8;
				}
				else if(bltType == 0xFA) 
				{
					bltSize = 0x3FF & _buf.get2ByteInt(bytesRead + 2);
				}		
				else if(bltType == 0xFB) 
				{
					bltSize = 0x3FF & _buf.get2ByteInt(bytesRead + 2);
				}
			}
			else
			{
				UserMsg.debug("Unknown blockette type: " + bltType);
				return cnt;
			}
			
            // Sizes below 4 can only come from the length fields. Stopping here keeps a zero size
            // from looping forever at one offset.
            if(bltSize < 4) 
            {
                UserMsg.debug("Blockette size error for type: " + bltType);
                return cnt;
            }
            else if(cnt == 0)
            {
            	// Well only advance past the start time packet, if I have a non-zero
            	// start time for this packet.
            	if(getStartTime() <= 0)
            	{
            		// With no start time after the first blockette, the packet yields 0 and
            		// nothing further is read. Objects that blockette already added to v stay
            		// there.
            		return 0; 
            	}
            	bytesRead += bltSize;
            }
            else bytesRead += bltSize;
            
            // Counts blockettes stepped over, not objects added.
            cnt++;
        }
        return cnt;
    }
}
