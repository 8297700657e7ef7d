/*
 * Reads a state-of-health packet in place through fixed byte offsets chained from the first data
 * byte. Multi-byte fields go through get4BytesFromOffset or the two-byte swap helpers, floats are
 * rebuilt from their bits, and single bytes are cast directly. For the last lock, update and
 * power-up times, the packet holds two slots each, and hideUnknownTimes decides which slot to
 * return. setBFStatusBit writes back into the shared buffer, so the change travels with the
 * packet.
 */
package kmi.rock;

import kmi.tools.ByteUtil;

public class RockDPktType_Soh {

	/**
	 * This is the seconds value below which a stored time counts as unset in hideUnknownTimes.
	 */
	public static final int TENYEARS                = 315532800;

	/**
	 * This is the same offset as the packet's type byte, so BfStatusIndex falls on the first data
	 * byte, 4.
	 */
	public static final int MsgIndex				= 3;

	public static final int TIMEBITS_POWERON        = 1;
	public static final int TIMEBITS_ALWAYSON       = 2;
	public static final int TIMEBITS_ALWAYSOFF      = 4;

    public static final int DEVICEBITS_ANTENNAOK    = 0x00000001;
    public static final int DEVICEBITS_ANTENNAFAULT = 0x00000002;
	public static final int DEVICE_BITS_ALMANACOK   = 0x00000004;

	public static final int BfStatusIndex			= MsgIndex					+ 1;
	public static final int BFStatusBit_PSOC_COMM_FAIL	= 0x00000020;
	public static final int BFStatusBit_Script		= 0x00100000;
	public static final int BFStatusBit_FEC			= 0x00200000;
	public static final int TimeStatusIndex			= BfStatusIndex				+ 21;
	public static final int TimeQualIndex			= TimeStatusIndex			+ 1;
	public static final int TimeSrcIndex			= TimeQualIndex				+ 1;
	public static final int TimeSecIndex			= TimeSrcIndex				+ 1;
	public static final int TimeNanoSecIndex		= TimeSecIndex				+ 4;
	public static final int TcxoDacIndex			= TimeNanoSecIndex			+ 4;
	public static final int TcxoDriftIndex			= TcxoDacIndex				+ 4;
	public static final int ADCSkewIndex			= TcxoDriftIndex			+ 4;
	/**
	 * The offsets chain from BfStatusIndex = 4: TimeSecIndex is 28, SOHVoltsIndex is 66,
	 * MassPosIndex is 82 and GpsLatitudeIndex is 96. Gaps such as +21, +22 and +7 skip bytes this
	 * class does not read.
	 */
	public static final int SOHVoltsIndex			= ADCSkewIndex				+ 22;
	public static final int MassPosIndex			= SOHVoltsIndex				+ 16;
	public static final int GpsLatitudeIndex		= MassPosIndex				+ 14;
	public static final int GpsLongitudeIndex		= GpsLatitudeIndex			+ 4;
	public static final int GpsAltitudeIndex		= GpsLongitudeIndex			+ 4;
	public static final int TimeBitsIndex			= GpsAltitudeIndex			+ 7;
	/**
	 * Each tracked time has two four-byte slots, suffix 1 then suffix 0; GpsLastPowerUpIndex1 is
	 * 112 and GpsLastUpdateIndex0 is 132.
	 */
	public static final int GpsLastPowerUpIndex1	= TimeBitsIndex				+ 1;
	public static final int GpsLastPowerUpIndex0	= GpsLastPowerUpIndex1		+ 4;
	public static final int GpsLastLockIndex1		= GpsLastPowerUpIndex0		+ 4;
	public static final int GpsLastLockIndex0		= GpsLastLockIndex1			+ 4;
	public static final int GpsLastUpdateIndex1		= GpsLastLockIndex0			+ 4;
	public static final int GpsLastUpdateIndex0		= GpsLastUpdateIndex1		+ 4;
	public static final int NextPowerOffTimeIndex	= GpsLastUpdateIndex0		+ 4;
	public static final int NextPowerOnTimeIndex	= NextPowerOffTimeIndex		+ 4;
	public static final int UTCOffsetIndex			= NextPowerOnTimeIndex		+ 4;
	public static final int FailedLockCountIndex	= UTCOffsetIndex			+ 4;
	public static final int TimeUpdateCountIndex	= FailedLockCountIndex		+ 2;
	public static final int DeviceStatusCodeIndex	= TimeUpdateCountIndex		+ 6;
	public static final int DeviceStatusFlagsIndex	= DeviceStatusCodeIndex		+ 1;
	public static final int GpsSatInViewIndex		= DeviceStatusFlagsIndex	+ 3;
	public static final int GpsSatSNRsIndex			= GpsSatInViewIndex			+ 2;
	public static final int MAX_SATS				= 24;
	public static final int GpsSatNumberIndex		= GpsSatSNRsIndex			+ 2;
	/**
	 * The satellite numbers are 24 two-byte entries from offset 164, so the SNR floats start at
	 * 164 + 48 = 212.
	 */
	public static final int GpsSatSNRIndex			= GpsSatNumberIndex			+ 2 * MAX_SATS;

	private RockDSPPacket _dspPkt		= null;
	private byte []       _pktBuf		= null;

	public RockDPktType_Soh(RockDSPPacket pkt) {
		_dspPkt = pkt;
		_pktBuf = _dspPkt.getBuf();
	}

	public int getBFStatus() {
		return get4BytesFromOffset(BfStatusIndex);
	}

	public void setBFStatusBit(int bit) {
		// ORs the bit into the current value and swaps it back with swapInt, matching the swap
		// get4BytesFromOffset applies on read. The buffer belongs to the packet, so its write
		// sends the change.
		int newValue = getBFStatus() | bit;
		newValue     = ByteUtil.swapInt(newValue);
		ByteUtil.stuffInt(newValue, _pktBuf, BfStatusIndex);
	}

	public int getTimeSec() {
		return get4BytesFromOffset(TimeSecIndex);
	}

	public int getTimeNanoSec() {
		return get4BytesFromOffset(TimeNanoSecIndex);
	}

	public int getTcxoDac() {
		return get4BytesFromOffset(TcxoDacIndex);
	}

	public int getTcxoDrift() {
		int drift = get4BytesFromOffset(TcxoDriftIndex);
		// Out-of-range values are treated as no drift.
		if (drift > 99000000) drift = 0;
		// Example: a stored 1234 gives 12340, while a stored 99000001 gives 0.
		return drift * 10;
	}

	public int getADCSkew() {
		return get4BytesFromOffset(ADCSkewIndex);
	}

	public int getTimeQual() {
		// Byte values of 0x80 and above come back negative through sign extension; the same holds
		// for the other single-byte getters.
		return (int)_pktBuf[TimeQualIndex];
	}

	public int getTimeSrc() {
		return (int)_pktBuf[TimeSrcIndex];
	}

	public int getTimeStatus() {
		return (int)_pktBuf[TimeStatusIndex];
	}

	public int getLastTimeLockSec(int containingSec) {
		// With containingSec 0, or when the slot-1 time is unset, this returns slot 0; otherwise
		// it returns slot 1. The update and power-up getters follow the same rule.
		if (hideUnknownTimes(containingSec, GpsLastLockIndex1) == 0)
			return get4BytesFromOffset(GpsLastLockIndex0);
		else
			return get4BytesFromOffset(GpsLastLockIndex1);
	}

	public int getLastRTCUpdateSec(int containingSec) {
		if (hideUnknownTimes(containingSec, GpsLastUpdateIndex1) == 0)
			return get4BytesFromOffset(GpsLastUpdateIndex0);
		else
			return get4BytesFromOffset(GpsLastUpdateIndex1);
	}

	public int getLastPowerUpSec(int containingSec) {
		if (hideUnknownTimes(containingSec, GpsLastPowerUpIndex1) == 0)
			return get4BytesFromOffset(GpsLastPowerUpIndex0);
		else
			return get4BytesFromOffset(GpsLastPowerUpIndex1);
	}

	public int get4BytesFromOffset(int offset) {
		return ByteUtil.swapInt(ByteUtil.toInt4(_pktBuf, offset));
	}

	/**
	 * Returns zero when the time stored at the offset lies before TENYEARS,
	 * so that unset times are not taken for real dates.
	 */
	public int hideUnknownTimes(int containingSec, int offset) {
		// A containingSec of zero returns zero without reading the buffer.
		if (containingSec != 0) {
			int secAtOffset = get4BytesFromOffset(offset);
			// The comparison is signed, so a stored value with the top bit set is negative and
			// also counts as unset.
			if (secAtOffset < TENYEARS)
				return 0;
		}
		return containingSec;
	}

	public int getNextPowerOffSec() {
		return get4BytesFromOffset(NextPowerOffTimeIndex);
	}

	public int getNextPowerOnSec() {
		return get4BytesFromOffset(NextPowerOnTimeIndex);
	}

	public int getFailedLockCount() {
		// Two-byte counts are decoded unsigned, giving 0 to 65535.
		return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_pktBuf, FailedLockCountIndex));
	}

	public int getTimeUpdateCount() {
		return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_pktBuf, TimeUpdateCountIndex));
	}

	public float getLatitude() {
		int value = ByteUtil.toInt4(_pktBuf, GpsLatitudeIndex);
		return Float.intBitsToFloat(ByteUtil.swapInt(value));
	}

	public float getLongitude() {
		int value = ByteUtil.toInt4(_pktBuf, GpsLongitudeIndex);
		return Float.intBitsToFloat(ByteUtil.swapInt(value));
	}

	public int getAltitude() {
		int value = ByteUtil.toInt4(_pktBuf, GpsAltitudeIndex);
		float altitude = Float.intBitsToFloat(ByteUtil.swapInt(value));
		// Rounds by adding 0.5 and truncating toward zero: 123.6 gives 124, but -2.7 gives -2.
		return (int)(altitude + 0.5);
	}

	public int getUTCOffset() {
		return get4BytesFromOffset(UTCOffsetIndex);
	}

	public int getSOHVolts(int index) {
		// Indexes 8 and up skip three two-byte slots: index 7 reads offset 80, while index 8 reads
		// 66 + 22 = 88.
		if (index >= 8) index += 3;
		return ByteUtil.swap2ByteSignedInt(ByteUtil.toInt2(_pktBuf, SOHVoltsIndex + index * 2));
	}

	public int getMassPos(int index) {
		return ByteUtil.swap2ByteSignedInt(ByteUtil.toInt2(_pktBuf, MassPosIndex + index * 2));
	}

	public int getTimeBits() {
		return _pktBuf[TimeBitsIndex];
	}

	public int getDeviceStatusCode() {
		return _pktBuf[DeviceStatusCodeIndex];
	}

	public int getDeviceStatusFlags() {
		return _pktBuf[DeviceStatusFlagsIndex];
	}

	public int getGpsSatInView() {
		return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_pktBuf, GpsSatInViewIndex));
	}

	public int getGpsSatSNRCount() {
		return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_pktBuf, GpsSatSNRsIndex));
	}

	public int getGpsSatNum(int index) {
		// Indexes at or beyond the 24-entry tables return 0 rather than reading the bytes of the
		// following field.
		if (index >= MAX_SATS) return 0;
		return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_pktBuf, GpsSatNumberIndex + index * 2));
	}

	public float getGpsSatSNR(int index) {
		if (index >= MAX_SATS) return 0.0F;
		int value = ByteUtil.toInt4(_pktBuf, GpsSatSNRIndex + index * 4);
		return Float.intBitsToFloat(ByteUtil.swapInt(value));
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append("#RockDPktType_Soh");
		sb.append("|TQual=");
		sb.append(getTimeQual());
		sb.append("|TSrc=");
		sb.append(getTimeSrc());
		sb.append("|Tcxo=");
		sb.append(getTcxoDac());
		sb.append("|TDrf=");
		sb.append(getTcxoDrift());
		sb.append("|#/RockDPktType_Soh");
		return sb.toString();
	}

}
