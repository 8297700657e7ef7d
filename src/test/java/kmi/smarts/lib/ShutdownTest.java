/*
 * Creates a Flusher and a console without enabling them, then starts a shutdown as a signal would.
 * Flusher becomes ready only 600 ms after it is told a shutdown is pending. The test checks that
 * its quit comes after that point and that it is notified only once.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A shutdown quits a module only once it said it is ready (own JVM: the flag is global). */
class ShutdownTest
{
  public static class Flusher extends SMARTSModule
  {
    /**
     * nanoTime stamps; 0 means the step has not happened yet.
     */
    volatile long readyAt = 0;
    volatile long quitAt = 0;
    volatile int pendingCalls = 0;

    protected void onShutdownPending()
    {
      // Counted so the test can check that the pending notice comes exactly once.
      pendingCalls++;
      new Thread()
      {
        public void run()
        {
          try
          {
            // The delay means a quit that did not wait for readiness would stamp quitAt before
            // readyAt.
            Thread.sleep(600);
          }
          catch (InterruptedException e)
          {
          }
          readyAt = System.nanoTime();
          setReadyForShutdown();
        }
      }.start();
    }

    protected void onQuit()
    {
      quitAt = System.nanoTime();
    }
  }

  @Test
  void quitWaitsForReadyForShutdown(@TempDir Path dir) throws Exception
  {
    File lo = new File(dir.toFile(), "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Class=kmi.smarts.lib.ShutdownTest$Flusher\nName=Flusher\n\nType=SMARTSConsole\nName=Console\nTCPPort=0\n");
    w.close();
    // Both modules are created; none is enabled.
    assertEquals(2, new SMARTSModuleFactory().produce("kmi.smarts.module.", lo.getPath(), 0));
    Flusher f = (Flusher)SMARTSModule.findModule("Flusher");
    assertTrue(SMARTSModule.findModule("Console").isReadyForShutdown(), "the console (VMEXIT) has nothing to finish");
    assertFalse(SMARTSModule.isShutdownPending());
    // The assertions right after this call expect Flusher already quit, so the call returns only
    // once quitting is done.
    SMARTSModuleFactory.shutdownViaSignal();
    assertTrue(SMARTSModule.isShutdownPending());
    assertTrue(f.isQuit());
    assertEquals(1, f.pendingCalls);
    // quitAt later than readyAt shows the quit waited for setReadyForShutdown.
    assertTrue(f.readyAt != 0 && f.quitAt > f.readyAt);
  }
}
