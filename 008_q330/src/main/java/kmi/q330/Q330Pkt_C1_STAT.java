/*
 * Reads a received status packet's fields at fixed byte offsets from the packet start, using
 * 2-byte or 4-byte reads on the buffer taken from the generic packet. The flag given at
 * construction is fixed for the object's life. It decides whether input power and system
 * temperature are read from the S-Plus offsets or the standard ones. Every getter reads the buffer
 * on demand, and no value is cached.
 */
package kmi.q330;

/**
 * Status packet.
 */
public class Q330Pkt_C1_STAT extends Q330Pkt
{
	// Easy to refer to indexes relative to packet start.
    public final int ACQCONTROL_DATAINDEX = 16;
    public final int CLOCKQUALITY_DATAINDEX = 18;
    public final int SECONDSOFFSET_DATAINDEX = 24;
    public final int USECOFFSET_DATAINDEX = 28;
    public final int TOTALSECONDS_DATAINDEX = 32;
    public final int PWRONSECONDS_DATAINDEX = 36;
    public final int LASTRESYNCTIME_DATAINDEX = 40;
    public final int NRESYNCS_DATAINDEX = 44;
    public final int GPSSTATUS_DATAINDEX = 48;
    public final int CALIBRATORSTATUS_DATAINDEX = 50;
    public final int SENSORCTRLBITMAP_DATAINDEX = 52;
    public final int CURRENTVCO_DATAINDEX = 54;
    public final int DATASEQNO_DATAINDEX = 56;
    public final int PLLRUNNING_DATAINDEX = 58;
    public final int STATUSINPUTS_DATAINDEX = 60;
    public final int MISCINPUTS_DATAINDEX = 62;
    public final int CURRDATASEQNO_DATAINDEX = 64;
    public final int INPUTPOWERMV_DATAINDEX = 188;
    public final int SYSTEMPERATURE_DATAINDEX = 190;
    
    /**
     * These offsets replace INPUTPOWERMV_DATAINDEX and SYSTEMPERATURE_DATAINDEX when _isQ330SPlus
     * is true.
     */
    public final int SPLUS_INPUTPOWERMV_DATAINDEX = 148;
    public final int SPLUS_SYSTEMPERATURE_DATAINDEX = 150;

    boolean _isQ330SPlus = false;
    
    /**
     * @param pkt
     * @param isQ330SPlus
     */
    public Q330Pkt_C1_STAT(Q330Pkt pkt, boolean isQ330SPlus)
    {
        // Reads come from the generic packet's buffer, so the packet passed in must already hold
        // the full status reply.
        super(pkt._buf);
        _isQ330SPlus = isQ330SPlus;
    }
    
    public int getStatusTypeMask()
    {
		// The type mask sits at offset 12 and has no named constant.
		return _buf.getInt(12);
    }
    
    public int getAcqControl()
    {
        return _buf.get2ByteInt(ACQCONTROL_DATAINDEX);
    }
    
    public int getClockQuality()
    {
        return _buf.get2ByteInt(CLOCKQUALITY_DATAINDEX);
    }
    
    public int getSecondsOffset()
    {
        return _buf.getInt(SECONDSOFFSET_DATAINDEX);
    }
    
    public int getUSecOffset()
    {
        int i = _buf.getInt(USECOFFSET_DATAINDEX);
        // Values of 500000 or more are shifted down by one second, so 999990 becomes -10.
        if(i >= 500000) i -= 1000000;
        // Raw values 0..999999 map into -500000..499999, so 250000 stays 250000 and 500000 becomes
        // -500000.
        return i;
    }
    
    public int getTotalSeconds()
    {
        return _buf.getInt(TOTALSECONDS_DATAINDEX);
    }
    
    public int getPowerOnSeconds()
    {
        return _buf.getInt(PWRONSECONDS_DATAINDEX);
    }
    
    public int getLastReSyncTime()
    {
        return _buf.getInt(LASTRESYNCTIME_DATAINDEX);
    }
    
    public int getNResyncs()
    {
        return _buf.getInt(NRESYNCS_DATAINDEX);
    }
    
    public int getGPSStatus()
    {
        return _buf.get2ByteInt(GPSSTATUS_DATAINDEX);
    }
    
    public int getCalibratorStatus()
    {
        return _buf.get2ByteInt(CALIBRATORSTATUS_DATAINDEX);
    }
    
    public int getSensorCtrlBitmap()
    {
        return _buf.get2ByteInt(SENSORCTRLBITMAP_DATAINDEX);
    }
    
    public int getCurrentVCO()
    {
		// Only the low 15 bits are kept, so a raw 0x8123 yields 0x0123.
		return _buf.get2ByteInt(CURRENTVCO_DATAINDEX) & 0x07FFF;
    }
    
    public int getDataSeqNo()
    {
        return _buf.get2ByteInt(DATASEQNO_DATAINDEX);
    }
    
    public int getCurrDataSeqNo()
    {
        return _buf.getInt(CURRDATASEQNO_DATAINDEX);
    }
    
    public int getInputPowerMilliVolts()
    {
        // The raw 2-byte reading is scaled by 150, so a raw 80 gives 12000 mV.
        if(_isQ330SPlus) return 150 * _buf.get2ByteInt(SPLUS_INPUTPOWERMV_DATAINDEX);
        else return 150 * _buf.get2ByteInt(INPUTPOWERMV_DATAINDEX);
    }

    /**
     * Get the system temperature in Celsius.
     */
    public int getSysTemperatureCelsius()
    {
        // Unlike the other 2-byte fields, the temperature is read through get2ByteIntSE rather
        // than get2ByteInt.
        if(_isQ330SPlus) return _buf.get2ByteIntSE(SPLUS_SYSTEMPERATURE_DATAINDEX);
        else return _buf.get2ByteIntSE(SYSTEMPERATURE_DATAINDEX);
    }
}
