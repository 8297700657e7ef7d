/*
 * Sends "orbm", 8, 0 and the thread's current packet id when the connection is open; otherwise it
 * sends error 8 with the text "Not open".
 */
package kmi.orb;

public class OrbTellCmd extends OrbCommand {
   public OrbTellCmd(OrbThread thr) {
      super(thr);
   }
   public void process() {
      if (_thr.isOpen()) {
         _thr.ssSend("orbm");
         _thr.ssSend(8);
         _thr.ssSend(0);
         _thr.ssSend(_thr.getCurrentPacketId());
         cmdMessage("orbtell");
      } else {
         _thr.errorMsg(8, "Not open");
      }
   }
}
