/*
 * Publishes every arriving SMARTSData to all connected telemetry clients over TCP. onCreate binds
 * the listening channel and starts a daemon thread running acceptLoop. acceptLoop wraps each
 * accepted non-blocking channel in an OutputStream that closes it on a short write, and adds the
 * wrapped stream to the shared _clients Vector. onArrival writes to a snapshot of that list and
 * drops any client whose write fails. onQuit closes the listener, which ends acceptLoop, and then
 * closes every client.
 */
package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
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
 * SMARTSData objects. Writes never block: a client whose socket buffer cannot take a whole write
 * (a client that cannot take data) is dropped.
 */
public class TelemetryTee extends SMARTSModule
{
  private ServerSocketChannel _server = null;
  private final Vector _clients = new Vector();

  protected void onCreate() throws SMARTSException
  {
    setReadyForShutdown();
    int port = getConfig().getInt("Port", 9010);
    try
    {
      _server = ServerSocketChannel.open();
      _server.socket().bind(new InetSocketAddress(port));
    }
    catch (IOException e)
    {
      throw new SMARTSException(getName() + ": " + e);
    }
    // The port is read back from the bound socket, so Port 0 registers the port the system
    // actually picked.
    RuntimeParams.appendParam("HostServices", getClassName() + ":" + _server.socket().getLocalPort());
    Thread acceptor = new Thread(getName() + "Accept")
    {
      public void run()
      {
        acceptLoop();
      }
    };
    // As a daemon, the acceptor never keeps the VM alive once the unit shuts down.
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void acceptLoop()
  {
    while (!isQuit())
    {
      SocketChannel s = null;
      try
      {
        s = _server.accept();
        s.socket().setTcpNoDelay(true);
        // Non-blocking, so a full socket buffer makes write return a short count instead of
        // stalling onArrival for every client.
        s.configureBlocking(false);
        final SocketChannel ch = s;
        OutputStream raw = new OutputStream()
        {
          public void write(int b) throws IOException
          {
            write(new byte[] {(byte)b}, 0, 1);
          }

          public void write(byte[] b, int off, int len) throws IOException
          {
            // A partial write leaves a broken object stream, so the channel is closed and the
            // error is passed up to onArrival, which drops the client.
            if (ch.write(ByteBuffer.wrap(b, off, len)) < len)
            {
              ch.close();
              throw new IOException("client cannot take data");
            }
          }

          public void close() throws IOException
          {
            ch.close();
          }
        };
        // The ObjectOutputStream constructor writes a stream header, and that can fail here
        // already; the catch below then closes that one socket.
        _clients.add(new ObjectOutputStream(new BufferedOutputStream(raw)));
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
          // Only this client is lost; the loop goes on accepting.
          continue;
        }
        if (!isQuit())
          UserMsg.error(getName() + ": " + e);
        // With no socket, accept itself failed (for example after onQuit closed the listener), so
        // the loop ends; it is logged only when not quitting.
        return;
      }
    }
  }

  protected void onArrival(String src, SMARTSData data)
  {
    // A snapshot, so removing a failed client inside the loop does not disturb the iteration.
    Object[] clients = _clients.toArray();
    for (int i = 0; i < clients.length; i++)
    {
      ObjectOutputStream out = (ObjectOutputStream)clients[i];
      try
      {
        out.writeObject(data);
        // Clears the stream's table of objects already written, so each block is sent in full and
        // old blocks are not retained for every client.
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
