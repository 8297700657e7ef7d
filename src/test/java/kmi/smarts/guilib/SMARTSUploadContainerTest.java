/*
 * Starts an embedded FTP server over a temp folder, fills the upload container's file, user and
 * password fields, and presses its upload button as a user would. It then checks that the bytes
 * arrived in the server's injar folder and that the status line names the file. The server is
 * stopped in finally so that later tests can bind port 21 again.
 */
package kmi.smarts.guilib;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import kmi.tools.FtpTestServer;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload applet's content puts the chosen file into BaseDir through FTPCom (FtpServer on 127.0.0.1:21). */
class SMARTSUploadContainerTest
{
  @TempDir
  Path dir;

  /**
   * Any start failure, such as the port being still bound, becomes false so that the caller's loop
   * can retry instead of throwing.
   */
  static boolean started(FtpServer server)
  {
    try
    {
      server.start();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Test
  void uploadsTheChosenFileIntoBaseDir() throws Exception
  {
    Path home = Files.createDirectories(dir.resolve("home/injar"));
    FtpServer server = FtpTestServer.create(home.getParent(), 21);
    // port 21 may be held for a while by another test: wait up to 30 s for it
    for (int i = 0; !started(server); i++)
    {
      // After 30 failed tries the test is skipped rather than failed, because a busy port says
      // nothing about the uploader.
      assumeTrue(i < 30, "port 21 busy");
      Thread.sleep(1000);
    }
    try
    {
      Path f = dir.resolve("ftpupdate.jar");
      // The zero and 0xFF bytes make the byte-for-byte comparison below fail if the transfer
      // altered any byte.
      Files.write(f, new byte[] { 1, 2, 3, 0, (byte)255 });
      SMARTSUploadContainer c = new SMARTSUploadContainer("127.0.0.1", "injar", null, null, null, "true");
      c.init();
      c._file.setText(f.toString());
      c._user.setText("unit");
      c._pass.setText("pw");
      c._upload.doClick();
      assertArrayEquals(Files.readAllBytes(f), Files.readAllBytes(home.resolve("ftpupdate.jar")));
      assertEquals("Uploaded ftpupdate.jar", c._status.getText());
    }
    finally
    {
      server.stop();
    }
  }
}
