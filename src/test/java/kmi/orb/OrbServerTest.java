/*
 * Drives an OrbServer over its raw socket protocol from a test client. Each request is "orbm", a
 * 4-byte command code and a body. Each reply starts with the same "orbm" and code, then a status,
 * then a payload that the matching Orb*Msg constructor parses. server() must run first in each
 * test because it sets the port that client() and the relay use. The tests cover put and reap,
 * seeking to the oldest packet and by time, reopening after a close, a long user name in the stat
 * reply, ring eviction with id wraparound, and a demo app reconnecting after a reply stalls
 * partway through.
 */
package kmi.orb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import kmi.tools.ByteUtil;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.SimpleSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs each test on its own thread and fails it after 30 seconds, so a socket read that never
 * returns cannot hang the run.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OrbServerTest
{
  /**
   * Set by server() and read by client() and by the relay thread.
   */
  private int port;

  private OrbServer server(int rbSize) throws IOException
  {
    // Binding port 0 lets the system pick a free port; the socket is closed at once so the server
    // can bind that same port.
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    OrbServer server = new OrbServer(rbSize, 2, port, new Parameters(), 0, false, false);
    // Enabled because putThenReapReturnsTheSamePacket stores its packet through an ORBPUT request.
    server.setRemotePutsAllowed(true);
    return server;
  }

  /** Connects and opens with the given permissions ('r' or 'w'). */
  private SimpleSocket client(char permissions) throws IOException
  {
    SimpleSocket ss = new SimpleSocket("127.0.0.1", port);
    ss.connect();
    // The 161-byte open body holds "mbro" in its first four bytes and the permission character in
    // its last byte, index 160; the bytes in between stay zero.
    byte[] body = new byte[161];
    System.arraycopy("mbro".getBytes(), 0, body, 0, 4);
    body[160] = (byte)permissions;
    send(ss, OrbCommand.ORBOPEN, body);
    reply(ss, OrbCommand.ORBOPEN);
    // Consumes the open payload so that the next read starts at the next reply.
    new OrbOpenMsg(ss, OrbCommand.ORBOPEN);
    return ss;
  }

  /**
   * A request is 8 header bytes, "orbm" and then the code at offset 4, followed by the body; an
   * empty body gives an 8-byte request.
   */
  private static void send(SimpleSocket ss, int code, byte[] body) throws IOException
  {
    byte[] b = new byte[8 + body.length];
    System.arraycopy("orbm".getBytes(), 0, b, 0, 4);
    ByteUtil.stuffInt(code, b, 4);
    System.arraycopy(body, 0, b, 8, body.length);
    ss.getOutputStream().write(b);
  }

  /**
   * Gives the 4-byte body used by the seek request.
   */
  private static byte[] bytes(int v)
  {
    byte[] b = new byte[4];
    ByteUtil.stuffInt(v, b, 0);
    return b;
  }

  /**
   * Gives the 8-byte time body used by ORBAFTER.
   */
  private static byte[] bytes(double v)
  {
    byte[] b = new byte[8];
    ByteUtil.stuffDouble(v, b, 0);
    return b;
  }

  /** Reads "orbm", the code and an OK status. */
  private static void reply(SimpleSocket ss, int code) throws IOException
  {
    // Reads the header one byte at a time; the test fails if the magic, the echoed code or the
    // status is not an OK reply to this command.
    byte[] h = new byte[8];
    for (int i = 0; i < 8; i++)
      h[i] = (byte)ss.getInputStream().read();
    assertEquals("orbm", new String(h, 0, 4));
    assertEquals(code, ByteUtil.toInt4(h, 4));
    OrbMsgStatus status = new OrbMsgStatus(ss, code);
    assertTrue(status.isOK(), status.toString());
  }

  /**
   * Reads the 4-byte int that follows a seek or after reply, which the tests check as a packet id.
   */
  private static int readInt(SimpleSocket ss) throws IOException
  {
    byte[] b = new byte[4];
    for (int i = 0; i < 4; i++)
      b[i] = (byte)ss.getInputStream().read();
    return ByteUtil.toInt4(b, 0);
  }

  private static OrbGetMsg reap(SimpleSocket ss) throws IOException
  {
    // The reap body is 16 zero bytes.
    send(ss, OrbCommand.ORBREAP, new byte[16]);
    reply(ss, OrbCommand.ORBREAP);
    return new OrbGetMsg(ss, OrbCommand.ORBREAP);
  }

  /** Copies in to out; once stall is set, only the next 12 bytes go through. */
  private static void pump(InputStream in, OutputStream out, AtomicBoolean stall)
  {
    // Each call starts one thread for one direction; the thread ends when in reaches end of stream
    // or a read or write fails.
    new Thread(() -> {
      try
      {
        // left counts down only while stall is set, so the 12-byte allowance starts when stall
        // turns on; after that, bytes are read and dropped, which keeps the link open but silent.
        int b, left = 12;
        while ((b = in.read()) >= 0)
          if (!stall.get() || left-- > 0)
            out.write(b);
      }
      catch (IOException e)
      {
      }
    }).start();
  }

  /** OrbDataDemoApp's reaper timeout drops a link that stops inside a reaped message, and it connects again. */
  @Test
  void demoAppReconnectsWhenAReapStopsMidMessage() throws Exception
  {
    OrbServer server = server(100000);
    // Sits between the demo app and the server and counts each link it opens, so a reconnect shows
    // as a second connection.
    ServerSocket relay = new ServerSocket(0);
    AtomicInteger connections = new AtomicInteger();
    AtomicBoolean stall = new AtomicBoolean();
    new Thread(() -> {
      try
      {
        for (;;)
        {
          Socket c = relay.accept(), s = new Socket("127.0.0.1", port);
          connections.incrementAndGet();
          // Bytes from client to server always pass; only the server's replies can be stalled.
          pump(c.getInputStream(), s.getOutputStream(), new AtomicBoolean());
          // Every link shares the one stall flag, but each pump keeps its own 12-byte allowance.
          pump(s.getInputStream(), c.getOutputStream(), stall);
        }
      }
      catch (IOException e)
      {
      }
    }).start();
    // The app is given the relay's port, not the server's, so all its traffic passes through the
    // pumps.
    new OrbDataDemoApp().init(new String[] {"127.0.0.1", "" + relay.getLocalPort(), "4"});
    // Queues a packet every 250 ms until the app is connected and the first server thread has read
    // at least 3 requests, giving up after 40 rounds, about 10 seconds.
    for (int i = 0; server.countActiveClients() == 0 || server.getOrbThreadSnapshot()[0].getReadCount() < 3; i++)
    {
      assertTrue(i < 40, "reaping");
      server.queuePacket(i, "XX_STA_HHZ/RAW", new byte[64]);
      Thread.sleep(250);
    }
    // From here each link passes only 12 more reply bytes, so the reply carrying the next packet
    // stops partway through.
    stall.set(true);
    server.queuePacket(100, "XX_STA_HHZ/RAW", new byte[64]);
    // Waits up to 10 seconds (100 × 100 ms) for the app to drop the stalled link and open a second
    // one through the relay.
    for (int i = 0; i < 100 && connections.get() < 2; i++)
      Thread.sleep(100);
    assertEquals(2, connections.get());
    // Closing the relay makes accept throw, which ends the relay thread.
    relay.close();
  }

  @Test
  void putThenReapReturnsTheSamePacket() throws Exception
  {
    server(10000);
    SimpleSocket ss = client('w');
    String src = "XX_STA_HHZ/GENC";
    byte[] data = "some packet".getBytes();
    // Put body: an int -1 at offset 0, the data length and the source length as 2-byte ints at 4
    // and 6, the time as a double at 8, then the source from 16 and the data right after it; here
    // that is 16 + 15 + 11 = 42 bytes.
    byte[] put = new byte[16 + src.length() + data.length];
    ByteUtil.stuffInt(-1, put, 0);
    ByteUtil.stuff2ByteInt(data.length, put, 4);
    ByteUtil.stuff2ByteInt(src.length(), put, 6);
    ByteUtil.stuffDouble(1234.5, put, 8);
    System.arraycopy(src.getBytes(), 0, put, 16, src.length());
    System.arraycopy(data, 0, put, 16 + src.length(), data.length);
    // No reply is read for the put: the next reply must carry the seek code, so the test relies on
    // the server sending nothing back for the put.
    send(ss, OrbCommand.ORBPUT, put);

    send(ss, OrbCommand.ORBSEEK, bytes(OrbThread.ORBOLDEST));
    reply(ss, OrbCommand.ORBSEEK);
    new OrbSeekMsg(ss, OrbCommand.ORBSEEK);
    // The seek to the oldest packet lands on id 0, the only packet stored, and the reap returns
    // its source, time and data unchanged.
    assertEquals(0, readInt(ss));
    OrbGetMsg m = reap(ss);
    assertEquals(0, m.packetID());
    assertEquals(src, m.packetSource());
    assertEquals(1234.5, m.packetTime());
    assertArrayEquals(data, m.packetData());
    ss.quit();
  }

  @Test
  void afterSeeksByTime() throws Exception
  {
    OrbServer server = server(10000);
    // Stores ids 0, 1 and 2 at times 100, 200 and 300, each with one data byte.
    for (int i = 1; i <= 3; i++)
      server.storePacket(1, 5, 100. * i, "A/GEN".getBytes(), new byte[] {(byte)i});
    SimpleSocket ss = client('r');

    send(ss, OrbCommand.ORBAFTER, bytes(150.));
    reply(ss, OrbCommand.ORBAFTER);
    new OrbAfterMsg(ss, OrbCommand.ORBAFTER);
    // The first packet after time 150 is id 1, stamped 200.
    assertEquals(1, readInt(ss));
    assertEquals(200., reap(ss).packetTime());
    ss.quit();
  }

  @Test
  void closeAfterReapKeepsTheConnectionForANewOpen() throws Exception
  {
    OrbServer server = server(10000);
    server.storePacket(1, 5, 100., "A/GEN".getBytes(), new byte[] {1});
    SimpleSocket ss = client('r');
    assertEquals(100., reap(ss).packetTime());
    // A close with an empty body; the socket stays connected.
    send(ss, OrbCommand.ORBCLOSE, new byte[0]);
    reply(ss, OrbCommand.ORBCLOSE);
    // Gives the server time to finish the close before the second open on the same socket.
    Thread.sleep(500);

    byte[] body = new byte[161];
    System.arraycopy("mbro".getBytes(), 0, body, 0, 4);
    body[160] = 'r';
    send(ss, OrbCommand.ORBOPEN, body);
    reply(ss, OrbCommand.ORBOPEN);
    ss.quit();
  }

  @Test
  void statAnswersForAUserNameLongerThanItsField() throws Exception
  {
    String user = System.getProperty("user.name");
    // The 26-character name is longer than the field; the expected text holds only its first 24
    // characters.
    System.setProperty("user.name", "seismic-network-operations");
    try
    {
      server(10000);
      SimpleSocket ss = client('r');
      send(ss, OrbCommand.ORBSTAT, new byte[0]);
      reply(ss, OrbCommand.ORBSTAT);
      assertTrue(new OrbStatMsg(ss, OrbCommand.ORBSTAT).toString().contains("RBServer user: seismic-network-operatio"));
      ss.quit();
    }
    finally
    {
      // user.name is global to the JVM, so it is restored even when the test fails.
      System.setProperty("user.name", user);
    }
  }

  @Test
  void fullRingEvictsOldestAndIdsWrap() throws Exception
  {
    // 4-byte length + 16-byte header + 1-byte source + 20 data bytes = 41 bytes: 4 fit in 200.
    OrbServer server = server(200);
    // storePacket returns each new id in turn, starting from 0; by the end only ids 6 to 9 remain,
    // with the even ids under "A" and the odd ids under "B".
    for (int i = 0; i < 10; i++)
      assertEquals(i, server.storePacket(20, 1, i, (i % 2 == 0 ? "A" : "B").getBytes(), new byte[20]));
    RingBufferFile rb = server.getRingBuffer();
    // The first 4 bytes at the oldest offset hold the id of the oldest packet still in the ring.
    assertEquals(6, ByteUtil.toInt4(rb.sneakPeek(rb.getOldestDataOffset(), 4), 0));
    assertEquals(9, server.latestPacketId());

    // Refreshes the per-source table before it is read: A holds 6 and 8, B holds 7 and 9, and B's
    // oldest time is 7 because each packet's time equals its id.
    server.updateOldestSources();
    assertEquals(2, server.getSourcesCount());
    assertEquals("A", new String(server.getSourceName(0)).trim());
    assertEquals(6, server.getOldestPktId(0));
    assertEquals(8, server.getNewestPktId(0));
    assertEquals(2, server.getPacketCount(0));
    assertEquals(7, server.getOldestPktId(1));
    assertEquals(7., server.getOldestTime(1));

    // Ids wrap: the id after Integer.MAX_VALUE - 1 is 0, and the id before 0 is Integer.MAX_VALUE
    // - 1.
    assertEquals(0, server.incrPacketId(Integer.MAX_VALUE - 1));
    assertEquals(Integer.MAX_VALUE - 1, server.decrPacketId(0));
    // The two lookups are expected to return the ring's oldest offset and its next write offset.
    assertEquals(rb.getOldestDataOffset(), server.getSeekByPktCode(rb.getNextDataOffset(), 6, 9));
    assertEquals(rb.getNextDataOffset(), server.getSeekByPktCode(rb.getOldestDataOffset(), 2, 6));
  }
}
