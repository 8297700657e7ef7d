/*
 * Checks the base framework rules on a layout of five test modules, created and enabled once for
 * all tests. Src publishes N one-sample blocks, numbered through their channel field, from a
 * thread started when it is enabled, and Sink records them. A Kick event makes Req send a request,
 * which Resp answers. Broadcast handlers and the reply handler write to the shared events queue,
 * which the tests read. Lic requires registration and is expected to be refused.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.tools.EventMgr;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The framework rules a station rests on, through a layout of small test modules. */
class SMARTSModuleTest
{
  /**
   * Number of blocks Src publishes; Sink expects them all, in order.
   */
  static final int N = 500;
  /**
   * Prefix for the nested class names used in the layout.
   */
  static final String T = "kmi.smarts.lib.SMARTSModuleTest$";
  /**
   * Capacity 10000; add throws if the queue is full.
   */
  static final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<String>(10000);
  /**
   * Module count returned by produce; registrationRefusedModuleIsNotCreated expects 4 of the 5.
   */
  static int produced;

  public static class Src extends SMARTSModule
  {
    protected void onEnable()
    {
      // Publishing runs on its own thread so that onEnable returns at once.
      new Thread()
      {
        public void run()
        {
          for (int i = 1; i <= N; i++)
            publishOutput(new SMARTSData(new int[] {i}, i * 1000L, 1, i, "t"));
        }
      }.start();
    }

    protected void onBroadcast(Parameters p)
    {
      events.add(getName() + ":" + p.getValue("Argv0"));
    }
  }

  public static class Sink extends SMARTSModule
  {
    /**
     * A Vector because the arrival thread appends while the test thread reads.
     */
    final Vector<Integer> got = new Vector<Integer>();

    /**
     * volatile, as it is written on the arrival thread and read by the test.
     */
    volatile String first = null;

    protected void onFirstArrival(String src, SMARTSData d)
    {
      // The size recorded here is expected to be 0, which shows onFirstArrival runs before the
      // first onArrival.
      first = src + ":" + got.size();
    }

    protected void onArrival(String src, SMARTSData d)
    {
      got.add(d.getChNumber());
    }

    protected void onBroadcast(Parameters p)
    {
      events.add(getName() + ":" + p.getValue("Argv0"));
    }
  }

  public static class Requester extends SMARTSModule
  {
    protected void onArrival(String src, SMARTSData d)
    {
      // Any arrival, here the Kick event, leads to a request that names this module as the one to
      // reply to and carries start time 42000.
      SMARTSData req = new SMARTSData();
      req.setReplyTo(getName());
      req.setStartTime(42000);
      publishRequest(req);
    }

    protected void onReply(SMARTSData reply)
    {
      // The reply's digitizer id shows which module answered; Responder puts its own name there.
      events.add("reply:" + reply.getStartTime() + ":" + reply.getDigitizerId());
    }
  }

  public static class Responder extends SMARTSModule
  {
    protected void onRequest(SMARTSData req)
    {
      // An empty reply that echoes the request's start time, so the requester can match it.
      publishReply(req, new SMARTSData(new int[0], req.getStartTime(), 0, 1, getName()));
    }
  }

  public static class Licensed extends SMARTSModule
  {
    protected void onCreate()
    {
      events.add("licensed created");
    }

    /**
     * final and always true; the test expects this module never to be created and onCreate never
     * to run.
     */
    public final boolean requiresRegistration()
    {
      return true;
    }
  }

  @BeforeAll
  static void station(@TempDir Path dir) throws Exception
  {
    File lo = new File(dir.toFile(), "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("# test layout\nClass=" + T + "Src\nName=Src\n\n"
      + "Class=" + T + "Sink\nName=Sink\nSubscribe=Src\n\n"
      + "Class=" + T + "Licensed\nName=Lic\n\n"
      + "Class=" + T + "Requester\nName=Req\nSubscribe=Kick\n"
      + "Class=" + T + "Responder\nName=Resp\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    // Produces the layout from the file, then enables every module.
    produced = f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
  }

  /**
   * Fails the test if no event arrives within 10 s.
   */
  private static String next() throws InterruptedException
  {
    String s = events.poll(10, TimeUnit.SECONDS);
    assertNotNull(s, "timed out");
    return s;
  }

  @Test
  void subscriberGetsEveryPublicationInOrderAfterOneFirstArrival() throws Exception
  {
    Sink sink = (Sink)SMARTSModule.findModule("Sink");
    // Waits up to 10 s (100 × 100 ms) for all N blocks.
    for (int i = 0; i < 100 && sink.got.size() < N; i++)
      Thread.sleep(100);
    assertEquals(N, sink.got.size());
    assertEquals("Src:0", sink.first);
    for (int i = 0; i < N; i++)
      assertEquals(i + 1, sink.got.get(i).intValue());
  }

  @Test
  void registrationRefusedModuleIsNotCreated()
  {
    assertEquals(4, produced);
    assertNull(SMARTSModule.findModule("Lic"));
    assertFalse(events.contains("licensed created"));
  }

  @Test
  void broadcastReachesEveryModuleAndRequestIsAnsweredToTheRequester() throws Exception
  {
    Parameters p = new Parameters();
    p.setValue("Argc", "1");
    p.setValue("Argv0", "StatusUpdated");
    SMARTSModule.broadcast(p);
    // A Kick event on the global manager reaches Req through its Subscribe=Kick and starts the
    // request and reply.
    EventMgr.Global.publish(new NamedEvent("Kick", null, new SMARTSData()));
    Vector<String> got = new Vector<String>();
    // Exactly three events are expected, in any order: two broadcast echoes and one reply.
    for (int i = 0; i < 3; i++)
      got.add(next());
    assertTrue(got.contains("Src:StatusUpdated"), got.toString());
    assertTrue(got.contains("Sink:StatusUpdated"), got.toString());
    assertTrue(got.contains("reply:42000:Resp"), got.toString());
  }
}
