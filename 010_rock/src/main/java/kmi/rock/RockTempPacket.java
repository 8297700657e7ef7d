package kmi.rock;

import java.io.IOException;
import java.io.InputStream;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.UserMsg;

public class RockTempPacket
{
   public static final byte PKTFRAME = (byte)0XC0; // SLIP (RFC-1055) frame char

   public static final int TYPE_CODE_INDEX = 0; // index of packet type
   public static final int DATA_LEN_INDEX = TYPE_CODE_INDEX + 1; // len (2)
   public static final int DATA_INDEX = DATA_LEN_INDEX + 2;

   public static final int PKT_ACK = 0x80; //acknowledgement packet

   // Binary Packet buffer
   private int _typeCode = -1;
   private int _dataLen = 0;
   private boolean _isOk = false;

   // One byte of push-back when reading from input stream
   private byte _unread = 0;
   private boolean _isUnread = false;

   private byte[] _pktBuf = new byte[8192];
   private InputStream _in = null;
   
   private byte[] _data = null;

   public RockTempPacket()
   {
   }

   public RockTempPacket(byte typeCode, int dataLen, byte[] data)
   {
      fill(typeCode, dataLen, data);
   }

   public RockTempPacket(InputStream in) throws RockTempPacketException, IOException 
   {
      fill(in);
   }
   
   /**
    * Data must hold at least dataLen bytes, and dataLen + 5 must not exceed 8192. The CRC covers
    * the type, length and data bytes.
    */
   public void fill(byte typeCode, int dataLen, byte[] data)
   {
      _data = null;
      _in = null;
      
      // Masks to 0..255; -1 marks a packet that was never read successfully.
      _typeCode = typeCode & 0xFF;
      _dataLen  = dataLen;
      int numCodeChars = 0;
      _isOk = false;
      
      // Always fill in the packet type
      _pktBuf[TYPE_CODE_INDEX] = typeCode;
      CRC16 crc =  new CRC16(); // init CRC
      crc.update(_pktBuf[0]);
      
      if (typeCode != (byte) PKT_ACK) {
         _pktBuf[1] = (byte)((dataLen >> 8) & 0xFF);
         crc.update(_pktBuf[1]);
         _pktBuf[2] = (byte)(dataLen & 0xFF);
         crc.update(_pktBuf[2]);
         
         for (int i = 0; i < dataLen; i++) {
            _pktBuf[3 + i] = data[i];
            crc.update(_pktBuf[3 + i]);
         }
         numCodeChars = 3 + dataLen;
      }
      else {
         numCodeChars = 1;
      }
      ByteUtil.stuff2ByteInt(crc.value, _pktBuf, numCodeChars);
      _isOk = true;
   }
   
   /** Pull out the next binary Packet from stream when it is available.
    *  @throws IOException - Error reading or end of input stream.
    *  @throws RockTempPacketException - Badly formed Packet at current position.
    *    Skip this Packet and clearTillNextFrame to recover and try read next Packet.
    */
   public void fill(InputStream in) throws RockTempPacketException, IOException 
   {
      _data = null;
      // Init the read buffer and all its state information
      _in = in;
      _typeCode = -1;
      _dataLen = 0;
      int numCodeChars = 0;
      _isOk = false;
      _isUnread = false;
      
      // Order matters: the frame byte pushed back here is read again at once, and all repeated
      // frame bytes are skipped so the packet starts at the first non-frame byte.
      clearTillNextFrame();
      clearTillNonFrame(); // clean up first from false frame pattern

      //Read the packet type code and the data frame length - if there is one
      readData(_pktBuf, 0, 3);
      int dataLen = 0;
      // An ACK packet has no length field, so bytes 1 and 2 are its CRC, not a length.
      if (_pktBuf[0] != (byte) PKT_ACK)
         dataLen = ((_pktBuf[1] & 0xFF) << 8) | (_pktBuf[2] & 0xFF);
      
      // Caps the data length at 8176 (8192 - 16) so the data, header and CRC always fit in the
      // reused 8192-byte buffer.
      if (dataLen > (_pktBuf.length - 8*2)) // too long for buf
         throw new RockTempPacketException("Invalid data length.");

      CRC16 crc =  new CRC16(); // init CRC
      int crcValue = 0;
      
      if (_pktBuf[0] != (byte) PKT_ACK) // read data bytes and check CRC
      {
         // Reads the data plus its two trailing CRC bytes, stored after the 3-byte header.
         readData(_pktBuf, 3, dataLen + 2);
         for (int i = 0; i < 3 + dataLen; i++)
            crc.update(_pktBuf[i]);

         crcValue =
            ((_pktBuf[dataLen + 3 + 1] & 0xFF) << 8)
               | (_pktBuf[dataLen + 3] & 0xFF);
      }
      else  // len = 0, no data bytes, just type code
      {
         crc.update(_pktBuf[0]);
         // The CRC is stored low byte first: bytes 0x34, 0x12 give 0x1234.
         crcValue = ((_pktBuf[2] & 0xFF) << 8) | (_pktBuf[1] & 0xFF);
      }
      
      int computedVal = crc.value;
   
      if (crcValue != computedVal)
         throw new RockTempPacketException("Bad packet CRC.");
   
      // Fill in the Packet internal elements after a successful read
      _typeCode = _pktBuf[TYPE_CODE_INDEX] & 0xFF;
      _dataLen = dataLen;
      _isOk = true;
   }

   /**  Read data from input stream into a packet buffer, undoing byte stuffing.
    *   Caller must have set up _in to read from.  
    *   @param buf - The buffer to fill in
    *   @param offset - Beginning at offset char position
    *   @param numBytesToRead - and build out over this many chars.
    */
   protected void readData(byte[] buf, int offset, int numBytesToRead)
   throws RockTempPacketException, IOException
   {
      byte ch = 0;
      byte ch2 = 0;

      while (numBytesToRead > 0)
      {
         numBytesToRead--;
         ch = readByte();
         // check stuffed slip chars
         if ((ch & 0xFF) == 0x5C) {
            ch2 = readByte();
            switch (ch2 & 0xFF) {
            case 0xc0:
               throw new RockTempPacketException("Unexpected frame char.");
            case 0xdc:
               ch = (byte) 0x5C;
               break;
            case 0xdd:
               ch = (byte) 0xC0;
               break;
            default:
               // not an escape sequence - keep both bytes as they are
               buf[offset++] = ch;
               if (numBytesToRead > 0) {
                  buf[offset++] = ch2;
                  numBytesToRead--;
               }
               continue;
            }
         }
         else if (ch == (byte) 0xC0) {
            // An unescaped frame byte inside a packet means the packet was cut short.
            throw new RockTempPacketException("Unexpected frame char.");
         }
         buf[offset++] = ch;
      }
   }

   public boolean isOk()
   {
      return _isOk;
   }

   /**  Clear any system messages or junk after the last good Packet 
    *   read up to the next Packet start. 
    */
   protected void clearTillNextFrame() throws RockTempPacketException, IOException
   {
      int counter = 0;
      StringBuffer buf = null; // lazy to avoid this if not debug grunt
      byte ch = 0;

      // Find the next packet begining
      while ((ch = readByte()) != PKTFRAME)
      {
         Thread.yield();
         counter++;
         // This list could get big with all the stuff coming
         // through this stream
         if (UserMsg.isDebugMode()) {
            if (buf == null) {
               buf = new StringBuffer(64);
               buf.append("RockTempPacket unexpected text: ");
            }
            // Appends the byte as a signed decimal number, not as a character.
            buf.append(ch);
         }
      }

      // Log the extraneous text.
      if (buf != null)
         UserMsg.debug(buf.toString());

      // Only one byte of push-back exists, so a second unread before a read replaces the first.
      unreadByte(PKTFRAME); // put back the frame char
   }

   //Clear all frame characters until the next non-frame
   //character is reached
   protected void clearTillNonFrame() throws IOException {
      byte ch;
      
      do {
         ch = readByte();
      } while (ch == PKTFRAME);
      unreadByte(ch & 0xFF);
   }
   
   public byte[] prepForTx()
   {
      // Calculate the buffer size needed for SLIP processed buffer
      // copy data to it doing any stuffing as you go
      int numDataBytes = 0;
      if (_pktBuf[TYPE_CODE_INDEX] != (byte) PKT_ACK)
         numDataBytes = _dataLen + DATA_INDEX + 2;
      else
         numDataBytes = DATA_INDEX;

      int stuffCharsToAdd = 0;
      for (int i = 0; i < numDataBytes; i++)
      {
         switch (_pktBuf[i] & 0xFF) {
         case 0x5c:
         case 0xc0:
            stuffCharsToAdd++;
            break;
         }
      }

      // Build an array big enough for the stuffed frame
      byte[] buf = new byte[numDataBytes + stuffCharsToAdd + 1];
      int j = 0;
      buf[j++] = (byte)0xC0; // start of SLIP frame marker
      for (int i = 0; i < numDataBytes; i++) {
         switch (_pktBuf[i] & 0xFF) {
         case 0x5c:
            buf[j++] = (byte) 0x5c;
            buf[j++] = (byte) 0xdc;
            break;
         case 0xc0:
            buf[j++] = (byte) 0x5c;
            buf[j++] = (byte) 0xdd;
            break;
         default:
            buf[j++] = _pktBuf[i];
         }
      }
      return buf;
   }
   
   protected byte readByte() throws IOException
   {
      if (_isUnread) {
         _isUnread = false;
         return _unread;
      }
      
      int i = _in.read();
      // End of stream is an IOException, so fill blocks until a whole packet arrives or the stream
      // ends.
      if (i < 0)
         throw new IOException("End of input stream.");
      return (byte)i;
  }

  protected void unreadByte(int b)
  {
     _unread = (byte)b;
     _isUnread = true;
  }
   
   public int getTypeCode()
   {
      return _typeCode;
   }

   public int getDataLen()
   {
      return _dataLen;
   }

   /**
    * Returns the internal buffer, which the next fill overwrites.
    */
   public byte[] getBuf()
   {
      return _pktBuf;
   }
   
   public byte[] getData()
   {
      // The copy is cached until the next fill clears it.
      if (_data == null) {
         _data = new byte[_dataLen]; 
         System.arraycopy(_pktBuf, DATA_INDEX, _data, 0, _data.length);
      }
      return _data;
   }
   
   public String toString()
   {
      StringBuffer buf = new StringBuffer(128);
      buf.append("|#RockTempPacket|PktCode=");
      buf.append(getTypeCode());
      buf.append("|DataLen=");
      buf.append(getDataLen());
      buf.append("|#/RockTempPacket|");
      return buf.toString();
   }
   
   /** @return milliseconds from 1970-01-01 to 1980-01-01. */
   public static long get1970To1980MS()
   {
      // 3652 days (two leap years) times 86,400,000 ms.
      return 315532800000L;
   }

}
