package kmi.q330;

import kmi.tools.Misc;

/**
 * Blockette that contains sample data.
 * In this base class only the bytes in the blockette are stored.
 * The getSPS() method is responsible for returning the sample rate from the data in 
 * the blockette.
 * The getSamples() method is responsible for returning a parsed set of samples.
 */
public abstract class SampleDataBlockette 
    implements Blockette, TimeStampedChData
{
    /**
     * Type of blockette.
     */
    private int _blocketteType;
    /**
     * Assigned channel number.
     */
    private int _chNumber;
    /**
     * Start time in ms since the epoch.
     * Always set upon construction.
     */
    private long _startTime;
    /**
     * The sps value in bit 0..2 in fixup header byte 1.
     */
    private int _sps;
    /**
     * Blockette packet contents.
     */
    protected byte[] _buf;
    /**
     * Construct just from a preparsed buffer and channel number.
     */
    public SampleDataBlockette(int blocketteType, int channel, long time, byte[] buf)
    {
        // The buffer is kept as given, and getBytes returns this same array.
        _blocketteType = blocketteType;
        _chNumber = channel;
        _buf = buf;
        _startTime = time;
    }

    /**
     * Set the start time in ms after the epoch that this sample begins.
     */
    public void setTime(long time)
    {
        _startTime = time;
    }

    /**
     * @see TimeStampedChData
     */
    public long getTime()
    {
        return _startTime;
    }
    /**
     * @see Blockette#getType()
     */
    public int getType()
    {
        return _blocketteType;
    }
    /**
     * @see Blockette#getBytes()
     */
    public byte[] getBytes()
    {
        return _buf;
    }
    
    /**
     * @see TimeStampedChData
     */
    public abstract int[] getSamples();

    /**
     * Get the raw frequency byte (byte 1) of the blockette.
     */
    public int getFrequency()
    {
    	// Returned as a signed byte, so values 0x80..0xFF come back negative.
    	return _buf[1];
    }

    /**
     * 1, 10, 20, 40, 50, 100, 200 or a custom value.
     * @param defCustomRate A value to return if a custom rate is indicated.
     * If not > 0, -1 is returned for a custom rate.
     * @param oneSps Set to true is we should return 1 as the sample rate if code 1 is indicated from
     * the data.
     * @return -1 if no rate can be given.
     */
    public int getSPS(int defCustomRate, boolean oneSps)
    {
        // Parse the sps from the packet.
        int retval = -1;
        // Only the low three bits of byte 1 select the rate, and the other five bits are ignored.
        switch(0x7 & _buf[1])
        {
            case 0x0:
                retval = 1;
                break;
            case 0x1:
            	// When oneSps is set, codes 0 and 1 both give 1 sps.
            	if(oneSps) retval = 1;
                else retval = 10;
                break;
            case 0x2:
                retval = 20;
                break;
            case 0x3:
                retval = 40;
                break;
            case 0x4:
                retval = 50;
                break;
            case 0x5:
                retval = 100;
                break;
            case 0x6:
                retval = 200;
                break;
            case 0x7:                
                // With a custom code and defCustomRate not above 0, the result stays -1.
                if(defCustomRate > 0) retval = defCustomRate;
                break;
            default:
            	break;
        }
        return retval;
    }

    /**
     * Set the assigned channel number.
     */
    public void setChannel(int channel)
    {
        _chNumber = channel;
    }

    /**
     * @see TimeStampedChData
     */
    public int getChannel()
    {
        return _chNumber;
    }

    /**
     * Get a simple buffer sum as a check value.
     * @return Checksum of the bytes.
     */
    public int getChecksum()
    {
        int retval = 0;
        for(int ix=0; ix < _buf.length; ix++)
            retval += _buf[ix];
        return retval;
    }
    /**
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append("Type      : ");
        sb.append(getType());
        sb.append(Misc.EOL);
        sb.append("Start time: ");
        sb.append(getTime());
        sb.append(Misc.EOL);
        sb.append("Ch number : ");
        sb.append(getChannel());
        sb.append(Misc.EOL);
        sb.append("Freq byte  : ");
        sb.append(getFrequency());
        sb.append(Misc.EOL);
        sb.append("Checksum  : ");
        sb.append(getChecksum());
        return sb.toString();
    }

}
