package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModuleFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command console as the configuration tool logs in to it. */
class SMARTSConsoleTest
{
  static int port;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception
  {
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    File lo = new File(dir.toFile(), "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write("Type=SMARTSConsole\nName=Console\nTCPPort=" + port + "\nPassword=pw14\n");
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
    RuntimeParams.appendParam("HostServices", "StatusServ:9007");
    RuntimeParams.appendParam("HostServices", "TelemetryTee:5000");
  }

  /** Reads what arrives until the text contains until (or the stream ends). */
  static String read(InputStream in, String until) throws Exception
  {
    StringBuilder b = new StringBuilder();
    int c;
    while (b.indexOf(until) < 0 && (c = in.read()) >= 0)
      b.append((char)c);
    return b.toString();
  }

  static Socket connect() throws Exception
  {
    for (int i = 0; ; i++)
    {
      try
      {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        return s;
      }
      catch (java.net.ConnectException e)
      {
        if (i == 50)
          throw e;
        Thread.sleep(100);
      }
    }
  }

  @Test
  void answersBasedirAndHostServicesAfterLogin() throws Exception
  {
    Socket s = connect();
    InputStream in = s.getInputStream();
    OutputStream out = s.getOutputStream();
    assertFalse(read(in, "Password: ").contains(">"));
    out.write("pw14\n".getBytes());
    read(in, ">");
    out.write("ECHO ON\nBASEDIR\n".getBytes());
    String r = read(in, "BASEDIR");
    r = read(in, "\n");
    r = read(in, "\n");
    assertEquals(System.getProperty("user.dir"), r.trim());
    out.write("HOSTSERVICES\n".getBytes());
    read(in, "HOSTSERVICES");
    read(in, "\n");
    assertEquals("StatusServ:9007 TelemetryTee:5000", read(in, "\n").trim());
    s.close();
  }

  @Test
  void wrongPasswordIsRefused() throws Exception
  {
    Socket s = connect();
    InputStream in = s.getInputStream();
    read(in, "Password: ");
    s.getOutputStream().write("guess\nBASEDIR\n".getBytes());
    String r = read(in, "\u0000");
    assertTrue(r.contains("refused"), r);
    assertFalse(r.contains(System.getProperty("user.dir")), r);
    s.close();
  }
}
