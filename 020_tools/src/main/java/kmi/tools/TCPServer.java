package kmi.tools;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on a TCP port (run it on its own thread) and hands each accepted connection to the
 * service provider, on this thread. While the port can't be bound it retries every few seconds.
 */
public class TCPServer implements Runnable
{
  private static final int RETRY_MS = 5000;

  private TCPServiceProvider _provider = null;
  private int _port = 0;

  public TCPServer(TCPServiceProvider provider, int port)
  {
    _provider = provider;
    _port = port;
  }

  public void run()
  {
    ServerSocket ss = null;
    while (true)
    {
      try
      {
        if (ss == null)
          ss = new ServerSocket(_port);
        _provider.provideService(new SimpleSocket(ss.accept()));
      }
      catch (IOException ex)
      {
        UserMsg.error("TCPServer port " + _port + ": " + ex.getMessage());
        if (ss != null)
        {
          try
          {
            ss.close();
          }
          catch (IOException e)
          {
          }
          ss = null;
        }
        Misc.sleep(RETRY_MS);
      }
    }
  }
}
