package kmi.orb;

import kmi.tools.ByteUtil;

/**
 * Information about the packets from a give source in the RingBufferServer.
 */
public class OrbSource {
   /**
    * Full name of the source &lt;net&gt;_&lt;sta&gt;_&lt;chan&gt;_&lt;type&gt;.
    */
   String _name;
   /**
    * Id of the oldest packet for this source.
    */
   int _oldestId;
   /**
    * Id of the newest packet for this source.
    */
   int _newestId;
   /**
    * Number of packets.
    */
   int _npackets;
   /**
    * Number of bytes in packets.
    */
   int _nbytes;
   /**
    * Time in epoch sec of the oldest packet for this source.
    */
   double _oldestTime;
   /**
    * Time in epoch sec of the latest packet for this source.
    */
   double _newestTime;

   /**
    * Construct based on the source name.
    */
   public OrbSource(String name) {
      _name = name;
      _oldestId = -1;
      _newestId = -1;
      _npackets = 0;
      _nbytes = 0;
      // Ids of -1 mean no packet is recorded yet, and an oldest time of Double.MAX_VALUE is larger
      // than any real packet time.
      _oldestTime = java.lang.Double.MAX_VALUE;
      _newestTime = 0.;
   }

   public String name() {
      return _name;
   }
   public int getOldestPktId() {
      return _oldestId;
   }
   public int getNewestPktId() {
      return _newestId;
   }
   public int getPacketCount() {
      return _npackets;
   }
   public int getByteCount() {
      return _nbytes;
   }
   public double getOldestTime() {
      return _oldestTime;
   }
   public double getNewestTime() {
      return _newestTime;
   }

   /**
    * Set source details based on a packet.
    */
   public void setPacketDetails(byte [] buf) {
      // Packet layout read here: 4-byte id at offset 0, 2-byte length at offset 4, and the bits of
      // an 8-byte double time at offset 8.
      int id = ByteUtil.toInt4(buf, 0);
      double time = java.lang.Double.longBitsToDouble(
               ByteUtil.toLong(buf, 8, 8));
      // Only the first packet sets the oldest values; later packets move only the newest, so
      // packets must be added in arrival order.
      if (_npackets == 0) {
         _oldestId = id;
         _oldestTime = time;
      }
      _newestId = id;
      _newestTime = time;
      _npackets++;
      _nbytes += ByteUtil.toInt2(buf, 4);
   }

   /**
    * Set all source details.
    */
   void setSourceDetails(int oid, int nid, int np, int bytes,
         double otime, double ntime) {
      _oldestId = oid;
      _newestId = nid;
      _npackets = np;
      _nbytes = bytes;
      _oldestTime = otime;
      _newestTime = ntime;
   }

   /**
    * Set oldest packet Id and time from a packet.
    */
   public void setPacketOldestInfo(byte [] buf) {
      int id = ByteUtil.toInt4(buf, 0);
      double time = java.lang.Double.longBitsToDouble(
               ByteUtil.toLong(buf, 8, 8));
      // This fills the oldest values only after removePacketDetails has reset them to -1, so the
      // next remaining packet becomes the oldest.
      if (_oldestId < 0) {
         _oldestId = id;
         _oldestTime = time;
      }
   }

   /**
    * Remove a packet's details from the source data. If this is the last
    * packet removed this should be removed from the sources list.
    * @param buf - The packet pointer.
    * @return Is this source still in server.
    */
   public boolean removePacketDetails(byte [] buf) {
      // Removing a packet clears the oldest id and time until setPacketOldestInfo supplies the
      // next one. Returns false once either the packet count or the byte count drops to zero or
      // below.
      _oldestId = -1;
      _oldestTime = java.lang.Double.MAX_VALUE;
      _npackets--;
      _nbytes -= ByteUtil.toInt2(buf, 4);
      if (_npackets > 0 && _nbytes > 0) {
         return true;
      }
      return false;
   }

}
