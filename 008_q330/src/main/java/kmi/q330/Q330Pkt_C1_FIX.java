/*
 * Wraps a received FIX packet's buffer and decodes selected fields at absolute buffer offsets:
 * 2-byte versions shown as "major.minor", 8-byte serial numbers as hex text, 4-byte QAP serials,
 * per-channel sample-rate codes and filter delays. The Q330SPlus flag given at construction makes
 * the aux version and the analog board serial return "NA" instead of reading the buffer.
 */
package kmi.q330;

import kmi.tools.Misc;

/**
 * Prototype for class that hold Q330 FIX
 * Only some of the fields are accessible in this class.
 *
 */
public class Q330Pkt_C1_FIX extends Q330Pkt
{
	public final int LP_TEL1 = 0;
	public final int LP_TEL2 = 1;
	public final int LP_TEL3 = 2;
	public final int LP_TEL4 = 3;

	public final int CALIBVER_DATAINDEX = 30;
	// Not available on Q330SPlus
	public final int AUXVER_DATAINDEX = 34;

	public final int SYSVER_DATAINDEX = 40;
	public final int SLAVEPROCVER_DATAINDEX = 42;
	public final int PLDVER_DATAINDEX = 44;

	public final int SYSSER_DATAINDEX = 52;
	// Not available on Q330SPlus
	public final int ANALOGMBSER_DATAINDEX = 60;

	public final int SEISMO1SER_DATAINDEX = 68;

	public final int SEISMO2SER_DATAINDEX = 76;

	public final int QAP1SER_DATAINDEX = 84;

	public final int QAP2SER_DATAINDEX = 108;

	// one sample frequency code byte per channel
	public final int SAMPLEFREQ_DATAINDEX = 128;
	// one 4-byte filter delay per filter
	public final int FILTERDELAY_DATAINDEX = 136;

	/**
	 * Fixed at construction; only getAuxVer and getAnalogMBSerialNum consult it.
	 */
	boolean _isQ330SPlus = false;

	public Q330Pkt_C1_FIX(Q330Pkt pkt, boolean isQ330SPlus)
	{
		super(pkt._buf);
		_isQ330SPlus = isQ330SPlus;
	}

	public String getCalibratorVer()
	{
		int val = _buf.get2ByteInt(CALIBVER_DATAINDEX);
		return toVerStr(val);
	}

	public String getAuxVer()
	{
		if (_isQ330SPlus)
		{
			return "NA";
		}
		int val = _buf.get2ByteInt(AUXVER_DATAINDEX);
		return toVerStr(val);
	}

	public String getSysVer()
	{
		int val = _buf.get2ByteInt(SYSVER_DATAINDEX);
		return toVerStr(val);
	}

	public String getSlaveProcessorVer()
	{
		int val = _buf.get2ByteInt(SLAVEPROCVER_DATAINDEX);
		return toVerStr(val);
	}

	public String getPLDVer()
	{
		int val = _buf.get2ByteInt(PLDVER_DATAINDEX);
		return toVerStr(val);
	}

	public String getSysSerialNum()
	{
		long snum = _buf.getLong(SYSSER_DATAINDEX);
		return Misc.toHex(snum, 16);
	}

	public String getSeismo1SerialNum()
	{
		long snum = _buf.getLong(SEISMO1SER_DATAINDEX);
		return Misc.toHex(snum, 16);
	}

	public String getSeismo2SerialNum()
	{
		long snum = _buf.getLong(SEISMO2SER_DATAINDEX);
		return Misc.toHex(snum, 16);
	}

	public String getAnalogMBSerialNum()
	{
		if (_isQ330SPlus)
		{
			return "NA";
		}
		long snum = _buf.getLong(ANALOGMBSER_DATAINDEX);
		return Misc.toHex(snum, 16);
	}

	/**
	 * Only 4 bytes are read here, unlike the 8-byte serial fields above.
	 */
	public int getQAP1SerialNum()
	{
		return _buf.getInt(QAP1SER_DATAINDEX);
	}

	public int getQAP2SerialNum()
	{
		return _buf.getInt(QAP2SER_DATAINDEX);
	}

	public int getSampleFreq(int channelNo)
	{
		// Channels 0 to 7 map to the eight code bytes starting at offset 128; any other number
		// gives -1.
		if ((channelNo < 0) || (channelNo > 7))
		{
			return -1;
		}
		int sf = 0xff & _buf.getByte(SAMPLEFREQ_DATAINDEX + channelNo);

		if (sf == 0xff) return sf;

		// With the high bit set, the low nibble selects a fixed rate; 0x85 gives 250. A high-bit
		// code with any other nibble falls through and ends at 200.
		if ((sf & 0x80) != 0)
		{
			switch (sf & 0x0f)
			{
			case 4:
				return 200;

			case 5:
				return 250;

			case 8:
				return 500;

			case 10:
				return 1000;
			}
		}

		// 0x00 - 0x7d represent rates ==  0 - 125
		if (sf <= 0x7d) return sf;
		// Reached for codes from 0x7e up that are not 0xff and not matched above.
		return 200;
	}

	public int getFilterDelay(int channelNo)
	{  // time delay in msec
		// Channels 0 to 15; channel 2 reads at 136 + 8 = 144, and an out-of-range number gives 0.
		if ((channelNo < 0) || (channelNo > 15))
		{
			return 0;
		}
		int uSecs = _buf.getInt(FILTERDELAY_DATAINDEX + 4 * channelNo);
		// Integer division truncates, so 1500 microseconds becomes 1 ms.
		return (uSecs / 1000);
	}

	private String toVerStr(int val)
	{
		// the high byte holds the major version number,
		// the low byte holds the minor version number
		StringBuffer sb = new StringBuffer(8);
		// 515 (0x0203) gives "2.3".
		sb.append(val / 256);
		sb.append(".");
		sb.append(val % 256);
		return sb.toString();
	}

}
