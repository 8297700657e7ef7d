package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.UserMsg;

/**
 * The unit's telemetry tee, the service the live viewer (SMARTSVisionContainer) connects to.
 * It listens on Port (default 9010), registers as TelemetryTee:<port> in HostServices, and sends
 * every SMARTSData it subscribes to, to every connected client, as a stream of Java-serialized
 * SMARTSData objects. A client that cannot take data is dropped.
 */
public class TelemetryTee extends SMARTSModule
{
  private ServerSocket _server = null;
  private final Vector _clients = new Vector();

  protected void onCreate() throws SMARTSException
  {
    setReadyForShutdown();
    int port = getConfig().getInt("Port", 9010);
    try
    {
      _server = new ServerSocket(port);
    }
    catch (IOException e)
    {
      throw new SMARTSException(getName() + ": " + e);
    }
    RuntimeParams.appendParam("HostServices", getClassName() + ":" + _server.getLocalPort());
    Thread acceptor = new Thread(getName() + "Accept")
    {
      public void run()
      {
        acceptLoop();
      }
    };
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void acceptLoop()
  {
    while (!isQuit())
    {
      Socket s = null;
      try
      {
        s = _server.accept();
        s.setTcpNoDelay(true);
        _clients.add(new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream())));
      }
      catch (IOException e)
      {
        if (s != null)
        {
          try
          {
            s.close();
          }
          catch (IOException ce)
          {
          }
          continue;
        }
        if (!isQuit())
          UserMsg.error(getName() + ": " + e);
        return;
      }
    }
  }

  protected void onArrival(String src, SMARTSData data)
  {
    Object[] clients = _clients.toArray();
    for (int i = 0; i < clients.length; i++)
    {
      ObjectOutputStream out = (ObjectOutputStream)clients[i];
      try
      {
        out.writeObject(data);
        out.reset();
        out.flush();
      }
      catch (IOException e)
      {
        _clients.remove(out);
        try
        {
          out.close();
        }
        catch (IOException ce)
        {
        }
      }
    }
  }

  protected void onQuit()
  {
    try
    {
      _server.close();
    }
    catch (IOException e)
    {
    }
    Object[] clients = _clients.toArray();
    for (int i = 0; i < clients.length; i++)
    {
      try
      {
        ((ObjectOutputStream)clients[i]).close();
      }
      catch (IOException e)
      {
      }
    }
    _clients.clear();
  }

  public String getCategory()
  {
    return "Telemetry";
  }
}
