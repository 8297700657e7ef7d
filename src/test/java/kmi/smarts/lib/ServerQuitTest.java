/*
 * Starts an HTTPServ and an RBServer on ports found free, checks that both ports are taken while
 * the modules run, then quits the modules. It then checks that each port can be bound again within
 * 5 s.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server module that quits frees its TCP port, so the module can be created again on it. */
class ServerQuitTest
{
  /**
   * Asks the system for an ephemeral port and releases it; another process may take it before the
   * module binds it.
   */
  static int freePort() throws IOException
  {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /**
   * Tries a bind up to tries times, 100 ms apart; a bind that succeeds is closed at once and gives
   * true.
   */
  static boolean canBind(int port, int tries) throws InterruptedException
  {
    for (int i = 0; i < tries; i++)
    {
      try
      {
        new ServerSocket(port).close();
        return true;
      }
      catch (IOException e)
      {
        Thread.sleep(100);
      }
    }
    return false;
  }

  @Test
  void httpServAndRBServerFreeTheirPorts(@TempDir Path dir) throws Exception
  {
    int http = freePort(), rb = freePort();
    TestStation.start(dir.toFile(), "Type=HTTPServ\nName=QuitHttp\nTCPPort=" + http + "\n\n"
      + "Type=RBServer\nName=QuitRB\nPort=" + rb + "\nRingSize=100000\n");
    // One try each: both ports must be held by the running modules.
    assertTrue(!canBind(http, 1) && !canBind(rb, 1));
    TestStation.quit("QuitHttp", "QuitRB");
    // Up to 50 tries, so each module has 5 s to close its socket after the quit request.
    assertTrue(canBind(http, 50), "HTTPServ port");
    assertTrue(canBind(rb, 50), "RBServer port");
  }
}
