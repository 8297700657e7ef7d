package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs over a pseudo-terminal pair made by socat (skipped where socat is not installed). */
@Timeout(30)
class SimpleSerialPortTest
{
  @Test
  void transferOverPtyPairAndCloseEndsBlockedRead(@TempDir Path dir) throws Exception
  {
    Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
    File a = dir.resolve("ttyA").toFile();
    File b = dir.resolve("ttyB").toFile();
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
      .redirectErrorStream(true).start();
    try
    {
      for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++)
        Thread.sleep(100);
      SimpleSerialPort pa = new SimpleSerialPort(a.getPath(), 9600, "8o1n");
      final SimpleSerialPort pb = new SimpleSerialPort(b.getPath(), 9600, "8N1N");
      pa.connect();
      pb.connect();
      assertTrue(pa.isConnected());
      pa.getOutputStream().write(new byte[] {0x10, (byte)0x8E, 0x03});
      InputStream in = pb.getInputStream();
      assertEquals(0x10, in.read());
      assertEquals(0x8E, in.read());
      assertEquals(0x03, in.read());

      // A reader waiting with nothing to come is ended by disconnect() from another thread.
      final int[] got = {0};
      Thread reader = new Thread()
      {
        public void run()
        {
          try
          {
            got[0] = pb.getInputStream().read();
          }
          catch (Exception ex)
          {
            got[0] = -2;
          }
        }
      };
      reader.start();
      Thread.sleep(500);
      assertTrue(reader.isAlive());
      pb.disconnect();
      reader.join(5000);
      assertFalse(reader.isAlive());
      assertEquals(-1, got[0]);
      assertFalse(pb.isConnected());
      pa.disconnect();
    }
    finally
    {
      socat.destroy();
    }
  }
}
