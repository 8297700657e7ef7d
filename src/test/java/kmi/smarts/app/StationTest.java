package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SMARTSTestApp in a process of its own, in a folder with its own config/layout.cfg: the sample
 * generator started by BeginTest feeds an archiver, finishes, and the app reports PASS and shuts
 * the station down; Enter aborts it.
 */
class StationTest
{
  /** SMARTSTestApp in dir with the given layout; its output goes to dir/out.txt. */
  static Process testApp(File dir, String layout) throws Exception
  {
    File cfg = new File(dir, "config");
    cfg.mkdir();
    FileWriter w = new FileWriter(new File(cfg, "layout.cfg"));
    w.write(layout);
    w.close();
    String cp = new File(SMARTSTestApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", cp, "kmi.smarts.app.SMARTSTestApp");
    pb.directory(dir);
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(dir, "out.txt"));
    return pb.start(); // stdin stays open: a key press would abort the test app
  }

  @Test
  void testAppPassesAndLayoutWritesSamples(@TempDir Path dir) throws Exception
  {
    Process p = testApp(dir.toFile(), "Type=SampleGenerator\nName=Gen\nSubscribe=BeginTest\nChannelNumber=1\nDigitizerId=t1\n"
      + "DurationSec=4\nAccelerate=true\nSPS=50\nPeak=1000\n\n"
      + "Type=TextSampleArchiver\nName=Arch\nSubscribe=Gen\nOutputDir=./\n");
    boolean ended = p.waitFor(90, TimeUnit.SECONDS);
    if (!ended)
      p.destroyForcibly();
    String out = new String(Files.readAllBytes(dir.resolve("out.txt")), "ISO-8859-1");
    assertTrue(ended, out);
    assertEquals(0, p.exitValue(), out);
    assertTrue(out.contains("#Created|Gen|SampleGenerator"), out);
    assertTrue(out.contains("PASS"), out);
    List<String> lines = Files.readAllLines(dir.resolve("Arch_Output.txt"));
    assertEquals("#TSA|t1|1|50|0|50", lines.get(0));
    assertEquals(1 + 4 * 50, lines.size());
    assertTrue(new File(dir.toFile(), "SMARTSLog.txt").length() > 0);
  }

  /** Enter aborts the run with status 1, although the front end's workers end on the quit too. */
  @Test
  void enterAbortsWithStatus1(@TempDir Path dir) throws Exception
  {
    Process p = testApp(dir.toFile(), "Type=AuxFrontEndExample\nName=Aux\nDigitizerId=aux1\nNDigitizerChannels=2\n");
    File out = new File(dir.toFile(), "out.txt");
    for (int i = 0; i < 300 && !new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("Modules created"); i++)
      Thread.sleep(100);
    Thread.sleep(2000);
    p.getOutputStream().write('\n');
    p.getOutputStream().flush();
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    if (!ended)
      p.destroyForcibly();
    String s = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
    assertTrue(ended, s);
    assertTrue(s.contains("Test Aborted by User!"), s);
    assertEquals(1, p.exitValue(), s);
  }
}
