package kmi.smarts.guilib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Q330TestGUI's test worker on the data of the Q330/LBB stand-in, joined as stations/q330test
 * joins them: that station (SMARTSApp as a child process) in a copy of its folder, with short
 * delays and DoTests=2 in its transient config, so the worker starts the High Span/Zero test by
 * itself. The report must hold the plus and minus levels the GUI measured and an OK. Needs a
 * display.
 */
class Q330TestGUITest
{
  @Test
  void highSpanTestMeasuresTheStandInsReference(@TempDir Path home) throws Exception
  {
    File dir = home.toFile();
    File station = new File("stations/q330test");
    String[] files = { "Q330CfgDB.cfg", "Q330Test.cfg", "config/layout.cfg", "config/hardware.cfg",
      "config/site.cfg", "db/LBB_0000001.cfg" };
    new File(dir, "config").mkdirs();
    new File(dir, "db").mkdirs();
    for (int i = 0; i < files.length; i++)
      Files.copy(new File(station, files[i]).toPath(), new File(dir, files[i]).toPath());
    FileWriter w = new FileWriter(new File(dir, "Q330Test.cfg"), true);
    w.write("StartupDelay=1\nShortDelay=1\nZeroSize=4\nSampleSize=4\n");
    w.close();
    w = new FileWriter(new File(dir, "config/transient.cfg"));
    w.write("TestsActive=true\nDoTests=2\n");
    w.close();

    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Duser.home=" + dir, "-cp",
      System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
      "kmi.smarts.app.SMARTSApp");
    pb.directory(dir);
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(dir, "out.txt"));
    Process p = pb.start();
    String results = "";
    try
    {
      long end = System.currentTimeMillis() + 170000;
      while (results.indexOf("High Span/Zero:") < 0 && System.currentTimeMillis() < end)
      {
        Thread.sleep(1000);
        File[] found = new File(dir, "data").listFiles();
        for (int i = 0; found != null && i < found.length; i++)
          if (found[i].getName().startsWith("TestResults_"))
            results = new String(Files.readAllBytes(found[i].toPath()));
      }
    }
    finally
    {
      p.destroy();
      p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
    }
    String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()));
    assertTrue(results.indexOf("High Span/Zero: OK") >= 0, results + "\n" + out);

    Properties report = new Properties();
    FileInputStream in = new FileInputStream(new File(dir, "data/Unit_Test_Q330-0001.cfg"));
    report.load(in);
    in.close();
    for (int ch = 1; ch <= 3; ch++)
    {
      assertEquals(16.875, Double.parseDouble(report.getProperty("HighPlus" + ch)), 0.001);
      assertEquals(-16.875, Double.parseDouble(report.getProperty("HighMinus" + ch)), 0.001);
      assertEquals("OK", report.getProperty("Result_HighSpan" + ch));
    }
  }
}
