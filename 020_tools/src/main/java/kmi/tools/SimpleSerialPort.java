package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Serial port link. Port names as "/dev/ttyS0" or "COM2" (on other systems than Windows "COMn" is
 * taken as /dev/ttyS(n-1)); settings as "8N1H": data bits, parity N/O/E/M/S, stop bits, flow
 * N (none), H (RTS/CTS) or X (XON/XOFF), any case; a bare parity word ("None", "odd" ...) means
 * 8 data bits, 1 stop bit. Reads block until a byte comes or the port is closed; writes go straight
 * to the port.
 */
public class SimpleSerialPort implements DataConnection
{
  private static final int READ_POLL_MS = 200;

  /** Port name -> the instance that has it open, so a stale one left open can be closed. */
  private static final Hashtable _openPorts = new Hashtable();

  private String _portName = null;
  private String _device = null;
  private int _baud = 0;
  private String _params = null;
  private int _dataBits = 8;
  private int _parity = SerialPort.NO_PARITY;
  private int _stopBits = SerialPort.ONE_STOP_BIT;
  private int _flow = SerialPort.FLOW_CONTROL_DISABLED;
  private volatile SerialPort _port = null;
  private final InputStream _in = new PortIn();
  private final OutputStream _out = new PortOut();

  public SimpleSerialPort(String portName, int baud, String params)
  {
    _portName = portName;
    _baud = baud;
    _params = params;
    _device = portName;
    if (portName.toUpperCase().startsWith("COM") && !System.getProperty("os.name", "").startsWith("Windows"))
    {
      try
      {
        _device = "/dev/ttyS" + (Integer.parseInt(portName.substring(3)) - 1);
      }
      catch (NumberFormatException ex)
      {
      }
    }
    String p = params.toUpperCase();
    if (p.length() >= 3 && Character.isDigit(p.charAt(0)))
    {
      _dataBits = p.charAt(0) - '0';
      _parity = parity(p.charAt(1));
      _stopBits = p.charAt(2) == '2' ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
      if (p.length() > 3 && p.charAt(3) == 'H')
        _flow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
      else if (p.length() > 3 && p.charAt(3) == 'X')
        _flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
    }
    else if (p.length() > 0)
      _parity = parity(p.charAt(0));
  }

  private static int parity(char c)
  {
    switch (c)
    {
      case 'O': return SerialPort.ODD_PARITY;
      case 'E': return SerialPort.EVEN_PARITY;
      case 'M': return SerialPort.MARK_PARITY;
      case 'S': return SerialPort.SPACE_PARITY;
      default: return SerialPort.NO_PARITY;
    }
  }

  public void connect() throws IOException
  {
    disconnect();
    SimpleSerialPort stale = (SimpleSerialPort)_openPorts.get(_device);
    if (stale != null)
      stale.disconnect();
    SerialPort port;
    try
    {
      port = SerialPort.getCommPort(_device);
    }
    catch (RuntimeException ex)
    {
      throw new IOException("No serial port " + _device + ": " + ex.getMessage());
    }
    port.setComPortParameters(_baud, _dataBits, _stopBits, _parity);
    port.setFlowControl(_flow);
    port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, READ_POLL_MS, 0);
    if (!port.openPort())
      throw new IOException("Cannot open serial port " + _device + " (error " + port.getLastErrorCode() + ")");
    _port = port;
    _openPorts.put(_device, this);
  }

  public void disconnect()
  {
    SerialPort port = _port;
    _port = null;
    if (port != null)
    {
      port.closePort();
      _openPorts.remove(_device, this);
    }
  }

  public boolean isConnected()
  {
    SerialPort port = _port;
    return port != null && port.isOpen();
  }

  /** CTS when hardware flow control is on, else always ready. */
  public boolean isTxReady()
  {
    SerialPort port = _port;
    if ((_flow & SerialPort.FLOW_CONTROL_CTS_ENABLED) == 0)
      return true;
    return port != null && port.getCTS();
  }

  public InputStream getInputStream()
  {
    return _in;
  }

  public OutputStream getOutputStream()
  {
    return _out;
  }

  public String toString()
  {
    return _portName + " " + _baud + " " + _params;
  }

  private SerialPort port() throws IOException
  {
    SerialPort port = _port;
    if (port == null)
      throw new IOException("Serial port not open: " + _portName);
    return port;
  }

  private class PortIn extends InputStream
  {
    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    /** Waits for at least one byte; -1 once the port is closed. */
    public int read(byte[] b, int off, int len) throws IOException
    {
      if (len == 0)
        return 0;
      while (true)
      {
        SerialPort port = _port;
        if (port == null || !port.isOpen())
          return -1;
        int n = port.readBytes(b, len, off);
        if (n > 0)
          return n;
        // A failed read on a port that still answers (e.g. "try again") is waited out.
        if (n < 0 && _port == port && port.bytesAvailable() < 0)
          throw new IOException("Serial read error on " + _portName + " (error " + port.getLastErrorCode() + ")");
        if (n < 0)
          Misc.sleep(10);
      }
    }

    public int available() throws IOException
    {
      int n = port().bytesAvailable();
      if (n < 0)
        throw new IOException("Serial port error on " + _portName);
      return n;
    }
  }

  private class PortOut extends OutputStream
  {
    public void write(int b) throws IOException
    {
      write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      SerialPort port = port();
      while (len > 0)
      {
        int n = port.writeBytes(b, len, off);
        if (n < 0)
          throw new IOException("Serial write error on " + _portName + " (error " + port.getLastErrorCode() + ")");
        off += n;
        len -= n;
      }
    }
  }
}
