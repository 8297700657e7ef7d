/*
 * Holds one TSIP frame, an id byte plus payload, either built for sending or parsed from a stream.
 * fill(InputStream) scans for a DLE, reads the id, then undoes DLE doubling until DLE ETX,
 * restarting on a bad id or an overlong frame. send writes the same framing in reverse, doubling
 * each DLE data byte. Accessors read payload bytes as unsigned values, and multi-byte fields go
 * through ByteUtil.
 */
package kmi.trimble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ByteUtil;

public class TSIPPacket
{
   //**************************************************************
   // Constants
   //**************************************************************
   static final int DLE = 0x10;
   static final int ETX = 0x03;
   static final int MAX_PKT_LEN = 200;

   //**************************************************************
   // Instance Vars
   //**************************************************************
   private int        _id = 0;
   private int        _usedLen = 0;
   private byte[]     _data = null;
   private long       _rxSysTime = 0L; // ONLY Set if received
   
   //**************************************************************
   // Constructors
   //**************************************************************
   public TSIPPacket() {}
   public TSIPPacket(int id,byte[] data)
   {
      // Null data gives an empty payload with this id; otherwise the whole array is copied, so
      // fill throws if it is longer than MAX_PKT_LEN.
      if (data == null) fill(id,null,0);
      else fill(id,data,data.length);
   }
   
   public TSIPPacket(int id,int val)
   {
      // Only the low byte is kept, and DLE or ETX ids are refused here, as fill does, because
      // fill(InputStream) skips frames carrying them.
      id = id & 0xff;
      if (id == DLE || id == ETX) throw new Error("Invalid params.");
      _id = id;
      _data = new byte[1];
      _usedLen = 1;
      _data[0] = (byte) (val & 0xff);
   }
   
   public TSIPPacket(InputStream ins) throws IOException { fill(ins); }

   //**************************************************************
   // Package API
   //**************************************************************
   public void fill(int id,byte[] data,int dataLen)
   {
      _usedLen = 0;
      id = id & 0xff;
      _rxSysTime = 0;   // Packet is TX'd (not RX)

      if (id == DLE || id == ETX   ||
          dataLen < 0 || dataLen > MAX_PKT_LEN) {
         throw new Error("Invalid params.");
      }

      _id = id;

      if (data == null) _usedLen = 0;   // no data
      else {
         _usedLen = dataLen;
         // The buffer is reused when large enough, so _data may be longer than the payload and
         // readers must use getusedLen.
         if (_data == null) _data = new byte[_usedLen];
         else if (_data.length < _usedLen) _data = new byte[_usedLen];
         System.arraycopy(data,0,_data,0,_usedLen);
      }
   }
   

   public void fill(InputStream ins) throws IOException
   {
      // The receive buffer is always exactly MAX_PKT_LEN, replacing a shorter one left by a
      // send-side fill.
      if (_data == null) _data = new byte[MAX_PKT_LEN];
      else if (_data.length != MAX_PKT_LEN) {
         _data = new byte[MAX_PKT_LEN];
      }
      
   fill_again:
      while (true) {
         _usedLen = 0;         // Next data store;
         _id = 0;
   
         // Every byte before the first DLE is discarded, since the DLE is taken as the start of a
         // frame.
         while (true) {
            int c = readByte(ins);
            if (c == DLE) break;
            Thread.yield();
         }
         
         // GET ID type, skip invalid VALUES
         int id = readByte(ins);
         // A DLE or ETX here cannot be an id, so the frame is dropped and scanning restarts from
         // the next DLE.
         if (id == DLE || id == ETX) {
            System.err.println("TSIPPacket.fill: Invalid value - retrying.");
            continue fill_again;
         }
         
         // OK, we're rockin!
         _rxSysTime = System.currentTimeMillis();
         _id = id;
         
         // Now we read the rest of the data
         boolean gotDLE = false;
         while (true) {
            int c = readByte(ins);
            
            // Unstuffing example: after the id, bytes 05 10 10 07 10 03 store 05 10 07 and end the
            // frame with _usedLen 3.
            if (c == DLE) {
               if (gotDLE) { _data[_usedLen++] = (byte) c; gotDLE = false; }
               else gotDLE = true;
            }
            else if (c == ETX && gotDLE) break; // out of receive loop
            else _data[_usedLen++] = (byte) c;
            
            // The check runs after each store, so at most MAX_PKT_LEN-1 payload bytes are kept; a
            // longer frame is discarded and scanning resumes.
            if (_usedLen >= _data.length) {
               System.err.println("TSIPPacket.fill: Max length exceeded - retrying.");
               continue fill_again;
            }
         }
         break;
      }
   }

   
   public void send(OutputStream ous) throws IOException
   {
      int i;
      
      ous.write(DLE);
      ous.write(_id);
      
      for (i = 0; i < _usedLen; ++i) {
         // A payload byte equal to DLE is written twice so the receiving unstuffing in fill
         // restores a single byte.
         if (_data[i] == DLE) ous.write(DLE);
         ous.write(_data[i]);
      }
      
      ous.write(DLE);
      ous.write(ETX);
   }

   //**************************************************************
   // Access Methods
   //**************************************************************
   public int getId() { return _id; }
   public int getusedLen() { return _usedLen; }
   public byte[] getData() { return _data; }
   public int getSubCode() 
   {
      // Returns -1 for an empty payload, so comparing it against a real subcode does not match.
      if (_usedLen<1) return -1;
      return _data[0] & 0xFF; 
   }

   public int getDataVal(int offset) { return _data[offset] & 0xFF; }
   public int getInt2(int offset) { return ByteUtil.toInt2(_data,offset); }
   public int getInt4(int offset) { return ByteUtil.toInt4(_data,offset); }
   public float getFloat4(int offset) { 
      return Float.intBitsToFloat(ByteUtil.toInt4(_data,offset));
   }
   
   //**************************************************************
   // STD Overrides
   //**************************************************************
   public String toString() 
   {
      // For ids 0x8F and 0x8E the first payload byte is shown as a subcode, matching how
      // getSubCode reads it.
      if (_usedLen > 0 &&
          (_id == 0x8F || _id == 0x8E))
      {
         return "TSIPPacket: id=0x" + Integer.toHexString(_id) +
                ", subcode=0x" + Integer.toHexString(_data[0] & 0xFF) +
                ", dataLen=" + _usedLen;
      }
      return "TSIPPacket: id=0x" + Integer.toHexString(_id) +
             ", dataLen=" + _usedLen;
   }
   
   public long getRxSysTime() { return _rxSysTime; }
   
   public String dataHexString()
   {
      return "TSIPPacket: id=0x" + Integer.toHexString(_id) +
             ", dataHex=" + ByteUtil.toHexString(_data,0,_usedLen);
   }
   
   //**************************************************************
   // Private Methods
   //**************************************************************
   private int readByte(InputStream ins) throws IOException 
   {
      int b = ins.read();
      if (b < 0) throw new IOException("End of input stream.");
      // The interrupt flag is only checked after read returns a byte, so an interrupt alone does
      // not end a blocked read.
      if (Thread.currentThread().isInterrupted()) {
         throw new IOException("I/O interrupted.");
      }
      return b;
   }
}
