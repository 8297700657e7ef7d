package kmi.q330;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import kmi.tools.ByteBuffer;
import kmi.tools.GMTCalendar;

/**
 * Carries this PC's UTC time. The time is read only when the packet is written, not when it is
 * constructed.
 */
public class Q330Pkt_C1_SRTC extends Q330Pkt 
{
	/**
	 * An estimate of the transaction delay (ms) from sending 
	 */
	private static final int _TRANSACTION_DELAY_MS = 2000;
	
	/**
	 * Create with a packet sequence number.
	 * @param pktSeqno
	 */
	public Q330Pkt_C1_SRTC(int pktSeqno) 
	{
		super(42, pktSeqno);
	}
	
	/**
	 * Load the packet with data from this PC.
	 */
	private void loadWithPCTime()
	{
		ByteBuffer buf = new ByteBuffer();
		long now = 0;
		// Hang out until shortly after a whole second before establishing time.
		do
		{
			// Spins on the clock until the millisecond part is 0..50, so the encoded whole second
			// starts at most about 50 ms late.
			now = System.currentTimeMillis();
		}
		while((now % 1000) > 50);
		
		// 2 seconds later.
		GMTCalendar gmt = new GMTCalendar(now + _TRANSACTION_DELAY_MS);
		buf.append(toBCD(gmt.get(Calendar.SECOND))); // 1
		buf.append(toBCD(gmt.get(Calendar.MINUTE))); // 2
		buf.append(toBCD(gmt.get(Calendar.HOUR_OF_DAY))); // 3
		buf.append((byte)0); // 4 Filler
		buf.append(toBCD(gmt.get(Calendar.DATE))); // 5
		buf.append(toBCD(gmt.get(Calendar.MONTH) + 1)); // 6
		buf.append(toBCD(gmt.get(Calendar.YEAR))); // 7
		buf.append((byte)0); // 8 Filler
		setData(buf.getBuf(), buf.size());
	}
	
	/**
	 * Packs only the last two decimal digits as BCD: 59 gives 0x59, 7 gives 0x07, and 123 gives
	 * 0x23.
	 */
	private byte toBCD(int val)
	{
		String s = "";
		byte b0 = 0;
		byte b1 = 0;
		s += val;
		int l = s.length();
		if(l > 1)
		{
			b0 = (byte)(s.charAt(l-2) - '0');
			// High nibble.
			b0 = (byte)(((byte)(b0&0x0f)) << 4);
		}
		b1 = (byte)(s.charAt(l-1) - '0');
		return (byte)(b0|b1);
	}

    /**
     * @see kmi.q330.Q330Pkt#write(OutputStream)
     */
    public void write(OutputStream pw)
        throws IOException
    {
    	// Loaded here so the time reflects the moment of sending. This call can busy-wait for up
    	// to about a second.
    	loadWithPCTime();
        super.write(pw);
    }
}
