/*
 * Builds and parses framed, byte-escaped packets made of an 8-byte header (type, sequence, source,
 * destination, data length), a header checksum byte, optional data and a 2-byte data check word.
 * One object is reused: fill with field values builds a packet, while fill with an InputStream
 * reads the next one from a stream. After either fill, prepForTx produces the wire bytes with 0xC0
 * frames and backslash escapes. Reading uses a one-byte pushback so the frame-scanning helpers can
 * hand the first header byte on to readData. The shared _pktBuf holds the unescaped packet and
 * grows on demand, and getData copies its data part at most once per fill.
 */
package kmi.altus;

import java.io.IOException;
import java.io.InputStream;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.UserMsg;

public class AltusPacket 
{
  /**
   * Frame byte that starts and ends a packet on the wire; any 0xC0 inside a packet is sent
   * escaped.
   */
  public final static byte PKTFRAME    = (byte)0xC0;
  public final static int MAX_DATALEN  = 32768;
  public final static int HEADER_LEN   = 8;
  /**
   * Largest buffer allocBuffer will create: 32768 + 8 + 8 = 32784 bytes.
   */
  public final static int MAX_BUF_SIZE = MAX_DATALEN + HEADER_LEN + 8; 
  public final static int DEFAULT_BUF_SIZE = 2048;
  public final static int TYPE_CODE_INDEX  = 0;
  public final static int SEQ_NO_INDEX     = 1;
  public final static int SOURCE_ID_INDEX  = 2;
  public final static int DEST_ID_INDEX    = 4;
  public final static int DATA_LEN_INDEX   = 6;
  public final static int HEADER_CKSUM_INDEX = 8;
  public final static int DATA_INDEX       = 9;
 
	/**
	 * One-byte pushback shared by readByte and unreadByte.
	 */
	protected boolean _isUnread = false;
  protected byte _unread = 0;
 
  protected InputStream _in = null;
	private boolean _isOk = false;
 
  private byte [] _data = null;
  /**
   * Unescaped packet image: header, checksum byte, data, then two check bytes; allocBuffer grows
   * it but never shrinks it.
   */
  private byte [] _pktBuf = new byte[DEFAULT_BUF_SIZE];
	private int _dataLen  = 0;
  private int _destId   = -1;
  private int _seqNo    = -1;
  private int _sourceId = -1;
  private int _typeCode = -1;
 
 
  public AltusPacket()
  {
  }


	public AltusPacket(byte typeCode, byte seqNo,
		                 int  sourceId, int destId, 
										 int  dataLen,  byte [] data)
	{
		fill( typeCode, seqNo, sourceId, destId, dataLen, data);
  }

  public AltusPacket(InputStream in) throws AltusPacketException, IOException
  {
    fill(in);
  }



	/**
	 * Builds a packet in _pktBuf from field values; data must hold at least dataLen bytes when
	 * dataLen is positive, or arraycopy throws.
	 */
	public void fill(byte typeCode, byte seqNo,
		               int  sourceId, int destId, 
										 int  dataLen,  byte [] data)
	{
		_data = null;
		_in = null;
		// Type and sequence are kept as unsigned values 0-255.
		_typeCode = typeCode&0xff;
		_seqNo = (int)seqNo&0xff;
		_sourceId = sourceId;
		_destId   = destId;
		_dataLen  = dataLen;
	  _isOk     = false;

    allocBuffer( dataLen );

    _pktBuf[TYPE_CODE_INDEX]   = typeCode;
    _pktBuf[SEQ_NO_INDEX]      = seqNo;
    ByteUtil.stuff2ByteInt(sourceId,_pktBuf,SOURCE_ID_INDEX);
    ByteUtil.stuff2ByteInt(destId,_pktBuf,DEST_ID_INDEX);
    ByteUtil.stuff2ByteInt(dataLen,_pktBuf,DATA_LEN_INDEX);
    _pktBuf[HEADER_CKSUM_INDEX] = 0;
    // The header checksum is the byte sum of indices 0-7, wrapping mod 256; for example, bytes
    // summing to 300 store 44.
    for( int idx=0; idx < HEADER_CKSUM_INDEX; idx++ )
      _pktBuf[HEADER_CKSUM_INDEX]+=_pktBuf[idx];


    if( dataLen > 0 )
    {
      System.arraycopy(data,0,_pktBuf,DATA_INDEX,dataLen);

      // The data check word is the 16-bit sum of the unsigned data bytes; char arithmetic wraps it
      // at 65536.
      char c = 0;
      for( int idx=DATA_INDEX; idx < DATA_INDEX+dataLen; idx++ )
        c += (char)((int)_pktBuf[idx] & 0xff);

      ByteUtil.stuff2ByteInt((int)c,_pktBuf,DATA_INDEX+dataLen);
    }
    else
    {
      // With no data, both check bytes are zero.
      _pktBuf[DATA_INDEX+dataLen] = _pktBuf[DATA_INDEX+dataLen+1] = (byte)0;
    }

    _isOk     = true;
  }




	/**
	 * Reads and validates the next packet; on any exception the fields stay at their reset values
	 * and isOk stays false.
	 */
	public void fill(InputStream in) throws AltusPacketException, IOException
  {
		_data = null;
    _in = in;
		_typeCode = -1;
		_seqNo    = -1;
		_sourceId = -1;
		_destId   = -1;
		_dataLen  = 0;
	  _isOk     = false;
		_isUnread = false;

    // Drops bytes up to a frame byte, then skips the run of frame bytes, leaving the first header
    // byte pushed back.
    clearTillNextFrame();
    clearTillNonFrame();

    // Reads 9 unescaped bytes: the 8 header bytes plus the checksum.
    readData(_pktBuf,0,DATA_INDEX);

    byte cksum = 0;
    int  len   =  0;

    for( int idx=0; idx < HEADER_CKSUM_INDEX; idx++ )
      cksum+=(byte)(_pktBuf[idx]&0xff);

    if( cksum != _pktBuf[HEADER_CKSUM_INDEX] )
      throw new AltusPacketException("Bad header checksum.");

    boolean isCRC = false;
    // Bit 0x40 of the type byte selects CRC16 instead of the additive sum; it is cleared so the
    // stored type code excludes it.
    if( (_pktBuf[TYPE_CODE_INDEX]&0x40) != 0 )
    {
      isCRC = true;
      _pktBuf[TYPE_CODE_INDEX] = (byte)(_pktBuf[TYPE_CODE_INDEX]&0xBF);
    }

    // The length is big-endian, so bytes 0x01, 0x00 give 256.
    len = ((_pktBuf[DATA_LEN_INDEX]&0xff)<<8) | (_pktBuf[DATA_LEN_INDEX+1]&0xff);
		

    if( len > MAX_DATALEN )
      throw new AltusPacketException("Invalid data length.");

    allocBuffer(len);
    

    if( len > 0 )
    {
      // Reads the len data bytes plus the two big-endian check bytes.
      readData(_pktBuf,DATA_INDEX,len+2);

      if( isCRC )
      {
        CRC16 crc = new CRC16();
        
        for( int idx=DATA_INDEX; idx < DATA_INDEX+len; idx++ )
          crc.update((byte)(_pktBuf[idx]&0xff));
        
        int crcVal = ((_pktBuf[DATA_INDEX+len]&0xff)<<8) |
          (_pktBuf[DATA_INDEX+len+1]&0xff);
        if( crc.value != crcVal)
          throw new AltusPacketException("Bad data CRC.");
      }
      else
      {
        char c = 0;
        for( int idx=DATA_INDEX; idx < DATA_INDEX+len; idx++ )
          c += (char)((int)_pktBuf[idx] & 0xff);
        
        if( c != (char)(
                        ((char)(_pktBuf[DATA_INDEX+len]&0xff) << 8) |
                        (char)(_pktBuf[DATA_INDEX+len+1]&0xff) ) )
        {
          throw new AltusPacketException("Bad data checksum.");
        }
      }
      // A closing frame byte is required only when there is data; with zero length, neither the
      // check bytes nor a frame are read.
      if( readByte() != PKTFRAME )
        throw new AltusPacketException("Missing first ending frame char.");
    }

    _typeCode = (int)_pktBuf[TYPE_CODE_INDEX] &0xff;
    _seqNo    = (int)_pktBuf[SEQ_NO_INDEX]  &0xff;
    _sourceId = (int)_pktBuf[SOURCE_ID_INDEX] &0xff;
    _sourceId<<=8;
    _sourceId |= (int)_pktBuf[SOURCE_ID_INDEX+1] &0xff;
    _destId   = (int)_pktBuf[DEST_ID_INDEX]   &0xff;
    _destId   <<= 8;
    _destId   |= (int)_pktBuf[DEST_ID_INDEX+1] &0xff;
    _dataLen  = len;
    _isOk     = true;
  }




  /**
   * Reads len unescaped bytes into dBuf from offset: backslash then 0xDC yields a backslash, and
   * backslash then 0xDD yields 0xC0. A frame byte, whether raw or escaped, throws, because it
   * means the packet ended early.
   */
  protected void readData(byte [] dBuf, int offset, int len) 
		throws AltusPacketException, IOException
  {
    byte b;
    byte escB;
    int  ub;
    int  count;

    count = 0;
    
    while( len > 0 )
    {
      len--;
      b = readByte();
      ub = (int)b&0xff;

      switch(ub)
      {
        case (int)'\\':
          escB = readByte();
          
          switch(escB&0xff)
          {
            case 0xdc:
              dBuf[offset++] = (byte)'\\';
              break;
              
            case 0xdd:
              dBuf[offset++] = (byte)0xC0;
              break;
              
            case 0xc0:
              throw new AltusPacketException("Unexpected frame char(1): "+offset);

            default:
              // Unknown escape: keep both the escape char and the following byte
              dBuf[offset++] = b;
              // An unknown escape fills two slots, so the second byte is stored only if a slot
              // remains.
              if( len > 0 )
              {
                dBuf[offset++] = escB;
                len--;
              }
          }
          break;
          
        case 0xC0:
          throw new AltusPacketException("Unexpected frame char(2): "+offset);


        default:
          dBuf[offset++] = b;
      }
    }
  }



	public boolean isOk()
	{
		return _isOk;
	}

	
	/**
	 * Drops bytes until a frame byte arrives; in debug mode the dropped bytes are logged as
	 * decimal values.
	 */
	protected void clearTillNextFrame() throws AltusPacketException, IOException
	{
		byte b;
		int count=0;
    StringBuffer sb = null;

		while( true )
			if( (b=readByte()) != PKTFRAME )
      {
        Thread.yield();
        if( UserMsg.isDebugMode() )
        {
          if( sb == null )
          {
            sb = new StringBuffer(64);
            sb.append("AltusPacket unexpected text: ");
          }
          sb.append(b);
        }
      }
			else
				break;
				
      if( sb != null ) UserMsg.debug(sb.toString());

		// Pushing the frame byte back lets clearTillNonFrame start from it.
		unreadByte(0xC0);
	}


	/**
	 * Skips consecutive frame bytes and pushes back the first other byte so that readData sees it.
	 */
	protected void clearTillNonFrame() throws AltusPacketException, IOException
	{
		byte b; 
		while( true )
			if( (b=readByte()) == PKTFRAME )
				continue;
			else
				break;

		unreadByte((int)b&0xff);
	}


	
	/**
	 * Builds wire bytes from _pktBuf: it counts the bytes that need escaping, sizes the array,
	 * then writes a leading frame, the escaped contents and two trailing frames.
	 */
	public byte [] prepForTx()
	{
		int idx;
		int escCnt = 0;
    int bufLen = DATA_INDEX+_dataLen + 2; // NOTE + 2 for datCRC cksum word
		
    for( idx=0; idx < bufLen; idx++ )
    {
			switch(_pktBuf[idx]&0xff)
			{
				case 0xc0:  escCnt++; break;
				case (int)'\\':  escCnt++; break;
      }
		}

    // Each escaped byte takes one extra slot, and 3 more are added for the frames; for example,
    // dataLen 0 with no escapes gives 11 + 0 + 3 = 14.
    bufLen = bufLen+escCnt+3; // Final return length, including tx frames 

		byte [] data = new byte[ bufLen ];
		
		data[0] = PKTFRAME;
		bufLen = 1;
		
    for( idx=0; idx < DATA_INDEX+_dataLen+2; idx++ )
    {
			switch( _pktBuf[idx]&0xff )
			{
				case (int)'\\':
					data[bufLen++] = '\\';
					data[bufLen++] = (byte)0xdc;
					break;
					
				case 0xc0:
					data[bufLen++] = '\\';
					data[bufLen++] = (byte)0xdd;
					break;
					
				default:
					data[bufLen++] = _pktBuf[idx];
      }
    }

		data[bufLen++] = PKTFRAME;
		data[bufLen]   = PKTFRAME;
		
		return data;
	}



	/**
	 * Returns the pushed-back byte first if there is one; otherwise reads the stream and turns end
	 * of stream into an IOException so parsing cannot loop on -1.
	 */
	protected byte readByte() throws AltusPacketException, IOException
	{
		int b;

		if( _isUnread )
		{
			_isUnread = false;
			return _unread;
		}

		if( (b = _in.read()) < 0 )
			throw new IOException("End of input stream.");

		return (byte)b;
  }



	/**
	 * Holds only one byte; a second call before a read overwrites the first.
	 */
	protected void unreadByte(int b)
	{
		_unread = (byte)b;
		_isUnread = true;
	}


	
	public int getTypeCode()
	{
		return _typeCode;
	}


	public int getSeqNo()
  {
		return _seqNo;
  }
	

	
	public int getSourceId()
	{
		return _sourceId;
	}


	
	public int getDestId()
	{
		return _destId;
  }


	
	public int getDataLen()
	{
		return _dataLen;
	}



  /**
   * Returns the internal buffer itself, which the next fill overwrites.
   */
  public byte [] getBuf()
  {
    return _pktBuf;
  }



	/**
	 * Copies the data part lazily; the copy is cached until the next fill resets _data, so callers
	 * share one array.
	 */
	public byte [] getData()
	{
		if( _data == null )
    {
			_data = new byte[_dataLen];
      System.arraycopy(_pktBuf,DATA_INDEX,_data,0,_data.length);
		}
		return _data;
  }


  
  public String toString()
  {
    StringBuffer sb = new StringBuffer(128);

    sb.append("|#AltusPkt|PktCode=");
    sb.append(getTypeCode());
    sb.append("|SeqNum=");
    sb.append(getSeqNo());
    sb.append("|DestId=");
    sb.append(getDestId());
    sb.append("|DataLen=");
    sb.append(getDataLen());
    sb.append("|#/AltusPkt|");

    return sb.toString();
  }



  /**
   * Ensures room for dataLen plus 16 bytes, which covers the 9 header bytes and 2 check bytes. It
   * only grows the buffer, copies the first HEADER_LEN bytes, and throws Error above MAX_BUF_SIZE.
   */
  private void allocBuffer( int dataLen )
  {
    byte [] newBuf = null;
    int size = dataLen + 2*HEADER_LEN;

    if( size <= _pktBuf.length ) return;
    
    if( size > MAX_BUF_SIZE )
      throw new Error("Requested size too big: "+size);
    
    newBuf = new byte[size];

    for( int idx=0; idx < HEADER_LEN; idx++ )
      newBuf[idx] = _pktBuf[idx];

    _pktBuf = newBuf;
  }


  public int getBufSize()
  {
    return _pktBuf.length;
  }

  
  /**
   * Ten years of 365 days plus the leap days of 1972 and 1976: 3652 × 86,400,000 = 315,532,800,000
   * ms.
   */
  public static long get1970To1980MS()
  {
    return (10*365*24*60*60*1000L)+(2*24*60*60*1000L);
  }
}
