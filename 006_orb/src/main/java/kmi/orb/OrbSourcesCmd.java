/*
 * Answers a sources request. It first asks the server to update its oldest-source data, then
 * writes a header of "orbm", 6, 0 and the current time in epoch seconds. Next come the source
 * count and one record per source, each read from the server by index. Last, it logs the command.
 */
package kmi.orb;

import java.util.Calendar;

public class OrbSourcesCmd extends OrbCommand {
   public OrbSourcesCmd(OrbThread thr) {
      super(thr);
   }
   public void process() {
      _server.updateOldestSources();
      _thr.ssSend("orbm");
      _thr.ssSend(6);
      _thr.ssSend(0);
      // Milliseconds are divided by 1000. as a double, so the fraction is kept; for example, 1500
      // ms is sent as 1.5.
      _thr.ssSend(Calendar.getInstance().getTime().getTime()/1000.);
      // Send source count.
      int ns = _server.getSourcesCount();
      // The count goes out before the records so the reader knows how many fixed-size records
      // follow.
      _thr.ssSend(ns);
      // Send source info.
      for (int i = 0; i < ns; i++) {
         _thr.ssSend(_server.getSourceName(i));
         _thr.ssSend(0);
         _thr.ssSend(_server.getOldestPktId(i));
         _thr.ssSend(_server.getNewestPktId(i));
         _thr.ssSend(_server.getPacketCount(i));
         _thr.ssSend(_server.getByteCount(i));
         _thr.ssSend(_server.getOldestTime(i));
         _thr.ssSend(_server.getNewestTime(i));
      }
      cmdMessage("orbsources");
   }
}
