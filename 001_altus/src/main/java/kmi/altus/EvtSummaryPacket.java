/*
 * Wraps the byte payload of an event summary record. The payload has a 32-byte header followed by
 * one 32-byte block per channel, and every getter and setter reads or writes a fixed offset in it
 * through ByteUtil. The buffer comes from one of two places: the packet constructor copies a
 * received payload into it, or setNChannels allocates a fresh empty one. The no-argument
 * constructor leaves the buffer null, so setNChannels must run before any other accessor.
 * toMessage and toString both read the header first and then each channel block in index order,
 * using mapLookup to label each block with its channel number.
 */
package kmi.altus;

import kmi.tools.ByteUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Message;

public class EvtSummaryPacket {
	/**
	 * Default size is the 32-byte header plus 12 channel blocks of 32 bytes: 32 + 12*32 = 416.
	 */
	int BUF_LEN = 416;
	protected byte[] _buf = null;
	private final static int CHAN_DATA_OFFSET = 32;
	private final static int CHAN_DATA_SZ = 32;

	public EvtSummaryPacket() {
	}

	public EvtSummaryPacket(AltusPacket p) {
		BUF_LEN = p.getDataLen();
		_buf = new byte[BUF_LEN];

		// The payload begins at byte 9 of the packet buffer, and exactly getDataLen bytes are
		// copied.
		System.arraycopy(p.getBuf(), 9, _buf, 0, BUF_LEN);
	}

	public Message toMessage() {
		Message m;

		m = new Message();
		m.appendArg(this.getNChannels());
		m.appendArg(this.getA2DBits());
		m.appendArg(this.getFlags());
		m.appendArg(this.getSPS());
		m.appendArg(this.getScans());
		m.appendArg(this.getTriggerTime());
		m.appendArg(this.getStartTime());
		m.appendArg(this.getTriggerBitMap());
		m.appendArg(this.getChannelBitMap());
		// Each channel adds nine arguments in a fixed order, beginning with its 1-based channel
		// number taken from the selected-channel bitmap.
		for ( int c=0; c<getNChannels(); c++ ) {
			m.appendArg(this.mapLookup(this.getChannelBitMap(), c));
			m.appendArg(this.getMaxPeak(c));
			m.appendArg(this.getMaxPeakOffset(c));
			m.appendArg(this.getMinPeak(c));
			m.appendArg(this.getMinPeakOffset(c));
			m.appendArg(this.getSensitivity(c));
			m.appendArg(this.getFullScale(c));
			m.appendArg(this.getGain(c));
			m.appendArg(this.getChannelId(c));
	
		}

		return m;
	}

	public int getNChannels() {
		return (ByteUtil.toInt2(_buf, 0));
	}
	public void setNChannels(int value) {
		// Room is sized for 12 channel blocks, or 18 when more than 12 are requested. For example,
		// 3 channels gives 416 bytes and 13 channels gives 32 + 18*32 = 608 bytes.
		int n = 12;

		if ( value > n ) {
			n = 18;
		}


		BUF_LEN = CHAN_DATA_OFFSET + (n*CHAN_DATA_SZ);
		// A new buffer replaces the old one, so any fields written before this call are lost.
		_buf = new byte[BUF_LEN];

		ByteUtil.stuff2ByteInt(value, _buf, 0);
	}

	public int getA2DBits() {
		return (ByteUtil.toInt2(_buf, 2));
	}
	public void setA2DBits(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 2);
	}

	public int getFlags() {
		return (ByteUtil.toInt2(_buf, 4));
	}
	public void setFlags(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 4);
	}

	public int getSPS() {
		return (ByteUtil.toInt2(_buf, 6));
	}
	public void setSPS(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 6);
	}

	public int getScans() {
		return (ByteUtil.toInt4(_buf, 8));
	}
	public void setScans(int value) {
		ByteUtil.stuffInt(value, _buf, 8);
	}

	public long getTriggerTime() {
		// The 4-byte field is read into a long; toString converts it to milliseconds for display.
		// The setter keeps only the low 32 bits.
		return ByteUtil.toLong(_buf, 12, 4);
	}
	public void setTriggerTime(long value) {
		ByteUtil.stuffInt((int)value, _buf, 12);
	}

	public int getTriggerTimeMSec() {
		return (ByteUtil.toInt2(_buf, 16));
	}
	public void setTriggerTimeMSec(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 16);
	}

	public long getStartTime() {
		return ByteUtil.toLong(_buf, 18, 4);
	}
	public void setStartTime(long value) {
		ByteUtil.stuffInt((int)value, _buf, 18);
	}

	public int getStartTimeMSec() {
		return (ByteUtil.toInt2(_buf, 22));
	}
	public void setStartTimeMSec(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 22);
	}

	public int getTriggerBitMap() {
		return (ByteUtil.toInt4(_buf, 24));
	}
	public void setTriggerBitMap(int value) {
		ByteUtil.stuffInt(value, _buf, 24);
	}

	public int getChannelBitMap() {
		return (ByteUtil.toInt4(_buf, 28));
	}

	public void setChannelBitMap(int value) {
		ByteUtil.stuffInt(value, _buf, 28);
	}

	public int getMaxPeak(int id) {
		// Each per-channel field sits at header size + 32*id + field offset. For example, max peak
		// of channel 2 is at 32 + 64 = 96.
		return (ByteUtil.toInt4(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+0));
	}
	public void setMaxPeak(int id, int value) {
		ByteUtil.stuffInt(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+0);
	}

	public int getMaxPeakOffset(int id) {
		return (ByteUtil.toInt4(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+4));

	}
	public void setMaxPeakOffset(int id, int value) {
		ByteUtil.stuffInt(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+4);
	}

	public int getMinPeak(int id) {
		return (ByteUtil.toInt4(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+8));
	}
	public void setMinPeak(int id, int value) {
		ByteUtil.stuffInt(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+8);
	}

	public int getMinPeakOffset(int id) {
		return (ByteUtil.toInt4(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+12));
	}
	public void setMinPeakOffset(int id, int value) {
		ByteUtil.stuffInt(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+12);
	}

	public float getSensitivity(int id) {
		return (ByteUtil.toFloat4(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+16));
	}
	public void setSensitivity(int id, float value) {
		ByteUtil.stuffFloat(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+16);
	}

	public float getFullScale(int id) {
		return (ByteUtil.toFloat4(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+20));
	}
	public void setFullScale(int id, float value) {
		ByteUtil.stuffFloat(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+20);
	}

	public int getGain(int id) {
		// Gain is a 2-byte field at block offset 24, followed by the channel ID bytes at offset
		// 26.
		return (ByteUtil.toInt2(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+24));
	}
	public void setGain(int id, int value) {
		ByteUtil.stuff2ByteInt(value, _buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+24);
	}

	public String getChannelId(int id) {
		// The channel ID occupies up to 4 bytes at block offset 26 and may end early at a zero
		// byte.
		return (getStringAtOffset(_buf, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+26, 4));
	}

	public void setChannelId(int id, String value) {
		limitedStringCopy(value, CHAN_DATA_OFFSET+(CHAN_DATA_SZ*id)+26, 4);
	}

	/**
	 * Copies at most max_len bytes and then writes a zero after them. The length is counted in
	 * characters of src, not encoded bytes. For the channel ID the terminator lands at block
	 * offset 30, still inside the 32-byte block.
	 */
	void limitedStringCopy(String src, int buf_offset, int max_len) {
		byte[] bytes = src.getBytes();
		int len = src.length();

		if ( len > max_len ) {
			len = max_len;
		}

		for ( int i=0; i<len; i++ ) {
			_buf[buf_offset+i] = bytes[i];
		}
		_buf[buf_offset+len] = 0;
	}

	/**
	 * Stops at the first zero byte or after maxlen bytes, whichever comes first. Each byte is cast
	 * straight to a char.
	 */
	private String getStringAtOffset(byte[] buf, int offset, int maxlen) {
		int count;
		StringBuffer sb = new StringBuffer(maxlen);

		for ( count=0;  (count<maxlen);  count++ ) {
			if ( buf[offset+count] == 0 ) {
				break;
			}
			sb.append((char)buf[offset+count]);
		}

		return (sb.toString());
	}

	public String toString() {
		int c = 0;
		String results = "EventSummary:\n";

		results += " Channels: " + getNChannels() + "\n";
		results += " A2D bits: " + getA2DBits() + "\n";
		results += " Flags: " + getFlags() + "\n";
		results += " SPS: " + getSPS() + "\n";
		results += " Scans: " + getScans() + "\n";
		// The seconds field is turned into milliseconds and shifted by a fixed offset before
		// formatting. The separate millisecond field is appended after a dot.
		GMTCalendar greg = new GMTCalendar(getTriggerTime()*1000L + 315532800000L);
		results += " Trigger time: " + greg.toString();
		results += "." + digits(getTriggerTimeMSec(), 3) + "\n";
		greg = new GMTCalendar(getStartTime()*1000L + 315532800000L);
		results += " Start time: " + greg.toString();
		results += "." + digits(getStartTimeMSec(), 3) + "\n";
		results += " Triggered channels: " + map(getTriggerBitMap()) + "\n";
		results += " Selected channels: " + map(getChannelBitMap()) + "\n";

		for ( c = 0; c<getNChannels(); c++ ) {
			results += " Channel: " + mapLookup(getChannelBitMap(), c) + ":\n";
			results += "  Max peak: " + getMaxPeak(c) + "\n";
			results += "   Offset (scans): " + getMaxPeakOffset(c) + "\n";
			results += "  Min peak: " + getMinPeak(c) + "\n";
			results += "   Offset (scans): " + getMinPeakOffset(c) + "\n";
			results += "  Sensitivity: " + getSensitivity(c) + "\n";
			results += "  Full scale: " + getFullScale(c) + "\n";
			results += "  Gain: " + getGain(c) + "\n";
			results += "  Ch ID: " + getChannelId(c) + "\n";
		}

		return  results;
	}


	/**
	 * Pads with leading zeros to three characters, for example 7 becomes "007". Longer values are
	 * returned unchanged.
	 */
	public String digits(int val, int dig) {
		String tmp = ""+val;

		while ( tmp.length() < 3 ) {
			tmp = "0"+tmp;		
		}

		return tmp;
	}
	/**
	 * Lists the 1-based positions of the set bits, separated by commas. For example, 11 (binary
	 * 1011) gives "1,2,4", and 0 gives "None".
	 */
	public String map(int v) {
		int i, m;
		String s = "";

		if ( v == 0 ) {
			return "None";
		}

		for ( i=0, m=1; i<32; i++ ) {
			if ( (v & m) != 0 ) {
				if ( s.length() != 0 ) {
					s += ",";
				}
				s += (i+1);
			}
			m = m<<1;
		}

		return s;
	}

	/**
	 * Returns the 1-based bit position of the chan-th set bit, counting set bits from zero. For
	 * example, chanmap 10 (binary 1010) with chan 1 gives 4. Returns 0 if the map has too few set
	 * bits.
	 */
	public int mapLookup(int chanmap, int chan) {
		int i, m, j=0;

		for ( i=0, m=1; i<32; i++ ) {
			if ( (chanmap & m) != 0 ) {
				if ( chan == j ) {
					return (i+1);
				}
				j++;
			}
			m = m<<1;
		}

		return 0;			
	}

	//////////////////////////////////////////////////
	// Accessor
	//  Raw data
	//////////////////////////////////////////////////
	public byte[] getData() {
		return _buf;
	}
	public int getDataLen() {
		// After the packet constructor this equals the copied payload length; after setNChannels
		// it is the allocated capacity.
		return _buf.length;
	}

}
