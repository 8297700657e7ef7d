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
 * the station down.
 */
class StationTest
{
  @Test
  void testAppPassesAndLayoutWritesSamples(@TempDir Path dir) throws Exception
  {
    File cfg = new File(dir.toFile(), "config");
    cfg.mkdir();
    FileWriter w = new FileWriter(new File(cfg, "layout.cfg"));
    w.write("Type=SampleGenerator\nName=Gen\nSubscribe=BeginTest\nChannelNumber=1\nDigitizerId=t1\n"
      + "DurationSec=4\nAccelerate=true\nSPS=50\nPeak=1000\n\n"
      + "Type=TextSampleArchiver\nName=Arch\nSubscribe=Gen\nOutputDir=./\n");
    w.close();
    String cp = new File(SMARTSTestApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", cp, "kmi.smarts.app.SMARTSTestApp");
    pb.directory(dir.toFile());
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(dir.toFile(), "out.txt"));
    Process p = pb.start(); // stdin stays open: a key press would abort the test app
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
}
