/*
 * Holds one Q330 packet in a byte buffer: a 12-byte header (4-byte CRC, command byte, version
 * byte, then 2-byte data length, sequence number and ack value) followed by up to 536 payload
 * bytes. A packet is either built from a command code and sequence number, with setData adding the
 * payload, or read raw from a stream by fill and then checked with isValid. The CRC covers every
 * byte after the CRC field. setData and write both recompute it, so header or payload edits made
 * in place still go out with a matching CRC.
 */
package kmi.q330;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ByteBuffer;
import kmi.tools.ByteUtil;
import kmi.tools.Misc;

/**
 * Prototype for class that hold Q330 packet data.
 *
 */
public class Q330Pkt 
{
	public static final int CURRENT_VERSION = 2;

	public static final int CRC_INDEX = 0;
	public static final int COMMAND_INDEX = 4;
	public static final int VERSION_INDEX = 5;
	public static final int DATALEN_INDEX = 6;
	public static final int SEQNO_INDEX = 8;
	public static final int ACKVAL_INDEX = 10;
	public static final int DATA_INDEX = 12;
	public static final int MAX_DATALEN = 536;
	/**
	 * 548 bytes: the 12-byte header plus the largest payload.
	 */
	public static final int MAX_PKTLEN = MAX_DATALEN + DATA_INDEX;

	protected ByteBuffer _buf = null;

	public Q330Pkt() { this(0, 0); }

	/**
	 * Keeps the given buffer instead of building one, so subclasses that wrap a received packet
	 * share its bytes, and edits through either object change both.
	 */
	public Q330Pkt(ByteBuffer buf) 
	{
		_buf = buf;
	}

	public Q330Pkt(int cmdOffset, int seqno, byte[] data, int dataLen)
	{
		this(cmdOffset, seqno);
		//
		// Stuff data
		//
		setData(data, dataLen);
	}

	public Q330Pkt(int cmdOffset, int seqno)
	{
		_buf = new ByteBuffer();

		_buf.append(0);          // crc
		_buf.append((byte)cmdOffset);     // command
		_buf.append((byte)CURRENT_VERSION);       // version
		_buf.append2ByteInt(0); // DataLen
		_buf.append2ByteInt(seqno); // SeqNo
		_buf.append2ByteInt(0); // Ack val

		updateCRC();
	}

	public void setData(byte[] data, int dataLen)
	{
		// Cutting the buffer back to the header first makes a second setData replace the old
		// payload instead of adding to it.
		_buf.setSize(Q330Pkt.DATA_INDEX);
		_buf.set2ByteInt(Q330Pkt.DATALEN_INDEX, dataLen);
		_buf.append(data, 0, dataLen);
		//
		// The buffer is now built, so go back and update
		// the CRC in the packet
		//
		updateCRC();
	}

	public int calcCRC() 
	{
		// The span starts at the command byte and runs to the end, so the 4-byte CRC field is left
		// out; a 14-byte packet gives a 10-byte span.
		return Q330CRC.calc(_buf.getBuf(), Q330Pkt.COMMAND_INDEX, _buf.size() - 4);
	}

	public void updateCRC()
	{
		int crc = calcCRC();
		_buf.setInt(Q330Pkt.CRC_INDEX, crc);
	}

	public boolean isValidPktSize() 
	{
		if (_buf.size() < Q330Pkt.DATA_INDEX)
		{
			return false;
		}
		if (_buf.size() > Q330Pkt.MAX_PKTLEN)
		{
			return false;
		}
		return true;
	}

	public boolean isValidDataLen() 
	{
		// The length stored in the header must equal the number of bytes that actually follow the
		// header.
		if (getDataLen() != _buf.size() - Q330Pkt.DATA_INDEX)
		{
			return false;
		}
		return true;
	}

	public boolean isValid()
	{
		// Size is checked first so the header reads in the later checks stay inside the buffer.
		if (!isValidPktSize())
		{
			return false;
		}
		if (!isValidDataLen())
		{
			return false;
		}
		if (getCRC() != calcCRC())
		{
			return false;
		}
		return true;
	}

	public String toShortString()
	{
		StringBuffer sb = new StringBuffer();
		if (!isValidPktSize())
		{
			sb.append("Invalid packet size, (").append(DATA_INDEX)
			.append(" - ").append(MAX_PKTLEN).append(" is valid), this size=")
			.append(_buf.size());
			return sb.toString();
		}
		sb.append("CRC\t: ").append(getCRC());
		int calcCRC = calcCRC();
		if (getCRC() == calcCRC)
		{
			sb.append(" (OK)");
		}
		else
		{
			sb.append(" (Bad) RealCRC=").append(calcCRC);
		}
		sb.append(Misc.EOL);
		sb.append("Command\t: ").append("0x").append(Integer.toHexString(getCommand()));
		sb.append(Misc.EOL);
		sb.append("Version\t: ").append(getVersion());
		sb.append(Misc.EOL);
		sb.append("DataLen\t: ").append(getDataLen());
		int actualLen = _buf.size() - DATA_INDEX;
		if (getDataLen() != actualLen)
		{
			sb.append(" (Mismatch) ActualDataLen=").append(actualLen);
		}
		sb.append(Misc.EOL);
		sb.append("SeqNo\t: ").append(getSeqNo());
		sb.append(Misc.EOL);
		sb.append("AckVal\t: ").append(getAckVal());
		return sb.toString();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(toShortString());
		int dataLen = _buf.size() - DATA_INDEX;
		// The payload is dumped only when it holds between 1 and MAX_DATALEN bytes.
		if ((dataLen > 0) && (dataLen <= MAX_DATALEN))
		{
			sb.append(Misc.EOL);
			sb.append("Data\t: ");
			sb.append(ByteUtil.toHexString(_buf.getBuf(), DATA_INDEX, dataLen));
		}
		return sb.toString();
	}

	public boolean fill(InputStream is) throws IOException
	{
		// Takes only the bytes already available, in one read, and replaces the whole buffer, so
		// the result should pass isValid before use.
		int numAv = is.available();
		if (numAv < 1)
		{
			return false;
		}
		byte[] data = new byte[numAv];
		int numRead = is.read(data);
		if (numRead < 1)
		{
			return false;
		}
		_buf = new ByteBuffer(data, numRead);
		return true;
	}

	public void write(OutputStream os) throws IOException
	{
		// Setters such as setSeqNo and subclass edits do not touch the CRC, so it is refreshed
		// here right before sending.
		updateCRC();
		os.write(_buf.getBuf(), 0, _buf.size());
	}

	//
	// HEADER field getters/setters
	//
	public int getCRC() { return _buf.getInt(Q330Pkt.CRC_INDEX); }
	/**
	 * Masking with 0xff yields 0 to 255 instead of a negative byte value.
	 */
	public int getCommand() { return 0xff & _buf.getByte(Q330Pkt.COMMAND_INDEX); }
	public int getVersion() { return 0xff & _buf.getByte(Q330Pkt.VERSION_INDEX); }
	public int getDataLen() { return _buf.get2ByteInt(Q330Pkt.DATALEN_INDEX); }
	public int getSeqNo() { return _buf.get2ByteInt(Q330Pkt.SEQNO_INDEX); }
	public void setSeqNo(int seqno) { _buf.set2ByteInt(Q330Pkt.SEQNO_INDEX, seqno); }
	public int getAckVal() { return _buf.get2ByteInt(Q330Pkt.ACKVAL_INDEX); }
	public void setAckVal(int ackVal) { _buf.set2ByteInt(Q330Pkt.ACKVAL_INDEX, ackVal); }
	//
	// DATA field getters/setters
	//
	public byte[] getData() 
	{
		return _buf.toByteArray(Q330Pkt.DATA_INDEX, _buf.size() - Q330Pkt.DATA_INDEX);
	}
	//
	// Utility
	//
	public int size() { return _buf.size(); }

}
