/*
 * Brings up the MZD24 units on a list of serial ports and funnels their data into one shared
 * queue. The constructor builds an I/O manifold per port and loads firmware if the image file
 * exists. It then discovers units, assigns digitizer IDs from the parameters or sequentially,
 * collects software versions and starts the worker threads. Any exception calls quit and is
 * rethrown. All state is static and shared by every instance, and consumers take packets from the
 * queue that waitDataQueue returns.
 */
package kmi.mzd24;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.trimble.TSIPIOManager;

/**
 * <p>Title: MZD24Group</p>
 * <p>Description: Manages a collection of MZD24's</p>
 *
 */

public class MZD24Group {

	/**
	 * Upper bound on one waitDataQueue wait, and also the threshold for reporting that no data
	 * arrived.
	 */
	private static final int MAX_DATA_WAIT_SECS = 60;

	private static Vector _dataQueue  = null;
	private static MZD24IOManifold[] _ioManifolds = null;
	private static int _nDiscovered = 0;
	private static Parameters _swVersions = new Parameters();


	/**
	 * Constructor
	 *
	 */
	public MZD24Group(String ports, int baud, int readTimeout, 
					  int collectionDelayMs, String fwBIN, Parameters p,
					  int debugMask) throws Exception {
		
		_dataQueue = new Vector();

		try {
			MZD24Debug.setDebug(debugMask);

			// Port names may be separated by commas, spaces or tabs; an empty string yields zero
			// manifolds and no discovery.
			StringTokenizer st = new StringTokenizer(ports, ", \t");
			int n = st.countTokens();
			String portNames[] = new String[n];
			for(int i=0; i<portNames.length; i++) {
				portNames[i] = st.nextToken();
			}

			// Setup high level group I/O
			_ioManifolds = new MZD24IOManifold[portNames.length];
			for(int i=0; i<_ioManifolds.length; i++) {
				_ioManifolds[i] = new MZD24IOManifold(portNames[i], baud, 
													  readTimeout, 
													  collectionDelayMs,
													  _dataQueue);
			}

			if(fwBIN != null && fwBIN.length() > 0) {
				if(new File(fwBIN).exists()) {
					// Load the firmware image into the digitizers
					for(int i=0; i<_ioManifolds.length; i++) {
						_ioManifolds[i].uploadImage(fwBIN);
					}
					// Waits 15 s for the reboot after an upload before any discovery broadcast.
					Misc.sleep(15000); // the digitizer should be rebooting
				}
			}

			// Find the digitizers
			for(int i=0; i<_ioManifolds.length; i++) {
				_ioManifolds[i].discover();  // broadcast
			}
			for(int i=0; i<_ioManifolds.length; i++) {
				_nDiscovered += _ioManifolds[i].nDiscovered();
			}

			// Serial number ordering
			boolean setupKosher = false;
			// The first manifold that reports false stops this loop. All manifolds are then
			// numbered sequentially, overwriting any custom IDs already applied.
			if(p != null) {
				for(int i=0; i<_ioManifolds.length; i++) {
					setupKosher = _ioManifolds[i].setDigIds(p);
					if(setupKosher == false) {
						MZD24Debug.error("Custom ordering NOT applied. Check " + 
										 "'DigitizerOrder' parameter for missing " +
										 "or invalid values.");
						break;
					}
				}
			}
			if(p == null || setupKosher == false) {
				// Generate digitizer IDs, 1's based
				int digId = 1;
				for(int i=0; i<_ioManifolds.length; i++) {
					digId = _ioManifolds[i].setDigIds(digId);
				}
			}
			MZD24Debug.log("Requesting software versions...");
			for(int i=0; i<_ioManifolds.length; i++) {
				_ioManifolds[i].getSoftwareVers(_swVersions);
			}

			// Start I/O worker threads
			for(int i=0; i<_ioManifolds.length; i++) {
				_ioManifolds[i].startIOWorker();
			}
		}
		catch (Exception e) {
			quit();
			throw e;
		}
	}

	public void setTSIPIOManager(TSIPIOManager tioman) {
		for(int i=0; i<_ioManifolds.length; i++) {
			_ioManifolds[i].setTSIPIOManager(tioman);
		}
	}

	public static int nDiscovered() {
		return _nDiscovered;
	}

	/**
	 * Returns the oldest sync time over all manifolds, so the group is only as recent as its worst
	 * port; with no manifolds it returns Long.MAX_VALUE.
	 */
	public long sysTimeOfLastGPSSync() {
		long minTime = Long.MAX_VALUE;
		long gpsTime = -1;
		for(int i=0; i<_ioManifolds.length; i++) {
			gpsTime = _ioManifolds[i].sysTimeOfLastGPSSync();
			if(gpsTime < minTime) {
				minTime = gpsTime;
			}
		}
		return minTime;
	}

	public void haveLostSync() {
		for(int i=0; i<_ioManifolds.length; i++) {
			_ioManifolds[i].haveLostSync();
		}
	}

	public static Parameters getSerialNumbers() {
		Parameters p = new Parameters();
		for(int i=0; i<_ioManifolds.length; i++) {
			_ioManifolds[i].getSerialNumbers(p);
		}
		return p;
	}

	public static Parameters getSoftwareVers() {
		return _swVersions;
	}

	/**
	 * Waits on the queue's monitor, returning on a notify or after 60 s; the wait is skipped when
	 * data is already present. After waking, a quit state throws. An empty queue throws only if
	 * the full 60 s have elapsed, so an early wake-up with no data returns the empty queue.
	 */
	public static Vector waitDataQueue() throws Exception {
		long t0 = System.currentTimeMillis();
		synchronized(_dataQueue) {
			if(_dataQueue.size() < 1) {
				_dataQueue.wait(1000L * MAX_DATA_WAIT_SECS);
			}
		}
		if(MZD24IOManifold.isQuit() == true) {
			throw new Exception("MZD24Group: Data collection has stopped.");
		}
		if(_dataQueue.size() < 1) {
			// timed out and queue is still empty
			if(System.currentTimeMillis() - t0 >= (1000L * MAX_DATA_WAIT_SECS)) {
				throw new Exception("MZD24Group: No data in 60 seconds.");
			}
		}
		// Returns the live shared Vector, which callers drain themselves.
		return _dataQueue;
	}

	public static void quit() {
		MZD24IOManifold.quit();
	}
	
	public static void scheduleFT(int delayMs) {
		for(int i=0; i<_ioManifolds.length; i++) {
			_ioManifolds[i].scheduleFT(delayMs);
		}
	}


	// Unit Tests
	public static void main(String[] args) {
		// Test run: takes the port list as its first argument and tries a firmware load from
		// mzd24image.new. It drains the queue for 90 s, logging each packet whose first data int
		// is a multiple of 10, and exits with 1 if no packet arrived.
		int nPkts = 0;
		try {
			System.out.println("\nRunning MZD24Group Test...\n");
			MZD24Group group = null;
			MZD24Debug.setDebug(1);
			
			group = new MZD24Group(args[0], 115200, 100, 1, 
								   "mzd24image.new", null, 0xff);
			
			MZD24Debug.debug("Software versions:\n" + 
							 MZD24Group.getSoftwareVers().toSingleLine("\n"));
			long t_90 = System.currentTimeMillis() + 1000 * 90;
			while(System.currentTimeMillis() < t_90) {
				Vector pktQ = MZD24Group.waitDataQueue();
				while(pktQ.size() > 0) {
					nPkts++;
					MZD24Pkt pkt = (MZD24Pkt) pktQ.elementAt(0);
					pktQ.removeElementAt(0);
					if(pkt.getDataInt(0) % 10 == 0) {
						MZD24Debug.info(pkt.toString());
					}
				}
			} // end while
			group.quit();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		finally {
			System.out.println("\nEnd Test.\n");
		}
		if(nPkts < 1) {
			System.exit(1);
		}
		System.exit(0);
	}
}
