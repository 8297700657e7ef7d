package kmi.q330;

/**
 * Array of samples for a particular channel.
 */
public class SampleData
implements TimeStampedChData 
{
    /**
     * Start time in ms since the epoch.
     */
    private long _startTime;
    /**
     * The time in ms that this sample data should get assigned if one
     * wanted to sort a bunch of records.
     * It is startTime rounded to the nearest whole second.
     */
    private long _nominalTime;
    /**
     * The chnanel number.
     */
    private int _channel;
    /**
     * The sps.
    */ 
    private int _sps;
    /**
     * The samples.
     */
    private int[] _samples;
    /**
     * Default. 
     */
    public SampleData()
    {
    }

    /**
     * Construct 
     */
    public SampleData(long time, int channel, int sps, int[] samples)
    {
        _startTime = time;
        // Rounds to the nearest second, half up: 1499 gives 1000 and 1500 gives 2000. For negative
        // times, division truncates toward zero, so -600 gives 0.
        _nominalTime = 1000 * ((time + 500)/1000);
        _channel = channel;
        _sps = sps;
        // The array is stored as given, so later changes by the caller show through.
        _samples = samples;
    }
    /**
     * Set the time in ms after the epoch that this sample begins.
     */
    public void setTime(long time)
    {
        this._startTime = time;
        // Recomputed here so the nominal time always matches the last time set.
        _nominalTime = 1000 * ((time + 500)/1000);
    }

    /**
     * @see TimeStampedChData
     */
    public long getTime()
    {
        return _startTime;
    }
    
    /**
     * Get the getTime() value rounded to the nearest whole second.
     */
    public long getNominalTime() 
    {
    	return _nominalTime;
    }

    public void setSamples(int[] samples)
    {
        this._samples = samples;
    }
    
    /**
     * @see TimeStampedChData
     */
    public int[] getSamples()
    {
        return _samples;
    }

    /**
     * Set the sps for the data in this object.
     */
    public void setSPS(int sps)
    {
        this._sps = sps;
    }

    /**
     * @see TimeStampedChData
     */
    public int getSPS()
    {
        return _sps;
    }

    /**
     * Set the channel.
     *
     */
    public void setChannel(int channel)
    {
        this._channel = channel;
    }

    /**
     * @see TimeStampedChData
     */
    public int getChannel()
    {
        return _channel;
    }

    /**
     * Sum over all elements of the data of the value + 1, multiplied 
     * by the index + 1.
     */
    public int getCheckVal()
    {
        // A null array gives 0, the same as an empty one.
        if(_samples == null) return 0;
        int retval = 0;
        // Can wrap silently in int. Example: [5, -1] gives 1*6 + 2*0 = 6, so a sample of -1 adds
        // nothing.
        for(int i=0; i<_samples.length; i++)
            retval += ((i+1) * (_samples[i]+1));
        return retval;
    }
    /**
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append("StartTime=");
        sb.append(getTime());
        sb.append(", NominalTime=");
        sb.append(getNominalTime());
        sb.append(", Ch=");
        sb.append(getChannel());
        sb.append(", SPS=");
        sb.append(getSPS());
        sb.append(", ChkVal=");
        sb.append(getCheckVal());
        return sb.toString();
    }
}
