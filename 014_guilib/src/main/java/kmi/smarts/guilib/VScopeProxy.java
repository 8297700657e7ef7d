package kmi.smarts.guilib;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.TimeLimitedSDSorter;

/**
 *  Simple proxy for a VScope frame, composed of a frame to sort and buffer out of order data
 *
 */
public class VScopeProxy {
	
	// Zero samples inserted to mark a gap in the data
	private static final int[] _gapMarker = new int[100];
	private String _chanId = null;
	private String _sourceId = null;
	private VScopeFrame _vscope = null;
	private int _meanRemoval = -1;
	private boolean _realTimeFFT = false;
	private boolean _negative = false;
	private int _minBitLevel = 15;
	private double _cpv = 1.0; // counts per volt
	private double _sns = 1.25; // ground motion sensitivity
	private String _diagnostics = "";
	
	// To insert gap markers
	private long _lastStartTime = 0L;
	
	// Gathers out of order blocks to be added to vscope
	private TimeLimitedSDSorter _sorter = new TimeLimitedSDSorter(8);
	
	/**
	 * Contructor
	 * @param sourceId 
	 * @param chanId 
	 * @param meanRemoval
	 * @param realTimeFFT 
	 * @param negative 
	 * @param minBitLevel
	 * @param cpv
	 * @param sns
	 * @param diagnostics
	 */
	public VScopeProxy(String sourceId, String chanId, int meanRemoval, boolean realTimeFFT, boolean negative, int minBitLevel, double cpv, double sns, String diagnostics) {
		this._chanId = chanId;
		this._sourceId = sourceId;
		this._meanRemoval = meanRemoval;
		this._realTimeFFT = realTimeFFT;
		this._negative = negative;
		this._minBitLevel = minBitLevel;
		this._cpv = cpv;
		this._sns = sns;
		this._diagnostics = diagnostics;
	}
		
	/**
	 * Construct the corresponding VScopeFrame object
	 */
	public synchronized void create()
	{
		// Reset so the first block after creation never triggers a gap marker.
		_lastStartTime = 0L;
		// A frame the user closed is dropped here and replaced by a new one.
		if(isCreated()) { 
			if(_vscope.isClosed())
				destroy();
		}
		if(!isCreated()) {
			this._vscope = VScopeApp.createFrame("VScope " + this._sourceId, this._chanId, false, this._realTimeFFT, this._negative, this._minBitLevel, this._cpv, this._sns, this._diagnostics);
    		_vscope.setMeanRemoval(_meanRemoval);
		}
	}
    
	/**
	 * Destroy the corresponding VScopeFrame object
	 */
	public synchronized void destroy()
	{
		if(isCreated()) {
			this._vscope.close();
			this._vscope = null;
		}
	}
	
	/**
	 * Queue a data block in the sorter and send the ordered blocks to the scope
	 * @param data
	 */
	public void addSamples(SMARTSData data) {
			// Unlocked early exit. The state is checked again under the lock because the frame may
			// close in between.
			if(!isCreated())
				return;
			synchronized(this) {
				if(isCreated() && this._vscope.isClosed()) // security check for user close
					destroy();
				if(isCreated()) { // do it again after destroy
					this._sorter.put(data);
					SMARTSData chunk;
					// At most 10 ordered blocks are passed on per call. Any others stay in the
					// sorter for later calls.
					for(int x=0; x<10; x++) { // Sanity check, don't loop forever even if theres a bug
						chunk = this._sorter.get();
						if(chunk == null)
							break;

						// Insert an artificial split
						if(this._lastStartTime != 0L) {
							// A gap marker is inserted when consecutive block start times differ
							// by more than 1010.
							if(chunk.getStartTime() - this._lastStartTime > 1010L) {
								System.err.println("VScopeProxy gap detected: " + (chunk.getStartTime() - this._lastStartTime));
								this._vscope.addSamples(_gapMarker);
							}
						}
						this._lastStartTime = chunk.getStartTime();

						// Send and render
						this._vscope.addSamples(chunk.getSamples());
						// The rate is set after the samples are added, so the panel uses it from
						// the next repaint onward.
						_vscope.setSPS(chunk.getSPS());
						this._vscope.render();
					} // for(int x=0; x<10; x++)
				} // if still exists
			} // synchronized(this)
        } // addSamples()
	
	/**
	 * Sweet, sanitized test
	 * @return
	 */
	public boolean isCreated()
	{
		return this._vscope != null;
	}
	
	public String getChanId()
	{
		return this._chanId;
	}
		
} // public class VScopeProxy
