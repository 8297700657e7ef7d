/*
 * One station serves the whole class: a collector named Src publishes blocks by hand, a
 * DataIntegrator groups two channels per second, and Out collects its output. The tests run in a
 * fixed order because they share the integrator's state, such as its readiness count and the last
 * second it published. Broadcasts seen by Out arrive on the Out:bc queue.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.smarts.module.DataIntegrator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** DataIntegrator: second groups of two channels, pre-event readiness, the group timeout. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataIntegratorTest
{
  /**
   * The queues are fetched when the class loads, before the station starts, so no record arriving
   * early is lost.
   */
  static final LinkedBlockingQueue<SMARTSData> out = TestStation.queue("Out");
  static final LinkedBlockingQueue<SMARTSData> bc = TestStation.queue("Out:bc");

  @BeforeAll
  static void station(@TempDir Path dir) throws Exception
  {
    // PreEventSec must be set before the station starts, so that readiness takes three published
    // seconds.
    TestStation.set((kmi.tools.ConfigFile)SMARTSModule.getSMARTSConfig(), "PreEventSec", "3");
    TestStation.start(dir.toFile(), "Class=kmi.smarts.lib.TestStation$Collect\nName=Src\n\n"
      + "Type=DataIntegrator\nName=DI\nSubscribe=Src\nNChSubscribedTo=2\nGroupTimeoutSec=1\n\n"
      + "Class=kmi.smarts.lib.TestStation$Collect\nName=Out\nSubscribe=DI\n");
  }

  static void send(int ch, long second)
  {
    // The start time is 3 ms past the whole second; the test expects groups keyed by the nominal
    // second, so 10003 ms comes out as 10000.
    SMARTSModule.findModule("Src").publishOutput(new SMARTSData(new int[] {ch, 0}, second * 1000 + 3, 2, ch, "t"));
  }

  static SMARTSData next(long ms) throws InterruptedException
  {
    return out.poll(ms, TimeUnit.MILLISECONDS);
  }

  @Test
  @Order(1)
  void preEventBufferIsReadyOncePreEventSecondsArePublished() throws Exception
  {
    for (long s = 1; s <= 4; s++)
    {
      // Readiness is false before seconds 1, 2 and 3 and true before second 4, once three seconds
      // have gone out.
      assertEquals(s > 3, DataIntegrator.isPreEventBufferReady(), "before second " + s);
      send(2, s);
      // Channel 2 is sent first, yet channel 1 must come out first, so each group is emitted in
      // channel order.
      send(1, s);
      assertEquals(1, next(3000).getChNumber());
      assertEquals(2, next(3000).getChNumber());
    }
    assertTrue(DataIntegrator.isPreEventBufferReady());
    SMARTSData b = bc.poll(3000, TimeUnit.MILLISECONDS);
    assertEquals("PreEvent", b.getParams().getValue("Argv0"));
    assertEquals("Published", b.getParams().getValue("Argv1"));
    assertNull(bc.poll(300, TimeUnit.MILLISECONDS), "announced once");
  }

  @Test
  @Order(2)
  void incompleteGroupGoesOutAfterTheTimeoutAndHoldsLaterOnesBack() throws Exception
  {
    send(1, 10);
    send(1, 11);
    send(2, 11);
    // 600 ms is under the 1 s GroupTimeoutSec, so second 10, still missing channel 2, holds back
    // the complete second 11.
    assertNull(next(600), "second 10 still waits for ch2, second 11 waits behind it");
    SMARTSData d = next(2000);
    assertEquals(10000, d.getNominalStartTime());
    assertEquals(11000, next(1000).getNominalStartTime());
    assertEquals(11000, next(1000).getNominalStartTime());
    assertEquals("1", RuntimeParams.getParam("DataIntegrator.NIncompleteGroups", null));
    assertEquals("t.ch2", RuntimeParams.getParam("DataIntegrator.LastDataGapCh", null));
    // Five groups are missing because the last complete second was 4 and the next seen was 10,
    // leaving seconds 5 to 9.
    assertEquals("5", RuntimeParams.getParam("DataIntegrator.NMissingGroups", null));

    send(2, 10);
    // Second 10 has already gone out incomplete, so its late channel 2 block produces nothing.
    assertNull(next(300), "a block for a second already published is dropped");
  }
}
