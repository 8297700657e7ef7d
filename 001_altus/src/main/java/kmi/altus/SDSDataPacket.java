/*
 * Wraps one data-stream packet buffer and moves between its wire bytes and Java values. On
 * receive, the type-code constructor parses header fields for data types 138 and 139 and for NAK
 * type 137, and getScans expands the sample stream. On send, the setters fill the header,
 * setDataAndTime encodes samples and sets the length, and setCRC fills the trailing checksum.
 * setCompression must come before setDataAndTime, because the encoder reads the compression flag
 * from the buffer, and setDataAndTime must come before setCRC, because the CRC covers the first
 * _dataLen-4 bytes.
 */
package kmi.altus;

import java.util.Arrays;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.UserMsg;

public class SDSDataPacket {
	private boolean DEBUG=false;

	protected byte _buf[];
	protected int[] _sambuf = null; 
	protected int _dataLen = 0; // length of  buf array (current fill)
	
	private int _typeCode = -1;
	private int _dataSeqNo = -1;
	private int _streamNo = -1;
	private long _timetag = -1;
	private long _timetagMS = -1;
	private int _nakCode = -1;
	
	private static final int InstrumentSerialNoOffset = 0;
	private static final int StreamNoOffset = 2;
	private static final int DataSeqNoOffset = 4;
	private static final int TimetagSecondsOffset = 8;
	private static final int TimetagMSecOffset = 12;
	private static final int DataOffset = 16;
	
	// NAK offsets
	private static final int NakCode = 1;
	private static final int NakDataSeqNoOffset = 2;
	private static final int NakStreamNoOffset = 6;

	//////////////////////////////////////////////////
	//
	// Constructors
	//
	//////////////////////////////////////////////////	
	public SDSDataPacket(int dataLen) {
		_buf = new byte[dataLen];
		_dataLen = dataLen;
	} 

	public SDSDataPacket(byte[] buf, int typeCode) {
		_buf = buf;
		_dataLen = _buf.length;
		_typeCode = typeCode;
		
		// Multi-byte fields are read big-endian. The timetag becomes seconds*1000 plus the
		// millisecond field, so 100 s and 250 ms give 100250.
		if ( (_typeCode == 138) || (_typeCode == 139) ) {
			_streamNo = 0xFF&_buf[StreamNoOffset];
			_dataSeqNo = 0xFF&_buf[DataSeqNoOffset];
			_dataSeqNo = (_dataSeqNo<<8)|(0xFF&_buf[DataSeqNoOffset+1]);
			_dataSeqNo = (_dataSeqNo<<8)|(0xFF&_buf[DataSeqNoOffset+2]);
			_dataSeqNo = (_dataSeqNo<<8)|(0xFF&_buf[DataSeqNoOffset+3]);
			_timetag = 0xFF&_buf[TimetagSecondsOffset];
			_timetag = (_timetag<<8)|(0xFF&_buf[TimetagSecondsOffset+1]);
			_timetag = (_timetag<<8)|(0xFF&_buf[TimetagSecondsOffset+2]);
			_timetag = (_timetag<<8)|(0xFF&_buf[TimetagSecondsOffset+3]);
			_timetag = _timetag*(long)1000;
			_timetagMS = 0xFF&_buf[TimetagMSecOffset];
			_timetagMS = (_timetagMS<<8)|(0xFF&_buf[TimetagMSecOffset+1]);
			_timetag += _timetagMS;
		}
		
		// The NAK layout differs: code at byte 1, sequence number at bytes 2-5, stream at byte 6.
		if ( _typeCode == 137 ) {
			_nakCode = (0xFF&_buf[NakCode]);
			_streamNo = 0xFF&_buf[NakStreamNoOffset];
			_dataSeqNo = 0xFF&_buf[NakDataSeqNoOffset];
			_dataSeqNo = (_dataSeqNo<<8)|(0xFF&_buf[NakDataSeqNoOffset+1]);
			_dataSeqNo = (_dataSeqNo<<8)|(0xFF&_buf[NakDataSeqNoOffset+2]);
			_dataSeqNo = (_dataSeqNo<<8)|(0xFF&_buf[NakDataSeqNoOffset+3]);
		}
	}
	
	//////////////////////////////////////////////////
	//
	// Accessor
	//
	//////////////////////////////////////////////////
	public byte[] getBuf() {
		return _buf;
	}
	public int getDataLen() {
		return _dataLen;
	}
	public int[] getScans(int nScans) {
		int s, count;
		
		// The sample array is created once and reused, so its size is fixed by the nScans of the
		// first call.
		if ( _sambuf == null ) {
			_sambuf = new int[nScans];
		}
		
		// Clearing the array means non-data packet types return all zeros.
		Arrays.fill(_sambuf, 0);
		
		if ( (_typeCode == 138) || (_typeCode == 139) ) {			
			count = 0;
			if ( DEBUG ) {
				UserMsg.debug("SDSDataPacket getScans:");
			}
			for ( s=0; s<nScans; s++ ) {
				// A high bit set marks a 3-byte absolute sample. (x<<9)>>8 drops the flag,
				// sign-extends the 23-bit value and doubles it to undo the encoder's halving. For
				// example, bytes 80 00 05 decode to 10, and FF FF FF decode to -2.
				if ( (_buf[DataOffset+count]&0x80) != 0 ) {
					_sambuf[s]  = 0xFF&_buf[DataOffset+count];
					_sambuf[s] = (_sambuf[s]<<8)|(0xFF&_buf[DataOffset+count+1]);
					_sambuf[s] = (_sambuf[s]<<8)|(0xFF&_buf[DataOffset+count+2]);
					_sambuf[s] = (_sambuf[s]<<9)>>8;
					
					if ( DEBUG ) {
						UserMsg.debug("Uncompressed  ["+toHex(_buf[DataOffset+count],2)+"]["+toHex(_buf[DataOffset+count+1],2)+"]["+toHex(_buf[DataOffset+count+2],2)+"], = ["+toLongHex(_sambuf[s],8)+"]");
					}
					count += 3;
				}
				else {
	           	 	// A 2-byte delta: (x<<17)>>16 sign-extends the 15 bits and doubles them, so 00
	           	 	// 03 adds 6 to the previous sample. This needs s > 0, which holds because the
	           	 	// encoder always writes the first sample in 3-byte form.
	           	 	_sambuf[s]  = 0xFF&_buf[DataOffset+count];
	           	 	_sambuf[s] = (_sambuf[s]<<8)|(0xFF&_buf[DataOffset+count+1]);
	           	 	_sambuf[s] = (_sambuf[s]<<17)>>16;
	           	 	_sambuf[s] = _sambuf[s]+_sambuf[s-1];
	           	 	if ( DEBUG ) {
				UserMsg.debug("  Compressed  ["+toHex(_buf[DataOffset+count],2)+"]["+toHex(_buf[DataOffset+count+1],2)+"] + ["+ toLongHex(_sambuf[s-1],8)+"] = ["+ toLongHex(_sambuf[s], 8)+"]");
	           		}
	           	 	count += 2;
				}
			}
		}
		
		return _sambuf;
	}
	
	//////////////////////////////////////////////////
	//
	// Set accessor
	//
	//////////////////////////////////////////////////
	public void setSerialNo(int serial) {
		ByteUtil.stuff2ByteInt(serial, _buf, InstrumentSerialNoOffset);
	}
	
	public void setStreamAndSeq(int stream, int seq) {
		ByteUtil.stuff1ByteInt(stream, _buf, StreamNoOffset);
		ByteUtil.stuffInt(seq, _buf, DataSeqNoOffset);
	}
	
	public void setCompression(boolean compress) {
		if ( compress ) {
			ByteUtil.stuff1ByteInt(1, _buf, StreamNoOffset+1);
		}
		else {
			ByteUtil.stuff1ByteInt(0, _buf, StreamNoOffset+1);
		}
	}
	
	public void setDataAndTime(long gPSTime, int[] data, int nScans) {
		int s,p, oldSample=0;
		boolean compress = false;
		
		// The seconds and millisecond fields are measured from the 1970-to-1980 offset, and bytes
		// 14-15 are zeroed.
		ByteUtil.stuffInt((int)((gPSTime-AltusPacket.get1970To1980MS())/1000), _buf, TimetagSecondsOffset);
		ByteUtil.stuff2ByteInt((int)((gPSTime-AltusPacket.get1970To1980MS())%1000), _buf, TimetagMSecOffset);
		ByteUtil.stuff2ByteInt(0, _buf, TimetagMSecOffset+2);

		p = DataOffset;
		
		// The flag comes from byte 3, which setCompression writes.
		if ( (_buf[StreamNoOffset+1]&1) != 0 ) {
			compress = true;
		}
		
		for ( s=0; s<nScans; s++ ) {
			// Drop the lowest bit of the sample
			int sample = data[s]>>1;
			// A delta below 16384 in magnitude fits the 15-bit field with the top bit clear. For
			// example, halved samples 990 then 1000 store 000A. Anything else is written as 3
			// bytes with flag bit 0x800000.
			if ( compress && (s>0) && (Math.abs((sample-oldSample)) < 16384) ) {
				ByteUtil.stuff2ByteInt((sample-oldSample)&0x7FFF, _buf, p);
				p+=2;
			}
			else {
				ByteUtil.stuff3ByteInt(sample|0x800000, _buf, p);
				p+=3;
			}
			oldSample = sample;
		}
		// The length ends at the last sample byte plus 4 reserved bytes for the CRC that setCRC
		// writes.
		_dataLen = p+4;  // Account for CRC
	}

	public void setCRC() {
		CRC16 crc = new CRC16();
		
		// The CRC covers every byte before the final 4 and is stored there as a 4-byte int.
		for ( int s=0; s<_dataLen-4; s++ ) {
			crc.update(_buf[s]);
		}
		
		ByteUtil.stuffInt(crc.value, _buf, _dataLen-4);
	}
	
	//////////////////////////////////////////////////
	//
	//////////////////////////////////////////////////
	public int getDataSeqNo() {
		// Returns -1 for any type other than the three parsed by the constructor.
		if ( (_typeCode != 138) && (_typeCode != 139) && (_typeCode != 137) ) {
			return -1;
		}
		return _dataSeqNo;		
	}
	
	public int getStreamNo() {
		if ( (_typeCode != 138) && (_typeCode != 139) && (_typeCode != 137) ) {
			return -1;
		}
		return _streamNo;
	}
	
	public long getTimetag() {
		if ( (_typeCode != 138) && (_typeCode != 139) ) {
			return -1;
		}
		return _timetag;
	}
	
	public int getNakCode() {
		if (_typeCode == 137) {
			return _nakCode;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Pads with zeros and keeps only the last form digits. A negative byte sign-extends to
	 * FFFFFFF0, which still yields "F0" for form 2.
	 */
	private String toHex(int value, int form) {
		String s =  Integer.toHexString(value).toUpperCase();
		
		while ( s.length() < form ) {
			s = "0" + s;
		}
		
		return s.substring(s.length()-form);
	}

	private String toLongHex(long value, int form) {
		String s =  Long.toHexString(value).toUpperCase();
		
		while ( s.length() < form ) {
			s = "0" + s;
		}
		
		return s.substring(s.length()-form);
	}

}
