package kmi.seismic;

/**
 * Fixed integer filter with no coefficients, so the inherited setCoefficients throws. It never
 * skips a sample.
 */
public class CSMFilterImpl extends Filter
{
    int[] rawData = new int[8];
    int[] lowBuffer = new int[8];
    int[] highBuffer = new int[8];
    int localSum;
    int index;
    int scanCount;
    private boolean _settled = false;
    private int _nSamplesToSettle = 0;
    private int _sampleCount = 0;
    private int _lastFiltered = 0;
    private int _sps = 0;

    public CSMFilterImpl( int nSamplesToSettle )
    {
        super();
        _nSamplesToSettle = nSamplesToSettle;
        reset();
    }
    
    public synchronized void reset()
    {
        for ( int i = 0; i < 8; i++ )
        {
            rawData[i] = 0;
            lowBuffer[i] = 0;
            highBuffer[i] = 0;
        }
        index = 0;
        scanCount = 0;
        localSum = 0;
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
    
    //---------------------------------S/FILTER--------------------------
    //	Running sum over the last 8 (scaled) input values, followed by a
    //	leaky difference stage. The running sum is rebuilt every 256 scans.

    public final synchronized boolean filter(int sample)
    {
        int	  temp1;
        int	  inputData;
        int	  i;
        int	  output;
        
        // Integer division truncates toward zero, e.g. -17 becomes -1 and 15 becomes 0.
        inputData = sample / 16;
        
        // index and scanCount advance and reset together, so at 256 index is already 256 % 8 = 0.
        // The sum is then recomputed from the eight stored inputs.
        if(scanCount >= 256)
        {
            
            scanCount = 0;
            
            index = 0;
            localSum = 0;
            for(i = 0; i < 8; i++)
                localSum += rawData[i];
        }
        
        localSum -= rawData[index];
        localSum += inputData;
        rawData[index] = inputData;
        
        
        // Each of the 8 slots keeps its own history, so a slot is updated only on every 8th
        // sample. The multiply happens before the divide, so highBuffer values above about 34
        // million overflow int.
        highBuffer[index] = highBuffer[index] * 63/64;
        temp1 = lowBuffer[index];
        
        lowBuffer[index] = localSum;
        
        temp1 = lowBuffer[index] - temp1;
        
        // Scales by 127/128 in integer steps, e.g. 128 becomes 127 and 100 becomes 99.
        temp1 = temp1 * 127 / 128;
        
        highBuffer[index] = highBuffer[index] + temp1;
        
        temp1 = highBuffer[index];
        temp1 <<= 1;
        
        output = temp1;
        
        index++;
        if(index >= 8)
            index = 0;
        
        scanCount++;
        
        // The output is 0 during settling, including on the sample that completes it. The first
        // real value appears after _nSamplesToSettle inputs.
        if(_settled == false)
        {
            _sampleCount++;
            if (_sampleCount >= _nSamplesToSettle)
                _settled = true;
            _lastFiltered = 0;
        }
        else
        {
            _lastFiltered = output;
        }
        return( true );
    }
    
    public int filtered()
    {
        return( _lastFiltered );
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
        
        /*
         * CSM has no delay
         */

        
        return( timeDelay );
    }

}
