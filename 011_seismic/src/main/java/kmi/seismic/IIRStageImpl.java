package kmi.seismic;

/**
 * IIR Filter Class - implements a Single Stage (full order) of an
 *  Infinite Impulse Response Filter.
 * @see          Filter
 */
public class IIRStageImpl extends Filter {
	// Class IIRStageImpl variables
	private double[] A = null, B = null;
	/**
	 * After each call X1[j] holds x(t-j) and Y1[j] holds y(t-j). Y1[0] and B[0] are never used.
	 */
	private double[] X1 = null, Y1 = null;
	private int flength = 0;
	/**
	 * The constructor does not call reset(), so _settled stays false until setCoefficients runs,
	 * even when nSamplesToSettle is 0 or less.
	 */
	private boolean _settled = false;
	private int _nSamplesToSettle = 0;
	private int _sampleCount = 0;
	private double _lastFiltered = 0;
	private int _sps = 0;
	/**
	 * IIR Single Stage Filter Class - with settling time support.
	 * @param  nSamplesToSettle Number of samples to discard before first sample is filtered
	 */
	public IIRStageImpl(int nSamplesToSettle){ _nSamplesToSettle = nSamplesToSettle; }
	/** Clear filtered sample and reset settling time */
	public synchronized void reset() {
		for(int i=0;i<flength;i++) {
			X1[i] = 0;
			Y1[i] = 0;
		}
		_sampleCount = 0;
		if(_nSamplesToSettle <= 0)
			_settled = true;
		else
			_settled = false;
		_lastFiltered = 0;
	}
	/** Determine whether this filter has settled (is ready)
	 * @return true if this filter settled, otherwise false
	 */
	public boolean isSettled(){ return _settled; }
	/** 
	 * Filter class method implementation
	 * @param   sample double sample to be used in filtering operation
	 * @return true if sample was filtered, otherwise false
	 */
	public final synchronized boolean filter(double sample) {
		double y = 0;
		// X1 is null until setCoefficients, so this throws before then.
		X1[0] = sample;
		for(int j=0;j<flength;j++) y += A[j]*X1[j];
		for(int j=1;j<flength;j++) y += B[j]*Y1[j];
		// Shifting from the top down copies each value before it is overwritten. flength of at
		// least 3 is enforced in setCoefficients.
		for(int j=flength-1;j>1;j--){
			Y1[j] = Y1[j-1];
			X1[j] = X1[j-1];
		}
		Y1[1] = y;
		X1[1] = X1[0];
		if( ! _settled) {
			_settled = (++_sampleCount >= _nSamplesToSettle);
			_lastFiltered = 0;
		} else {
			// The full double is kept here. filtered() truncates toward zero, so 2.9 gives 2 and
			// -2.9 gives -2.
			_lastFiltered = y;
		}
		return true; 
	}
	/**
	 * Add an integer sample to the filter, making it behave the same as filtering doubles
	 * @param x int
	 * @return true if filtered
	 */
	public final synchronized boolean filter(int x){ return filter((double)x); }
	/**
	 * Return a double representing the last filtered value
	 * @return last filtered value
	 */
	public double dFiltered(){ return _lastFiltered; }
	/**
	 * Return an integer representing the last filtered value
	 * @return last filtered value
	 */
	public int filtered(){ return (int)_lastFiltered; }
	/**
	 * Set up the filter coefficients for a single Stage. Each output is computed as<BR>
	 * y = sum(A[j] * X[j]) + sum(B[j] * Y[j]),
	 * where X holds the current and past inputs and Y the past outputs.
	 * @param    A The FIR coefficients
	 * @param    B The IIR coefficients
	 * @see      Filter
	 */
	public synchronized void setCoefficients(double[] A, double[] B)
	throws RuntimeException {
		// Lengths must match and be at least 3.
		if( A.length != B.length || A.length < 3 ) {
			throw new RuntimeException("Invalid Coefficients.");
		}
		flength = A.length;
		// Kept by reference, not copied.
		this.A = A;
		this.B = B;
		X1 = new double[flength];
		Y1 = new double[flength];
		reset();
	}
	/**
	 * Set filter input Samples per Second.
	 * @param   sps int input sample rate
	 */
	public synchronized void setSPS(int sps) { _sps = sps; }
	public int getSPS() { return _sps; }
	@Override
	public long groupDelay() throws Exception {
		return 0;
	}
}
