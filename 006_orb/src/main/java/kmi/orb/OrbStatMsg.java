/*
 * Reads a fixed 360-byte status reply. toString decodes it by offset: ints for limits, counts,
 * pid, address, port and connection counters; doubles for the current, server-start and
 * ring-buffer-start times; and text for host, user and version.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class OrbStatMsg extends OrbMessage {
   /**
    * A field initializer runs after the superclass constructor returns, so these 360 bytes are
    * read only once super(ss, len) has finished.
    */
   byte [] buf = getSSBytes(360);
   public OrbStatMsg(SimpleSocket ss, int len) throws IOException {
      super(ss, len);
   }
   public String toString() {
      // Times are stored as epoch seconds. Multiplying by 1000 gives the milliseconds that
      // stringTime takes; for example, 1.5 becomes 1500.
      double time = java.lang.Double.longBitsToDouble(ByteUtil.toLong(buf, 28, 8));
      String out = "Status as of "+stringTime((long)(time*1000.))+Misc.EOL;

      time = java.lang.Double.longBitsToDouble(ByteUtil.toLong(buf, 20, 8));
      out += "  RBServer started: "+stringTime((long)(time*1000.))+Misc.EOL;
      time = java.lang.Double.longBitsToDouble(ByteUtil.toLong(buf, 344, 8));
      out += "  RB initialized: "+stringTime((long)(time*1000.))+Misc.EOL;
      out += "  RBServer host: "+getString(buf, 64, 128)+Misc.EOL;
      // The user field is turned into text as all 24 bytes, padding included, while host and
      // version go through getString.
      out += "  RBServer user: "+(new String(buf, 192, 24))+Misc.EOL;
      out += "  Max bytes: "+ByteUtil.toInt4(buf, 0)+Misc.EOL;
      out += "  Max packets: "+ByteUtil.toInt4(buf, 4)+Misc.EOL;
      out += "  Max sources: "+ByteUtil.toInt4(buf, 8)+Misc.EOL;
      out += "  Clients: "+ByteUtil.toInt4(buf, 12)+Misc.EOL;
      out += "  Sources: "+ByteUtil.toInt4(buf, 16)+Misc.EOL;
      out += "  RBServer PID: "+ByteUtil.toInt4(buf, 36)+Misc.EOL;
      // The packed IPv4 int is shown in hexadecimal with a width of 8.
      out += "  IP Address: "+Misc.toHex(ByteUtil.toInt4(buf, 40), 8)+Misc.EOL;
      out += "  Server port: "+ByteUtil.toInt4(buf, 44)+Misc.EOL;
      out += "  Opens: "+ByteUtil.toInt4(buf, 48)+Misc.EOL;
      out += "  Closes: "+ByteUtil.toInt4(buf, 52)+Misc.EOL;
      out += "  Rejected: "+ByteUtil.toInt4(buf, 56)+Misc.EOL;
      out += "  Errors: "+ByteUtil.toInt4(buf, 60)+Misc.EOL;
      out += "  Version: "+getString(buf, 216, 128)+Misc.EOL;
      out += "  Messages print flag: "+ByteUtil.toInt4(buf, 352)+Misc.EOL;
      out += "  Connections print flag: "+ByteUtil.toInt4(buf, 356)+Misc.EOL;
      return out;
   }
}
