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

  @BeforeEach
  void start() throws Exception
  {
    root = Files.createDirectories(dir.resolve("root/injar"));
    root = root.getParent();
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
    sshd.setPasswordAuthenticator((user, pass, session) -> "unit".equals(user) && "pw".equals(pass));
    sshd.setCommandFactory(new ScpCommandFactory());
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
    sshd.start();
  }

  @AfterEach
  void stop() throws Exception
  {
    sshd.stop(true);
  }

  @Test
  void putThenGet() throws Exception
  {
    byte[] data = new byte[50000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)(i * 7);
    Path local = dir.resolve("config.jar");
    Files.write(local, data);
    assertEquals(0, SCPCom.put(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", local.toString(), "injar", "ftpconfig.jar", "0644"));
    assertArrayEquals(data, Files.readAllBytes(root.resolve("injar/ftpconfig.jar")));

    Path into = Files.createDirectories(dir.resolve("into"));
    assertEquals(0, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", "injar/ftpconfig.jar", into.toString()));
    assertArrayEquals(data, Files.readAllBytes(into.resolve("ftpconfig.jar")));
  }

  /** 1 no server, 2 wrong password, 3 no such remote file (and no local file left). */
  @Test
  void failureCodes() throws Exception
  {
    ServerSocket probe = new ServerSocket(0);
    int closed = probe.getLocalPort();
    probe.close();
    String into = dir.toString();
    assertEquals(1, SCPCom.get(5000, "127.0.0.1", closed, "unit", "pw", "x", into));
    assertEquals(2, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "bad", "x", into));
    assertEquals(3, SCPCom.get(10000, "127.0.0.1", sshd.getPort(), "unit", "pw", "injar/none.jar", into));
    assertFalse(Files.exists(dir.resolve("none.jar")));
  }
}
