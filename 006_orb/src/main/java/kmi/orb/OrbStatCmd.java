/*
 * Builds a status reply. After the "orbm", 4, 0 header it writes fields in a fixed order: buffer
 * size, packet and source limits, client and source counts, server start and current times, and a
 * pid placeholder. Then come an IPv4 address, port, open, close, fail and error counters, and
 * padded host, user and version fields. It ends with the ring-buffer start time and two print
 * flags, then logs the command. This order forms the byte layout that OrbStatMsg decodes by
 * offset, so adding or moving a send shifts every later field.
 */
package kmi.orb;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import kmi.tools.Misc;
import kmi.tools.RingBufferFile;

public class OrbStatCmd extends OrbCommand {
   public OrbStatCmd(OrbThread thr) {
      super(thr);
   }
   public void process() {
      RingBufferFile rb = _server.getRingBuffer();
      _thr.ssSend("orbm");
      _thr.ssSend(4);
      _thr.ssSend(0);
      // The size is narrowed to int to fill a 4-byte field.
      _thr.ssSend((int)rb.getRingBufferSize()); // maxbytes
      _thr.ssSend(Integer.MAX_VALUE); // maxpkts
      _thr.ssSend(Integer.MAX_VALUE); // maxsrc
      _thr.ssSend(_server.countActiveClients()); // nclients
      _thr.ssSend(_server.getSourcesCount()); // nsources
      _thr.ssSend(_server.serverStarted()); // Send server start time in epsec.

      _thr.ssSend(Calendar.getInstance().getTime().getTime()/1000.);
      _thr.ssSend(-1); // No need to send ORB pid.
      int ip = 0;
      InetAddress[] iaddr;
      byte [] addr = null;
      try {
         iaddr = InetAddress.getAllByName(
            Misc.getMyOutsideIPAddress(null));
         for (int ii = 0; ii < iaddr.length; ii++) {
            if (iaddr[ii].getHostAddress().indexOf("127.0.0.1") == -1) {
               addr = iaddr[ii].getAddress();
               break;
            }
         }
         if (addr == null) {
            addr = iaddr[0].getAddress();
         }
         ip = 0;
         for (int j = 0; j < 4; j++) {
            ip = (ip << 8) + ((int)addr[j] & 0xff);
         }
      } catch (UnknownHostException e) {
         // If the lookup fails, an address of 0 is sent.
         ip = 0;
      }
      _thr.ssSend(ip);
      _thr.ssSend(_thr.getPortNumber()); // Send apparent port.
      _thr.ssSend(_thr.openCount());
      _thr.ssSend(_thr.closeCount());
      _thr.ssSend(_thr.failCount());
      _thr.ssSend(_thr.errorCount());
      byte [] buf = new byte[128];
      String hostname = null;
      try {
         iaddr = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
         // Prefers the first host name without "localhost" and falls back to the first entry. If
         // the local host cannot be resolved, the name is "localhost".
         for (int ii = 0; ii < iaddr.length; ii++) {
            if (iaddr[ii].getHostName().indexOf("localhost") == -1) {
               hostname = iaddr[ii].getHostName();
               break;
            }
         }
         if (hostname == null) {
            hostname = iaddr[0].getHostName();
         }
      } catch (UnknownHostException e) {
         hostname = "localhost";
      }
      // The host name is copied into a zero-filled 128-byte field, so the bytes after the name
      // stay zero.
      byte [] bytes = hostname.getBytes();
      System.arraycopy(bytes, 0, buf, 0, bytes.length);
      _thr.ssSend(buf);
      // The user name is cut to 24 bytes; the version must fit in 128 bytes.
      buf = new byte[24];
      bytes = System.getProperty("user.name").getBytes();
      System.arraycopy(bytes, 0, buf, 0, Math.min(bytes.length, buf.length));
      _thr.ssSend(buf);
      buf = new byte[128];
      bytes = _server.getVersion().getBytes();
      System.arraycopy(bytes, 0, buf, 0, bytes.length);
      _thr.ssSend(buf);
      // The ring-buffer start time and both flags come last, matching offsets 344, 352 and 356 in
      // the decoded layout.
      _thr.ssSend(_server.rbStarted());
      _thr.ssSend(_server.getMessagesFlag());
      _thr.ssSend(_server.getConnectionsFlag());
      cmdMessage("orbstat");
   }
}
