/*
 * Holds per-channel seismic samples, each channel backed by a FileBasedTempDataArray, along with
 * station, site, comment and start-time metadata, and writes them as one binary record with
 * byte-swapped numbers. setSampleData creates each channel, and setChannelCode, setFSV,
 * setSensitivity and setFSADC only change a channel that already exists, so they must come after
 * it. write emits a header taken from channel 0's rate and scan count, then each present channel's
 * descriptor and samples. makeFileName builds a name from the site id and the GMT calendar that
 * setStartTime sets. cleanupBeforeExit releases the temporary storage and must come after write.
 */
package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

public class BCSIMSDataHolder
{
    String         _errorVal;
    /**
     * Stays null with the no-argument constructor; the getters then return 0, "" or 0.0, and the
     * setters that check _channelCount do nothing because the count is 0.
     */
    ChannelData[]  _channelData  = null;
    int            _channelCount = 0;

    /**
     * Milliseconds since the epoch; write multiplies this by 1,000,000, which gives nanoseconds.
     */
    long           _startTimeMsec = 0; // Time of the epoch.
    String         _smartsId = null;
    String         _siteId = null;
    String         _comment = null;
    /**
     * The calendar is fixed to GMT, so the name and header fields are GMT values. Only
     * setStartTime updates it; before that it holds the construction time.
     */
    private Calendar _calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );

    Vector         _dataHeader    =  null;

    static final int BCSIMS_VERSION = 1;
    static final int ACCEL_IN_G = 1;
    /**
     * The fixed field widths used by write; dumpString pads each string with zero bytes up to this
     * width.
     */
    static final int VDAS_SHORT_STRING_LENGTH = 128;
    static final int VDAS_LONG_STRING_LENGTH = 1024;
    /**
     * Passed to FileBasedTempDataArray by ChannelData.allocData.
     */
    static final int RAMSAMPLES = 100000;
    /**
     * Class Constructor.
     */
    public BCSIMSDataHolder()
    {
	_channelCount = 0;
        _smartsId = "KMI";
    }

    public BCSIMSDataHolder( int channels )
    {
	_channelCount = channels;

	// Every slot starts null and stays null until setSampleData fills it.
	_channelData = new ChannelData[ channels ];
        _smartsId = "KMI";
    }


    /**
     * Return the current error string.
     * @return String: The current error string.
     */
    public String error()
    {
	return( _errorVal );
    }

    /**
     * Obtain the number of channels associated with a particular object.
     * @return int: The number of channels.
     */
    public int getChannelCount()
    {
	return( _channelCount );
    }

    /**
     * Returns 0 when the array or the slot is null. An index outside the array throws
     * ArrayIndexOutOfBoundsException, because there is no range check.
     */
    public int getScanCount( int zchannel )
    {
	int count = 0;
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ zchannel ];
            if ( ch != null )
                count = ch.dataScans();
        }
	return( count );
    }

    public int getSample( int zchannel, int scan )
    {
	int value = 0;
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ zchannel ];
            if ( ch != null )
                value = ch.getSample( scan );
        }
	return( value );
    }

    /**
     * Always puts a new ChannelData in the slot, which drops any channel id, full-scale volts,
     * sensitivity or FSADC set earlier. Call this before the other channel setters. idx is used as
     * the channel's scan count.
     */
    public void setSampleData( int zchannel, int sps, FileBasedTempDataArray data, int idx )
    {
        if ( _channelData != null )
        {
            _channelData[ zchannel ] = new ChannelData( idx );
            ChannelData ch = _channelData[ zchannel ];
            if ( ch != null )
            {
                ch.setData( data, idx );
                ch.setSps( sps );
            }
        }
    }

    public void setStationID( String strid )
    {
        _smartsId = strid;
    }
    
    public void setSiteID( String strid )
    {
        _siteId = strid;
    }
    
    public void setComment( String comment )
    {
        _comment = comment;
    }

    public int getSPS( int zchannnel )
    {
	int sps = 0;
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ zchannnel ];
            if ( ch != null )
                sps = ch.getSPS();
        }
	return( sps );
    }

    public String getChannelName( int channel )
    {
	String channelName = "";
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ channel ];
            if ( ch != null )
                channelName = ch.getChannelId();
        }
	return( channelName );
    }

    /**
     * Only the upper bound is checked, so a negative index still throws. The count check also
     * relies on _channelData being non-null whenever _channelCount is above 0, which the int
     * constructor ensures.
     */
    public void setChannelCode( int channel, int diglines, int chanNum,  String value )
    {
        if ( channel < _channelCount )
        {
            ChannelData ch = _channelData[ channel ];
            if ( ch != null )
            {
                ch.setChannelId( value );
                ch.setDigNum( diglines );
                ch.setChNum( chanNum );
            }
        }
    }

    public double getChannelFSVolts( int channel )
    {
	double fsVolts = 0.0;
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ channel ];
            if ( ch != null )
                fsVolts = ch.getFSVolts();
        }
	return( fsVolts );
    }

    public void setFSV( int zchannnel, double value )
    {
        if ( zchannnel < _channelCount )
        {
            ChannelData ch = _channelData[ zchannnel ];
            if ( ch != null )
                ch.setFSVolts( value );
        }
    }

    public double getChannelSensitivity( int channel )
    {
	double sensitivity = 0.0;
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ channel ];
            if ( ch != null )
                sensitivity = ch.getSensitivity();
        }
	return( sensitivity );
    }

    public void setSensitivity( int zchannnel, double value )
    {
        if ( zchannnel < _channelCount )
        {
            ChannelData ch = _channelData[ zchannnel ];
            if ( ch != null )
                ch.setSensitivity( value );
        }
    }

    public int getChannelFSADC( int channel )
    {
	int fsADC = 0;
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ channel ];
            if ( ch != null )
                fsADC = ch.getFSADC();
        }
	return( fsADC );
    }

    /**
     * Unlike setFSV and setSensitivity, this checks the array for null instead of comparing
     * against _channelCount.
     */
    public void setFSADC( int zchannel, int fsadc )
    {
	if ( _channelData != null )
        {
            ChannelData ch = _channelData[ zchannel ];
            if ( ch != null )
                ch.setFSADC( fsadc );
        }
    }

    public void setStartTime( long t )
    {
	_startTimeMsec = t;
        // Updating the calendar here is what makes makeFileName and the date fields in write
        // follow the start time.
        _calendar.setTime( new Date( _startTimeMsec ));
    }

    /**
     * @return long: The time of the epoch.
     */
    public long getStartTime()
    {
	return( _startTimeMsec );
    }

    public String getStationName()
    {
        return( _smartsId );
    }
    
    
    /******************************************************************
     * cleanupBeforeExit - Use this to release memory and delete temp 
     * files used.
     ******************************************************************/
    public void cleanupBeforeExit()
    {
        if ( _channelData != null )
        {
            for( int i=0; i< _channelCount; i++ )
            {
                ChannelData ch = _channelData[ i ];
                if ( ch != null )
                    ch.cleanup();
            }
            // write indexes _channelData without a null check, so calling it after this with a
            // nonzero channel count throws NullPointerException.
            _channelData = null;
        }
    }
    
    /************************************************************************
     * makeFileName - locally generated filename based on the times.
     * @return String
     ************************************************************************/
    public String makeFileName()
    {
        StringBuffer name = new StringBuffer();
        // squeeze needs a non-null _siteId, so setSiteID must be called first. A site "A B"
        // produces a name of the form "AB_year-month-day_hour-minute-second-millis.vif".
        name.append( squeeze( _siteId ) ).append( "_" );
        name.append( Misc.itoa( _calendar.get( Calendar.YEAR ),4 ) ).append( "-" );
        // Calendar.MONTH counts from 0, so adding 1 gives the month numbered 1 to 12.
        name.append( Misc.itoa( (_calendar.get( Calendar.MONTH ) + 1),2 ) ).append( "-" );
        name.append( Misc.itoa( _calendar.get( Calendar.DATE ),2 ) ).append( "_" );
        name.append( Misc.itoa( _calendar.get( Calendar.HOUR_OF_DAY ),2 ) ).append( "-" );
        name.append( Misc.itoa( _calendar.get( Calendar.MINUTE ),2 ) ).append( "-" );
        name.append( Misc.itoa( _calendar.get( Calendar.SECOND ),2 ) ).append( "-" );
        name.append( Misc.itoa( _calendar.get( Calendar.MILLISECOND ),3 ) ).append( ".vif" );
        return( name.toString() );
    }
    
    /**
     * Joins the whitespace-separated tokens, so "A B\tC" becomes "ABC". An empty or all-whitespace
     * string has no tokens and is returned as is. A null argument makes StringTokenizer throw.
     */
    public String squeeze( String str )
    {
        String ret = str;
        String newstr = "";
        StringTokenizer st = new StringTokenizer( str );
        
        if ( st.countTokens() > 0 )
        {
            while ( st.hasMoreTokens() )
                newstr = newstr + st.nextToken();
            
            ret =  newstr;
        }
        return( ret );
    }
    
    public void write( DataOutputStream out ) throws IOException
    {
        
        long now = System.currentTimeMillis();
        
        // Every number goes through a dump method, which swaps its bytes relative to
        // DataOutputStream's big-endian order.
        dumpInt(    out, BCSIMS_VERSION );                      // iVersion 
        dumpInt(    out, _calendar.get( Calendar.YEAR ));       // iYear
        dumpInt(    out, (_calendar.get( Calendar.MONTH )+1));  // iMonth
        dumpInt(    out, _calendar.get( Calendar.DAY_OF_MONTH ) );// iDay
        dumpInt(    out, _calendar.get( Calendar.HOUR_OF_DAY )); // iHour
        dumpInt(    out, _calendar.get( Calendar.MINUTE ));     // iMinute
        dumpInt(    out, _calendar.get( Calendar.SECOND ));     // iSecond
        dumpInt(    out, _calendar.get( Calendar.MILLISECOND ));// Msec remainder
        // Converts the start time from milliseconds to nanoseconds; for current epoch times the
        // product stays well inside the range of a long.
        dumpLong(   out, _startTimeMsec * 1000000 );
        // Because this is double division, a rate of 0 writes Infinity instead of throwing. For
        // example, 200 samples per second writes 0.005.
        dumpDouble( out, (1.0 / (double)getSPS( 0 )));          // The sample period
        dumpInt(    out, _channelCount );                       // The number of channels
        // Channel 0's scan count sets the length of every channel block in the samples loop below.
        dumpInt(    out, this.getScanCount( 0 ));               // The number of scans.
        dumpString( out, _smartsId, VDAS_SHORT_STRING_LENGTH ); // The station ID
        // dumpString calls length() on its value, so both _smartsId and _comment must be non-null.
        // _comment starts null until setComment is called.
        dumpString( out, _comment, VDAS_LONG_STRING_LENGTH );   // The Comment
        
        // A null slot writes nothing at all, so that channel has no descriptor and no samples.
        for ( int i=0; i< _channelCount; i++ )
        {
            ChannelData ch = _channelData[ i ];
            if ( ch != null )
            {
                // The channel id must have been set through setChannelCode; a null id throws in
                // dumpString.
                dumpString( out, ch.getChannelId(), VDAS_SHORT_STRING_LENGTH );    //sSensorName
                dumpString( out, "", VDAS_LONG_STRING_LENGTH );                     //sSensorNotes
                dumpInt(    out, 0);                                                 //ui32AssocDevSensor
                dumpFloat(  out, (float)0.0 );                                      //sensor bias voltage
                dumpFloat(  out, (float)0.0 );                                      //sensor noise voltage
                dumpFloat(  out, (float)0.0 );                                      // ui32FullScaleValue
                dumpInt(    out, ACCEL_IN_G  );                                      //SensorUnitsID
                // Gives volts per ADC count, and dividing by the sensitivity gives units per
                // count. For example, FSADC 8388608 and 2.5 V give 2.98e-7 V per count; with a
                // sensitivity of 1.25 that is 2.38e-7 per count. An FSADC of 0 gives Infinity.
                double manvolt = (1.0 / ((double)ch.getFSADC())) * ch.getFSVolts();
                double fscale = manvolt / ch.getSensitivity();
                dumpDouble( out, fscale);                                            // FullScaleValue
                dumpDouble( out, 0.0 );                                              // sensor coupled status

                // Each channel writes exactly channel 0's number of scans. If channel 0 has 1000
                // scans and this channel has 990, the last 10 values are written as 0; a longer
                // channel is cut off at 1000.
                for ( int nscan = 0; nscan < getScanCount( 0 ); nscan++ )
                {
                   if ( nscan < getScanCount( i ))
                       dumpInt( out, getSample( i, nscan ));
                   else
                       dumpInt( out, 0 );
                }
            }
        }
        
    }
    
    /**
     * Same byte swapping as dumpInt, but the value is stored into buf at out_ptr instead of a
     * stream.
     */
    public void bufInt( int val, byte[] buf, int out_ptr )
    {
        ByteUtil.stuffInt( ByteUtil.swapInt( val ), buf, out_ptr );
    }

    /**
     * Stores the double's IEEE bits into buf with the same swapping as dumpDouble.
     */
    public void bufDouble( double val, byte[] buf, int out_ptr )
    {
        ByteUtil.stuffLong( ByteUtil.swapLong( Double.doubleToLongBits( val )), buf, out_ptr );
    }

    public void dumpInt( DataOutputStream out, int value ) throws IOException
    {
        out.writeInt( ByteUtil.swapInt( value ));
    }
                        
    public void dumpLong( DataOutputStream out, long value ) throws IOException
    {
        out.writeLong( ByteUtil.swapLong( value ));
    }

    public void dumpFloat( DataOutputStream out, float value ) throws IOException
    {
        // Writes the float's 32-bit IEEE pattern as a swapped int, so floats and ints share one
        // byte order.
        out.writeInt( ByteUtil.swapInt( Float.floatToIntBits( value )));
    }

    public void dumpDouble( DataOutputStream out, double value ) throws IOException
    {
        out.writeLong( ByteUtil.swapLong( Double.doubleToLongBits( value )));
    }

    /**
     * writeBytes keeps only the low byte of each char. If the value is longer than width, width
     * goes negative, no padding is written, and the field comes out longer than width.
     */
    public void dumpString( DataOutputStream out, String value, int width ) throws IOException
    {
        int len = value.length();
        if ( len > 0 )
        {
            out.writeBytes( value );
            width -= len;
        }
        for ( int i = 0; i < width; i++ )
            out.writeByte( 0 );
    }


    /**
     * time-ordered Data for a particular channel
     */
    private class ChannelData
    {
        int               _scans;         // The number of scans
        String             _id;           // The channel ID
        int               _sps;           // The samples per second
        int               _fsadc;         // The ADC's FS in counts
        int               _dignum;        // The DIG line on the DAU
        int               _chnum;         // The Channel number
        double            _fsVolts;       // The source Full scale volts
        double            _sensitivity;   // The source sensitivity

        /**
         * While this is null, getSample returns 0 and setSample does nothing.
         */
        FileBasedTempDataArray  _data = null;

	/**
	 * Class Constructor.
	 */
	public ChannelData( int scans )
        {
	    // setSampleData passes the same scan count again to setData right after this constructor.
	    _scans = scans;
	    _id = null;
	}
        
	public void add( int samples )
        {
	    _scans += samples;
	}

	/**
	 * The temporary array's name includes _id, so the id should be set before this is called. If
	 * the array cannot be created, _data is left null and reads return 0.
	 */
	public void allocData()
        {
            try
            {
                _data = new FileBasedTempDataArray("bcssamples_"+_id, RAMSAMPLES, _scans );
            }
            catch ( IOException e )
            {
                _data = null;
            }
	}

	public void setData( FileBasedTempDataArray data, int scans )
        {
	    _data = data;
            _scans = scans;
	}

	public void setSps( int sps )
        {
	    _sps = sps;
        }

        public void setFSADC( int fsadc )
        {
            _fsadc = fsadc;
        }
        
        public void setFSVolts( double value )
        {
            _fsVolts = value;
        }

        public void setSensitivity( double value )
        {
            _sensitivity = value;
        }
        
	public int dataScans()
        {
	    return( _scans );
	}

	/**
	 * Reports the same value as dataScans.
	 */
	public int allocSize()
        {
	    return( _scans );
	}

	public int getSample( int scan )
        {
            int ret = 0;
            if ( _data != null )
                ret =  _data.get( scan );
	    return( ret );
	}

	public void setSample( int scan, int value )
        {
            if ( _data != null )
	        _data.set( scan, value );
	}

	public int getSPS()
        {
	    return( _sps );
	}

	public void setChannelId( String id )
        {
	    _id = id;
	}
        public void setDigNum( int dignum )
        {
            _dignum = dignum;
        }
        
        public int getDigNum()
        {
            return( _dignum );
        }
        
        public void setChNum( int chNum )
        {
            _chnum = chNum;
        }
        
        public int getChNum()
        {
            return( _chnum );
        }

	public String getChannelId()
        {
	    return( _id );
	}
        
        public double getFSVolts()
        {
            return( _fsVolts );
        }
        
        public double getSensitivity()
        {
            return( _sensitivity );
        }

        public int getFSADC()
        {
            return( _fsadc );
        }
        
        /**
         * Setting _data to null after cleanup means a second call does nothing.
         */
        public void cleanup()
        {
            if ( _data != null )
            {
                _data.cleanup();
                _data = null;
            }
        }
    }
}
