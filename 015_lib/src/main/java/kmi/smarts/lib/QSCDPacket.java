package kmi.smarts.lib;

import java.util.zip.CRC32;

import kmi.q330.Q330CRC;
import kmi.tools.ByteUtil;
import kmi.tools.Misc;

/**
* QSCDPacket mimics the data packet format sent to QSCD.
*/
public class QSCDPacket
    {
    // Private statics
    private static final int PACKET_SIZE = 120;
    /**
     * Layout of the 120-byte packet: a 4-byte CRC, then one byte each for quality, data type and
     * an unused byte. Station code takes 5 bytes at 7..11 and the time 4 bytes at 12. Float fields
     * of 4 bytes run from 16 through 112, followed by two channel code bytes and 2 location code
     * bytes at 118..119. Offsets are absolute, so widening one field means renumbering every later
     * field and PACKET_SIZE.
     */
    private static final int PKT_CRC = 0;
    private static final int PKT_QUALITY = 4;
    private static final int PKT_DATATYPE = 5;
    private static final int PKT_UNUSED1 = 6;
    private static final int PKT_STATIONCODE = 7;
    private static final int PKT_DATATIME = 12;
    private static final int PKT_UD_WIN_MINIMUM = 16;
    private static final int PKT_UD_WIN_MAXIMUM = 20;
    private static final int PKT_UD_WIN_AVERAGE = 24;
    private static final int PKT_NS_WIN_MINIMUM = 28;
    private static final int PKT_NS_WIN_MAXIMUM = 32;
    private static final int PKT_NS_WIN_AVERAGE = 36;
    private static final int PKT_EW_WIN_MINIMUM = 40;
    private static final int PKT_EW_WIN_MAXIMUM = 44;
    private static final int PKT_EW_WIN_AVERAGE = 48;
    private static final int PKT_UD_TRUE_MINIMUM = 52;
    private static final int PKT_UD_TRUE_MAXIMUM = 56;
    private static final int PKT_NS_TRUE_MINIMUM = 60;
    private static final int PKT_NS_TRUE_MAXIMUM = 64;
    private static final int PKT_EW_TRUE_MINIMUM = 68;
    private static final int PKT_EW_TRUE_MAXIMUM = 72;
    private static final int PKT_EW_MAXIMUM = 76;
    private static final int PKT_NS_MAXIMUM = 80;
    private static final int PKT_UD_MAXIMUM = 84;
    private static final int PKT_HORIZONTAL_PGA = 88;
    private static final int PKT_TOTAL_PGA = 92;
    private static final int PKT_UD_SI = 96;
    private static final int PKT_EW_SI = 100;
    private static final int PKT_NS_SI = 104;
    private static final int PKT_HORIZONTAL_SI = 108;
    private static final int PKT_CORRELATION = 112;
    private static final int PKT_CHANNEL_CODE_1 = 116;
    private static final int PKT_CHANNEL_CODE_2 = 117;
    private static final int PKT_LOCATIONCODE = 118;

    // Public statics
    public static final int FLAGS_TIMEBAD = 1;
    public static final int FLAGS_STARTUP = 2;
    public static final int FLAGS_SPIKE = 3;
    public static final int FLAGS_CALIBRATE = 4;

    /**
     * Data type values are single bits, so several can be OR-ed into the one type byte; e.g. WMMA
     * and HPGA together give 9.
     */
    public static final int DATATYPE_WMMA = 1;
    public static final int DATATYPE_TMM = 2;
    public static final int DATATYPE_MEC = 4;
    public static final int DATATYPE_HPGA = 8;
    public static final int DATATYPE_TPGA = 16;
    public static final int DATATYPE_SI = 32;
    public static final int DATATYPE_CORR = 64;

    public static final int MIN_GOOD_CLOCKQUAL = 90;

    /**
     * Backing store; every accessor reads or writes this array at a fixed offset, and getPkt hands
     * it out directly.
     */
    byte [] _pkt = new byte[ PACKET_SIZE];

    // static controls CRC calculation algorithm
    static boolean _crcMode = false;

    /**
    * Constructor
    **/
    public QSCDPacket()
        {
        // Every field starts at 0, so both string codes read back empty and all floats read back
        // as 0.0.
        for( int i = 0; i < PACKET_SIZE; i++ )
            _pkt[i] = 0;
        }
    /**
    * Constructor with base data
    **/
    public QSCDPacket( byte [] data )
        {
        // Copies exactly the first 120 bytes. A shorter array throws
        // ArrayIndexOutOfBoundsException, extra bytes are ignored, and later changes to data do
        // not reach this packet. The stored CRC is copied as is, so checkCRC can validate a
        // received packet.
        for( int i = 0; i < PACKET_SIZE; i++ )
            _pkt[i] = data[i];
        }

    /**
    * CRCMode toggles the way the CRC work is done between Q330CRC and a java zip CRC32.
    * Since this is static, all packets in a given app use the same method.
    **/
    public static void crcMode( boolean how )
        {
        // Not synchronized; change it only before packets are built or checked, since the writer
        // and the checker must use the same algorithm for checkCRC to pass.
        _crcMode = how;
        }

    /**
    * get packet
    **/
    public byte [] getPkt()
        {
        // Returns the live array, not a copy; writes through it change this packet and, if made
        // after setCRC, make checkCRC fail.
        return _pkt;
        }

    /**
    * static utility to return Packet size
    **/
    public static int getPktSize() { return PACKET_SIZE; }

    /**
    * set data time
    **/
    public void setTime( int stime )
        {
        // Stored as a 4-byte int at offset 12; getTime reads it back from the same offset.
        ByteUtil.stuffInt( stime, _pkt, PKT_DATATIME );
        }
    /**
    * get data time
    **/
    public int getTime()
        {
        return ByteUtil.toInt4( _pkt, PKT_DATATIME );
        }
    /**
    * set Quality Flags (enumerated above)
    **/
    public void setQualityFlags( int flz )
        {
        // Overwrites the whole quality byte; only the low 8 bits of flz are kept.
        _pkt[PKT_QUALITY] = (byte) flz;
        }

    /**
    * get Quality Flags (enumerated above)
    **/
    public int getQualityFlags()
        {
        return ByteUtil.toInt1( _pkt, PKT_QUALITY );
        }

    /**
    * set DataType Flags
    **/
    public void setDataTypeFlags( int flz )
        {
        // ORs into the existing byte, so bits accumulate across calls and cannot be cleared here;
        // e.g. setting 1 then 8 leaves 9.
        _pkt[PKT_DATATYPE] |= (byte) flz;
        }

    /**
    * get DataType Flags
    **/
    public int getDataTypeFlags()
        {
        return ByteUtil.toInt1( _pkt, PKT_DATATYPE );
        }

    /**
    * set the station code
    **/
    public void setStationCode( String code )
        {
        // At most 5 bytes are written, starting at offset 7.
        limitedStringCopy( code, PKT_STATIONCODE, 5 );
        }

    /**
    * fetch the station code
    **/
    public String getStationCode()
        {
        return limitedStringFetch( PKT_STATIONCODE, 5 );
        }

    /**
    * Set the location code
    **/
    public void setLocationCode( String code )
        {
        limitedStringCopy( code, PKT_LOCATIONCODE, 2 );
        }

    /**
    * Get the location code
    **/
    public String getLocationCode()
        {
        return limitedStringFetch( PKT_LOCATIONCODE, 2 );
        }

    /**
    * set the Z Window minimum reading
    **/
    public void setUDWinMin( double val )
        {
        // Float fields narrow the double to a 4-byte float, so values do not round-trip exactly:
        // 0.1 reads back as 0.10000000149011612.
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_UD_WIN_MINIMUM );
        }

    /**
    * get the Z Window minimum reading
    **/
    public double getUDWinMin()
        {
        return ByteUtil.toFloat4( _pkt, PKT_UD_WIN_MINIMUM );
        }

    /**
    * set the Z window maximum reading
    **/
    public void setUDWinMax( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_UD_WIN_MAXIMUM );
        }

    /**
    * get the Z window maximum reading
    **/
    public double getUDWinMax()
        {
        return ByteUtil.toFloat4( _pkt, PKT_UD_WIN_MAXIMUM );
        }

    /**
    * set the Z mean
    **/
    public void setUDWinMean( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_UD_WIN_AVERAGE );
        }

    /**
    * get the Z Mean
    **/
    public double getUDWinMean()
        {
        return ByteUtil.toFloat4( _pkt, PKT_UD_WIN_AVERAGE );
        }

    /**
    * set the NS minimum
    **/
    public void setNSWinMin( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_NS_WIN_MINIMUM );
        }

    /**
    * get the NS minimum
    **/
    public double getNSWinMin()
        {
        return ByteUtil.toFloat4( _pkt, PKT_NS_WIN_MINIMUM );
        }

    /**
    * set the NS maximum
    **/
    public void setNSWinMax( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_NS_WIN_MAXIMUM );
        }

    /**
    * get the NS maximum
    **/
    public double getNSWinMax()
        {
        return ByteUtil.toFloat4( _pkt, PKT_NS_WIN_MAXIMUM );
        }

    /**
    * set the NS Mean
    **/
    public void setNSWinMean( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_NS_WIN_AVERAGE );
        }

    /**
    * get the NS Mean
    **/
    public double getNSWinMean()
        {
        return ByteUtil.toFloat4( _pkt, PKT_NS_WIN_AVERAGE );
        }

    /**
    * set the EW minimum
    **/
    public void setEWWinMin( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_EW_WIN_MINIMUM );
        }

    /**
    * get the EW minimum
    **/
    public double getEWWinMin()
        {
        return ByteUtil.toFloat4( _pkt, PKT_EW_WIN_MINIMUM );
        }

    /**
    * set the EW maximum
    **/
    public void setEWWinMax( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_EW_WIN_MAXIMUM );
        }

    /**
    * get the EW maximum
    **/
    public double getEWWinMax()
        {
        return ByteUtil.toFloat4( _pkt, PKT_EW_WIN_MAXIMUM );
        }

    /**
    * set the EW Mean
    **/
    public void setEWWinMean( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_EW_WIN_AVERAGE );
        }

    /**
    * get the EW Mean
    **/
    public double getEWWinMean()
        {
        return ByteUtil.toFloat4( _pkt, PKT_EW_WIN_AVERAGE );
        }

    /**
    * set the Z true minimum
    **/
    public void setUDTrueMin( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_UD_TRUE_MINIMUM );
        }

    /**
    * get the Z true minimum
    **/
    public double getUDTrueMin()
        {
        return ByteUtil.toFloat4( _pkt, PKT_UD_TRUE_MINIMUM );
        }

    /**
    * set the Z true maximum
    **/
    public void setUDTrueMax( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_UD_TRUE_MAXIMUM );
        }

    /**
    * get the Z true maximum
    **/
    public double getUDTrueMax()
        {
        return ByteUtil.toFloat4( _pkt, PKT_UD_TRUE_MAXIMUM );
        }

    /**
    * set the NS true minimum
    **/
    public void setNSTrueMin( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_NS_TRUE_MINIMUM );
        }

    /**
    * get the NS true minimum
    **/
    public double getNSTrueMin()
        {
        return ByteUtil.toFloat4( _pkt, PKT_NS_TRUE_MINIMUM );
        }

    /**
    * set the NS true maximum
    **/
    public void setNSTrueMax( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_NS_TRUE_MAXIMUM );
        }

    /**
    * get the NS true maximum
    **/
    public double getNSTrueMax()
        {
        return ByteUtil.toFloat4( _pkt, PKT_NS_TRUE_MAXIMUM );
        }

    /**
    * set the EW true minimum
    **/
    public void setEWTrueMin( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_EW_TRUE_MINIMUM );
        }

    /**
    * get the EW true minimum
    **/
    public double getEWTrueMin()
        {
        return ByteUtil.toFloat4( _pkt, PKT_EW_TRUE_MINIMUM );
        }

    /**
    * set the EW true maximum
    **/
    public void setEWTrueMax( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_EW_TRUE_MAXIMUM );
        }

    /**
    * get the EW true maximum
    **/
    public double getEWTrueMax()
        {
        return ByteUtil.toFloat4( _pkt, PKT_EW_TRUE_MAXIMUM );
        }

    /**
    * set the Z MEC
    **/
    public void setUDMEC( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_UD_MAXIMUM );
        }

    /**
    * get the Z MEC
    **/
    public double getUDMEC()
        {
        return ByteUtil.toFloat4( _pkt, PKT_UD_MAXIMUM );
        }

    /**
    * set the NS MEC
    **/
    public void setNSMEC( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_NS_MAXIMUM );
        }

    /**
    * get the NS MEC
    **/
    public double getNSMEC()
        {
        return ByteUtil.toFloat4( _pkt, PKT_NS_MAXIMUM );
        }

    /**
    * set the EW MEC
    **/
    public void setEWMEC( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_EW_MAXIMUM );
        }

    /**
    * get the EW MEC
    **/
    public double getEWMEC()
        {
        return ByteUtil.toFloat4( _pkt, PKT_EW_MAXIMUM );
        }

    /**
    * set the Horizontal PGA
    **/
    public void setHorizontalPGA( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_HORIZONTAL_PGA );
        }

    /**
    * get the Horizontal PGA
    **/
    public double getHorizontalPGA()
        {
        return ByteUtil.toFloat4( _pkt, PKT_HORIZONTAL_PGA );
        }

    /**
    * set the Total PGA
    **/
    public void setTotalPGA( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_TOTAL_PGA );
        }

    /**
    * get the Total PGA
    **/
    public double getTotalPGA()
        {
        return ByteUtil.toFloat4( _pkt, PKT_TOTAL_PGA );
        }

    /**
    * set the correlation
    **/
    public void setCorrelation( double val )
        {
        ByteUtil.stuffFloat( (float) val, _pkt, PKT_CORRELATION );
        }

    /**
    * get the correlation
    **/
    public double getCorrelation()
        {
        return ByteUtil.toFloat4( _pkt, PKT_CORRELATION );
        }

    /**
    * set the channel code 1
    **/
    public void setChannelCode1( int code )
        {
        // Keeps only the low 8 bits of code; 0x1FF is stored as 0xFF.
        _pkt[PKT_CHANNEL_CODE_1] = (byte) code;
        }

    /**
    * get the channel code 1
    **/
    public int getChannelCode1()
        {
        return ByteUtil.toInt1( _pkt, PKT_CHANNEL_CODE_1 );
        }

    /**
    * set the channel code 2
    **/
    public void setChannelCode2( int code )
        {
        _pkt[PKT_CHANNEL_CODE_2] = (byte) code;
        }

    /**
    * get the channel code 2
    **/
    public int getChannelCode2()
        {
        return ByteUtil.toInt1( _pkt, PKT_CHANNEL_CODE_2 );
        }

    /**
    * set the CRC (computed over everything after the CRC field)
    **/
    public void setCRC()
        {
        // The checksum covers bytes 4..119 (116 bytes), everything but the CRC field itself. Call
        // it after every other field is set, because any later setter changes the covered bytes.
        if( _crcMode )
            ByteUtil.stuffInt( Q330CRC.calc( _pkt, PKT_QUALITY, PACKET_SIZE - PKT_QUALITY ), _pkt, PKT_CRC );
        else
            {
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update( _pkt, PKT_QUALITY, PACKET_SIZE - PKT_QUALITY );
            // getValue returns the unsigned 32-bit CRC in a long; the int cast keeps the same 32
            // bits, e.g. 0xFFFFFFFFL becomes -1, so it compares directly with the int read from
            // the field.
            ByteUtil.stuffInt( (int) crc.getValue(), _pkt, PKT_CRC );
            }
        }

    /**
    * get the CRC
    **/
    public int getCRC()
        {
        return ByteUtil.toInt4( _pkt, PKT_CRC );
        }

    /**
    * Calculate the CRC of the packet contents
    **/
    public int calcCRC()
        {
        // Must use the same range and mode as setCRC, or checkCRC fails on every packet.
        if( _crcMode )
            return Q330CRC.calc( _pkt, PKT_QUALITY, PACKET_SIZE - PKT_QUALITY );
        else
            {
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update( _pkt, PKT_QUALITY, PACKET_SIZE - PKT_QUALITY  );
            return (int) crc.getValue();
            }
        }

    /**
    * Fast way to check the CRC
    **/
    public boolean checkCRC()
        {
        // Uses the current static mode; a packet whose CRC was set under the other mode fails
        // here.
        if( calcCRC() != ByteUtil.toInt4( _pkt, PKT_CRC ) )
            return false;
        return true;
        }

    /**
    * Internal string to binary copier for station and location code fields
    **/
    private void limitedStringCopy( String string, int offset, int maxLength )
        {
        // A null string throws NullPointerException here.
        byte [] As = string.getBytes();
        int len = string.length();
        int i;

        // Truncate if necessary
        if( len > maxLength )
            len = maxLength;

        // copy in position of caller
        for( i = 0; i < len; i++ )
            _pkt[offset+i] = As[i];

        // zero the rest of the field
        for( ; i < maxLength; i++ )
            _pkt[offset+i] = 0;
        }

    /**
    * Internal binary to string converter for station and location code fields
    **/
    private String limitedStringFetch( int offset, int maxLength )
        {
        // Extract string at caller offset
        int i;
        int len = 0;

        // Stops at the first zero byte or after maxLength bytes; e.g. station bytes
        // 'A','B','C',0,0 give "ABC", and an all-zero field gives an empty string.
        for( i = 0; i < maxLength; i++ )
            {
            if( _pkt[offset+i] != 0 )
                len++;
            else break;
            }

        // Decodes with the platform default charset.
        return new String( _pkt, offset, len );
        }


    /**
    * Return a one-line text description of this packet
    **/
    public String toString()
        {
        // One-line dump for logs: floats to one decimal place, flag bytes and channel codes as two
        // hex digits; the CRC is not included.
        StringBuffer sb = new StringBuffer( 128 );

        sb.append( "|#QSCDPkt|Time=" );
        sb.append( getTime() );
        sb.append( "|Qual=" );
        sb.append( Misc.toHex( getQualityFlags(), 2 ) );
        sb.append( "|Type=" );
        sb.append( Misc.toHex( getDataTypeFlags(), 2 ) );
        sb.append( "|STN=" );
        sb.append( this.getStationCode() );
        sb.append( "|Loc=" );
        sb.append( this.getLocationCode() );
        sb.append( "|ZWm=" );
        sb.append( Misc.places( getUDWinMin(), 1 ) );
        sb.append( "|ZWM=" );
        sb.append( Misc.places( getUDWinMax(), 1 ) );
        sb.append( "|ZWA=" );
        sb.append( Misc.places( getUDWinMean(), 1 ) );
        sb.append( "|NWm=" );
        sb.append( Misc.places( getNSWinMin(), 1 ) );
        sb.append( "|NWM=" );
        sb.append( Misc.places( getNSWinMax(), 1 ) );
        sb.append( "|NWA=" );
        sb.append( Misc.places( getNSWinMean(), 1 ) );
        sb.append( "|EWm=" );
        sb.append( Misc.places( getEWWinMin(), 1 ) );
        sb.append( "|EWM=" );
        sb.append( Misc.places( getEWWinMax(), 1 ) );
        sb.append( "|EWA=" );
        sb.append( Misc.places( getEWWinMean(), 1 ) );
        sb.append( "|ZTm=" );
        sb.append( Misc.places( getUDTrueMin(), 1 ) );
        sb.append( "|ZTM=" );
        sb.append( Misc.places( getUDTrueMax(), 1 ) );
        sb.append( "|NTm=" );
        sb.append( Misc.places( getNSTrueMin(), 1 ) );
        sb.append( "|NTM=" );
        sb.append( Misc.places( getNSTrueMax(), 1 ) );
        sb.append( "|ETm=" );
        sb.append( Misc.places( getEWTrueMin(), 1 ) );
        sb.append( "|WTM=" );
        sb.append( Misc.places( getEWTrueMax(), 1 ) );
        sb.append( "|ZM=" );
        sb.append( Misc.places( getUDMEC(), 1 ) );
        sb.append( "|NM=" );
        sb.append( Misc.places( getNSMEC(), 1 ) );
        sb.append( "|EM=" );
        sb.append( Misc.places( getEWMEC(), 1 ) );
        sb.append( "|HPGA=" );
        sb.append( Misc.places( getHorizontalPGA(), 1 ) );
        sb.append( "|TPGA=" );
        sb.append( Misc.places( getTotalPGA(), 1 ) );
        sb.append( "|Corr=" );
        sb.append( Misc.places( getCorrelation(), 1 ) );
        sb.append( "|CC1=" );
        sb.append( Misc.toHex( getChannelCode1(), 2 ) );
        sb.append( "|CC2=" );
        sb.append( Misc.toHex( getChannelCode2(), 2 ) );
        sb.append( "|#/QSCDPkt|" );

        return sb.toString();
        }
    } /* end of QSCDPacket class */
