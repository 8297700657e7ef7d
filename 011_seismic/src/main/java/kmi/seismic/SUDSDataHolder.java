/*
 * Collects per-channel metadata and sample arrays for a multichannel seismic recording and writes
 * them out as SUDS structures. Each channel owns one StationComp, one Instrument and one
 * DescriptiveTrace, all created by the constructor with placeholder defaults. Broadcast setters
 * copy one value into every channel, while per-channel setters take a 0-based channel index. write
 * walks the channels in order, emitting each channel's three structures and then its trace
 * samples, all through the shared writeString/writeInt/writeFloat/writeDouble helpers. All setters
 * and setSamples must run before write, and cleanup only after it.
 */
package kmi.seismic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

// Holds per-channel seismic data and writes it out as SUDS structures.

public class SUDSDataHolder
{
	/**
	* Reason for the last write failure.
	*/
     String errorVal;

	/**
	* The number of channels in this data structure.
	*/
     int _channelcount = 0;
	/**
	 * Parallel arrays indexed by channel: entry i of each of the three arrays describes the same
	 * channel, and every setter that takes a channel index uses that same index into all of them.
	 */
	StationComp[] stationComp;
	Instrument[] instrument;
	DescriptiveTrace[] descriptiveTrace;

     /**
      * Placeholder values given to fields that no setter has filled, so unset fields are still
      * written with a fixed value rather than left out.
      */
     public static final String NOSTRG = "";
     public static final String NOCHAR = "_";
     public static final int NOLIST = 0;
     public static final int NODATA = -32767;
     public static final int NOTIME = (int)(-2147472000.);

	/**
	 * Each ST_ code and SZ_ size pair is written into the header of the matching structure, right
	 * after the two-character "S6" tag.
	 */
	final static int ST_STACOMP = 5;
	final static int SZ_STACOMP = 76;

	final static int ST_INSTRUMENT = 31;
	final static int SZ_INSTRUMENT = 82;

	final static int ST_DESCRIPTRACE = 7;
	final static int SZ_DESCRIPTRACE = 64;

    /**
     * A count of zero gives empty arrays, so write then emits nothing; a negative count makes the
     * array allocation throw NegativeArraySizeException.
     */
    public SUDSDataHolder( int channelcount )
      {
        _channelcount = channelcount;
        stationComp = new StationComp[ channelcount ];
        instrument = new Instrument[ channelcount ];
        descriptiveTrace = new DescriptiveTrace[ channelcount ];
        for ( int i=0; i < channelcount; i++ )
        {
             stationComp[i] = new StationComp();
             // The stored channel number is 1-based while the array index is 0-based, so a setter
             // called with channel 2 changes the structures whose channel field is 3.
             stationComp[i].channel = i+1;
             instrument[i] = new Instrument();
             // Every Instrument records the total channel count, so all channels carry the same
             // comps value.
             instrument[i].comps = channelcount;
             instrument[i].channel = i+1;
             descriptiveTrace[i] = new DescriptiveTrace();
        }
      }

     /**
      * nS becomes the trace length, which sets both the byte count in the trace header and how
      * many 4-byte samples are read from samples. The array is only kept here and is read later by
      * write, so it must still hold the data when write runs.
      */
     public void setSamples( int channel, FileBasedTempDataArray samples, int nS )
        { descriptiveTrace[ channel ].setSamples( samples, nS ); }

     public void setNetworkName( String networkName )
      {
        for ( int i=0; i < _channelcount; i++ )
        {
             stationComp[i].sc_name_network = networkName;
             instrument[i].in_name_network = networkName;
             descriptiveTrace[i].dt_name_network = networkName;
        }
      }

     public void setStationName( String stationName )
      {
        for ( int i=0; i < _channelcount; i++ )
        {
             stationComp[i].sc_name_st_name = stationName;
             instrument[i].in_name_st_name = stationName;
             descriptiveTrace[i].dt_name_st_name = stationName;
        }
      }


     /**
      * The same value goes unchanged into the integer effective fields and into the trace's double
      * begintime.
      */
     public void setDataStartTime( int time )
     {
          for ( int i=0; i < _channelcount; i++ ) {
               stationComp[i].effective = time;
               instrument[i].effective = time;
               descriptiveTrace[i].begintime = time;
          }
     }

    /**
     * n2LowUnits replaces the default 0x800000 as fullScaleBits in all three structures; at write
     * time the limits become ±(n2LowUnits-1), for example ±8388607 with the default.
     */
    public void setFullScaleBitRange( int n2LowUnits )
     {
        for ( int i=0; i < _channelcount; i++ ) {
             stationComp[i].fullScaleBits = n2LowUnits;
             instrument[i].fullScaleBits = n2LowUnits;
             descriptiveTrace[i].fullScaleBits = n2LowUnits;
        }
     }

    public void setDataType( String dataType )
     {
        for ( int i=0; i < _channelcount; i++ ) {
             stationComp[i].data_type = dataType;
             instrument[i].datatype = dataType;
             descriptiveTrace[i].datatype = dataType;
        }
     }

    /**
     * Only StationComp has a units field, so this value appears once per channel in the output.
     */
    public void setDataUnits( String dataUnits )
     {
        for ( int i=0; i < _channelcount; i++ ) {
             stationComp[i].data_units = dataUnits;
        }
     }

    public void setDescriptor( String desc )
    {
         for ( int i=0; i < _channelcount; i++ ) {
             descriptiveTrace[i].descriptor = desc;
        }
    }

     public void setPreEvent( double preEventSec )
     {
          for ( int i=0; i < _channelcount; i++ )
          {
               instrument[i].pre_event = (float)preEventSec;
          }
     }

     /**
      * Minutes are stored as seconds in localtime; an offset of -300 minutes is stored as -18000.
      */
     public void setUTCOffset( int offsetMinutes )
     {
          for ( int i=0; i < _channelcount; i++ )
          {
               descriptiveTrace[i].localtime = offsetMinutes * 60;
          }
     }

     /**
      * The integer rate is widened to the float rate field, which is written as a 4-byte float.
      */
     public void setSampleRate( int ch, int Sps )
        { descriptiveTrace[ ch ].rate = Sps; }

     public void setInstrumentSN( int ch, int sn )
        { instrument[ ch ].in_serial = sn;  }

     public void setSensorSN( int ch, int sn )
        {  instrument[ ch ].sn_serial = sn;  }

     public void setSensorNatFreq( int ch, double Hz )
        {  instrument[ ch ].nat_freq = (float) Hz;  }

     public void setSensorDamping( int ch, double d )
        {  instrument[ ch ].damping = (float) d;  }

     public void setSensorSensitivity( int ch, double mVpCmsec )
        {  instrument[ ch ].mot_con = (float) mVpCmsec;  }

     public void setOffsetEast( int channel, double metres )
        {  instrument[ channel ].local_x = (float)metres;  }

     public void setOffsetNorth( int channel, double metres )
        {  instrument[ channel ].local_y = (float) metres;  }

     public void setOffsetUp( int channel, double metres )
        {  instrument[ channel ].local_z = (float) metres;  }

     // Component name; only its first character is written.
     public void setComponentType( int channel, String name )
     {
          stationComp[ channel ].sc_name_component = name;
          instrument[ channel ].in_name_component = name;
          descriptiveTrace[ channel ].dt_name_component = name;
     }

     public void setComponentStatus( int channel, String status )
        {  stationComp[ channel ].st_status = status;  }

     public void setComponentPolarity( int channel, String c )
        {  stationComp[ channel ].polarity = c;  }

     // degrees from north, clockwise
     public void setComponentAzimuth( int channel, int degrees )
        {  stationComp[ channel ].azim = degrees;  }

     // degrees from vertical
     public void setComponentIncidence( int channel, int degrees )
        {  stationComp[ channel ].incid = degrees;  }

     // Decimal degrees, north is positive.
     public void setComponentLatitude( int channel, double decimalDegrees )
        {  stationComp[ channel ].st_lat = decimalDegrees;  }

     // Decimal degrees, east is positive.
     public void setComponentLongitude( int channel, double decimalDegrees )
        {  stationComp[ channel ].st_long = decimalDegrees;  }

     // Elevation of the station in metres.
     public void setComponentElevation( int channel, double metres )
        {  stationComp[ channel ].elev = (float) metres;  }

     // Nominal full scale input voltage at the A-to-D converter.
    public void setComponentFullScale( int channel, double volts )
    {
         stationComp[ channel ].fullScaleVolts = volts;
         instrument[ channel ].fullScaleVolts = volts;
         descriptiveTrace[ channel ].fullScaleVolts = volts;
    }

     // A-to-D gain (amplification).
     public void setComponentGain( int channel, int amplification )
      {
           stationComp[ channel ].atod_gain = amplification;
           instrument[ channel ].atod_gain = amplification;
      }

     public void setSensorType( int channel, String type )
        {  stationComp[ channel ].sensor_type = type;
           instrument[ channel ].sens_type = type;  }

     /**
      * Nulls every structure of every channel, so any later setter or write call on this holder
      * throws NullPointerException; call it only after the last write.
      */
     public void cleanup()
      {
         for ( int i=0; i < _channelcount; i++ )
         {
             stationComp[i] = null;
             instrument[i] = null;
             descriptiveTrace[i] = null;
        }
      }

     /**
      * Returns null until a write has failed. A later successful write does not clear it.
      */
     public String error()
     {
          return errorVal;
      }

     // SUDS file names are GMT date-time strings, followed by a tag
     // and the ".dmx" extension.

     public String makeFileName(int epochTime, String tag, boolean useDayOfYear )
        {
		// The calendar is pinned to GMT, so the file name does not depend on the host's time zone.
		Calendar cal;
                cal = Calendar.getInstance(
                    TimeZone.getTimeZone("GMT") );
		// epochTime is in seconds; casting it to long before multiplying by 1000 keeps large times
		// from overflowing int arithmetic.
		cal.setTime( new Date( (long)epochTime * 1000L ) );

                // Fields are appended in the order year, then either day-of-year or month and day,
                // then hour, minute and second, each formatted by Misc.itoa to the given width.
                // For epochTime 0 the calendar gives year 1970, MONTH 0 (written as 1) and
                // DAY_OF_MONTH 1.
                String name = Misc.itoa( cal.get(cal.YEAR), 4 );
           
                    if ( useDayOfYear )
                         name += Misc.itoa(cal.get(cal.DAY_OF_YEAR), 3);
                    else
                    {
                         // NOTE: MONTH subscripts from 0!
                         name += Misc.itoa(cal.get(cal.MONTH) + 1, 2);
                         name += Misc.itoa(cal.get(cal.DAY_OF_MONTH), 2);
                    }

                    name += Misc.itoa(cal.get(cal.HOUR_OF_DAY), 2);
                    name += Misc.itoa(cal.get(cal.MINUTE), 2);
                    name += Misc.itoa(cal.get(cal.SECOND), 2);
		// The tag sits between the date-time string and the extension, e.g. tag "ABC" gives a name
		// ending ".ABC.dmx".
		name = name + "." + tag + ".dmx";

		// Replace spaces with underscores.
		name = strReplace( name, " ", "_" );
		// Any space that ends up in the assembled name, such as one inside the tag, has already
		// been turned into an underscore.
		return  name;
	}

	/**
	 * Each pass searches from the start of the current string and replaces the first match,
	 * stopping once indexOf returns -1; "a b c" with " " and "_" becomes "a_b_c" after two
	 * replacements.
	 */
	String strReplace( String str, String replace, String replaceWith )
	{
		int index = 0;
		int replacelen = replace.length();
		String newstr = str;
		while ( index >= 0 ) {
			index = newstr.indexOf( replace );
			if ( index >= 0 ) {
				newstr = newstr.substring(0, index) + replaceWith
					+ newstr.substring(index + replacelen);
			}
		}
		return newstr;
	}

     /**
      * For each channel in index order this writes StationComp, then Instrument, then
      * DescriptiveTrace with its samples. On IOException it records errorVal and returns false,
      * and by then the stream may already hold the structures of the earlier channels. Other
      * runtime exceptions are not caught here.
      */
     public boolean write( DataOutputStream out )
     {
          try
          {
                for ( int i=0; i < _channelcount; i++ )
                {
                     stationComp[i].write( out );
                     instrument[i].write( out );
                     descriptiveTrace[i].write( out );
                }
          }
          catch ( java.io.IOException e )
          {
               errorVal = "IO Exception in write()";
               return false;
          }
          return true;
     }

     /**
      * Writes exactly len bytes: longer strings are cut off and shorter ones are padded with zero
      * bytes, so "unk" in a 4-byte field becomes 'u','n','k',0. DataOutputStream.write(int) keeps
      * only the low 8 bits of each char.
      */
     public void writeString( DataOutputStream out, String str, int len ) throws IOException
     {
          int slen = str.length();
          for (int i=0; i < len; i++)
          {
               if ( i < slen )
                    out.write( (int) str.charAt(i) );
               else
                    out.write( 0 );
          }
     }

     /**
      * The value is byte-swapped by ByteUtil before being placed in a 4-byte buffer, and only the
      * first len bytes of that buffer are written, so 1-, 2- and 4-byte fields all come from the
      * same conversion.
      */
     public void writeInt( DataOutputStream out, int v, int len ) throws IOException
     {
          byte[] dest = new byte[4];
          ByteUtil.stuffInt( ByteUtil.swapInt(v), dest, 0 );
          out.write( dest, 0, len );
     }

     /**
      * The float's raw IEEE bits go through the same swap-and-stuff path as writeInt and always
      * fill 4 bytes.
      */
     public void writeFloat( DataOutputStream out, float v ) throws IOException
     {
          byte[] dest = new byte[4];
          ByteUtil.stuffInt(
               ByteUtil.swapInt(Float.floatToIntBits(v)), dest, 0 );
          out.write( dest, 0, 4 );
     }

     /**
      * Same approach as writeFloat, using the 64-bit raw bits and swapLong, and always fills 8
      * bytes.
      */
     public void writeDouble( DataOutputStream out, double v ) throws IOException
     {
          byte[] dest = new byte[8];
          ByteUtil.stuffLong(
               ByteUtil.swapLong( Double.doubleToLongBits(v) ), dest, 0 );
          out.write( dest, 0, 8);
     }

     /**
      * Per-channel trace header. Its write emits the header and then the channel's samples, so the
      * samples follow directly after the structure they belong to.
      */
     private class DescriptiveTrace
     {
          String dt_name_network;
          String dt_name_st_name;
          String dt_name_component;
          int dt_name_inst_type;
          double begintime;
          int localtime;
          String datatype;
          String descriptor;
          int digi_by;
          int processed;
          int length;
          float rate;
          float mindata;
          float maxdata;
          float avenoise;
          int numclip;
          double time_correct;
          float rate_correct;

          int fullScaleBits;
          double fullScaleVolts;

        /**
         * Stays null until setSamples is called; write reads from it only while length is
         * positive.
         */
        FileBasedTempDataArray dataArray = null;

        public DescriptiveTrace()
        {
             dt_name_network = "unk";
             dt_name_st_name = "";
             dt_name_component = "_";
             dt_name_inst_type = 0;
             begintime = (double)NOTIME;
             localtime =  NODATA;
             datatype = "_";
             descriptor = "_";
             digi_by = 0;
             processed = 0;
             length =  NODATA;
             rate =   NODATA;
             mindata =  NODATA;
             maxdata =  NODATA;
             avenoise =  NODATA;
             numclip =  NODATA;
             time_correct =  0.;
             rate_correct =  (float) 0.;

              fullScaleBits = 0x800000; // 1/2 of 24bit full scale
              fullScaleVolts = 2.5;
        }

        public void setSamples( FileBasedTempDataArray samples, int nSamples )
          {  length = nSamples;  dataArray = samples; }

         /**
          * mindata and maxdata are recomputed on every call from fullScaleBits, so values set
          * earlier are overwritten: the default 0x800000 gives -8388607 and 8388607.
          */
         public void write( DataOutputStream out )  throws IOException
         {
              // Full scale range, in negative and positive numbers.
              mindata = 0 - (fullScaleBits-1);
              maxdata = fullScaleBits-1;
              
              // This header has no next-pointer word after the size, unlike Instrument and
              // StationComp; the trace's byte length takes that slot.
              writeString( out, "S6", 2 );
              writeInt( out, ST_DESCRIPTRACE, 2 ); // code
              writeInt( out, SZ_DESCRIPTRACE, 4 ); // size
              
              // Byte length of the trace data that follows the structure.
              writeInt( out, length*4, 4 );
              writeString( out, dt_name_network, 4 );
              writeString( out, dt_name_st_name, 5 );
              writeString( out, dt_name_component, 1 );
              writeInt( out, dt_name_inst_type, 2 ); // N(2)
              writeDouble( out, begintime );
              writeInt( out, localtime, 2 );
              writeString( out, datatype, 1 );
              writeString( out, descriptor, 1 );
              writeInt( out, digi_by, 2 );
              writeInt( out, processed, 2 );
              // length is written here as a sample count, while the word after the header holds it
              // as a byte count (length*4).
              writeInt( out, length, 4 );
              writeFloat( out, rate );
              writeFloat( out, mindata );
              writeFloat( out, maxdata );
              writeFloat( out, avenoise );
              writeInt( out, numclip, 4 );
              writeDouble( out, time_correct );
              writeFloat( out, rate_correct );

               // NOW, INCORPORATE THE TRACE DATA PAYLOAD INTO THIS SEQ.

               for ( int i=0; i < length; ++i )
                    writeInt( out,  dataArray.get(i), 4 );
          }
     }

     /**
      * Per-channel instrument description. Two of its written fields, dig_con and gain, are
      * derived at write time from fullScaleBits, fullScaleVolts and atod_gain.
      */
     private class Instrument
     {
          String in_name_network;
          String in_name_st_name;
          String in_name_component;
          int in_name_inst_type;
          int in_serial;
          int comps;
          int channel;
          String sens_type;
          String datatype;
          int void_samp;
          float dig_con;
          float aa_corner;
          float aa_poles;
          float nat_freq;
          float damping;
          float mot_con;
          float gain;
          float local_x;
          float local_y;
          float local_z;
          int effective;
          float pre_event;
          int trig_num;
          String study;

          int sn_serial;
          int atod_gain;

          int fullScaleBits;
          double fullScaleVolts;

          public Instrument()
          {
             in_name_network = "unk";
             in_name_st_name = "";
             in_name_component = "_";

             in_name_inst_type =    0;
             in_serial         =         NODATA;
             comps             =         NODATA;
             channel           =         NODATA;
             sens_type         =           NOCHAR;
             datatype          =           NOCHAR;
             void_samp         =         NODATA;
             dig_con           =    (float)NODATA;
             aa_corner         =    (float)NODATA;
             aa_poles          =    (float)NODATA;
             nat_freq          =    (float)NODATA;
             damping           =    (float)NODATA;
             mot_con           =    (float)NODATA;
             gain              =    (float)NODATA;
             local_x           =    (float)NODATA;
             local_y           =    (float)NODATA;
             local_z           =    (float)NODATA;

             effective         =          NOTIME;

             pre_event         =    (float)NODATA;
             trig_num          =         NODATA;
             study             =          NOSTRG;

             sn_serial         =         NODATA;
             atod_gain         =            1;

              fullScaleBits = 0x800000; // 1/2 of 24bit full scale
              fullScaleVolts = 2.5;
          }

         public void write( DataOutputStream out )  throws IOException
          {
              // Counts per volt: with the defaults 8388608 / 2.5 = 3355443.2.
              dig_con = (float)( fullScaleBits / fullScaleVolts );
              // Computed as fullScaleVolts times log10(atod_gain). With the default atod_gain of 1
              // the logarithm is 0, so gain is 0; with atod_gain 10 it is 2.5 × 1 = 2.5; with
              // atod_gain 0 the logarithm is negative infinity.
              gain = (float)(  fullScaleVolts
                             * Math.log((double)atod_gain)
                             / Math.log(10.) );
              writeString( out, "S6", 2 );
              writeInt( out, ST_INSTRUMENT, 2 ); // code
              writeInt( out, SZ_INSTRUMENT, 4 ); // size
              writeInt( out, 0, 4 ); // next-ptr
              writeString( out, in_name_network, 4 );
              writeString( out, in_name_st_name, 5 );
              writeString( out, in_name_component, 1 );
              writeInt( out, in_name_inst_type, 2 ); // N(2)
              writeInt( out, in_serial, 2 );
              writeInt( out, comps, 2 );
              writeInt( out, channel, 2 );
              writeString( out, sens_type, 1 );
              writeString( out, datatype, 1 );
              writeInt( out, void_samp, 4 );
              writeFloat( out, dig_con );
              writeFloat( out, aa_corner );
              writeFloat( out, aa_poles );
              writeFloat( out, nat_freq );
              writeFloat( out, damping );
              writeFloat( out, mot_con );
              writeFloat( out, gain );
              writeFloat( out, local_x );
              writeFloat( out, local_y );
              writeFloat( out, local_z );
              writeInt( out, effective, 4 );
              writeFloat( out, pre_event );
              writeInt( out, trig_num, 2 );
              writeString( out, study, 6 );
              writeInt( out, sn_serial, 2 );

          }
     }

     /**
      * Per-channel station and component description. Its clip_value and con_mvolts are derived
      * from the full-scale settings each time it is written.
      */
     private class StationComp
     {
          String sc_name_network;
          String sc_name_st_name;
          String sc_name_component;
          int sc_name_inst_type;

          int azim;
          int incid;
          double st_lat, st_long;
          float elev;

          String enclosure;
          int annotation;
          String recorder;
          String rockclass;
          int rocktype;
          String sitecondition;

          String sensor_type;
          String data_type, data_units;
          String polarity;
          String st_status;

          float max_gain;
          float clip_value;
          float con_mvolts;
          int channel;
          int atod_gain;
          int effective;
          int clock_correct;
          int station_delay;

          int fullScaleBits;
          double fullScaleVolts;

        public StationComp()
        {
             sc_name_network = "unk";
             sc_name_st_name = "";
             sc_name_component = "_";

             sc_name_inst_type = NOLIST;
             azim              =  NODATA;
             incid             =  NODATA;
             st_lat            =  (double)NODATA;
             st_long           =  (double)NODATA;
             elev              =  (float) NODATA;
             enclosure         =  NOCHAR;
             annotation        =  NOLIST;
             recorder          =  NOCHAR;
             rockclass         =  NOCHAR;
             rocktype          =  NOLIST;
             sitecondition     =  NOCHAR;
             sensor_type       =  NOCHAR;
             data_type         =  NOCHAR;
             data_units        =  NOCHAR;
             polarity          =  NOCHAR;
             st_status         =  NOSTRG;
             max_gain          =  (float)NODATA;
             clip_value        =  (float)NODATA;
             con_mvolts        =  (float)NODATA;
             channel           =  NODATA;
             atod_gain         =  NODATA;
             effective         =  NOTIME;
             clock_correct     =  NOLIST;
             station_delay     =  NOLIST;

              fullScaleBits = 0x800000; // 1/2 of 24bit full scale
              fullScaleVolts = 2.5;
        }

         public void write( DataOutputStream out )  throws IOException
         {
              // Millivolts per count: with the defaults, (8388608-1)/2.5 = 3355442.8 counts per
              // volt, so the inverse times 1000 gives about 0.000298 mV.
              con_mvolts = (float)(1./((fullScaleBits-1)/fullScaleVolts)*1000);
              // The clip level is the largest positive count, 8388607 with the default
              // fullScaleBits.
              clip_value = fullScaleBits-1;

              writeString( out, "S6", 2 );
              writeInt( out, ST_STACOMP, 2 ); // code
              writeInt( out, SZ_STACOMP, 4 ); // size
              writeInt( out, 0, 4 ); // next-ptr
              writeString( out, sc_name_network, 4 );
              writeString( out, sc_name_st_name, 5 );
              writeString( out, sc_name_component, 1 );
              writeInt( out, sc_name_inst_type, 2 );
              writeInt( out, azim, 2 );
              writeInt( out, incid, 2 ); // N(2)
              writeDouble( out, st_lat );
              writeDouble( out, st_long );
              writeFloat( out, elev );
              writeString( out, enclosure, 1 );
              writeInt( out, annotation, 1 );
              writeString( out, recorder, 1 );
              writeString( out, rockclass, 1 );
              writeInt( out, rocktype, 2 );
              writeString( out, sitecondition, 1 );
              writeString( out, sensor_type, 1 );
              writeString( out, data_type, 1 );
              writeString( out, data_units, 1 );
              writeString( out, polarity, 1 );

              writeString( out, st_status, 1 );
              writeFloat( out, max_gain );
              writeFloat( out, clip_value );
              writeFloat( out, con_mvolts );
              writeInt( out, channel, 2 );
              writeInt( out, atod_gain, 2 );
              writeInt( out, effective, 4 );
              // clock_correct and station_delay are ints, widened to float here because their
              // output fields are 4-byte floats.
              writeFloat( out, clock_correct );
              writeFloat( out, station_delay );
          }
     }
}
