/*
 * Holds an extended status record in a fixed 40-byte buffer filled from packet payload at byte 9.
 * A payload of 24 bytes or less marks the older layout. For that layout, the clock, GPS, position,
 * altitude and GPS-lock getters return -1 or 0 instead of reading the buffer. Timestamps are
 * stored as seconds counted from the AltusPacket 1970-to-1980 offset and exposed in milliseconds.
 */
package kmi.altus;

import kmi.tools.ByteUtil;

public class ExtStatusPacket {
	boolean oldExtPacket = true;
	protected static final int BUF_LEN = 40;
	/**
	 * A payload longer than 40 bytes makes the arraycopy throw.
	 */
	protected byte[] _buf = new byte[BUF_LEN];

	public ExtStatusPacket() {
	}

	public ExtStatusPacket(AltusPacket p) {
		System.arraycopy(p.getBuf(), 9, _buf, 0, p.getDataLen());

		if ( p.getDataLen() > 24 ) {
			oldExtPacket = false;
		}
	}

	/**
	 * Sets oldExtPacket from the payload length, as the constructor does.
	 */
	public void fillFrom(AltusPacket p) {
		System.arraycopy(p.getBuf(), 9, _buf, 0, p.getDataLen());
		// Reusing the buffer leaves bytes past a shorter payload holding their previous contents.
		oldExtPacket = ( p.getDataLen() <= 24 );
	}

	//////////////////////////////////////////////////
	// Accessors
	//////////////////////////////////////////////////
	public int getTemperature() {
		return (ByteUtil.toIntSE2(_buf, 0));
	}
	public void setTemperature(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 0);
	}

	public int getClockSource() {
		if ( oldExtPacket ) {
			return -1;
		}
		return (ByteUtil.toInt1(_buf, 12));
	}
	public void setClockSource(int value) {
		ByteUtil.stuff1ByteInt(value, _buf, 12);
	}

	public int getGPSStatus() {
		if ( oldExtPacket ) {
			return -1;
		}
		return (ByteUtil.toInt1(_buf, 13));
	}
	public void setGPSStatus(int value) {
		ByteUtil.stuff1ByteInt(value, _buf, 13);
	}

	public double getLatitude() {
		if ( oldExtPacket ) {
			return 0.0;
		}
		// Stored in hundredths of a degree, so raw 4512 reads as 45.12. The setter truncates
		// value*100 toward zero.
		return (ByteUtil.toIntSE2(_buf, 14)/100.0);
	}
	public void setLatitude(double value) {
		ByteUtil.stuff2ByteInt((int)(value*100), _buf, 14);
	}

	public double getLongitude() {
		if ( oldExtPacket ) {
			return 0.0;
		}
		return (ByteUtil.toIntSE2(_buf, 16)/100.0);
	}
	public void setLongitude(double value) {
		ByteUtil.stuff2ByteInt((int)(value*100), _buf, 16);
	}

	public int getAltitude() {
		if ( oldExtPacket ) {
			return 0;
		}
		return (ByteUtil.toIntSE2(_buf, 18));
	}
	public void setAltitude(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 18);
	}

	public long getLastGPSLock() {
		if ( oldExtPacket ) {
			return 0;
		}
		// Seconds are scaled to milliseconds and shifted by the 1970-to-1980 offset.
		return (ByteUtil.toLong(_buf, 20, 4)*1000L + AltusPacket.get1970To1980MS());
	}
	public void setLastGPSLock(long value) {
		// Integer division drops any sub-second part of the stored time.
		ByteUtil.stuffInt((int)((value-AltusPacket.get1970To1980MS())/1000L), _buf, 20);
	}

	public int getFaultFlags() {
		return (ByteUtil.toInt2(_buf, 6));
	}
	public void setFaultFlags(int value) {
		ByteUtil.stuff2ByteInt(value, _buf, 6);
	}

	public int getLastRAMError() {
		return (ByteUtil.toInt4(_buf, 8));
	}

	public void setLastRAMError(int value) {
		ByteUtil.stuffInt(value, _buf, 8);
	}


	public long getLastRestart() {
		return (ByteUtil.toLong(_buf, 2, 4)*1000L + AltusPacket.get1970To1980MS());
	}
	public void setLastRestart(long value) {
		ByteUtil.stuffInt((int)((value-AltusPacket.get1970To1980MS())/1000L), _buf, 2);
	}

	//////////////////////////////////////////////////
	// Accessor
	//  Raw data
	//////////////////////////////////////////////////
	public byte[] getData() {
		return _buf;
	}
	public int getDataLen() {
		// Always reports 40, whatever payload length was copied in.
		return BUF_LEN;
	}
}
