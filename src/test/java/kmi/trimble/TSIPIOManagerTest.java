/*
 * Runs TSIPIOManager over a socat pseudo-terminal pair, with the test playing the receiver through
 * SimpleSerialPort on the other end. Checks that sendExpect matches the reply. Then checks that a
 * reader blocked waiting for a packet is released by cleanup() with an end-of-stream IOException.
 * The socat process is always destroyed in finally.
 */
package kmi.trimble;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import kmi.tools.SimpleSerialPort;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * TSIP over SimpleSerialPort on a socat pseudo-terminal pair, the test playing the receiver
 * (skipped where socat is not installed).
 */
@Timeout(30)
class TSIPIOManagerTest
{
  @Test
  void requestReplyThenCleanupEndsBlockedRead(@TempDir Path dir) throws Exception
  {
    Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
    File a = dir.resolve("gps").toFile();
    File b = dir.resolve("rx").toFile();
    // socat links two raw pseudo-terminals with echo off, at the paths a and b, so bytes pass
    // through unchanged.
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
      .redirectErrorStream(true).start();
    try
    {
      // socat creates the links after it starts, so the test waits up to 5 s for both paths to
      // exist.
      for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++)
        Thread.sleep(100);
      final SimpleSerialPort gps = new SimpleSerialPort(b.getPath(), 9600, "8o1n");
      gps.connect();
      Thread receiver = new Thread()
      {
        public void run()
        {
          try
          {
            InputStream in = gps.getInputStream();
            int prev = 0;
            // Reads bytes until DLE (0x10) followed by ETX (0x03), which ends a TSIP packet, then
            // sends a framed 0x8F 0x4A 0x01 reply.
            for (int c = in.read(); !(prev == 0x10 && c == 0x03); c = in.read())
              prev = c;
            gps.getOutputStream().write(new byte[] {0x10, (byte)0x8F, 0x4A, 0x01, 0x10, 0x03});
          }
          catch (IOException ex)
          {
          }
        }
      };
      receiver.start();
      final TSIPIOManager m = new TSIPIOManager(a.getPath(), 9600, "8o1n")
      {
        // Overridden to return null, since this test sends no time packets.
        public TSIPPacket getNextPPSTime(int retries)
        {
          return null;
        }
      };
      // Sends a 0x8E packet and waits for packet 0x8F with subcode 0x4A. A return of 0 means the
      // receiver's reply matched.
      assertEquals(0, m.sendExpect(new TSIPPacket(0x8E, new byte[] {0x4A, 0x01}), 0x8F, 0x4A));

      // Nothing more comes: a reader waits until cleanup() closes the port.
      final Exception[] ended = {null};
      Thread reader = new Thread()
      {
        public void run()
        {
          try
          {
            new TSIPPacket(m.getInputStream());
          }
          catch (IOException ex)
          {
            ended[0] = ex;
          }
        }
      };
      reader.start();
      Thread.sleep(500);
      // After 500 ms the reader is still blocked, so the read waits for data rather than returning
      // at once.
      assertTrue(reader.isAlive());
      // Closing the port is what ends the blocked read. The reader must then finish within the 5 s
      // join.
      m.cleanup();
      reader.join(5000);
      assertFalse(reader.isAlive());
      // The read ends with IOException "End of input stream."
      assertEquals("End of input stream.", ended[0].getMessage());
      gps.disconnect();
    }
    finally
    {
      // Destroying socat in finally removes the pseudo-terminals even when an assertion fails.
      socat.destroy();
    }
  }
}
