package kmi.smarts.guilib;

import static org.junit.jupiter.api.Assertions.*;

import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;

/**
 * Module OASIS shows its window from its own thread. A class of its own: a deadlock on the AWT
 * tree lock would stall every later window of the same JVM. Needs a display.
 */
class OASISGUIShowTest
{
  /** As OASIS.onCreate: new OASISGUI() and show() off the event thread while the log lines are appended. */
  @Test
  void showOffTheEventThreadWhileTheLogIsAppended() throws Exception
  {
    OASISGUI.cfg().setDeferredWrite(true);
    OASISGUI.cfg().setValue("LogsEnabled", "0");
    final Parameters p = new Parameters();
    p.setValue("Argv0", "OASIS");
    p.setValue("Argv1", "Trigger");
    p.setValue("Argv2", "1");
    p.setValue("Argv3", "rb1.ch1~");
    for (int n = 0; n < 3; n++)
    {
      final OASISGUI[] gui = new OASISGUI[1];
      Thread create = new Thread()
      {
        public void run()
        {
          gui[0] = new OASISGUI();
          for (int i = 0; i < 3000; i++)
            gui[0].broadcasts(p); // each appends a log line on the event thread
          gui[0].show();
        }
      };
      create.start();
      create.join(10000);
      assertFalse(create.isAlive(), "show() deadlocked");
      assertTrue(OASISGUITest.waitFor(() -> gui[0].isShowing()));
      gui[0].dispose();
    }
  }
}
