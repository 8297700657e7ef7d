package kmi.mzd24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.trimble.GPSTimeParser;
import kmi.trimble.PrimaryTimeParser;
import kmi.trimble.TSIPIOManager;
import kmi.trimble.TSIPPacket;

/**
 * <p>Title: MZD24IOManifold</p>
 * <p>Description: The MZD24 digitizers on one serial port</p>
 *
 */

public class MZD24IOManifold {

	private static final int SPS  = 100;
	private static final int GAIN = 1;

	private static volatile boolean _quit = false;

	private String _portName = null;
	private SimpleSerialPort _port = null;
	private TimedInputStream _in = null;
	private OutputStream _out = null;
	private int _pollMs = 0;
	private int _collectionDelayMs = 0;
	private Vector _dataQueue = null;

	private MZD24Digitizer[] _digs = new MZD24Digitizer[0];
	private Thread _ioWorker = null;

	private TSIPIOManager _tioman = null;
	private volatile boolean _needSync = true;
	private long _lastGPSSync = 0;

	/**
	 * Reads on the port give up after the time-out of the current phase; readTimeoutMs is the
	 * step in which they look for input.
	 */
	private class TimedInputStream extends InputStream {
		private int _tmo = MZD24Digitizer.TMO_SETUP;

		public int read() throws IOException {
			byte[] b = new byte[1];
			if(read(b, 0, 1) < 1) {
				return -1;
			}
			return b[0] & 0xff;
		}

		// Returns 0 when nothing arrives in time (MZD24Pkt takes it as a time-out)
		public int read(byte[] b, int off, int len) throws IOException {
			InputStream in = _port.getInputStream();
			long t_end = System.currentTimeMillis() + _tmo;
			while(in.available() < 1) {
				if(_quit || System.currentTimeMillis() >= t_end) {
					return 0;
				}
				Misc.sleep(_pollMs);
			}
			return in.read(b, off, Math.min(len, in.available()));
		}

		public int available() throws IOException {
			return _port.getInputStream().available();
		}
	}

	/**
	 * Constructor: opens the port
	 *
	 */
	public MZD24IOManifold(String port, int baud, int readTimeoutMs, 
						   int collectionDelayMs, Vector dataQueue) 
		throws IOException {
		_portName = port;
		_pollMs = readTimeoutMs;
		_collectionDelayMs = collectionDelayMs;
		_dataQueue = dataQueue;
		_port = new SimpleSerialPort(port, baud, "8N1N");
		_port.connect();
		_in  = new TimedInputStream();
		_out = _port.getOutputStream();
	}

	public static boolean isQuit() {
		return _quit;
	}

	// Stops the I/O workers of every manifold
	public static void quit() {
		_quit = true;
	}

	public synchronized void discover() throws IOException {
		_in._tmo = MZD24Digitizer.TMO_DISCOVERY;
		_digs = MZD24Digitizer.discover(_in, _out);
		for(int i=0; i<_digs.length; i++) {
			MZD24Debug.log(_digs[i], "Found on " + _portName);
		}
	}

	public int nDiscovered() {
		return _digs.length;
	}

	/**
	 * Finds the units, sends each the image, then has it write the image.
	 */
	public synchronized void uploadImage(String fwFile) throws IOException {
		discover();
		for(int i=0; i<_digs.length; i++) {
			MZD24Debug.log(_digs[i], "Uploading " + fwFile);
			_in._tmo = MZD24Digitizer.TMO_FW_UPLOAD;
			int len = _digs[i].uploadImage(fwFile);
			_in._tmo = MZD24Digitizer.TMO_FW_WRITE;
			_digs[i].writeImage(len);
		}
	}

	/**
	 * Ids from the 'DigitizerOrder' list of serial numbers: a unit's id is its place in the list,
	 * starting at 1. False if the list is missing or lacks a unit here.
	 */
	public boolean setDigIds(Parameters p) {
		String order = p.getValue("DigitizerOrder");
		if(order == null) {
			return false;
		}
		Vector serials = new Vector();
		StringTokenizer st = new StringTokenizer(order, ", \t");
		while(st.hasMoreTokens()) {
			try {
				serials.add(Integer.valueOf(st.nextToken()));
			} catch (NumberFormatException nfe) {
				return false;
			}
		}
		for(int i=0; i<_digs.length; i++) {
			if(serials.indexOf(Integer.valueOf(_digs[i].getSerialNo())) < 0) {
				return false;
			}
		}
		for(int i=0; i<_digs.length; i++) {
			_digs[i].setDigId(1 + serials.indexOf(Integer.valueOf(_digs[i].getSerialNo())));
		}
		return true;
	}

	// Numbers the units in serial number order; returns the next free id
	public int setDigIds(int firstId) {
		for(int i=0; i<_digs.length; i++) {
			_digs[i].setDigId(firstId++);
		}
		return firstId;
	}

	public synchronized void getSoftwareVers(Parameters out) throws IOException {
		_in._tmo = MZD24Digitizer.TMO_SETUP;
		for(int i=0; i<_digs.length; i++) {
			String ver = _digs[i].getSoftwareVer();
			MZD24Debug.log(_digs[i], "Software version " + ver);
			out.setValue("" + _digs[i].getDigId(), ver);
		}
	}

	public void getSerialNumbers(Parameters out) {
		for(int i=0; i<_digs.length; i++) {
			out.setValue("" + _digs[i].getDigId(), "" + _digs[i].getSerialNo());
		}
	}

	public void setTSIPIOManager(TSIPIOManager tioman) {
		_tioman = tioman;
	}

	public long sysTimeOfLastGPSSync() {
		return _lastGPSSync;
	}

	public void haveLostSync() {
		_needSync = true;
	}

	public synchronized void scheduleFT(int delayMs) {
		_in._tmo = MZD24Digitizer.TMO_SETUP;
		for(int i=0; i<_digs.length; i++) {
			try {
				_digs[i].scheduleFT(delayMs);
			} catch (IOException ioe) {
				MZD24Debug.error(_digs[i], ioe.toString());
			}
		}
	}

	/**
	 * Sets up the units, then polls each for its one-second packets and queues them. After
	 * RECONNECT_COUNT failed polls in a row the port is reopened and the units found again.
	 */
	public void startIOWorker() {
		_ioWorker = new Thread("MZD24IOManifold " + _portName) {
			public void run() {
				while(!_quit) {
					try {
						startUnits();
						collect();
					} catch (IOException ioe) {
						MZD24Debug.error(ioe.toString());
					}
					if(!_quit) {
						reconnect();
					}
				}
				_port.disconnect();
			}
		};
		_ioWorker.setDaemon(true);
		_ioWorker.start();
	}

	private synchronized void startUnits() throws IOException {
		_in._tmo = MZD24Digitizer.TMO_SETUP;
		for(int i=0; i<_digs.length; i++) {
			_digs[i].setSPS(SPS);
			_digs[i].setGains(GAIN);
		}
		syncTime();
		for(int i=0; i<_digs.length; i++) {
			_digs[i].startData(MZD24Pkt.DATA_START_WAIT_EDGE);
		}
	}

	/**
	 * Sets the units' clocks from the GPS: the time packet tells the second of the PPS just past,
	 * the units take the next one at their next PPS. A unit whose time is not yet stable leaves
	 * the sync for the next round.
	 */
	private synchronized void syncTime() throws IOException {
		TSIPIOManager tioman = _tioman;
		if(tioman == null || !_needSync || !tioman.isTimeStreamGood()) {
			return;
		}
		TSIPPacket pkt = null;
		try {
			pkt = tioman.getNextPPSTime(MZD24Digitizer.TMO_SETUP);
		} catch (InterruptedException ie) {
			return;
		}
		if(pkt == null) {
			return;
		}
		long secs = PrimaryTimeParser.verify(pkt) ? PrimaryTimeParser.getSecsSinceEpoch(pkt) 
			: GPSTimeParser.getSecsSinceEpoch(pkt);
		_in._tmo = MZD24Digitizer.TMO_SETUP;
		for(int i=0; i<_digs.length; i++) {
			if(!_digs[i].setSecondsTime(secs + 1)) {
				return;
			}
		}
		_lastGPSSync = System.currentTimeMillis();
		_needSync = false;
		MZD24Debug.log("Time set to GPS on " + _portName);
	}

	// Returns at once when the port has no units, else once quit is set or every unit has failed
	// RECONNECT_COUNT polls in a row
	private void collect() throws IOException {
		int[] toss = new int[_digs.length];
		for(int i=0; i<toss.length; i++) {
			toss[i] = MZD24Digitizer.TOSS_SECS;
		}
		int failures = 0;
		while(!_quit && _digs.length > 0 && failures < MZD24Digitizer.RECONNECT_COUNT) {
			syncTime();
			for(int i=0; i<_digs.length && !_quit; i++) {
				MZD24Pkt pkt = null;
				synchronized(this) {
					_in._tmo = MZD24Digitizer.TMO_DATA_COLLECT;
					pkt = _digs[i].get1SecCData();
				}
				if(pkt == null) {
					failures++;
					continue;
				}
				failures = 0;
				// A reply without data: the next second is not complete yet
				if(!pkt.isAck() || pkt.getDataLen() < 1) {
					continue;
				}
				// The first seconds after the start are thrown away
				if(toss[i] > 0) {
					toss[i]--;
					continue;
				}
				synchronized(_dataQueue) {
					_dataQueue.addElement(pkt);
					_dataQueue.notify();
				}
			}
			Misc.sleep(_collectionDelayMs);
		}
	}

	// Reopens the port and finds the units again; each keeps the id of its serial number
	private void reconnect() {
		MZD24Digitizer[] old = _digs;
		while(!_quit) {
			MZD24Debug.log("Reconnecting " + _portName);
			try {
				synchronized(this) {
					_port.disconnect();
					Misc.sleep(1000L * MZD24Digitizer.BOOT_SECS);
					_port.connect();
					_out = _port.getOutputStream();
					discover();
				}
				if(_digs.length == 0) {
					MZD24Debug.error("No units found on " + _portName);
					continue;
				}
				for(int i=0; i<_digs.length; i++) {
					for(int j=0; j<old.length; j++) {
						if(old[j].getSerialNo() == _digs[i].getSerialNo()) {
							_digs[i].setDigId(old[j].getDigId());
						}
					}
				}
				_needSync = true;
				return;
			} catch (IOException ioe) {
				MZD24Debug.error(ioe.toString());
			}
		}
	}
}
