package kmi.seismic;

/**
 * Three cascaded second-order sections in transposed direct form II. The A feedback terms are
 * added, so they must carry the sign that this form needs.
 */
public class IIRFilterImpl extends Filter
{
    private double A11=0.0;
    private double A12=0.0;
    private double A21=0.0;
    private double A22=0.0;
    private double A31=0.0;
    private double A32=0.0;
    private double B10=0.0;
    private double B11=0.0;
    private double B12=0.0;
    private double B20=0.0;
    private double B21=0.0;
    private double B22=0.0;
    private double B30=0.0;
    private double B31=0.0;
    private double B32=0.0;

    private double oldW11=0.0;
    private double oldW12=0.0;
    private double oldW21=0.0;
    private double oldW22=0.0;
    private double oldW31=0.0;
    private double oldW32=0.0;
    private boolean _settled = false;
    private int _nSamplesToSettle = 0;
    private int _sampleCount = 0;
    private int _nSections = 0;
    private int _lastFiltered = 0;
    private int _sps = 0;

    /**
     * All coefficients start at 0.0, so the output stays 0 until setCoefficients succeeds.
     */
    public IIRFilterImpl( int nSamplesToSettle )
    {
        super();
        _nSamplesToSettle = nSamplesToSettle;
        reset();
    }

 /**
     * This method will clear the old state of the filter.
     */
    public synchronized void reset()
    {
	oldW11 = 0.0D;
	oldW12 = 0.0D;
	oldW21 = 0.0D;
	oldW22 = 0.0D;
	oldW31 = 0.0D;
	oldW32 = 0.0D;
	_sampleCount = 0;
	if ( _nSamplesToSettle <= 0 )
	    _settled = true;
	else
	    _settled = false;
        _lastFiltered = 0;
    }

    public boolean isSettled()
    {
        return( _settled );
    }

    /**
     * Each section's output feeds the next, and the third section's output is the result. Casting
     * to int truncates toward zero and saturates at the int limits.
     */
    public final synchronized boolean filter( int idat )
    {
	//
	// Compute first section
	//
	double w11 = B10 * ((double)idat) + oldW11;
	double newW11 = ((B11 * (double)idat) + (A11 * w11)) + oldW12;
	double newW12 = (B12 * (double)idat) + (A12 * w11);
	
	//
	// Compute second section
	//
	double w21 = B20 * w11 + oldW21;
	double newW21 = (B21 * w11 + A21 * w21) + oldW22;
	double newW22 = B22 * w11 + A22 * w21;
	
	//
	// Compute third section
	//
	double w31 = B30 * w21 + oldW31;
	double newW31 = (B31 * w21 + A31 * w31) + oldW32;
	double newW32 = B32 * w21 + A32 * w31;
	
	oldW11 = newW11;
	oldW12 = newW12;
	oldW21 = newW21;
	oldW22 = newW22;
	oldW31 = newW31;
	oldW32 = newW32;
	if ( _settled == false )
	{
	    _sampleCount++;
	    if ( _sampleCount >= _nSamplesToSettle )
		_settled = true;
            _lastFiltered = 0;
	}
	else
	{
	    // This always does three sections.
	    _lastFiltered = (int)w31;
	}
	return( true );
    }

  
    /**
      * @return int
      */
    public int filtered()
    {
        return( _lastFiltered );
    }
    
    /**
     * Set the Sos coefficients. The length must be a multiple of 5 and at
     * least 15, and the decimation factor must be 1.
     * @param coef The calculated filter coefficients.
     * @param decimation The decimation factor.
     */
    public synchronized void setCoefficients(double[] coef, int decimation )
	throws RuntimeException
    {
	// Per section the order is A1, A2, B0, B1, B2. Only the first 15 values are used, even when 20
	// or more are given.
	if ((( coef.length % 5 ) == 0 ) && ( coef.length >= 15 ) && ( decimation == 1 ))
	{
	    // The stored state is not cleared here. Call reset() after changing coefficients to start
	    // from zero history.
	    _nSections = coef.length / 5;
	    A11 = coef[ 0 ];
	    A12 = coef[ 1 ];
	    B10 = coef[ 2 ];
	    B11 = coef[ 3 ];
	    B12 = coef[ 4 ];
	    A21 = coef[ 5 ];
	    A22 = coef[ 6 ];
	    B20 = coef[ 7 ];
	    B21 = coef[ 8 ];
	    B22 = coef[ 9 ];
	    A31 = coef[ 10 ];
	    A32 = coef[ 11 ];
	    B30 = coef[ 12 ];
	    B31 = coef[ 13 ];
	    B32 = coef[ 14 ];
	}
	else
	{
	    // The coefficients were not valid.
	    throw new RuntimeException( "Invalid Coefficients or decimation factor." );
	}
    }

    public synchronized void setSPS( int sps )
    {
        _sps = sps;
    }

    public int getSPS()
    {
	return( _sps );
    }


    /*************************************************************
    groupDelay
    *************************************************************/
    public long groupDelay() throws Exception
    {
        /*
         * return the time shift of this filter. This value will
         * be subtracted from the time offset of the starting time
         * of the file.
         * as above a positive value delays the time offset of
         * the first sample of the series.
         */
        long timeDelay = 0;
        
	return( timeDelay );
    }

}
