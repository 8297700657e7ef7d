/*
 * Joins consecutive EVT recordings for one station into per-channel sample arrays and writes them
 * out as SEISAN files. Each digest call loads one file through GenericEvent. Collected data is
 * flushed when a file does not start where the previous one ended, or when its start minute is a
 * multiple of the stream length within the GMT day. Arrays are set up from the first file after
 * construction or close. purgeExistingData writes into a per-station directory below the data
 * directory, and callers must call close at the end to write the last block and release the
 * arrays.
 */
package kmi.seismic;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.altus.GenericEvent;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class SEISLOGLateDataStorage {
	String _path, _network, _stationID;
	int _duration = 0;
	/**
	 * Count of scans stored so far in each channel array; it is both the next write index and the
	 * sample count of the written file.
	 */
	int _six = 0;
	int _channels = 0;
	int _sps = 0;
	boolean _firstDataSeen = false;
	long _startingTime = 0;
	/**
	 * Expected start of the next file in milliseconds; 0 means no file has been seen, so the first
	 * file never counts as a gap.
	 */
	long _nextStartTime = 0;
	double _fullScale = 0;
	double _factor = 0;
	double _latitude = 0;
	double _longitude = 0;
	double _elevation = 0;
	String[] _chanIDs = null;
	double[] _sensitivity = null;
	FileBasedTempDataArray[] _sampleData = null;
	
	final int
		RAMSAMPLES = 8*100000;
	
	/**
	 * streamLength is in minutes; a trailing separator is added so paths can be joined by plain
	 * concatenation.
	 */
	public SEISLOGLateDataStorage(String dataDirectory, String networkName, int streamLength) {
		_path = FileUtil.fixPath(dataDirectory);
		if (!_path.endsWith(Misc.FILESEP)) _path += Misc.FILESEP ;
		_network = networkName;
		_duration = streamLength;
		_firstDataSeen = false;
	}
	
	public boolean digest(String fn) {
		StringBuffer b = new StringBuffer();
		GenericEvent ev = null;
		long thisStartTime;
		Calendar cal;
	
		try {
			try {
				ev = new GenericEvent();
				if (!ev.loadFromFile(fn)) {
					UserMsg.debug("* Can't read EVT header from " + fn);
					return false;
				}
				if (!ev.readTimeSeriesFromFile(fn, b)) {
					UserMsg.debug("* Can't read EVT time series from " + fn);
					return false;
				}
			} catch (IOException ioe) {
				UserMsg.debug("* EVT read error: " + fn);
				return false;
			}
			
			thisStartTime = ev.getStartTime();
			if (_nextStartTime > 0 && thisStartTime != _nextStartTime) {
				if (!close()) return false;
			}
			// Integer division: 6000 scans at 100 sps advance the expectation by 60000 ms, and any
			// fractional second is dropped.
			_nextStartTime = thisStartTime + 1000L * (ev.getScanCount() / ev.getSampleRate());
			
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(ev.getStartTime()));
			// Example: with a length of 15, a file starting at 10:30 gives 630, which divides
			// evenly, so the collected block is written and a new one begins.
			if ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) % _duration == 0) {
				if (!purgeExistingData()) {
					UserMsg.debug("* Can't purge out SEISAN output");
					return false;
				}
				_startingTime = ev.getStartTime();
				_six = 0;
			}

			if (!_firstDataSeen) {
				// Not yet, then initialize event storage
				// First, make sure that seisan.cfg is available, copying the default one if not
				int j = 0;
				// Attempt 0 just opens seisan.cfg. If that fails, attempt 1 copies
				// defaultseisan.cfg over it and retries, and a second failure returns false.
				tryReadingSeisanCfg: while (true) {
					try {
						switch (j) {
						case 0:
							break;
						case 1:
							FileUtil.copy("defaultseisan.cfg", "seisan.cfg");
							break;
						case 2:
							UserMsg.debug("* Unable to open seisan.cfg style file");
							return false;
						default:
							break tryReadingSeisanCfg;
						}
						// Opening only checks that the file is readable
						new BufferedReader(new FileReader("seisan.cfg")).close();
					} catch(IOException ioe) {
						j++;
						continue;
					}
					break;
				}

				// Take stream parameters from the first event
				_channels = ev.getUsedChannels();
				_sps = ev.getSampleRate();
				_fullScale = ev.getFullScale(0);
				// 8388608 is 2^23, so a full scale of 2.5 gives 3355.4432; channel 0's full scale
				// is applied to every channel.
				_factor = 8388608.0 / _fullScale / 1000.0;
				_latitude = ev.getLatitude();
				_longitude = ev.getLongitude();
				_elevation = ev.getElevation();
				_startingTime = ev.getStartTime();
				_stationID = ev.getStationID();
				
				// Set up data arrays
				_sampleData = new FileBasedTempDataArray[_channels];
				_chanIDs = new String[_channels];
				_sensitivity = new double[_channels];
				try {
					for (int i = 0; i < _channels; i++) {
						// With 100 sps, 3 channels and 15 minutes, the third argument is 270000.
						_sampleData[i] = new FileBasedTempDataArray("samples" + (i + 1), RAMSAMPLES, _sps * 60 * _channels * _duration);
						_chanIDs[i] = ev.getChannelID(i);
						_sensitivity[i] = ev.getSensitivity(i);
					}
				} catch(IOException ioe) {
					UserMsg.debug("* I/O error creating working array");
					return false;
				}
			
				_six = 0;
				_firstDataSeen = true;
			}
			
			// Append the scans just read in
			for (int i = 0; i < ev.getScanCount(); i++) {
				for (int j = 0; j < _channels; j++) {
					// Each scan is stored at the same index in every channel, scaled and then
					// rounded to int.
					_sampleData[j].set((int)Math.round(ev.getEvtData(j, i) * _factor), _six);
				}
				_six++;
			}
			
			return true;
		} finally {
			// Runs on every return once the event object exists, including failed reads.
			if (ev != null) ev.cleanupBeforeExit();
		}
	}
	
	/**
	 * If writing fails, the arrays are kept and false is returned. Otherwise they are released,
	 * and the next digest starts over from that file's parameters and checks seisan.cfg again.
	 */
	public boolean close() {
		if (!purgeExistingData()) {
			UserMsg.debug("* Can't purge SEISAN at close");
			return false;
		}
		if (_sampleData != null) {
			for (int i = 0; i < _channels; i++) {
				_sampleData[i].cleanup();
				_sampleData[i] = null;
			}
			_firstDataSeen = false;
			_sampleData = null;
		}
		return true;
	}
	
	private boolean purgeExistingData() {
		if (_six != 0) {
			SEISANDataHolder sd = new SEISANDataHolder((int)(_startingTime / 1000), _six, _channels, _sps);
			// The count is reset before writing, so after a failed write, later scans start again
			// at index 0 over the unsaved samples.
			_six = 0;
			if (!sd.loadStyle("seisan.cfg")) {
				UserMsg.error("*** " + sd.error());
				return false;
			}
			sd.setHeaderString("NETWORKNAME", _network);
			for (int i = 0; i < _channels; i++) {
				sd.setData(i, _sampleData[i]);
				String s = "C#" + (i + 1);
				sd.setHeaderString(s + "COMPONENT", _chanIDs[i]);
				sd.setHeaderReal(s + "SENSITIVITY", _sensitivity[i]);
				sd.setHeaderString(s + "STATIONCODE", _stationID);
				sd.setHeaderReal(s + "LATITUDE", _latitude);
				sd.setHeaderReal(s + "LONGITUDE", _longitude);
				sd.setHeaderReal(s + "ELEVATION", _elevation);
			}
			String fn = sd.makeFileName(_network);
			try {
				String sp = _path + _stationID + Misc.FILESEP;
				File tp = new File(sp);
				// Rejects a station ID that resolves outside the data directory, such as one
				// containing "..".
				if (!isWithinPath(new File(sp + fn))) {
					UserMsg.debug("* Invalid SEISAN output location for station " + _stationID);
					return false;
				}
				if (!tp.isDirectory()) tp.mkdirs();
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sp + fn)));
				try {
					sd.write(dos);
					dos.flush();
				} finally {
					dos.close();
				}
			} catch(IOException ioe) {
				UserMsg.debug("* I/O error writing SEISAN");
				return false;
			} finally {
				sd.cleanup();
			}
		}
		return true;
	}

	/**
	 * Compares canonical paths; the added separator stops a base of /data from matching
	 * /database/x.
	 */
	private boolean isWithinPath(File f) throws IOException {
		String base = new File(_path).getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
}
