/*
 * Checks how RS232Com matches modem replies, by playing the modem on one end of a socat pty pair
 * while a Probe module holds the other end. Probe's conversation sends "AT", waits for OK, sends
 * the dial command, waits for CONNECT, and then waits for a reply that never comes. It reports
 * every outcome as one line on the shared results queue. The test must see "started" before it
 * broadcasts the NOTIFY, and it must answer each command only after reading it.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RS232Com's modem conversation rules, through a NOTIFY queued and delivered on a socat pty pair. */
class ModemReplyTest
{
  /**
   * Shared between the module's thread and the test: first "started", then the single summary line
   * or an exception text.
   */
  static final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();

  public static class Probe extends RS232Com
  {
    protected byte[] doMsgFormat(Parameters p)
    {
      // The message is the NOTIFY's Argv1, so "ATDT555" in the test; an absent Argv1 gives an
      // empty array.
      return p.getValue("Argv1", "").getBytes();
    }

    protected boolean onSessionUnavailable()
    {
      return true;
    }

    protected void threadLoopStartup()
    {
      results.add("started");
    }

    protected boolean doConversation(byte[] msg)
    {
      byte[] buf = new byte[16];
      try
      {
        writeModemCommand("AT".getBytes(), 2);
        // The test delivers "ok" in lower case and in two writes 300 ms apart, so true here means
        // the match ignores case and spans reads.
        boolean ok = replyContains("OK", 3000, buf);
        writeModemCommand(msg, msg.length);
        boolean connect = replyContains("CONNECT", 3000, buf);
        // After the CONNECT match the buffer holds the last 16 bytes read: "ONNECT 2400\r\nID=" is
        // exactly 6+1+4+2+3 = 16 bytes, and trim leaves it unchanged.
        String left = new String(buf).trim();
        // The start time is taken so the report can show that the missing reply waited its full
        // 500 ms before giving false.
        long t = System.currentTimeMillis();
        boolean none = replyContains("PAGER ID", 500, buf);
        results.add(ok + " " + connect + " " + left + " " + none + " " + (System.currentTimeMillis() - t >= 500));
      }
      catch (Exception ex)
      {
        // An exception becomes the reported line, so the assertion fails with its text instead of
        // timing out.
        results.add(ex.toString());
      }
      return true;
    }
  }

  @Test
  void repliesAreMatchedAcrossReadsAndCaseAndTimeOut(@TempDir Path dir) throws Exception
  {
    File a = new File(dir.toFile(), "a"), b = new File(dir.toFile(), "b");
    // raw and echo=0 make bytes pass unchanged and keep the commands from being echoed back to the
    // module.
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
    try
    {
      // Waits up to 5 s (50 × 100 ms) for socat to create both links.
      for (int i = 0; i < 50 && !(a.exists() && b.exists()); i++)
        Thread.sleep(100);
      // The module opens end b; the test talks on end a.
      TestStation.start(dir.toFile(), "Class=kmi.smarts.lib.ModemReplyTest$Probe\nName=ModemProbe\nPortName="
        + b.getCanonicalPath() + "\n");
      assertEquals("started", results.poll(10, TimeUnit.SECONDS));
      Parameters p = new Parameters();
      p.setValue("Argc", "2");
      p.setValue("Argv0", "NOTIFY");
      p.setValue("Argv1", "ATDT555");
      // The NOTIFY is what starts Probe's conversation, with Argv1 as the message.
      SMARTSModule.broadcast(p);

      InputStream in = new FileInputStream(a.getCanonicalPath());
      OutputStream out = new FileOutputStream(a.getCanonicalPath());
      // Commands end in a carriage return, which readLine stops at and keeps.
      assertEquals("AT\r", readLine(in));
      out.write("\r\no".getBytes());
      out.flush();
      Thread.sleep(300);
      out.write("k\r\n".getBytes());
      out.flush();
      assertEquals("ATDT555\r", readLine(in));
      // a long line first: only the last 16 bytes stay in the buffer
      out.write("\r\nRINGING RINGING RINGING\r\nCONNECT 2400\r\nID=".getBytes());
      out.flush();
      // Order of the fields: OK seen, CONNECT seen, buffer tail, PAGER ID seen, and whether at
      // least 500 ms passed.
      assertEquals("true true ONNECT 2400\r\nID= false true", results.poll(10, TimeUnit.SECONDS));
      in.close();
      out.close();
    }
    finally
    {
      // Runs even when an assertion fails, so the module quits and the socat process is killed.
      TestStation.quit("ModemProbe");
      socat.destroy();
    }
  }

  /**
   * Reads single bytes up to and including '\r', or to end of stream; each byte becomes one char,
   * so only ASCII comes back intact.
   */
  static String readLine(InputStream in) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = in.read()) >= 0)
    {
      sb.append((char)c);
      if (c == '\r')
        break;
    }
    return sb.toString();
  }
}
