package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An .evt set dropped in IncomingDir goes to CopyDir and WorkingDir, an older one after it to
 * LateDir, and a new S-file of the month is forwarded to PickDir with a NewPick broadcast; a set of
 * empty files is moved as well. The module opens its window, so the test needs a display (.ci/run
 * gives one with xvfb-run).
 */
class SEISANBridgeTest
{
  static final LinkedBlockingQueue<Parameters> picks = new LinkedBlockingQueue<Parameters>();

  public static class Listen extends SMARTSModule
  {
    protected void onBroadcast(Parameters p)
    {
      if (p.getValue("Argv0", "").equals("NewPick"))
        picks.add(p);
    }
  }

  static File evt(File dir, String name) throws Exception
  {
    File f = new File(dir, name);
    FileDeleteTest.evt(dir, name, 1000);
    return f;
  }

  static boolean waitFor(File f) throws Exception
  {
    for (int i = 0; i < 200 && !f.exists(); i++)
      Thread.sleep(100);
    return f.exists();
  }

  @Test
  void setsGoToWorkingCopyAndLateAndSFilesToPicks(@TempDir Path tmp) throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    File d = tmp.toFile();
    File in = new File(d, "in"), work = new File(d, "work"), copy = new File(d, "copy"), late = new File(d, "late"),
      pick = new File(d, "pick"), sfiles = new File(d, "sfiles");
    for (File f : new File[] {in, work, copy, late}) // the module makes PickDir
      f.mkdirs();
    Calendar cal = new GregorianCalendar();
    File month = new File(sfiles, cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1));
    month.mkdirs();
    File lo = new File(d, "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Type=SEISANBridge\nName=SBTest\nIncomingDir=" + in + "/\nWorkingDir=" + work + "/\nCopyDir=" + copy
      + "/\nLateDir=" + late + "/\nPickDir=" + pick + "/\nSFileBaseDir=" + sfiles + "/\nPollPeriodSec=1\nStabilityPeriodSec=1\n\n"
      + "Class=kmi.smarts.module.SEISANBridgeTest$Listen\nName=SBListen\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
    try
    {
      evt(in, "20261217040100.STA1.evt");
      assertTrue(waitFor(new File(work, "20261217040100/20261217040100.STA1.evt")));
      assertTrue(new File(copy, "20261217040100.STA1.evt").exists());
      evt(in, "20261217040000.STA1.evt");
      assertTrue(waitFor(new File(late, "20261217040000.STA1.evt")));
      assertFalse(new File(work, "20261217040000").exists());

      StringBuilder s = new StringBuilder(" 2026 1217 0400 00.0 L  38.000  23.700 10.0  KM  1 0.5 3.1LKM                1\n");
      for (int i = 0; i < 5; i++)
        s.append(" STA1 HZ IP       0400 05.00                                                    \n");
      Files.write(new File(month, "17-0400-00L.S202612").toPath(), s.toString().getBytes());
      Parameters p = picks.poll(60, TimeUnit.SECONDS);
      assertNotNull(p, "NewPick");
      assertTrue(p.getValue("Argv1").startsWith(" 2026 1217 0400"));
      assertTrue(new File(pick, "17-0400-00L.S202612").exists());

      // A set of empty files settles too, and polling goes on after it.
      new File(in, "20261217040200.STA1.evt").createNewFile();
      assertTrue(waitFor(new File(work, "20261217040200/20261217040200.STA1.evt")));
      evt(in, "20261217040300.STA1.evt");
      assertTrue(waitFor(new File(work, "20261217040300/20261217040300.STA1.evt")));
    }
    finally
    {
      new File("SBTest_PickLog.txt").delete();
    }
  }
}
