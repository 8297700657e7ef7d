/*
 * Checks SimpleSocket in client and server mode. A TCPServer provider echoes one line and hangs
 * up, and a client polling available() must see the close as an IOException. A SimpleSocket built
 * on a ServerSocket must accept a new caller with each connect(), while disconnect() leaves the
 * listener open.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class SimpleSocketTest
{
  /** TCPServer hands each connection over; the provider echoes one line and then hangs up. */
  @Test
  void tcpServerEchoAndPeerClose() throws Exception
  {
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    // The port number of a socket just closed is used as a free port for the TCPServer.
    probe.close();
    Thread t = new Thread(new TCPServer(new TCPServiceProvider()
    {
      public void provideService(final SimpleSocket s)
      {
        new Thread()
        {
          public void run()
          {
            try
            {
              InputStream in = s.getInputStream();
              int c;
              // Echoes bytes until a newline or end of stream, then sends the newline and
              // disconnects, which closes the connection on the client.
              while ((c = in.read()) >= 0 && c != '\n')
                s.getOutputStream().write(c);
              s.getOutputStream().write('\n');
            }
            catch (IOException ex)
            {
            }
            s.disconnect();
          }
        }.start();
      }
    }, port));
    // A daemon thread, so the server does not keep the JVM running after the tests end.
    t.setDaemon(true);
    t.start();

    SimpleSocket client = new SimpleSocket("127.0.0.1", port);
    // Making a SimpleSocket does not connect it. connect() has to be called.
    assertFalse(client.isConnected());
    for (int i = 0; !client.isConnected(); i++)
    {
      try
      {
        client.connect();
      }
      catch (IOException ex)
      {
        // The server thread may not be listening yet, so connect() is retried every 100 ms, about
        // 5 s in all, before the error is passed on.
        if (i > 50) throw ex;
        Thread.sleep(100);
      }
    }
    client.getOutputStream().write("hello\n".getBytes());
    InputStream in = client.getInputStream();
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) != '\n')
      sb.append((char)c);
    assertEquals("hello", sb.toString());
    assertTrue(client.isConnected());
    // A caller polling available() learns of the close without reading.
    IOException closed = null;
    for (int i = 0; closed == null && i < 100; i++)
    {
      try
      {
        // While the peer is open, available() returns 0. After the server disconnects it throws
        // IOException, which ends this loop.
        assertEquals(0, in.available());
        Thread.sleep(50);
      }
      catch (IOException ex)
      {
        closed = ex;
      }
    }
    assertNotNull(closed);
    // After that exception, isConnected() reports false.
    assertFalse(client.isConnected());
    client.disconnect();
  }

  /** Server mode: each connect() takes the next caller, and disconnect() leaves the listener open. */
  @Test
  void serverModeReconnects() throws Exception
  {
    ServerSocket ss = new ServerSocket(0);
    SimpleSocket server = new SimpleSocket(ss);
    for (int i = 0; i < 2; i++)
    {
      SimpleSocket client = new SimpleSocket("127.0.0.1", ss.getLocalPort());
      client.connect();
      // connect() in server mode accepts the client waiting on the listener.
      server.connect();
      assertEquals("127.0.0.1", server.getRemoteAddressString());
      OutputStream out = server.getOutputStream();
      out.write('A' + i);
      // Waits for the byte to arrive, so the read that follows has data.
      while (client.getInputStream().available() == 0)
        Thread.sleep(10);
      assertEquals('A' + i, client.getInputStream().read());
      client.quit();
      // The client quit, so the server's read reaches end of stream and returns -1.
      assertEquals(-1, server.getInputStream().read());
      // This closes only the accepted connection. The next pass accepts a new client on the same
      // listener.
      server.disconnect();
    }
    ss.close();
  }
}
