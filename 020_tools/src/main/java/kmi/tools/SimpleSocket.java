package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP link. Made with a host and port it connects as a client; made with a ServerSocket, connect()
 * waits for the next caller. Its streams stay the same across reconnects, write straight through,
 * and mark the link not connected once the far side closes it.
 */
public class SimpleSocket implements DataConnection
{
  private static final int CONNECT_TIMEOUT = 15000;

  private String _host = null;
  private int _port = 0;
  private ServerSocket _serverSocket = null;
  private volatile Socket _socket = null;
  private volatile boolean _connected = false;
  /** A byte available() read ahead, or -1. */
  private volatile int _peeked = -1;
  private final InputStream _in = new SocketIn();
  private final OutputStream _out = new SocketOut();

  public SimpleSocket(String host, int port)
  {
    _host = host;
    _port = port;
  }

  public SimpleSocket(ServerSocket ss)
  {
    _serverSocket = ss;
  }

  /** An already connected socket, as TCPServer accepts it. */
  SimpleSocket(Socket s)
  {
    _socket = s;
    _connected = true;
  }

  public void connect() throws IOException
  {
    disconnect();
    Socket s;
    if (_serverSocket != null)
      s = _serverSocket.accept();
    else
    {
      s = new Socket();
      try
      {
        s.connect(new InetSocketAddress(_host, _port), CONNECT_TIMEOUT);
      }
      catch (IOException ex)
      {
        s.close();
        throw ex;
      }
    }
    s.setTcpNoDelay(true);
    _peeked = -1;
    _socket = s;
    _connected = true;
  }

  public void disconnect()
  {
    _connected = false;
    Socket s = _socket;
    if (s != null)
    {
      try
      {
        s.close();
      }
      catch (IOException ex)
      {
      }
    }
  }

  /** Drops the link at once (after an end of stream or a garbled message). */
  public void quit()
  {
    disconnect();
  }

  public boolean isConnected()
  {
    return _connected;
  }

  public boolean isTxReady()
  {
    return isConnected();
  }

  public InputStream getInputStream()
  {
    return _in;
  }

  public OutputStream getOutputStream()
  {
    return _out;
  }

  /** Dotted IP address of the far side, "" when there is none. */
  public String getRemoteAddressString()
  {
    Socket s = _socket;
    if (s == null || s.getInetAddress() == null)
      return "";
    return s.getInetAddress().getHostAddress();
  }

  public String toString()
  {
    Socket s = _socket;
    if (s != null && s.getInetAddress() != null)
      return getRemoteAddressString() + ":" + s.getPort();
    if (_serverSocket != null)
      return "port " + _serverSocket.getLocalPort();
    return _host + ":" + _port;
  }

  private Socket socket() throws IOException
  {
    Socket s = _socket;
    if (s == null || !_connected)
      throw new IOException("Not connected: " + this);
    return s;
  }

  private class SocketIn extends InputStream
  {
    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      int c = _peeked;
      if (c >= 0 && len > 0)
      {
        _peeked = -1;
        b[off] = (byte)c;
        return 1;
      }
      try
      {
        int n = socket().getInputStream().read(b, off, len);
        if (n < 0)
          _connected = false;
        return n;
      }
      catch (IOException ex)
      {
        _connected = false;
        throw ex;
      }
    }

    /**
     * Bytes ready to read. With none it looks a moment ahead, so that polling callers learn that
     * the far side has closed: then it throws.
     */
    public int available() throws IOException
    {
      Socket s = socket();
      int n = s.getInputStream().available() + (_peeked >= 0 ? 1 : 0);
      if (n > 0)
        return n;
      int timeout = s.getSoTimeout();
      s.setSoTimeout(1);
      try
      {
        int c = s.getInputStream().read();
        if (c < 0)
        {
          _connected = false;
          throw new IOException("Connection closed by " + SimpleSocket.this);
        }
        _peeked = c;
        return 1;
      }
      catch (SocketTimeoutException ex)
      {
        return 0;
      }
      finally
      {
        s.setSoTimeout(timeout);
      }
    }

    /** Closes the link, which ends a read waiting on another thread. */
    public void close()
    {
      disconnect();
    }
  }

  private class SocketOut extends OutputStream
  {
    public void write(int b) throws IOException
    {
      write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      try
      {
        socket().getOutputStream().write(b, off, len);
      }
      catch (IOException ex)
      {
        _connected = false;
        throw ex;
      }
    }

    public void close()
    {
      disconnect();
    }
  }
}
