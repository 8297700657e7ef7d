/*
 * Reads a sources reply from the socket. A 12-byte header holds an epoch-seconds double and a
 * source count. Then that many 100-byte records are kept raw. toString decodes each record into
 * its name, oldest and newest ids and times, and packet and byte totals.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class OrbSourcesMsg extends OrbMessage {
   byte [] _buf;
   double _sourcesTime;
   int _nsources;
   public OrbSourcesMsg(SimpleSocket ss, int len) throws IOException {
      super(ss, len);
      _buf = getSSBytes(12);
      _sourcesTime = java.lang.Double.longBitsToDouble(ByteUtil.toLong(_buf, 0, 8));
      _nsources = ByteUtil.toInt4(_buf, 8);
      // The upper bound keeps the product with 100 inside int range. For example, a count of
      // 21474837 is rejected, because multiplied by 100 it would exceed Integer.MAX_VALUE.
      if (_nsources < 0 || _nsources > Integer.MAX_VALUE / 100) {
         throw new IOException("Invalid source count: " + _nsources);
      }
      // Each source record is 100 bytes.
      _buf = getSSBytes(_nsources*100);
   }
   public String toString() {
      String out = "Sources: "+_nsources+" as of "+stringTime((long)(_sourcesTime*1000.))+Misc.EOL;
      int ptr = 0;
      for (int i = 0; i < _nsources; i++) {
         // Each record holds the name at offset 0 (64 bytes), then ints for oldest id at 68,
         // newest id at 72, packets at 76 and bytes at 80, then doubles for oldest time at 84 and
         // newest time at 92.
         ptr = i*100;
         // All 64 name bytes are turned into text, so any padding after the name is part of the
         // string.
         out += "Name: "+(new String(_buf, ptr, 64))+Misc.EOL;
         double tsec = java.lang.Double.longBitsToDouble(ByteUtil.toLong(_buf, ptr+84, 8));
         out += "  oldest: "+ByteUtil.toInt4(_buf, ptr+68)+
                  " at "+stringTime((long)(tsec*1000.))+Misc.EOL;
         tsec = java.lang.Double.longBitsToDouble(ByteUtil.toLong(_buf, ptr+92, 8));
         out += "  newest: "+ByteUtil.toInt4(_buf, ptr+72)+
                  " at "+stringTime((long)(tsec*1000.))+Misc.EOL;
         out += "  totals: "+ByteUtil.toInt4(_buf, ptr+76)+" packets, "+
                  ByteUtil.toInt4(_buf, ptr+80)+" bytes"+Misc.EOL;
      }
      return out;
   }
}
