/*
 * Sets a 32-byte payload of eight 4-byte limits, one per sensor bit: 256 if set, else 0.
 */
package kmi.q330;

import java.io.IOException;
import java.io.OutputStream;

import kmi.tools.ByteBuffer;

/**
 * Prototype for class that hold Q330 SC packet data.
 *
 */
public class Q330Pkt_C1_SC extends Q330Pkt
{

	public Q330Pkt_C1_SC(int seqno)
	{
	}

	/**
	 * bit[value] <=> sensor 
	 *    1       1
	 *    2       2
	 *    4       3
	 *    8       4
	 *    16       5
	 *    32       6
	 *    64       7
	 *    128      8
	 */
	public void setSensorBits(int bits)
	{
		// Bits 0x05 give 256 for sensors 1 and 3 at offsets 0 and 8, and 0 at the other offsets.
		ByteBuffer buf = new ByteBuffer(new byte[32], 32);
		int mask = 1;
		for (int i = 0; i < 8; i++) 
		{
			int limit = 0;
			if ((bits & mask) != 0) 
			{
				limit = 256; 
			}
			buf.setInt(i * 4, limit);
			mask <<= 1;
		}
		setData(buf.getBuf(), buf.size());
	}
	
	/**
	 * Defers to Q330Pkt.write, which recomputes the CRC before sending.
	 */
	public void write(OutputStream os) throws IOException
	{
		super.write(os);
	}
}
