package kmi.trimble;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Assumptions;

/** Two linked pseudo-terminals made by socat, a and b, in place of a device cable (tests skip without socat). */
public class PtyPair implements AutoCloseable
{
  public final String a;
  public final String b;
  private final File _dir;
  private final Process _socat;

  public PtyPair() throws Exception
  {
    Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
    _dir = Files.createTempDirectory("pty").toFile();
    a = _dir + "/ttyA";
    b = _dir + "/ttyB";
    _socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
      .inheritIO().start();
    for (int i = 0; i < 50 && !(new File(a).exists() && new File(b).exists()); i++)
      Thread.sleep(100);
  }

  /** Runs a stand-in's main on a daemon thread. */
  public static void startStandIn(final Main main, final String... args)
  {
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          main.run(args);
        }
        catch (Exception e)
        {
          // the stand-in ends when the pty pair goes
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public interface Main
  {
    void run(String[] args) throws Exception;
  }

  public void close()
  {
    _socat.destroy();
    new File(a).delete();
    new File(b).delete();
    _dir.delete();
  }
}
