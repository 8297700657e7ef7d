/*
 * Decodes a sample-data packet that reads from the packet's own buffer. The constructor reads the
 * sample rate, channel index and seconds once. The other header fields are read on each call, and
 * the samples are decoded on first request and cached. The debug flag and the mask set by setENOBS
 * are static, so they apply to every instance, and a static minimum records the lowest channel
 * index built so far.
 */
package kmi.rock;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

public class RockDPktType_Data {

	static boolean _debug = false;
	/**
	 * All bits are set, so samples pass unmasked until setENOBS is called.
	 */
	static int _dataMask = 0xffffffff;

	public static final int ChannelIndex				= 4;
	public static final int SPSIndex					= ChannelIndex       + 2;
	public static final int FlagsIndex					= SPSIndex           + 2;
	public static final int SampleCountIndex			= FlagsIndex         + 2;
	public static final int TrigOffsMSIndex             = SampleCountIndex   + 2;
	public static final int TimeSecIndex				= TrigOffsMSIndex    + 2;
	public static final int TimeNanoSecIndex			= TimeSecIndex       + 4;
	public static final int TimeHResIndex				= TimeNanoSecIndex   + 4;
	public static final int TimeQualIndex				= TimeHResIndex      + 4;
	public static final int TimeSrcIndex				= TimeQualIndex      + 1;
	/**
	 * The header offsets chain from 4 and end at byte 28, where the four-byte samples begin.
	 */
	public static final int SamplesIndex				= TimeSrcIndex       + 1;

	private static int _lowestChIndex                   = Integer.MAX_VALUE;
                                    
	private RockDSPPacket _dspPkt		= null;
	private byte []       _pktBuf		= null;
	private int  []       _samples		= null;
	private int           _sps          = 0;
	private int           _chIndex      = 0;
	private int           _timeSec      = 0;

	public RockDPktType_Data(RockDSPPacket pkt) {
		_dspPkt     = pkt;
		_pktBuf     = _dspPkt.getBuf();
		_sps        = ByteUtil.toInt2Swapped(_pktBuf, SPSIndex);
		// There are four channels per board byte: board 2, channel 1 gives index 9.
		_chIndex    = _dspPkt.getBFBoard() * 4 + ByteUtil.toInt2Swapped(_pktBuf, ChannelIndex);
		_timeSec    = ByteUtil.swapInt(ByteUtil.toInt4(_pktBuf, TimeSecIndex));

		// Track the lowest channel index seen across all data packets.
		if (getChannelIndex() < _lowestChIndex)
			_lowestChIndex = getChannelIndex();
	}

	public static void setDebug(boolean v) {
		_debug = v;
	}

	/**
	 * Keeps the top byte plus v bits counting down from bit 23. For example, v = 4 gives
	 * 0xFFF00000, and any v above 24 sets nothing more because k has shifted to zero.
	 */
	public static void setENOBS(int v) {
		_dataMask = 0xFF000000;
		int k     = 0x00800000;
		for (int j = 0; j < v; j++) {
			_dataMask |= k;
			k >>= 1;
		}
	}

	public int getChannelIndex() {
		return _chIndex;
	}

	public int getSPS() {
		return _sps;
	}

	public int getFlags() {
		return ByteUtil.toInt2Swapped(_pktBuf, FlagsIndex);
	}

	public int getSampleCount() {
		return ByteUtil.toInt2Swapped(_pktBuf, SampleCountIndex);
	}

	public int getTriggerOffsMS() {
		return ByteUtil.toInt2Swapped(_pktBuf, TrigOffsMSIndex);
	}

	public int getTimeSec() {
		return _timeSec;
	}

	public int getTimeNanoSec() {
		return ByteUtil.swapInt(ByteUtil.toInt4(_pktBuf, TimeNanoSecIndex));
	}

	public int getTimeHResCounter() {
		return ByteUtil.toInt2Swapped(_pktBuf, TimeHResIndex);
	}

	public int getTimeQual() {
		return (int)_pktBuf[TimeQualIndex];
	}

	public int getTimeSrc() {
		return (int)_pktBuf[TimeSrcIndex];
	}

	public int [] getSamples() {
		if (_samples == null) {
			int numSamples = getSampleCount();
			// Caps the header count at what fits after the header, so a bad count cannot read past
			// the packet. For example, length 128 gives (128 - 28) / 4 = 25, and a header count of
			// 40 becomes 25 while -3 becomes 0.
			int maxSamples = Math.max(0, (_dspPkt.getLength() - SamplesIndex) / 4);
			numSamples     = Math.min(Math.max(numSamples, 0), maxSamples);
			_samples = new int[numSamples];
			for (int i = 0, j = SamplesIndex; i < numSamples; i++, j += 4) {
				// Sample words are read without swapInt, unlike the header's four-byte times.
				_samples[i] = ByteUtil.toInt4(_pktBuf, j);
				_samples[i] = Misc.sampleClip(_samples[i], 0x7FFFFF) & _dataMask;
			}
		}
		
		// Returns the cached array itself, so changes made by a caller show in later calls.
		return _samples;
	}

	/**
	 * This value is shared by all instances and is only lowered, by the constructor.
	 */
	public static int getLowestChIndex() {
		return _lowestChIndex;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("#RockDPktType_Data|Ch=");
		sb.append(getChannelIndex());
		sb.append("|SPS=");
		sb.append(getSPS());
		sb.append("|SampleCount=");
		sb.append(getSampleCount());
		sb.append("|TimeSec=");
		sb.append(getTimeSec());
		sb.append("|#/RockDPktType_Data");
		return sb.toString();
	}

}
