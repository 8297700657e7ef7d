/*
 * One station serves all the tests: Src feeds three channels into a DataIntegrator, whose groups
 * go both to a DIYIIRFilter restricted to t:1 and t:2, collected by FOut, and to a
 * ThresholdTrigger, collected by TOut. The trigger's output also feeds a Voter needing two votes
 * within 1000 ms, collected by VOut. The tests run in order and share the filter, trigger and
 * voter state, so the seconds they send keep rising from test to test. Filter output is checked
 * sample by sample against an IIRFilterImpl1 built from the same coefficients file.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.seismic.IIRFilterImpl1;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The triggered station's conditioning: DataIntegrator feeding DIYIIRFilter (the shipped band pass)
 * and ThresholdTrigger, the trigger flags voted on by Voter.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FilterTriggerTest
{
  /**
   * A path relative to the working directory, read both by the station's filter and by
   * filterFromFile.
   */
  static final String COEF = "stations/triggered/config/filter-BW-BP.out";
  static final int SPS = 50;
  // ThresholdTrigger limits in % of the default full scale 8388608 counts
  static final int TRIGGER = 838860, DETRIGGER = 419430, ALARM = 1677721;

  @BeforeAll
  static void station(@TempDir Path dir) throws Exception
  {
    // These settings must be in place before the station starts; the full scale per channel is
    // what the percentage thresholds refer to.
    TestStation.set((kmi.tools.ConfigFile)SMARTSModule.getSMARTSConfig(), "PreEventSec", "1");
    TestStation.set(SMARTSModule.getHardwareConfig(), "t.ch1.FullScaleADCCounts", "8388608",
      "t.ch2.FullScaleADCCounts", "8388608", "t.ch3.FullScaleADCCounts", "8388608");
    TestStation.start(dir.toFile(), "Class=kmi.smarts.lib.TestStation$Collect\nName=Src\n\n"
      + "Type=DataIntegrator\nName=DI\nSubscribe=Src\nNChSubscribedTo=3\n\n"
      + "Type=DIYIIRFilter\nName=Filt\nSubscribe=DI\nCoefficients=" + COEF + "\nDecimationFactor=1\nGroupDelay=0\n"
      + "Channels=t:1,t:2\n\n"
      + "Class=kmi.smarts.lib.TestStation$Collect\nName=FOut\nSubscribe=Filt\n\n"
      + "Type=ThresholdTrigger\nName=Trig\nSubscribe=DI\nTriggerThreshold=10\nDetriggerThreshold=5\nAlarmThreshold=20\n\n"
      + "Class=kmi.smarts.lib.TestStation$Collect\nName=TOut\nSubscribe=Trig\n\n"
      + "Type=Voter\nName=Voter\nSubscribe=Trig\nVotesToTrigger=2\nTriggerWindowMS=1000\n\n"
      + "Class=kmi.smarts.lib.TestStation$Collect\nName=VOut\nSubscribe=Voter\n");
  }

  /** One second of both channels into DataIntegrator, ch3 besides (the filter must drop it). */
  static void second(long s, int[] ch1, int[] ch2)
  {
    SMARTSModule src = SMARTSModule.findModule("Src");
    // All three channels go in because the integrator expects three per second; channel 3 is all
    // zeros.
    src.publishOutput(new SMARTSData(ch1, s * 1000, SPS, 1, "t"));
    src.publishOutput(new SMARTSData(ch2, s * 1000, SPS, 2, "t"));
    src.publishOutput(new SMARTSData(new int[SPS], s * 1000, SPS, 3, "t"));
  }

  static int[] level(int v)
  {
    int[] a = new int[SPS];
    for (int i = 0; i < SPS; i++)
      a[i] = v;
    return a;
  }

  static SMARTSData next(String q) throws InterruptedException
  {
    SMARTSData d = TestStation.queue(q).poll(3000, TimeUnit.MILLISECONDS);
    assertNotNull(d, q + " timed out");
    return d;
  }

  /** The coefficient file read as DIYIIRFilter reads it: a gain line, then "den num" pairs. */
  static IIRFilterImpl1 filterFromFile() throws Exception
  {
    // Lines starting with ";" and blank lines are skipped; the first remaining line is the gain
    // and each later line gives one den and num value, in that order.
    BufferedReader br = new BufferedReader(new FileReader(COEF));
    ArrayList<String> lines = new ArrayList<String>();
    for (String l; (l = br.readLine()) != null;)
      if (!l.trim().startsWith(";") && l.trim().length() > 0)
        lines.add(l.trim());
    br.close();
    double[] num = new double[lines.size() - 1], den = new double[lines.size() - 1];
    for (int i = 1; i < lines.size(); i++)
    {
      StringTokenizer st = new StringTokenizer(lines.get(i));
      den[i - 1] = Double.parseDouble(st.nextToken());
      num[i - 1] = Double.parseDouble(st.nextToken());
    }
    IIRFilterImpl1 f = new IIRFilterImpl1(0);
    f.setCoefficients(num, den, Double.parseDouble(lines.get(0)), 0, 1);
    f.setSPS(SPS);
    return f;
  }

  @Test
  @Order(1)
  void filterOutputFollowsTheCoefficientsOnEachChannelApart() throws Exception
  {
    // Each channel gets its own reference because the filter's state carries from one second to
    // the next, so the station must keep separate state per channel.
    IIRFilterImpl1 ref1 = filterFromFile(), ref2 = filterFromFile();
    for (long s = 1; s <= 3; s++)
    {
      int[] a = new int[SPS], b = new int[SPS];
      for (int i = 0; i < SPS; i++)
      {
        // A 5 Hz sine at 50 sps gives 10 samples per cycle; the (s - 1) * SPS offset keeps the
        // phase running across seconds.
        a[i] = (int)(10000 * Math.sin(2 * Math.PI * 5 * ((s - 1) * SPS + i) / SPS));
        b[i] = i * 300 - 7000;
      }
      second(s, a, b);
      for (int ch = 1; ch <= 2; ch++)
      {
        SMARTSData d = next("FOut");
        assertEquals(ch, d.getChNumber(), "ch3 is not selected");
        assertEquals(s * 1000, d.getStartTime());
        assertEquals(SPS, d.getSPS());
        IIRFilterImpl1 ref = ch == 1 ? ref1 : ref2;
        int[] in = ch == 1 ? a : b;
        for (int i = 0; i < SPS; i++)
        {
          ref.filter(in[i]);
          // The check is exact equality, so the station's conversion to integer samples must match
          // what filtered() returns.
          assertEquals(ref.filtered(), d.getSamples()[i], "ch" + ch + " second " + s + " sample " + i);
        }
      }
    }
    // After three seconds the output of the amplitude 10000 sine still exceeds 5000, which shows
    // the band passes it.
    assertTrue(Math.abs(ref1.filtered()) > 5000, "5 Hz is in the pass band");
  }

  @Test
  @Order(2)
  void stepTriggersDetriggersBelowTheDetriggerLevelAndRaisesTheAlarm() throws Exception
  {
    // The pause and the clearing drop any trigger output and broadcasts left over from the first
    // test.
    Thread.sleep(300);
    TestStation.queue("TOut").clear();
    TestStation.queue("TOut:bc").clear();
    // The limits are the thresholds as integer counts of 8388608: 10 % is 838860.8, kept as
    // 838860, 5 % is 419430 and 20 % is 1677721. Channel 1 crosses the trigger, stays above the
    // detrigger level, falls below it, jumps past the alarm level and returns to zero.
    int[] levels = {0, TRIGGER + 1, DETRIGGER + 1, DETRIGGER - 1, ALARM + 1, 0};
    // The flag stays on at DETRIGGER + 1 and goes off only below DETRIGGER; channels 2 and 3, held
    // at zero, are never flagged.
    boolean[] flags = {false, true, true, false, true, false};
    for (int k = 0; k < levels.length; k++)
    {
      second(10 + k, level(levels[k]), level(0));
      for (int ch = 1; ch <= 3; ch++)
      {
        SMARTSData d = next("TOut");
        assertEquals(ch == 1 && flags[k], SDManipulator.isTriggered(d), "second " + (10 + k) + " ch" + ch);
      }
    }
    // The alarm is announced on when the alarm level is passed and off afterwards, in that order.
    assertEquals("ALARM ON", alarm());
    assertEquals("ALARM OFF", alarm());
  }

  static String alarm() throws InterruptedException
  {
    // Other broadcasts are skipped until an ALARM one appears; next fails the test if none comes
    // within 3 s.
    for (;;)
    {
      kmi.tools.Parameters p = next("TOut:bc").getParams();
      if (p.getValue("Argv1", "").equals("ALARM"))
        return p.getValue("Argv1") + " " + p.getValue("Argv2");
    }
  }

  @Test
  @Order(3)
  void voterCountsAChannelThatJustDetriggeredWithinTheWindow() throws Exception
  {
    TestStation.queue("VOut").clear();
    // In seconds 20 to 23 the two channels trigger in separate seconds, with a quiet second
    // between, and the voter must not trigger.
    second(20, level(TRIGGER + 1), level(0));
    second(21, level(0), level(0));
    second(22, level(0), level(TRIGGER + 1));
    second(23, level(0), level(0));
    assertNull(TestStation.queue("VOut").poll(500, TimeUnit.MILLISECONDS), "one vote at a time is not enough");

    // Here channel 1 ends its trigger in the very second channel 2 starts, so both count within
    // the window.
    second(30, level(TRIGGER + 1), level(0));
    second(31, level(0), level(TRIGGER + 1));
    SMARTSData t = next("VOut");
    assertTrue(SDManipulator.isTriggered(t), "ch1 ended its trigger within TriggerWindowMS of ch2's");
    // The voter's record carries the start of the second that completed the vote.
    assertEquals(31000, t.getStartTime());
    String who = t.getParams().getValue("Voter.Contributors");
    // Contributors are listed as "t.chN~..." entries; the quiet channel 3 must not appear.
    assertTrue(who.contains("t.ch1~") && who.contains("t.ch2~") && !who.contains("t.ch3"), who);

    second(32, level(0), level(0));
    assertFalse(SDManipulator.isTriggered(next("VOut")), "detrigger once both are quiet");
  }

  @Test
  @Order(4)
  void networkAndKeyboardBroadcastsFlagBlocksForTheirSecondsAndTheVoterCountsThem() throws Exception
  {
    TestStation.queue("VOut").clear();
    TestStation.queue("TOut").clear();
    // A NWTRI broadcast with argument 2, sent ahead of second 40.
    kmi.tools.Parameters p = new kmi.tools.Parameters();
    p.setValue("Argc", "2");
    p.setValue("Argv0", "NWTRI");
    p.setValue("Argv1", "2");
    SMARTSModule.broadcast(p);
    Thread.sleep(300);
    second(40, level(TRIGGER + 1), level(0));
    SMARTSData t = next("VOut");
    // Channel 1 together with the network vote gives the two votes needed.
    assertTrue(SDManipulator.isTriggered(t) && SDManipulator.isNwTriggered(t), "one channel and the network vote");
    for (long s = 41; s <= 44; s++)
      second(s, level(0), level(0));
    for (long s = 40; s <= 44; s++)
      for (int ch = 1; ch <= 3; ch++)
      {
        SMARTSData d = next("TOut");
        // Every channel's blocks carry the network flag for seconds 40 to 42 and lose it from 43
        // on.
        assertEquals(s <= 42, SDManipulator.isNwTriggered(d), "second " + s + " ch" + ch);
        assertFalse(SDManipulator.isKbTriggered(d));
      }
    assertFalse(SDManipulator.isTriggered(next("VOut")), "detrigger after the network window");

    // The same Parameters are reused: only the verb and argument change to a keyboard trigger.
    p.setValue("Argv0", "KBTRI");
    p.setValue("Argv1", "1");
    SMARTSModule.broadcast(p);
    Thread.sleep(300);
    second(50, level(0), level(0));
    t = next("VOut");
    // The keyboard trigger alone makes the voter trigger, with every channel quiet.
    assertTrue(SDManipulator.isTriggered(t) && SDManipulator.isKbTriggered(t), "keyboard trigger with no channel vote");
    assertEquals(50000, t.getStartTime());
    second(51, level(0), level(0));
    second(52, level(0), level(0));
    assertFalse(SDManipulator.isTriggered(next("VOut")), "detrigger after the keyboard window");
  }
}
