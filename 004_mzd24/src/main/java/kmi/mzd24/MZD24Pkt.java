/*
 * Builds and parses framed command packets exchanged over byte streams. Each packet is one byte
 * array: a 10-byte header (4-byte serial number, 2-byte command, 2-byte flags, 2-byte data
 * length), then the data, then a trailing 2-byte CRC16 over everything before it. Outgoing packets
 * come from a constructor that calls allocAndFillHeader, stuffs the data, and only then calls
 * calcAndFillCRC, so the CRC covers the finished bytes; write sends the array as is. Incoming
 * packets are read header first, then data and CRC. The getters decode fields from that same array
 * using the ByteUtil swaps applied when writing.
 */
package kmi.mzd24;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;

/** 
 * MZD24Pkt - holds a data packet to be sent or received over a stream.
 */
public class MZD24Pkt {
    /**
     * The whole wire image of the packet, header through CRC; every getter reads from it and write
     * sends it unchanged.
     */
    private byte[] _buf = null;
    /**
     * Holds the header read from a stream until its length field tells how large _buf must be.
     */
    private byte[] _tmp = null;
    /**
     * Caches the result of calcPktCRC; -1 means not yet computed.
     */
    private int _crc = -1;
    private int _digId = -1;

    private static final int HEADER_LEN = 10;
    private static final int CRC_LEN    = 2;

    /**
     * Fields are packed back to back, so data starts at offset 10, equal to HEADER_LEN.
     */
    private static final int SERIAL_NO_OFFS = 0;
    private static final int CMD_OFFS       = SERIAL_NO_OFFS + 4;
    private static final int FLAGS_OFFS     = CMD_OFFS + 2;
    private static final int DATA_LEN_OFFS  = FLAGS_OFFS + 2;
    public  static final int DATA_OFFS      = DATA_LEN_OFFS + 2;

    public static final int CMD_ACK_NACK      = 1;
    public static final int CMD_DISCOVER       = 2;
    public static final int CMD_SELF_TEST      = 3;
    public static final int CMD_GET_SW_VER     = 4;
    public static final int CMD_WAIT_PPS       = 5;

    public static final int CMD_SET_NMEA_TIME  = 10;
    public static final int CMD_SET_LONG_TIME  = 11;

    public static final int CMD_SET_SPS        = 20;
    public static final int CMD_SET_GAIN       = 21;
    public static final int CMD_START_DATA     = 22;
    public static final int CMD_STOP_DATA      = 23;

    public static final int CMD_SCHED_FT       = 31;

    public static final int CMD_GET_RT_DATA    = 55;
    public static final int CMD_GET_1SEC_DATA  = 56;

    public static final int CMD_GET_1SEC_CDATA = 58;

    public static final int CMD_XFER_SEGMENT   = 62;
    public static final int CMD_WRITE_IMAGE    = 64;

    public static final int FT_TYPE      = 0x00010001;
    public static final int FT_ALL_CH    = 0x7;

    public static final int FLAGS_NONE   = 0;
    public static final int FLAGS_ACK    = 1;
    public static final int FLAGS_NACK   = 2;

    public static final int RESP_TIME_RETRY = 0xffeb;

    public static final int DATA_START_WAIT_EDGE   = 0;
    public static final int DATA_START_IMMEDIATE   = 1;

    /** Creates a new packet which has no data */
    public MZD24Pkt (int serialNo, int cmd, int flags) {
        // With no data the packet is 12 bytes: a header and a CRC.
        allocAndFillHeader(serialNo, cmd, flags, 0);
        calcAndFillCRC();
    }

    /** Creates a new packet which has 1 2-byte data elements */
    public MZD24Pkt (int serialNo, int cmd, int flags, int d0) {
        allocAndFillHeader(serialNo, cmd, flags, 2);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(d0), _buf, DATA_OFFS);
        calcAndFillCRC();
    }

    /** Creates a new packet which has 1 4-byte data element */
    public MZD24Pkt (int serialNo, int cmd, int flags, long d0) {
        allocAndFillHeader(serialNo, cmd, flags, 4);
        // The long is cast to int, so only its low 32 bits are sent.
        ByteUtil.stuffInt(ByteUtil.swapInt((int)d0), _buf, DATA_OFFS);
        calcAndFillCRC();
    }

    /** Creates a new packet which has 2 2-byte data elements */
    public MZD24Pkt (int serialNo, int cmd, int flags, int d0, int d1) {
        allocAndFillHeader(serialNo, cmd, flags, 4);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(d0), _buf, DATA_OFFS);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(d1), _buf, DATA_OFFS + 2);
        calcAndFillCRC();
    }

    public MZD24Pkt (int serialNo, int cmd, int flags, int d0, byte[] d, int len) {
        // The data is the 4-byte d0 followed by len bytes of d; for len 6 the data length is 10
        // and the buffer is 22 bytes.
        int actualLen = len + 4;
        allocAndFillHeader(serialNo, cmd, flags, actualLen);
        ByteUtil.stuffInt(ByteUtil.swapInt(d0), _buf, DATA_OFFS);
        // When len is 0 only d0 is written and d is not read.
        if (actualLen > 4) {
            System.arraycopy(d, 0, _buf, DATA_OFFS + 4, actualLen - 4);
        }
        calcAndFillCRC();
    }

    public MZD24Pkt (int serialNo, int cmd, int flags, int d0, int d1, int d2) {
        allocAndFillHeader(serialNo, cmd, flags, 4*3);
        ByteUtil.stuffInt(ByteUtil.swapInt(d0), _buf, DATA_OFFS);
        ByteUtil.stuffInt(ByteUtil.swapInt(d1), _buf, DATA_OFFS + 4);
        ByteUtil.stuffInt(ByteUtil.swapInt(d2), _buf, DATA_OFFS + 4*2);
        calcAndFillCRC();
    }

    public MZD24Pkt (int serialNo, int cmd, int flags, byte[] data) {
        int len = data.length;
        allocAndFillHeader(serialNo, cmd, flags, len);
        System.arraycopy(data, 0, _buf, DATA_OFFS, len);
        calcAndFillCRC();
    }

    /** Reads exactly len bytes into bb at off; a read of no bytes is treated as a timeout */
    private static void readFully (InputStream is, byte[] bb, int off, int len) throws IOException {
	int totalReadLen = 0;
        int curReadLen;
        int readCnt = 0;
	// Each pass asks only for the bytes still missing and advances off by what arrived, since a
	// stream may return fewer bytes than requested.
	for (int readLen = len; readLen > 0; readLen -= curReadLen) {
	    curReadLen = is.read(bb, off, readLen);
            // A read returning -1 at end of stream or 0 stops with an InterruptedIOException whose
            // bytesTransferred is the count already read; for len 10 with reads of 6 then -1 it is
            // 6.
            if (curReadLen <= 0) {
                InterruptedIOException iioe = new InterruptedIOException("Timeout");
                iioe.bytesTransferred = totalReadLen;
                throw iioe;
            }
	    totalReadLen += curReadLen;
	    off += curReadLen;
	}
	return;
    }

    /** Creates a packet from input stream */
    public MZD24Pkt(InputStream is) throws IOException {
	_crc = -1;
        if (_tmp == null) { _tmp = new byte[HEADER_LEN]; }
        readFully(is, _tmp, 0, HEADER_LEN);
        // The length comes from header bytes 8 and 9, decoded the same way getDataLen decodes it.
        int dataLen = ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_tmp, DATA_LEN_OFFS));
        if (dataLen < 0 || dataLen > 12010) {
            // keep the header up to the data length field only
            _buf = new byte[HEADER_LEN + CRC_LEN];
            // Bytes 8 onward stay zero, so the data length field and CRC read as zeros, and the
            // payload and CRC are left unread in the stream.
            System.arraycopy(_tmp, 0, _buf, 0, DATA_LEN_OFFS);
            MZD24Debug.debug("RX'd pkt with invalid data length " + dataLen);
        } else {
            _buf = new byte[HEADER_LEN + dataLen + CRC_LEN];
            // Data and CRC go straight to their final offsets, then the header is copied in front
            // of them.
            readFully(is, _buf, HEADER_LEN, dataLen + CRC_LEN);
            System.arraycopy(_tmp, 0, _buf, 0, _tmp.length);
        }
    }

    private void allocAndFillHeader(int serialNo, int cmd, int flags, int dataLen) {
        _buf = new byte[HEADER_LEN + dataLen + CRC_LEN];
        ByteUtil.stuffInt(ByteUtil.swapInt(serialNo), _buf, SERIAL_NO_OFFS);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(cmd), _buf, CMD_OFFS);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(flags), _buf, FLAGS_OFFS);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(dataLen), _buf, DATA_LEN_OFFS);

    }

    /**
     * Hashes every byte except the last two, starting from 0xffff, and writes the result there, so
     * it must run after all data is stuffed.
     */
    private void calcAndFillCRC() {
        CRC16 crc = new CRC16(0xffff);
        crc.update(_buf, 0, _buf.length - CRC_LEN);
        ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(crc.value()), _buf, _buf.length - CRC_LEN);
    }

    public void write (OutputStream os) throws IOException {
        os.write(_buf);
    }

    /**
     * Each getter reverses the swap applied when the field was stuffed.
     */
    public int getSerialNo () { return ByteUtil.swapInt(ByteUtil.toInt4(_buf, SERIAL_NO_OFFS)); }
    public int getCmd () { return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_buf, CMD_OFFS)); }
    public int getFlags () { return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_buf, FLAGS_OFFS)); }

    public int getDataLen () { return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_buf, DATA_LEN_OFFS)); }

    /**
     * off is relative to the data start, so getDataInt(0) reads the 4 bytes at buffer offset 10;
     * only the array's own bounds are checked.
     */
    public byte getDataByte (int off) { return _buf[DATA_OFFS + off]; }
    public int getDataInt2 (int off) { return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_buf, DATA_OFFS + off)); }
    public int getDataInt (int off) { return ByteUtil.swapInt(ByteUtil.toInt4(_buf, DATA_OFFS + off)); }
    /**
     * Returns the internal array itself, so changes to it alter what write sends and what the CRC
     * getters see.
     */
    public byte[] getPktBuf () { return _buf; }

    public int getPktCRC () { return ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_buf, _buf.length - CRC_LEN)); }

    /**
     * Computes the CRC over the same span as calcAndFillCRC, but only on the first call; later
     * calls return the value cached in _crc.
     */
    public int calcPktCRC () {
	if (_crc == -1) {
            CRC16 crc = new CRC16(0xffff);
	    crc.update(_buf, 0, _buf.length - CRC_LEN);
	    _crc = crc.value();
        }
        return _crc;
    }

    /**
     * Only bit 0 of flags is tested, so a packet carrying FLAGS_NACK (2) alone reads as not
     * acknowledged.
     */
    public boolean isAck () { return ((getFlags() & FLAGS_ACK) != 0); }

    /**
     * Compares the CRC stored in the last two bytes with one recomputed over the rest of the
     * buffer.
     */
    public boolean isValidCRC () { return (getPktCRC() == calcPktCRC()); }

    public int getDigId () { return _digId; }
    public void setDigId (int id) { _digId = id; }

    public String toString () {
        StringBuffer sb = new StringBuffer();
        sb.append("MZD24Pkt: id="); sb.append(_digId);
        sb.append(", dLen="); int dLen=getDataLen(); sb.append(dLen);
        sb.append(", cmd="); sb.append(getCmd());
        sb.append(", ack="); sb.append(isAck());
        sb.append(", crc="); sb.append(getPktCRC());
        sb.append(", valid="); sb.append(isValidCRC());
        // Only the low 24 bits of the serial number are printed.
        sb.append(", serNo="); sb.append(0xffffff & getSerialNo());
        // d0 is printed only when at least 4 data bytes exist, so getDataInt(0) stays inside the
        // data.
        if (dLen >= 4) {
            sb.append(", d0="); sb.append(getDataInt(0));
        }
        return sb.toString();
    }

    public String dump() {
        StringBuffer sb = new StringBuffer();
        // Hex of the entire buffer, header, data and CRC included.
        sb.append(ByteUtil.toHexString(_buf));
        return sb.toString();
    }
}
