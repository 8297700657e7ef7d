package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Parameters;

// Holds per-channel samples and writes them as a SEISAN waveform file.

/**
 * The file is a series of Fortran unformatted records, each framed by its byte length as a
 * 4-byte little-endian int before and after (the PC form): the main header as 80-character lines
 * (line 1 network, channel count and start time; line 2 free; then three 26-character channel
 * entries per line; at least 12 lines), then per channel a 1040-character channel header and a
 * record of 4-byte little-endian samples.
 *
 * Header values come from a style file (tag=value, the tags below) and from setHeaderString /
 * setHeaderReal, which override it: NETWORKNAME, and per channel n (from 1) C#nSTATIONCODE,
 * C#nCOMPONENT, C#nSENSITIVITY, C#nLATITUDE, C#nLONGITUDE, C#nELEVATION.
 */
public class SEISANDataHolder
{
	private final int _startEpochSec, _nScans, _nChannels, _sps;
	private final Parameters _hdr = new Parameters();
	private FileBasedTempDataArray[] _data;
	private String _error = "";

	public SEISANDataHolder(int startEpochSec, int nScans, int nChannels, int sps) {
		_startEpochSec = startEpochSec;
		_nScans = nScans;
		_nChannels = nChannels;
		_sps = sps;
		_data = new FileBasedTempDataArray[nChannels];
	}

	/** Loads header defaults from the style file; false (see error()) if it can't be read. */
	public boolean loadStyle(String cfgFile) {
		ConfigFile cf = new ConfigFile(cfgFile);
		try {
			cf.read();
		} catch (IOException e) {
			_error = "Can't read SEISAN style file " + cfgFile + ": " + e.getMessage();
			return false;
		}
		_hdr.append(cf);
		return true;
	}

	public String error() { return _error; }

	public void setHeaderString(String key, String v) { _hdr.setValue(key, v); }

	public void setHeaderReal(String key, double v) { _hdr.setValue(key, "" + v); }

	public void setData(int ch, FileBasedTempDataArray samples) { _data[ch] = samples; }

	private Calendar start() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(_startEpochSec * 1000L);
		return cal;
	}

	/** yyyy-mm-dd-hhmm-ssS.NNNNN_ccc: start time, network padded with '_' to 5, channel count. */
	public String makeFileName(String network) {
		String net = (network + "_____").substring(0, 5).replace(' ', '_');
		return String.format(Locale.US, "%1$tY-%1$tm-%1$td-%1$tH%1$tM-%1$tSS.%2$s_%3$03d", start(), net, _nChannels);
	}

	private String ch(int i, String key, String def) { return _hdr.getValue("C#" + (i + 1) + key, def); }

	private double chReal(int i, String key) { return _hdr.getDouble("C#" + (i + 1) + key, 0); }

	private static String fit(String s, int n) {
		StringBuffer sb = new StringBuffer(s.length() > n ? s.substring(0, n) : s);
		while (sb.length() < n) sb.append(' ');
		return sb.toString();
	}

	public void write(DataOutputStream out) throws IOException {
		Calendar c = start();
		double seconds = c.get(Calendar.SECOND);
		double duration = (double)_nScans / _sps;
		String time = String.format(Locale.US, "%3d %3d %2d %2d %2d %2d %6.3f", c.get(Calendar.YEAR) - 1900,
			c.get(Calendar.DAY_OF_YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
			c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), seconds);
		record(out, fit(" " + fit(_hdr.getValue("NETWORKNAME", ""), 29) + String.format(Locale.US, "%3d", _nChannels)
			+ time + String.format(Locale.US, " %9.3f", duration), 80));
		record(out, fit("", 80));
		int lines = Math.max(10, (_nChannels + 2) / 3);
		for (int l = 0; l < lines; l++) {
			StringBuffer sb = new StringBuffer();
			for (int i = 3 * l; i < 3 * l + 3 && i < _nChannels; i++) {
				String sta = fit(ch(i, "STATIONCODE", ""), 5);
				sb.append(' ').append(sta.substring(0, 4)).append(fit(ch(i, "COMPONENT", ""), 4)).append(sta.charAt(4))
					.append(String.format(Locale.US, "%7.2f %8.2f", 0.0, duration));
			}
			record(out, fit(sb.toString(), 80));
		}
		for (int i = 0; i < _nChannels; i++) {
			int year = c.get(Calendar.YEAR);
			String h = fit(ch(i, "STATIONCODE", ""), 5) + fit(ch(i, "COMPONENT", ""), 4)
				+ (year >= 2000 ? "1" : "0") + String.format(Locale.US, "%02d %3d %2d %2d %2d %2d %6.3f %7.2f%7d %8.4f %9.4f %5d",
				year % 100, c.get(Calendar.DAY_OF_YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), seconds, (double)_sps, _nScans,
				chReal(i, "LATITUDE"), chReal(i, "LONGITUDE"), (int)Math.round(chReal(i, "ELEVATION")));
			// column 76: G = gain factor in columns 148-159; column 77: 4-byte samples
			h = fit(h, 75) + "G4";
			h = fit(h, 147) + String.format(Locale.US, "%12.5e", chReal(i, "SENSITIVITY"));
			record(out, fit(h, 1040));
			recordLength(out, 4 * _nScans);
			for (int s = 0; s < _nScans; s++)
				out.writeInt(ByteUtil.swapInt(_data[i] == null ? 0 : _data[i].get(s)));
			recordLength(out, 4 * _nScans);
		}
	}

	private static void recordLength(DataOutputStream out, int n) throws IOException {
		out.writeInt(ByteUtil.swapInt(n));
	}

	private static void record(DataOutputStream out, String s) throws IOException {
		recordLength(out, s.length());
		out.writeBytes(s);
		recordLength(out, s.length());
	}

	/** Releases the sample arrays (the caller keeps ownership of their storage). */
	public void cleanup() {
		_data = new FileBasedTempDataArray[_nChannels];
	}
}
