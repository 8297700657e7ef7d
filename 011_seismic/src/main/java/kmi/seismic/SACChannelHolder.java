/*
 * Holds one channel of a SAC file as four big-endian header blocks (70 floats, 35 ints, 5 logical
 * ints, 192 text bytes) plus samples kept in a FileBasedTempDataArray. A caller either uses
 * readFile to parse and check an existing file, or fills the header through the setters and hands
 * samples over with loadData. In the second case writeHeader and writeSamples then emit the data
 * in the order readFile expects. Named accessors such as setLatitude map onto the typed field
 * accessors at fixed SAC_* offsets. After readFile, cleanupBeforeExit must be called, since
 * finalize ends the process if the temporary buffer is still held.
 */
package kmi.seismic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

public class SACChannelHolder {
	/**
	 * True only while a buffer allocated by readFile is held; loadData does not set it, so
	 * cleanupBeforeExit never releases a buffer handed in from outside.
	 */
	boolean _cleanupNeeded = false;
	float[] floatHeader;
	int[] intHeader;
	int[] logicalHeader;
	byte[] textHeader;
	
	/**
	 * Sample count and rate from the two-argument constructor, used by loadData and writeSamples;
	 * readFile leaves them unchanged and records its count only in the NPTS header field.
	 */
	int _sampleCount, _sps;
	FileBasedTempDataArray dataBuffer;
	
	// Float pointers to header fields
	static final int SAC_DELTA = 0;
	static final int SAC_DEPMIN = 1;
	static final int SAC_DEPMAX = 2;
	static final int SAC_B = 5;
	static final int SAC_E = 6;
    static final int SAC_INTERNL1 = 9;
	static final int SAC_RESP0 = 21;
	static final int SAC_RESP1 = 22;
	static final int SAC_RESP2 = 23;
	static final int SAC_RESP3 = 24;
	static final int SAC_RESP4 = 25;
	static final int SAC_RESP5 = 26;
	static final int SAC_RESP6 = 27;
	static final int SAC_RESP7 = 28;
	static final int SAC_RESP8 = 29;
	static final int SAC_RESP9 = 30;
	static final int SAC_STLA = 31; 
	static final int SAC_STLO = 32;
	static final int SAC_STEL = 33;
	static final int SAC_DEPMEN = 56;
	static final int SAC_CMPAZ = 57;
	static final int SAC_CMPINC = 58;
	 
	// Int pointers to header fields
	static final int SAC_NZYEAR = 0;
	static final int SAC_NZJDAY = 1;
	static final int SAC_NZHOUR = 2;
	static final int SAC_NZMIN = 3;
	static final int SAC_NZSEC = 4;
	static final int SAC_NZMSEC = 5;
	static final int SAC_NVHDR = 6;
	static final int SAC_NORID = 7;
	static final int SAC_NEVID = 8;
	static final int SAC_NPTS = 9;
	static final int SAC_IFTYPE = 15;
	static final int SAC_IDEP = 16;
	static final int SAC_IZTYPE = 17;
	
	//Logical pointers to header fields
	static final int SAC_LEVEN = 0;
	static final int SAC_LPSPOL = 1;
	static final int SAC_LOVROK = 2;
	static final int SAC_LCALDA = 3;
	
	// Text pointers to header fields (byte offsets)
	static final int SAC_KSTNM = 0;
	static final int SAC_KEVNM = 8;
	/**
	 * Second half of the 16-byte event name that starts at SAC_KEVNM; setTextField ignores writes
	 * here so they cannot overwrite the end of that name.
	 */
	static final int SAC_KEVNM2 = 16;
	static final int SAC_KHOLE = 24;
	static final int SAC_KUSER0 = 136;
	static final int SAC_KUSER1 = 144;
	static final int SAC_KUSER2 = 152;
	static final int SAC_KCMPNM = 160;
	static final int SAC_KNETWK = 168;
	static final int SAC_KINST = 184;
	
	/*
 * SAC enumerated header values
 */
	static final int SAC_ITIME = 1;

	/*
 * Normal SAC booleans
 */
	static final int SAC_FALSE = 0;
	static final int SAC_TRUE = 1;

	static final int SAC_IUNKN = 5;
	static final int SAC_HDRVER = 6;
	static final int SAC_IT9 = 9;

static final int EPISENSOR = 32;

	/**
	 * Passed to FileBasedTempDataArray when readFile allocates its buffer; RAMSAMPLES works out to
	 * 800000.
	 */
	final int
			MAX_ARRAY = 100000,
			RAMSAMPLES = 8*MAX_ARRAY;
	
	/**
	 * DELTA is stored as 1/sps, e.g. 100 sps gives 0.01; because this is float division, sps of 0
	 * yields an infinite DELTA instead of an exception.
	 */
	public SACChannelHolder(int sampleCount, int sps) {
		this();
		_sampleCount = sampleCount;
		_sps = sps;
		setFloat1Field(SAC_DELTA, 1f/sps);
		}
	
	/**
	 * Fills every slot with the -12345 marker, then marks the header as an evenly spaced time
	 * series with header version 6, the only combination readFile accepts.
	 */
	public SACChannelHolder() {
		floatHeader = new float[70];
		intHeader = new int[35];
		logicalHeader = new int[5];
		textHeader = new byte[192];
		int i;
		for (i = 0; i < floatHeader.length; i++) setFloat1Field(i, -12345f);
		for (i = 0; i < intHeader.length; i++) setIntField(i, -12345);
		for (i = 0; i < logicalHeader.length; i++) setLogicalField(i, SAC_FALSE);
		// Stepping by 8 visits each text slot: at offset 8 the whole 16-byte event name is filled,
		// the write at 16 is skipped, and the last slot at 184 ends exactly at byte 192.
		for (i = 0; i < textHeader.length; i += 8) setTextField(i, "-12345".getBytes());
		setIntField(SAC_IFTYPE, SAC_ITIME);
		setIntField(SAC_IZTYPE, 9);
		setIntField(SAC_IDEP, SAC_IUNKN);
		setIntField(SAC_NVHDR, SAC_HDRVER);
		setIntField(SAC_NORID, 0);
		setIntField(SAC_NEVID, 0);
		setLogicalField(SAC_LEVEN, SAC_TRUE);
		setLogicalField(SAC_LOVROK, SAC_TRUE);
		setLogicalField(SAC_LCALDA, SAC_TRUE);
		// An empty value pads the instrument field with 8 spaces, so getInstrumentType returns "".
		setTextField(SAC_KINST, "".getBytes());
	}
	
	/**
	 * Returns true only when the header passes the version, type and spacing checks, DEPMIN and
	 * DEPMAX equal the observed extremes exactly, B is 0 and E matches the length. Any read error,
	 * including a NaN value or a short file, yields false.
	 */
	public boolean readFile(String fn) {
		// Read SAC header and samples in big-endian order
		boolean result = false;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(fn));
		} catch(FileNotFoundException fnfe) {
			return false;
		}
		if (dis != null) {
			int i;
			try {
				for (i = 0; i < floatHeader.length; i++) {
					floatHeader[i] = dis.readFloat();
					if (Float.isNaN(floatHeader[i])) throw new IOException("NaN");
				}
				for (i = 0; i < intHeader.length; i++) intHeader[i] = dis.readInt();
				for (i = 0; i < logicalHeader.length; i++) logicalHeader[i] = dis.readInt();
				for (i = 0; i < textHeader.length; i++) textHeader[i] = dis.readByte();
				// Accept only header version 6, time series, evenly spaced
				if (getIntField(SAC_NVHDR) == SAC_HDRVER && getIntField(SAC_IFTYPE) == SAC_ITIME && getLogicalField(SAC_LEVEN) == SAC_TRUE) {
					// Read floating data
					float sn, se = Float.MAX_VALUE, sx = -Float.MAX_VALUE;
					int sampleCount = getIntField(SAC_NPTS);

					// Releases a buffer left by an earlier readFile before replacing it. The new
					// buffer stays allocated even if later checks fail, so cleanupBeforeExit is
					// still needed after a false result.
					cleanupBeforeExit();
					dataBuffer = new FileBasedTempDataArray("samples", RAMSAMPLES, MAX_ARRAY);
					_cleanupNeeded = true;

					for (i = 0; i < sampleCount; i++ ) {
						sn = dis.readFloat();
						if (Float.isNaN(sn)) throw new IOException("NaN");
						// Samples are stored truncated to int, but the minimum and maximum are
						// tracked on the float values, so a header with fractional DEPMIN or
						// DEPMAX can still match.
						dataBuffer.set((int)sn, i);
						if (sn < se) se = sn;
						if (sn > sx) sx = sn;
					}
					// Check min and max
					if (getFloat1Field(SAC_DEPMIN) == se && getFloat1Field(SAC_DEPMAX) == sx && getFloat1Field(SAC_B) == 0f) {
						// Example: DELTA 0.01 rounds to 100 sps, so 1000 samples need E to equal
						// 999/100 = 9.99 exactly as a float.
						int sps = Math.round(1f / getFloat1Field(SAC_DELTA));
						if ((float)(sampleCount - 1) / sps == getFloat1Field(SAC_E)) result = true; // Check length
					}
				}
			} catch (IOException ioe) {
				;
			}
		}
		// Closes on every path that opened the stream; a failed close does not change the result.
		if (dis != null) try { dis.close(); dis = null; } catch (IOException ioe) {;}
		return result;
	}

	/**
	 * A second call does nothing, because the flag is cleared after the buffer is released.
	 */
	public void cleanupBeforeExit() {
		if (_cleanupNeeded) {
			if (dataBuffer != null) {dataBuffer.cleanup(); dataBuffer = null;}
			_cleanupNeeded = false;
		}
	}

	/**
	 * If garbage collection reaches a holder whose buffer was never released, this prints a stack
	 * trace and exits with status 1.
	 */
	protected void finalize() throws Throwable {
		if (_cleanupNeeded) {
			new Error("cleanupBeforeExit() method must be called when done with SACChannelHolder").printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Fields are 8 bytes, or 16 for SAC_KEVNM. Longer values are cut and shorter ones padded with
	 * spaces, so "-12345" is stored followed by two spaces.
	 */
	public void setTextField(int index, byte[] newValue) {
		int length = 8;
		if (index == SAC_KEVNM) length = 16;
		if (index == SAC_KEVNM2) return;
		for (int i = 0; i < length; i++) textHeader[index + i] = i < newValue.length ? newValue[i] : (byte)' ';
	}
	
	/**
	 * Returns a copy of the raw bytes, padding included; the index must leave room for the whole
	 * field inside the 192-byte block, or arraycopy throws.
	 */
	public byte[] getTextField(int index) {
		int length = (index == SAC_KEVNM ? 16 : 8);
		byte[] b = new byte[length];
		System.arraycopy(textHeader, index, b, 0, length);
		return b;
	}

	public String getTextFieldString(int index) {
		// Trimming removes the space padding, so an all-space field reads as an empty string.
		return (new String(getTextField(index))).trim();
	}
	
	public void setFloat1Field(int index, float newValue) { floatHeader[index] = newValue; }
	public float getFloat1Field(int index) { return floatHeader[index]; }
	public void setIntField(int index, int newValue) { intHeader[index] = newValue; }
	public int getIntField(int index) { return intHeader[index]; }
	public void setLogicalField(int index, int newValue) { logicalHeader[index] = newValue; }
	public int getLogicalField(int index) { return logicalHeader[index]; }

	public void setStationName(byte[] newValue) { setTextField(SAC_KSTNM, newValue); }
	public String getStationName() { return getTextFieldString(SAC_KSTNM); }
	public void setStationSN(int newValue) { setFloat1Field(SAC_RESP0, (float)newValue); }
	public int getStationSN() { return (int)getFloat1Field(SAC_RESP0); }
	public void setNetworkCode(byte[] newValue) { setTextField(SAC_KNETWK, newValue); }
	public String getNetworkCode() { return getTextFieldString(SAC_KNETWK); }
	public void setLocationCode(byte[] newValue) { setTextField(SAC_KHOLE, newValue); }
	public String getLocationCode() { return getTextFieldString(SAC_KHOLE); }
	public void setInstrumentType(byte[] newValue) { setTextField(SAC_KINST, newValue); }
	public String getInstrumentType() { return getTextFieldString(SAC_KINST); }
	public void setChannelName(byte[] newValue) { setTextField(SAC_KCMPNM, newValue); }
	public String getChannelName() { return getTextFieldString(SAC_KCMPNM); }
	public void setChannelNumber(int newValue) { setFloat1Field(SAC_RESP1, (float)newValue); }
	public int getChannelNumber() { return (int)getFloat1Field(SAC_RESP1); }
	/**
	 * Also writes the number as decimal text into KUSER2, where only the first 8 characters fit;
	 * the float copy in RESP2 holds integers exactly only up to 16777216.
	 */
	public void setChannelSN(int newValue) { setFloat1Field(SAC_RESP2, (float)newValue); setTextField(SAC_KUSER2, ("" + newValue).getBytes()); }
	public int getChannelSN() { return (int)getFloat1Field(SAC_RESP2); }
	public void setLongitude(float newValue) { setFloat1Field(SAC_STLO, newValue); }
	public float getLongitude() { return getFloat1Field(SAC_STLO); }
	public void setLatitude(float newValue) { setFloat1Field(SAC_STLA, newValue); }
	public float getLatitude() { return getFloat1Field(SAC_STLA); }
	public void setDepth(float newValue) { setFloat1Field(SAC_STEL, newValue); }
	public float getDepth() { return getFloat1Field(SAC_STEL); }
	public void setIncident(float newValue) { setFloat1Field(SAC_CMPINC, newValue); }
	public float getIncident() { return getFloat1Field(SAC_CMPINC); }
	public void setAzimuth(float newValue) { setFloat1Field(SAC_CMPAZ, newValue); }
	public float getAzimuth() { return getFloat1Field(SAC_CMPAZ); }
	public void setChannelNaturalFreq(float newValue) { setFloat1Field(SAC_RESP3, newValue); }
	public float getChannelNaturalFreq() { return getFloat1Field(SAC_RESP3); }
	public void setChannelDamping(float newValue) { setFloat1Field(SAC_RESP4, newValue); }
	public float getChannelDamping() { return getFloat1Field(SAC_RESP4); }
	public void setChannelBitWt(double newValue) { setFloat1Field(SAC_RESP5, (float)newValue); }
	public float getChannelBitWt() { return getFloat1Field(SAC_RESP5); }
	public void setOrigFileName(byte[] newValue) { setTextField(SAC_KUSER0, newValue); }
	public String getOrigFileName() { return getTextFieldString(SAC_KUSER0); }
	/**
	 * Changes the caller's array in place. Example: "EpiSensor [x]" becomes "EpiSensor" followed
	 * by four spaces. That starts with "EpiSensor", so it is replaced by the 8-byte "EpiSensr",
	 * which fits the 8-byte KUSER1 field.
	 */
	public void setChannelType(byte[] newValue) {
		// Blank out everything from the first '[' on
		for (int i = 0; i < newValue.length; i++) if (newValue[i] == '[') for (int j = i; j < newValue.length; j++) newValue[j] = ' ';
		if ((new String(newValue)).startsWith("EpiSensor")) newValue = "EpiSensr".getBytes();
		setTextField(SAC_KUSER1, newValue);
	}
	public String getChannelType() { return getTextFieldString(SAC_KUSER1); }

	/**
	 * The polarity flag is false only when the value equals EPISENSOR (32); any other value sets
	 * it true.
	 */
	public void setLeftHandRule(int newValue) { setLogicalField(SAC_LPSPOL, (newValue == EPISENSOR ? SAC_FALSE : SAC_TRUE)); }
	public int getLeftHandRule() { return getLogicalField(SAC_LPSPOL); }

	/**
	 * sec counts seconds since 1970 GMT. ms is added to that instant to derive the date and time
	 * fields, then stored unchanged in NZMSEC.
	 */
	public void setTime(int sec, short ms) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date((long)sec * 1000 + (long)ms));
		setIntField(SAC_NZYEAR, cal.get(Calendar.YEAR));
		setIntField(SAC_NZJDAY, cal.get(Calendar.DAY_OF_YEAR));
		setIntField(SAC_NZHOUR, cal.get(Calendar.HOUR_OF_DAY));
		setIntField(SAC_NZMIN, cal.get(Calendar.MINUTE));
		setIntField(SAC_NZSEC, cal.get(Calendar.SECOND));
		setIntField(SAC_NZMSEC, ms);
	}
	
	/**
	 * Rebuilds the GMT instant from the year, day-of-year and time fields and returns milliseconds
	 * since 1970, reversing setTime.
	 */
	public long getTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, getIntField(SAC_NZYEAR));
		cal.set(Calendar.DAY_OF_YEAR, getIntField(SAC_NZJDAY));
		cal.set(Calendar.HOUR_OF_DAY, getIntField(SAC_NZHOUR));
		cal.set(Calendar.MINUTE, getIntField(SAC_NZMIN));
		cal.set(Calendar.SECOND, getIntField(SAC_NZSEC));
		cal.set(Calendar.MILLISECOND, getIntField(SAC_NZMSEC));
		return cal.getTime().getTime();
	}
		
	/**
	 * Adopts db without copying it and fills NPTS, B, E, DEPMIN, DEPMAX and DEPMEN from the
	 * constructor's count and rate; e.g. 1000 samples at 100 sps give E = 9.99. With a count of 0,
	 * the extremes become infinite and the mean becomes NaN.
	 */
	public void loadData(FileBasedTempDataArray db) {
		dataBuffer = db;
		setIntField(SAC_NPTS, _sampleCount);
		setFloat1Field(SAC_B, 0f);
		setFloat1Field(SAC_E, (float)(_sampleCount - 1) / (float)_sps);

		setFloat1Field(SAC_INTERNL1, 2f);
		
		// Find depmin, depmax and mean, store in header
		double lowest = Double.MAX_VALUE, highest = - Double.MAX_VALUE, sum = 0, v;
		for (int i = 0; i < _sampleCount; i++) {
			v = dataBuffer.get(i);
			if (v < lowest) lowest = v;
			if (v > highest) highest = v;
			sum += v;
		}
		setFloat1Field(SAC_DEPMIN, (float)lowest);
		setFloat1Field(SAC_DEPMAX, (float)highest);
		setFloat1Field(SAC_DEPMEN, (float)(sum / (double)_sampleCount));
	}

	public int getScanCount() { return getIntField(SAC_NPTS); }
	/**
	 * Example: DELTA 0.004 gives 250.
	 */
	public int getSPS() { return Math.round(1f / getFloat1Field(SAC_DELTA)); }
	public int getSample(int offset) { return dataBuffer.get(offset); }

	/**
	 * Builds the name from the GMT event time (year plus day-of-year, or year plus month and day,
	 * then hour, minute and second), then the counter and the station. Next comes cs, or "ch" plus
	 * the channel number when cs is empty. It ends with ".sac" or with ".s" plus chanNum - 1, and
	 * every space becomes an underscore.
	 */
	public static String makeFileName(int eventTime, int counter, byte[] stationName, int chanNum, byte[] cs, boolean useJulianDay, boolean useSACext) {
		StringBuffer sb = new StringBuffer();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date((long)eventTime * 1000));
		String year = Misc.itoa(cal.get(Calendar.YEAR), 4);
		if (useJulianDay) sb.append(year).append(Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3));
		else sb.append(year).append(Misc.itoa(cal.get(Calendar.MONTH) + 1, 2)).append(Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2));
		sb.append(Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2)).append(Misc.itoa(cal.get(Calendar.MINUTE), 2)).append(Misc.itoa(cal.get(Calendar.SECOND), 2));
		sb.append(".").append(Misc.itoa(counter, 4)).append('.').append(new String(stationName)).append('.');
		if (cs.length == 0) sb.append("ch").append(Misc.itoa(chanNum, 2));
		else sb.append(new String(cs));
		if (useSACext) sb.append(".sac");
		else {
			// Example: chanNum 3 gives ".s02" and chanNum 12 gives ".s11".
			int i = chanNum - 1;
			sb.append(".s");
			if (i < 10) sb.append("0");
			sb.append("" + i);
		}
		return strReplace(sb.toString(), " ", "_");
	}
	
	/**
	 * Replaces matches one at a time from the start until none remain; fromStr must be non-empty
	 * and toStr must not contain it, or the loop never ends.
	 */
	static String strReplace(String text, String fromStr, String toStr) {
	    int end = 0;
	    int len = fromStr.length();
	    while (end >= 0) {
	      end = text.indexOf(fromStr);
	      if (end >= 0) {
	        text = text.substring(0, end) + toStr + text.substring(end + len);
	      }
	    }
	    return text;
	  }

	/**
	 * Writes 632 bytes (280 float, 140 int, 20 logical, 192 text) in the order readFile reads
	 * them; DataOutputStream makes them big-endian.
	 */
	public void writeHeader(DataOutputStream dos) throws IOException {
		int i;
		for (i = 0; i < floatHeader.length; i++) dos.writeFloat(floatHeader[i]);
		for (i = 0; i < intHeader.length; i++) dos.writeInt(intHeader[i]);
		for (i = 0; i < logicalHeader.length; i++) dos.writeInt(logicalHeader[i]);
		for (i = 0; i < textHeader.length; i++) dos.writeByte(textHeader[i]);
	}

	/**
	 * Writes _sampleCount samples as floats, so the two-argument constructor and loadData must
	 * have set the count and buffer.
	 */
	public void writeSamples(DataOutputStream dos) throws IOException {
		for (int i = 0; i < _sampleCount; i++) dos.writeFloat((float)dataBuffer.get(i));
	}
	}
