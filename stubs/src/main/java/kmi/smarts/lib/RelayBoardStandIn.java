/*
 * STAND-IN for the relay board (a device; not rebuilt here) that PGAGPIO, RockGPIO and OASISAlarms
 * drive with two-byte 0xFE commands, on a serial port (a pty of a socat pair) or on TCP. It keeps
 * the relay byte set by the commands it receives and answers from it:
 *   FE FC n / FE 31 n (select device), FE 1B (reporting mode): no answer;
 *   FE 21 (communication test): 0x55;  FE 18 (read relays): the relay byte;
 *   FE 28 b (write relays): keeps b, answers 0x55.
 * Each change of the relay byte is printed.
 *
 *   java kmi.smarts.lib.RelayBoardStandIn <serial port> | tcp <port>
 */
package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

public class RelayBoardStandIn
{
  private int _relays = 0;

  public synchronized int getRelays()
  {
    return _relays;
  }

  private synchronized void setRelays(int b)
  {
    if (b != _relays)
      System.out.println(new GMTCalendar(System.currentTimeMillis()) + " relays " + Misc.toHex(b, 2));
    _relays = b;
  }

  /** Answers the commands read from in until it ends. */
  public void serve(InputStream in, OutputStream out) throws IOException
  {
    int b;
    while ((b = in.read()) >= 0)
    {
      if (b != 0xFE)
        continue;
      int cmd = in.read();
      switch (cmd)
      {
        case 0xFC:
        case 0x31:
          in.read();
          break;
        case 0x21:
          out.write(0x55);
          break;
        case 0x18:
          out.write(getRelays());
          break;
        case 0x28:
          int r = in.read();
          if (r < 0)
            return;
          setRelays(r);
          out.write(0x55);
          break;
        default:
          if (cmd < 0)
            return;
      }
      out.flush();
    }
  }

  public static void main(String[] args) throws IOException
  {
    RelayBoardStandIn board = new RelayBoardStandIn();
    if (args.length == 2 && args[0].equals("tcp"))
    {
      ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 5, InetAddress.getByName("127.0.0.1"));
      System.out.println("Relay board on 127.0.0.1:" + args[1]);
      while (true)
      {
        Socket s = ss.accept();
        try
        {
          board.serve(s.getInputStream(), s.getOutputStream());
        }
        catch (IOException e)
        {
          System.out.println(e);
        }
        s.close();
      }
    }
    if (args.length != 1)
    {
      System.out.println("usage: RelayBoardStandIn <serial port> | tcp <port>");
      return;
    }
    SimpleSerialPort port = new SimpleSerialPort(args[0], 9600, "8N1N");
    port.connect();
    System.out.println("Relay board on " + args[0]);
    board.serve(port.getInputStream(), port.getOutputStream());
  }
}
