/*
 * Runs a station as a child process through StationRun and checks two senders of files named in a
 * queue file: an e-mail sender against a GreenMail SMTP server and an SCP sender against an
 * in-process MINA SSHD server. Each test writes its data files and queue file into a temporary
 * folder, starts the station with a layout holding an NMSQueueMonitor block and a sender block,
 * and polls the folder or server for the result. The station is stopped in a finally block, so a
 * failed assertion leaves no child process running.
 */
package kmi.smarts.module;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.Vector;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files off the unit, each through a station run as SMARTSApp in its own folder: the queue file
 * read by NMSQueueMonitor becomes NewFile broadcasts for the senders.
 */
class ShipStationTest
{
  /**
   * Content shared by both tests: the SCP test compares the received file with it byte for byte,
   * and the mail test compares its encoded form.
   */
  static final String QUAKE = "Seismic event T16, 2026-12-17 03:51:30 UTC, M4.2 quake\n";

  /** The file mailer's disk queue outlives a restart; the mail carries the file UU-encoded. */
  @Test
  @Timeout(120)
  void queuedFileIsMailedUUEncodedAfterARestart(@TempDir Path tmp) throws Exception
  {
    File dir = tmp.toFile();
    StationRun.write(new File(dir, "quake.evt"), QUAKE);
    // skip.dat is queued as well, but FileExtensions=evt leaves it out, so exactly one message,
    // carrying quake.evt, is expected later.
    StationRun.write(new File(dir, "skip.dat"), "not sent");
    // The queue file lists absolute paths, one per line.
    StationRun.write(new File(dir, "queue.txt"), new File(dir, "quake.evt") + "\n" + new File(dir, "skip.dat") + "\n");
    // Takes a free port and releases it at once: nothing listens there during the first run, so
    // every send fails and the file must stay queued; GreenMail binds this same port later.
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();
    // A blank line separates the two module blocks. RetryDelaySec=1, MaxDelaySec=2 and
    // RetryCount=1000 keep the sender retrying fast for the whole test. ^Place^ is filled from the
    // Place key, and ^Nowhere^, which has no key, comes out as N/A in the body checked below.
    String layout = "Type=NMSQueueMonitor\nName=NMSQ\nNMSQueueFile=queue.txt\nScanFrequency=0.05\n\n"
      + "Type=EMailFileSender\nName=FileMail\nMailHost=127.0.0.1\nPort=" + port + "\nRetryDelaySec=1\n"
      + "MaxDelaySec=2\nRetryCount=1000\nFromUser=t16@example.org\nToUser=ops@example.org\nSubject=File\n"
      + "FileExtensions=evt\nMessage=Event at ^Place^ ^Nowhere^\nPlace=Hut 9\n";

    // no mail server: the file is queued on disk and the queue file is gone
    Process p = StationRun.start(dir, layout);
    File queued = new File(dir, "FileMailQueue.dat");
    // Both signs are needed: the monitor has consumed and removed queue.txt, and the mailer has
    // written its disk queue.
    assertTrue(StationRun.waitFor(() -> !new File(dir, "queue.txt").exists() && queued.length() > 0, 60));
    StationRun.stop(p);
    // After the stop, the disk queue still names the event file, which is what the second run must
    // send.
    assertTrue(new String(Files.readAllBytes(queued.toPath())).contains("quake.evt"));

    GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    p = StationRun.start(dir, layout);
    try
    {
      assertTrue(mail.waitForIncomingEmail(40000, 1));
      String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
      // Body order: the filled-in message line, then the uuencode header with mode 666 and the
      // file name, then the encoded lines, all with CRLF line ends; only the start is compared.
      assertTrue(body.startsWith("Event at Hut 9 N/A\r\nbegin 666 quake.evt\r\n"
        + "M4V5I<VUI8R!E=F5N=\"!4,38L(#(P,C8M,3(M,3<@,#,Z-3$Z,S @551#+\"!-\r\n"
        + "*-\"XR('%U86ME\"@"), body);
      // A uuencoded body ends with a backtick line (a zero-length line), then end.
      assertTrue(body.endsWith("\r\n`\r\nend"), body);
      // Waits longer than MaxDelaySec after the first delivery, so that a second send of the same
      // file would show up as a second message.
      Thread.sleep(3000);
      assertEquals(1, mail.getReceivedMessages().length);
    }
    finally
    {
      StationRun.stop(p);
      mail.stop();
    }
  }

  /**
   * SCPSender puts the file at BaseDir/Prefix+name with its Permissions (as the server is told
   * them; MINA SSHD does not apply them) and logs it. Port 22 is the code's: needs root.
   */
  @Test
  @Timeout(90)
  void fileIsCopiedWithItsModeAndLogged(@TempDir Path tmp) throws Exception
  {
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(22);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
    // Accepts only unit/pw, the User and Password in the station's layout below.
    sshd.setPasswordAuthenticator((user, pass, session) -> "unit".equals(user) && "pw".equals(pass));
    ScpCommandFactory scp = new ScpCommandFactory();
    // Vector is synchronized: the listener adds entries on a server thread while the test thread
    // reads them.
    Vector<String> modes = new Vector<String>();
    scp.addEventListener(new ScpTransferEventListener()
    {
      public void startFileEvent(Session s, FileOperation op, Path file, long length, Set<PosixFilePermission> perms)
      {
        // PosixFilePermissions.toString gives the nine-character rwx form, so mode 0640 reads
        // rw-r-----.
        modes.add(file.getFileName() + " " + PosixFilePermissions.toString(perms));
      }
    });
    sshd.setCommandFactory(scp);
    // The server root is the parent of incoming, so the layout's BaseDir=incoming maps to
    // root/incoming.
    Path root = Files.createDirectories(tmp.resolve("root/incoming")).getParent();
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
    try
    {
      sshd.start();
    }
    catch (IOException e)
    {
      // If the bind fails, the test is reported as skipped, not as failed.
      assumeTrue(false, "port 22: " + e);
    }
    File dir = tmp.resolve("station").toFile();
    dir.mkdirs();
    StationRun.write(new File(dir, "quake.evt"), QUAKE);
    StationRun.write(new File(dir, "queue.txt"), new File(dir, "quake.evt") + "\n");
    Process p = StationRun.start(dir, "Type=NMSQueueMonitor\nName=NMSQ\nNMSQueueFile=queue.txt\nScanFrequency=0.05\n\n"
      + "Type=SCPSender\nName=SCP\nHost=127.0.0.1\nUser=unit\nPassword=pw\nBaseDir=incoming\nPrefix=T16_\n"
      + "Permissions=0640\n");
    try
    {
      // Expected remote path: BaseDir, then Prefix T16_ joined to the file name.
      Path got = root.resolve("incoming/T16_quake.evt");
      assertTrue(StationRun.waitFor(() -> Files.exists(got) && new File(dir, "SCPLog.txt").length() > 0, 60));
      assertEquals(QUAKE, new String(Files.readAllBytes(got)));
      // Exactly one transfer was started, announced with 0640.
      assertEquals("[T16_quake.evt rw-r-----]", modes.toString());
      assertTrue(new String(Files.readAllBytes(new File(dir, "SCPLog.txt").toPath())).contains("SCP succeeded for: "));
    }
    finally
    {
      StationRun.stop(p);
      sshd.stop(true);
    }
  }
}
