/*
 * Runs SCPCom put and get against an Apache MINA SSHD server with scp on 127.0.0.1. The server
 * uses password login and a virtual file system rooted at a temp directory. Checks a round trip,
 * the return codes 1, 2 and 3, and refusal once the host key at the same address has changed. Each
 * test points user.home into its temp directory, and stop() sets it back.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Against an Apache MINA SSHD server with scp on 127.0.0.1. */
@Timeout(60)
class SCPComTest
{
  @TempDir
  Path dir;
  private SshServer sshd;
  private Path root;
  private int port;
  private String home;

  @BeforeEach
  void start() throws Exception
  {
    root = Files.createDirectories(dir.resolve("root/injar"));
    // root becomes the parent of "injar", so remote paths such as "injar/ftpconfig.jar" resolve
    // under it.
    root = root.getParent();
    home = System.getProperty("user.home");
    // Anything kept under the home directory during the test stays in the temp directory. The
    // saved value is put back in stop().
    System.setProperty("user.home", dir.toString());
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // port is 0 at first, so the server takes any free port. changedHostKeyRefused sets port so
    // that a restart binds the same address again.
    sshd.setPort(port);
    // The key file is named after port. The first start uses "hostkey0" and a restart uses
    // "hostkey" plus the real port, so a new host key is generated.
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey" + port)));
    // Only user "unit" with password "pw" is accepted.
    sshd.setPasswordAuthenticator((user, pass, session) -> "unit".equals(user) && "pw".equals(pass));
    sshd.setCommandFactory(new ScpCommandFactory());
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
    sshd.start();
  }

  @AfterEach
  void stop() throws Exception
  {
    sshd.stop(true);
    System.setProperty("user.home", home);
  }

  @Test
  void putThenGet() throws Exception
  {
    byte[] data = new byte[50000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)(i * 7);
    Path local = dir.resolve("config.jar");
    Files.write(local, data);
    // put returns 0 on success. "0644" is the mode given for the remote file.
    assertEquals(0, SCPCom.put(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", local.toString(), "injar", "ftpconfig.jar", "0644"));
    assertArrayEquals(data, Files.readAllBytes(root.resolve("injar/ftpconfig.jar")));

    Path into = Files.createDirectories(dir.resolve("into"));
    // Getting into a directory stores the file under its remote name.
    assertEquals(0, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", "injar/ftpconfig.jar", into.toString()));
    assertArrayEquals(data, Files.readAllBytes(into.resolve("ftpconfig.jar")));
  }

  /** 1 no server, 2 wrong password, 3 no such remote file (and no local file left). */
  @Test
  void failureCodes() throws Exception
  {
    ServerSocket probe = new ServerSocket(0);
    int closed = probe.getLocalPort();
    // The port was free a moment ago and is now closed, so nothing should answer there. The
    // connection fails and the return code is 1.
    probe.close();
    String into = dir.toString();
    assertEquals(1, SCPCom.get(5000, "127.0.0.1", closed, "unit", "pw", "x", into));
    assertEquals(2, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "bad", "x", into));
    // A missing remote file gives 3 and leaves no local file.
    assertEquals(3, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", "injar/none.jar", into));
    assertFalse(Files.exists(dir.resolve("none.jar")));
  }

  /** The host key is learned on first use; the same address with another key then gives 1 and no file. */
  @Test
  void changedHostKeyRefused() throws Exception
  {
    Files.write(root.resolve("injar/config.jar"), new byte[] {1, 2, 3});
    Path into = Files.createDirectories(dir.resolve("into"));
    assertEquals(0, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", "injar/config.jar", into.toString()));
    Files.delete(into.resolve("config.jar"));
    // The address is kept before stop() and start() bring the server back on it with a new key.
    port = sshd.getPort();
    stop();
    start();
    // The key now differs from the one learned by the first get, so get returns 1 and writes no
    // file.
    assertEquals(1, SCPCom.get(10000, "127.0.0.1", port, "unit", "pw", "injar/config.jar", into.toString()));
    assertFalse(Files.exists(into.resolve("config.jar")));
  }
}
