/*
 * Holds one framed packet in a fixed 16384-byte buffer: a two-byte total length at 0, a sender or
 * board byte at 2, a type code at 3, and the payload from 4. A packet is built from a type and
 * payload, from a command string, or by reading a stream, and it is written out as its first
 * getLength() bytes. The type wrappers share the array returned by getBuf, so they read it in
 * place and any writes they make land in this packet.
 */
package kmi.rock;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;

public class RockDSPPacket {

	// Packet types.
	public static final byte PktMsg				= 0x01;
	public static final byte PktData			= 0x02;
	public static final byte PktSOH				= 0x03;
	public static final byte PktAck				= 0x04;
	public static final byte PktCmd				= 0x05;
	public static final byte PktConsole			= 0x06;
	public static final byte PktStatus			= 0x07;

	/**
	 * This is the header size, which every length includes, so the payload length is the length
	 * minus 4.
	 */
	public static final int  MinLength			= 4;
	public static final int  MaxCmdLength		= 2048;
	public static final int  MaxLength			= 16384;

	public static final int  MinType			= PktMsg;
	public static final int  MaxType			= PktStatus;

	public static final int  LengthIndex		= 0;
	public static final int    WhoIndex			= LengthIndex			+ 2;
	public static final int  TypeCodeIndex		= WhoIndex				+ 1;
	public static final int  DataIndex			= TypeCodeIndex			+ 1;

	private int    _length						= 0;
	/**
	 * The buffer is allocated at full size for every instance, regardless of the packet's length.
	 */
	private byte [] _pktBuf						= new byte[MaxLength];

	public RockDSPPacket() {
		// Nothing.
	}

	public RockDSPPacket(byte type, int who, byte [] dataBuf, int dataLen)
	throws RockDSPPacketException
	{
		fill(type, who, dataBuf, dataLen);
	}

	public RockDSPPacket(String cmdLine, int who)
	throws RockDSPPacketException
	{
		// String.getBytes() encodes with the platform default charset.
		byte [] tmp = cmdLine.getBytes();

		_length   = 0;

		// The terminator counts toward the limit: a 2047-byte command fits, while 2048 bytes
		// throws.
		if ((tmp.length + 1) > MaxCmdLength)
			throw new RockDSPPacketException("Max cmd length exceeded; " + MaxCmdLength);
	
		// Example: "abc" gives 4 + 3 + 1 = 8.
		_length = MinLength + tmp.length + 1;

		ByteUtil.stuff2ByteInt(_length, _pktBuf, LengthIndex);
		ByteUtil.stuff1ByteInt((byte)who, _pktBuf, WhoIndex);
		ByteUtil.stuff1ByteInt(PktCmd, _pktBuf, TypeCodeIndex);

		for (int i = 0; i < tmp.length; i++)
			_pktBuf[DataIndex + i] = tmp[i];

		// Terminate string.
		_pktBuf[DataIndex + tmp.length]  = 0;

	}

	public RockDSPPacket(InputStream inStream)
	throws RockDSPPacketException, IOException
	{
		fill(inStream);
	}

	/**
	 * Copies only the first _length bytes into a fresh buffer, so changes to the copy do not reach
	 * this packet.
	 */
	public RockDSPPacket duplicate() {
		RockDSPPacket newPkt = new RockDSPPacket();
		newPkt._length = _length;
		System.arraycopy(_pktBuf, 0, newPkt._pktBuf, 0, _length);
		return newPkt;
	}

	public void fill(byte type, int who, byte [] dataBuf, int dataLen)
	throws RockDSPPacketException
	{

		// The length is cleared first, so a rejected fill leaves it at 0 rather than at the
		// previous packet's value.
		_length   = 0;

		if ((dataLen + MinLength) > MaxLength)
			throw new RockDSPPacketException("Max data length exceeded.");
	
		_length = MinLength + dataLen;

		ByteUtil.stuff2ByteInt(_length, _pktBuf, LengthIndex);
		ByteUtil.stuff1ByteInt((byte)who, _pktBuf, WhoIndex);
		ByteUtil.stuff1ByteInt(type, _pktBuf, TypeCodeIndex);

		// dataBuf must hold at least dataLen bytes, or arraycopy throws.
		System.arraycopy(dataBuf, 0, _pktBuf, DataIndex, dataLen);

	}

	public void write(OutputStream outStream)
	throws IOException
	{
		outStream.write(_pktBuf, 0, getLength());
	}

	public void write(DataOutput outStream)
	throws IOException
	{
		outStream.write(_pktBuf, 0, getLength());
	}

	public void fill(InputStream inStream)
	throws RockDSPPacketException, IOException
	{
		_length = 0;

		// The length, who and type bytes are read together before any check.
		Misc.readFully(inStream, _pktBuf, LengthIndex, MinLength);
		int length = ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_pktBuf, LengthIndex));

		// On a bad length nothing more is read, so the stream is left just past these four header
		// bytes.
		if (length < MinLength || length > MaxLength)
			throw new RockDSPPacketException("Invalid length value " + length + ", type " + _pktBuf[TypeCodeIndex]);

		_length = length;

		String excMsg = null;
		int    ival   = 0;

		byte type = _pktBuf[TypeCodeIndex];

		if (type < MinType || type > MaxType) {
			excMsg = "Invalid type value, ";
			ival   = (int)type;
		}

		// Read the rest of the packet even when the type is invalid.
		Misc.readFully(inStream, _pktBuf, DataIndex, _length - MinLength);

		if (excMsg != null)
			throw new RockDSPPacketException(excMsg + ival);

	}

	public int getLength() {
		return _length;
	}

	public int getDataLen() {
		return _length - MinLength;
	}

	public int getWho() {
		return (int)_pktBuf[WhoIndex];
	}

	public void setWho(int who) {
		ByteUtil.stuff1ByteInt((byte)who, _pktBuf, WhoIndex);
	}

	public int getTypeCode() {
		return (int)_pktBuf[TypeCodeIndex];
	}

	public byte [] getBuf() {
		return _pktBuf;
	}

	public int getBFBoard() {
		// This reads the same byte as getWho, so the sender and the board are one field.
		return (int)_pktBuf[WhoIndex];
	}

	public void setBFBoard(int board) {
		ByteUtil.stuff1ByteInt((byte)board, _pktBuf, WhoIndex);
	}

	/** Returns the command text without its terminating zero. */
	public String getCmd() {
		// Expects a packet built by the command constructor: "abc" with length 8 reads 8 - 4 - 1 =
		// 3 bytes.
		return new String(_pktBuf, DataIndex, _length - MinLength - 1);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append("#RockDSPPacket|Length=");
		sb.append(getLength());
		sb.append("|Who=");
		sb.append(getWho());
		sb.append("|TypeCode=");
		sb.append(getTypeCode());
		sb.append("|#/RockDSPPacket");
		return sb.toString();
	}

	public void dump() {
		System.out.println("RockDSPPacket hex dump:");
		int len = getLength();
		int cnt = 0;
		for (int i = 0; i < len; i++) {
			// Prints sixteen bytes per line, then a final newline.
			System.out.print ("[" + Misc.toHex(_pktBuf[i], 2) + "] ");
			cnt++;
			if (cnt == 16) {
				cnt = 0;
				System.out.println("");
			}
		}
		System.out.println("");
	}

}
