package kmi.seismic;

import kmi.tools.FixedPoint;

/**
 * IIR Filter Class - implements a Fixed Point version Second Order Section of an
 * Infinite Impulse Response Filter.
 * @see          FixedPoint
 */
public class IIRFpFilterImpl extends Filter {
	// Class IIRFpFilterImpl variables
	private FixedPoint A11 = null, A12 = null, A21 = null, A22 = null, A31 = null, A32 = null;
	private FixedPoint B10 = null, B11 = null, B12 = null, B20 = null, B21 = null, B22 = null,
	B30 = null, B31 = null, B32 = null;
	/**
	 * Two delay values per section for three fixed sections, in the long units that
	 * FixedPoint.mult returns.
	 */
	private long oldW11 = 0, oldW12 = 0, oldW21 = 0, oldW22 = 0, oldW31 = 0, oldW32 = 0;
	private boolean _settled = false;
	private int _nSamplesToSettle = 0;
	private int _sampleCount = 0;
	@SuppressWarnings("unused")
	private int _nSections = 0;
	private int _lastFiltered = 0;
	private int _sps = 0;

	/**
	 * Coefficient fields start null, so filter() must not run before setCoefficients.
	 */
	public IIRFpFilterImpl(int nSamplesToSettle){
		super();
		_nSamplesToSettle = nSamplesToSettle;
		reset();
	}

	/** Clear filtered sample and reset settling time */
	public synchronized void reset() {
		oldW11 = oldW12 = oldW21 = oldW22 = oldW31 = oldW32 = 0;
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
	public boolean isSettled(){
		return _settled;
	}

	/**
	 * Filter class method implimentation
	 * @param  x int Value to be filtered
	 * @return true if filtered
	 */
	@Override
	public final synchronized boolean filter(int x){
		int y = x;
		long Y1,W11,W12,Y2,W21,W22,Y3,W31,W32;
		// Section 1
		Y1 = (B10.mult(y)) + oldW11;
		W11 = (B11.mult(y)) + (A11.mult(Y1)) + oldW12;
		W12 = (B12.mult(y)) + (A12.mult(Y1));

		// Section 2
		Y2 = (B20.mult(Y1)) + oldW21;
		W21 = (B21.mult(Y1)) + (A21.mult(Y2)) + oldW22;
		W22 = (B22.mult(Y1)) + (A22.mult(Y2));

		// Section 3
		Y3 = (B30.mult(Y2)) + oldW31;
		W31 = (B31.mult(Y2)) + (A31.mult(Y3)) + oldW32;
		W32 = (B32.mult(Y2)) + (A32.mult(Y3));
		// State is committed only after all three sections, so every W value is computed from the
		// previous sample's state.
		oldW11 = W11;
		oldW12 = W12;
		oldW21 = W21;
		oldW22 = W22;
		oldW31 = W31;
		oldW32 = W32;

		// The output stays 0 up to and including the sample that sets _settled.
		if( ! _settled) {
			_settled = (++_sampleCount >= _nSamplesToSettle);
			_lastFiltered = 0;
		} else {
			_lastFiltered = A11.toInt(Y3);
		}
		// There is no decimation, so every input is reported as filtered.
		return true;
	}

	public int filtered(){ return _lastFiltered; }

	/**
	 * Set up the filter coefficients. The coefficients are assumed to have been
	 * provided in the following order coef[i] = {A11, A12, B10, B11, B12, A21, A22,
	 * B20, B21, B22, A31, A32, B30, B31, B32}. Filter decimation must be 1.
	 * Assume that the <I>order of the filter passed</I> is determined
	 * by <I>coefficient length</I>/5.<BR><BR>
	 * <STRONG>Note</STRONG>: Coefficients for lower order filters must be zero.
	 *
	 * @param    A The coefficients used to compute the
	 * second order sections (biquads)
	 * @param    decimation filter not implemented, set to 1
	 */
	public synchronized void setCoefficients(double[] A,int decimation)
	throws RuntimeException {
		// Needs a multiple of 5 and at least 15 values, with decimation exactly 1. Only
		// A[0]..A[14] are read, so extra sections are ignored.
		if( (A.length%5 != 0) || A.length < 15 || decimation != 1 ) {
			throw new RuntimeException("Invalid Coefficients or decimation factor.");
		}
		_nSections = A.length/5;
		// History is not cleared here. Call reset() to restart settling with new coefficients.
		A11 = new FixedPoint(A[0]); A12 = new FixedPoint(A[1]);
		B10 = new FixedPoint(A[2]); B11 = new FixedPoint(A[3]); B12 = new FixedPoint(A[4]);
		A21 = new FixedPoint(A[5]); A22 = new FixedPoint(A[6]);
		B20 = new FixedPoint(A[7]); B21 = new FixedPoint(A[8]); B22 = new FixedPoint(A[9]);
		A31 = new FixedPoint(A[10]); A32 = new FixedPoint(A[11]);
		B30 = new FixedPoint(A[12]); B31 = new FixedPoint(A[13]); B32 = new FixedPoint(A[14]);
	}
	/**
	 * Set filter input Samples per Second; decimation not implemented in this class.
	 * @param   sps int input sample rate
	 */
	public synchronized void setSPS(int sps) { _sps = sps; }
	public int getSPS() { return _sps; }
	@Override
	public long groupDelay() throws Exception {
		return 0;
	}
}
