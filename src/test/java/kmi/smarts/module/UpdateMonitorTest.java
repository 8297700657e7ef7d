/*
 * Drives a whole update cycle of a station. An FTP server on loopback serves a jar holding a
 * layout and site.cfg; the station runs in its own folder through StationRun, and the test waits
 * for the process to end by itself. After the exit, the station folder and the FTP home are
 * checked for the applied config, the save list, the outgoing jar, the uploaded status file and
 * the timestamp in persistent.cfg.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import kmi.tools.FtpTestServer;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A station with UpdateMonitor pulls config_T16.jar from an Apache FtpServer on 127.0.0.1:21 (the
 * code's fixed port: needs root), applies it to config/, keeps a saved copy, uploads its status
 * file and restarts (the process ends with status 0).
 */
class UpdateMonitorTest
{
  @Test
  @Timeout(180)
  void ftpConfigJarIsAppliedThenTheStationRestarts(@TempDir Path tmp) throws Exception
  {
    // The jar carries this same layout, so the configuration applied still holds the
    // UpdateMonitor.
    String layout = "Type=UpdateMonitor\nName=Update\nHost=127.0.0.1\nUser=unit\nPassword=pw\nPassiveMode=true\n";
    Path home = Files.createDirectories(tmp.resolve("ftp"));
    // The name config_T16.jar matches SMARTSId=T16, which StationRun writes to hardware.cfg.
    JarOutputStream j = new JarOutputStream(new FileOutputStream(home.resolve("config_T16.jar").toFile()));
    j.putNextEntry(new JarEntry("layout.cfg"));
    j.write(layout.getBytes());
    j.putNextEntry(new JarEntry("site.cfg"));
    j.write("PreEventSec=42\n".getBytes());
    j.close();

    FtpServer server = FtpTestServer.create(home, 21);
    try
    {
      server.start();
    }
    catch (Exception e)
    {
      // If the bind fails, the test is reported as skipped, not as failed.
      assumeTrue(false, "port 21: " + e);
    }
    File dir = tmp.resolve("station").toFile();
    // Created before the start; the checks below expect config.jar in outjar and no ftpconfig.jar
    // left in injar.
    new File(dir, "injar").mkdirs();
    new File(dir, "outjar").mkdirs();
    Process p = StationRun.start(dir, layout);
    try
    {
      // The 150 s bound sits inside the 180 s test timeout; running into it means the station
      // never ended.
      assertTrue(p.waitFor(150, TimeUnit.SECONDS), "no restart");
      assertEquals(0, p.exitValue(), StationRun.output(dir));
      assertEquals("PreEventSec=42\n", new String(Files.readAllBytes(dir.toPath().resolve("config/site.cfg"))));
      // One line in the save list: exactly one saved copy.
      assertEquals(1, Files.readAllLines(dir.toPath().resolve("save/config_save.list")).size());
      assertTrue(new File(dir, "outjar/config.jar").length() > 0);
      assertFalse(new File(dir, "injar/ftpconfig.jar").exists());
      assertTrue(new String(Files.readAllBytes(home.resolve("stat_T16.txt"))).startsWith("Station: T16"));
      assertTrue(new String(Files.readAllBytes(dir.toPath().resolve("config/persistent.cfg"))).contains("Update.ConfigTimeStamp="));
    }
    finally
    {
      // Destroys the process in case it is still running after a failed wait.
      p.destroy();
      server.stop();
    }
  }
}
