package kmi.seismic;

/**
 * setCoefficients must run before filter(), since ring and coefficient stay null until then. The
 * constructor's reset() is safe only because taps is still 0.
 */
public class FIRFilterImpl extends Filter
{
    double[] ring;
    double[] coefficient;
    int taps = 0;
    int ringIx;
    private boolean _settled = false;
    private int _nSamplesToSettle = 0;
    private int _sampleCount = 0;
    private int _lastFiltered = 0;
    private int _decimationCount = 0;
    private int _decimationFactor = 1;
    private int _inputSPS = 0;

    public FIRFilterImpl( int nSamplesToSettle )
    {
        super();
        _nSamplesToSettle = nSamplesToSettle;
        reset();
    }

    public synchronized void reset()
    {
        for ( int i = 0; i < taps; i++ )
            ring[i]=0.0;
        ringIx=0;
        _sampleCount = 0;
        if ( _nSamplesToSettle <= 0 )
            _settled = true;
        else
            _settled = false;
        // The counter starts at the factor, so with decimation 4 inputs 1 to 3 return false and
        // input 4 produces an output.
        _decimationCount = _decimationFactor;
        _lastFiltered = 0;
    }

    public boolean isSettled()
    {
        return( _settled );
    }

    public final synchronized boolean filter( int sample )
    {
        double acc;
        int i, j;
        boolean ret = true;

        if ( _decimationCount > 1 )
        {
            // The filter is decimating.  Skip this input sample
            // but keep it in the ring buffer.
            _decimationCount--;
            ret = false;
        }
        // Save the last input sample and integrate the hard way with the
        // filter coefficients.
        ring[ringIx] = (double)sample;
        if ( ret == true )
        {
            // Either not decimating, or decimation count
            // has been reduced to 1.
            _decimationCount = _decimationFactor;
            acc = coefficient[0] * (double)sample;

            // coefficient[0] pairs with the newest sample and j walks backwards, wrapping from -1
            // to taps-1.
            for (i=1,j=ringIx-1; i<taps; i++,j--)
            {
                if (j<0) j+=taps;
                acc += coefficient[i]*ring[j];
            }
            _lastFiltered = (int)Math.round(acc);
        }

        ringIx++;
        if (ringIx>=taps) ringIx=0;
	// Settling counts every input, decimated or not, and forces the output to 0 on the input that
	// completes settling.
	if ( _settled == false )
	{
	    _sampleCount++;
	    if ( _sampleCount >= _nSamplesToSettle )
		_settled = true;
            _lastFiltered = 0;
	}
	return( ret );
    }

    /**
      * @return int
      */
    public int filtered()
    {
        return( _lastFiltered );
    }

    /**
     * Set the FIR coefficients and decimation factor
     * This method also calls reset()
     * @param coef The filter coefficients.
     * @param decimation The decimation factor.  
     */
    public synchronized void setCoefficients( double[] coef, int decimation )
    {
        _decimationFactor = decimation;
        taps = coef.length;
	ring = new double[taps];
        coefficient = coef;
        reset();
    }

    public synchronized void setSPS( int sps )
    {
	_inputSPS = sps;
        _decimationCount = _decimationFactor;
    }

    public int getSPS()
    {
	// Output rate after decimation, by integer division, e.g. 200 / 4 = 50 and 100 / 3 = 33.
	return( _inputSPS / _decimationFactor );
    }

    public long groupDelay() throws Exception
    {
	if ( _inputSPS <= 0 ) throw new Exception( "SPS <= 0" );
        long timeDelay = 0;
        /*
         * For a symetrical FIR filter with taps and an odd number of 
         * taps (one being the middle tap), 
         * the time delay is equal to the time it takes for the data to
         * reach the middle tap, e.g. (taps - 1) / 2 samples.
         *
         * For N = number of taps, Fs = input sample rate
         * The formula for delay in msec is:
         * delay = (N - 1) * 1000 / ( 2 * Fs) in msec.
    */
        timeDelay = (taps - 1) * 1000 / (2 * _inputSPS );
                
	return( timeDelay );
    }

}
