/*
 * Builds a command-35 packet whose payload begins with a start time in seconds since the Q330
 * origin, followed by eleven 2-byte fields and then the three appends of 0.
 */
package kmi.q330;

import kmi.tools.ByteBuffer;

/**
 * Prototype for class that handles QCAL
 *
 */
public class Q330Pkt_C1_QCAL extends Q330Pkt
{

	public Q330Pkt_C1_QCAL(
			int seqno, 
			int sensorNum, 
			int cmd1, 
			int amp, 
			int cmd2, 
			int cmd3) 
	{
		super(35, seqno);
		//
		// Stuff data
		//
		ByteBuffer buf = new ByteBuffer();
		// start time: seconds since 2000-01-01, whole minute plus 2 minutes
		long dt = System.currentTimeMillis();
		long q330Origin = 946684800000L; // 2000.01.01 00:00:00.000
		// Drops the seconds to the whole minute, then adds 120; 90.5 s after the origin gives 60 +
		// 120 = 180.
		int base = (int)((dt - q330Origin) / (60 * 1000L) * 60 + 120);
		buf.append(base);
		buf.append2ByteInt(sensorNum);
		// cmd3 goes before cmd1 and cmd2 in the payload.
		buf.append2ByteInt(cmd3);
		buf.append2ByteInt(cmd1);
		buf.append2ByteInt(cmd2);
		buf.append2ByteInt(63);
		buf.append2ByteInt(0);
		buf.append2ByteInt(amp);
		buf.append2ByteInt(0);
		buf.append2ByteInt(1);
		buf.append2ByteInt(0);

		buf.append(0);
		buf.append(0);
		buf.append(0);
		
		setData(buf.getBuf(), buf.size());
	}
	
}
