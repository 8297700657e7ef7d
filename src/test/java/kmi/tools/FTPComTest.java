/*
 * Runs FTPCom against a local Apache FtpServer started on a free port for each test. Checks a
 * binary upload and download round trip, and the return codes for a missing remote file and a
 * refused login.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Against Apache FtpServer on 127.0.0.1. */
@Timeout(60)
class FTPComTest
{
  @TempDir
  Path dir;
  private FtpServer server;
  private int port;

  @BeforeEach
  void start() throws Exception
  {
    // Makes the "outjar" directory under the user's home, which the transfers name as their remote
    // directory.
    Path home = Files.createDirectories(dir.resolve("home/outjar"));
    server = FtpTestServer.create(home.getParent(), 0);
    server.start();
    // The server was asked for port 0, so the port it actually bound is read from its "default"
    // listener.
    port = ((DefaultFtpServer)server).getListener("default").getPort();
  }

  @AfterEach
  void stop()
  {
    server.stop();
  }

  private FTPCom ftp()
  {
    FTPCom ftp = new FTPCom("127.0.0.1");
    // _port is set before any call so that FTPCom connects to the test server.
    ftp._port = port;
    return ftp;
  }

  @Test
  void putThenGetRoundTrip() throws Exception
  {
    byte[] data = new byte[70000];
    // Multiplying by 31 makes each byte differ from the bytes next to it, so a reordered or
    // dropped block shows up in the comparison.
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)(i * 31);
    File local = dir.resolve("config.jar").toFile();
    Files.write(local.toPath(), data);
    assertTrue(ftp().putBinaryFile(local.getPath(), "ftpconfig.jar", "outjar", "unit", "pw", 10, false));
    assertArrayEquals(data, Files.readAllBytes(dir.resolve("home/outjar/ftpconfig.jar")));

    File back = dir.resolve("back.jar").toFile();
    // getBinaryFile returns 1 on success.
    assertEquals(1, ftp().getBinaryFile("ftpconfig.jar", back.getPath(), "outjar", "unit", "pw", 10));
    assertArrayEquals(data, Files.readAllBytes(back.toPath()));
  }

  /** A missing file gives 0, a refused login -1; an earlier local copy stays as it was. */
  @Test
  void missingFileAndBadLogin() throws Exception
  {
    File local = dir.resolve("smartsregistration.cfg").toFile();
    Files.write(local.toPath(), "old".getBytes());
    // A remote file that does not exist gives 0.
    assertEquals(0, ftp().getAsciiFile("smartsregistration.cfg", local.getPath(), "outjar", "unit", "pw", 10));
    FTPCom ftp = ftp();
    // The empty directory and wrong password give -1. quit() then ends the session.
    assertEquals(-1, ftp.getAsciiFile("smartsregistration.cfg", local.getPath(), "", "unit", "wrong", 10));
    ftp.quit();
    assertEquals("old", new String(Files.readAllBytes(local.toPath())));
    // The earlier content is still there, and no ".part" file is left beside it.
    assertFalse(new File(local.getPath() + ".part").exists());
  }
}
