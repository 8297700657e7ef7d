package kmi.seismic;

/**
 * IIR Filter Class - implements a basic Second Order Section (biquad) version of an
Infinite Impulse Response Filter.
<BR><STRONG>Algorithm Explanation</STRONG>:
<dl>
<dd><dl>Filter coefficients
<dd><DIV align="center">H(z) = N(z)/D(z) = K *  (b0 + b1 z<SUP VALIGN="TOP">-1</SUP> + b2 z<SUP VALIGN="TOP">-2</SUP>) / (1 + a1 z<SUP VALIGN="TOP">-1</SUP> + a2 z<SUP VALIGN="TOP">-2</SUP>)</DIV></dl>
<dd><dl>Second Order Section (Biquad)
<dd>b<SUB>k</SUB>(t) = (a<SUB>k</SUB> * b<SUB>(k-1)</SUB>) + (b<SUB>(k-1)</SUB>(t) * b<SUB>1k</SUB>) + (b<SUB>(k-1)</SUB>(t-1) * b<SUB>2k</SUB>)
<dd>y<SUB>k</SUB>(t) = b<SUB>k</SUB> + (a<SUB>1k</SUB> * b<SUB>k</SUB>(t-1)) + (a<SUB>2k</SUB> * b<SUB>k</SUB>(t-2))</dl>
<BR>
</dd>
</dl>
 */

public class IIRFilterImpl1 extends Filter {
	/**
	 * Per-section filter state, one slot per section: hist1 holds w(t-1) and hist2 holds w(t-2).
	 * Both stay null until setCoefficients runs.
	 */
	double hist1[];
	double hist2[];
	double _num_coefficients[];
	double _den_coefficients[];
	double _gain = 0.0;
	long _groupdelay = 0;
	int sections = 0;
	private boolean _settled = false;
	private int _nSamplesToSettle = 0;
	private int _sampleCount = 0;
	private int _lastFiltered = 0;
	private int _decimationCount = 0;
	private int _decimationFactor = 1;
	private int _inputSPS = 0;


	/**
	 * IIR Filter Class - with settling time and decimation support.
	 * @param  nSamplesToSettle 	Number of samples to discard before first filtered sample
	 */

	public IIRFilterImpl1(int nSamplesToSettle){
		super();
		_nSamplesToSettle = nSamplesToSettle;
		reset();
	}

	/**
	 * Clear filtered sample and reset settling time
	 */

	public synchronized void reset() {
		int i;
		// The bound is sections, which is 0 before setCoefficients, so the null history arrays are
		// never touched.
		for (i=0;i<sections;i++){
			hist1[i] = 0.0;
			hist2[i] = 0.0;
		}
		_sampleCount = 0;
		if(_nSamplesToSettle <= 0)
			_settled = true;
		else
			_settled = false;
		// Reloading the counter means the next output comes after _decimationFactor inputs. A
		// factor of 1 or less outputs every input.
		_decimationCount = _decimationFactor;
		_lastFiltered = 0;
	}

	/**
	 * Determine whether this filter has settled (is ready)
	 * @return true if this filter settled, otherwise false
	 */

	public boolean isSettled(){
		return _settled;
	}

	/**
	 * Filter class method implimentation
	 * @param x int sample to be used in filtering operation
	 * @return true if sample was filtered, otherwise false
	 */
	public final synchronized boolean filter(int x){
		int i, j, k;
		double w, y = 0.0;
		boolean filtered = true;
		// Every input still runs through the sections below, so the history stays correct for
		// samples that are not output.
		if( _decimationCount > 1) {
			_decimationCount--;
			filtered = false;
		}

		w = x * _gain;
		// Main processing loop
		for(i=0, j=0, k=1; i < sections; i++, j=i+i, k= 1+j){
			// Direct Form II. The leading numerator term is implicitly 1, and each den value is
			// subtracted.
			w = w - (_den_coefficients[j]*hist1[i]) - (_den_coefficients[k]*hist2[i]);
			y = w + (_num_coefficients[j]*hist1[i]) + (_num_coefficients[k]*hist2[i]);
			hist2[i] = hist1[i];
			hist1[i] = w;
			w = y;
		}
		if(filtered) {
			_decimationCount = _decimationFactor;
			// Adds 0.5 and rounds down, so 2.5 gives 3.
			_lastFiltered = (int)Math.floor(y + 0.5);
		}
		// Settling counts every input, not just decimated outputs. The output stays 0 up to and
		// including the call that sets _settled.
		if( ! _settled) {
			_settled = (++_sampleCount >= _nSamplesToSettle);
			_lastFiltered = 0;
		}
		return filtered;
	}

	public int filtered(){ return _lastFiltered; }
	/**
	 * Set up the filter coefficients and gain.  The coefficients are stored as
	 * numerator (<I>num</I>) and denominator (<I>den</I>) arrays of the
	 * FIR and IIR coefficients respectively. filtered[] = (gain * original[j]) * num[j].
	 * The IIR is implemented as:<BR><BR><DIV align="center">(final[i+j] = filtered[i+j] - (original[i] * den[j]).</DIV>
	 * <BR><STRONG>Note</STRONG>: Order of the highest (num or den) <I>degree of
	 * Second Order Sections</I> must be the same. Lower order filters must have
	 * coefficients equal to zero for the lower order sections.
	 * @param   num			double[] - Array of numerator coefficients for the FIR
	 * @param   den			double[] - Array of denominator coefficients for the IIR
	 * @param   gain		Filter Gain
	 * @param   groupdelay	Filter group delay
	 * @param   decimation	Decimation factor
	 */
	public synchronized void setCoefficients(double[] num, double[] den, double gain, long groupdelay, int decimation)
	throws RuntimeException {
		// Lengths must be even, equal and at least 2, which is one section. Gain must be nonzero
		// and groupdelay non-negative. Decimation is not checked.
		if( ((num.length&1) > 0) || ((den.length&1) > 0) || num.length != den.length
				|| num.length <= 1 || groupdelay < 0 || gain == 0.0
		) {
			throw new RuntimeException("Invalid filter parameter(s)");
		}
		// Stored before reset() so that reset loads the counter with the new factor.
		_decimationFactor = decimation;
		sections = num.length/2;
		hist1 = new double[sections];
		hist2 = new double[sections];

		// The arrays are kept by reference, so later changes by the caller alter the filter.
		_num_coefficients = num;
		_den_coefficients = den;
		_gain = gain;
		_groupdelay = groupdelay;
		reset();
	}

	/**
	 * Set filter input Samples per Second - decimation is also applied here
	 * @param   inputSPS int
	 */
	public synchronized void setSPS(int inputSPS) {
		_inputSPS = inputSPS;
		_decimationCount = _decimationFactor;
	}

	/**
	 * Integer division: 100 sps with a factor of 3 gives 33.
	 */
	public int getSPS() { return _decimationFactor > 1 ? _inputSPS/_decimationFactor : _inputSPS; }
	@Override
	public long groupDelay() throws Exception {
		return _groupdelay;
	}

}
