package kmi.smarts.module;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * A station (SMARTSApp) run as a child process in a folder of its own, so that its working files
 * (queues, logs, config/) land there, and its user.home too (SCPCom's .ssh/known_hosts); stubs/
 * comes first on its PATH.
 */
class StationRun
{
  static Process start(File dir, String layout) throws IOException
  {
    new File(dir, "config").mkdirs();
    write(new File(dir, "config/layout.cfg"), layout);
    write(new File(dir, "config/hardware.cfg"), "SMARTSId=T16\nNChannels=3\n");
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Duser.home=" + dir.getAbsolutePath(), "-cp",
      System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
      "kmi.smarts.app.SMARTSApp");
    pb.directory(dir);
    pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    pb.redirectErrorStream(true);
    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt")));
    return pb.start();
  }

  static void write(File f, String text) throws IOException
  {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  /** Polls cond every 200 ms for up to seconds; true once it holds. */
  static boolean waitFor(BooleanSupplier cond, int seconds) throws InterruptedException
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!cond.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        return false;
      Thread.sleep(200);
    }
    return true;
  }

  /** The station's console output, for failure messages. */
  static String output(File dir)
  {
    try
    {
      return new String(java.nio.file.Files.readAllBytes(new File(dir, "out.txt").toPath()));
    }
    catch (IOException e)
    {
      return e.toString();
    }
  }

  /** SIGTERM (the station's shutdown hook runs), bounded wait. */
  static void stop(Process p) throws InterruptedException
  {
    p.destroy();
    p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
  }
}
