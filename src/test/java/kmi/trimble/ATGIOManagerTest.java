package kmi.trimble;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ATGIOManagerTest
{
  @Test
  void primaryTimePacketGivesTheSecondItCameIn() throws Exception
  {
    try (PtyPair pty = new PtyPair())
    {
      PtyPair.startStandIn(TSIPGPSStandIn::main, pty.a, "atg");
      ATGIOManager gio = new ATGIOManager(pty.b);
      try
      {
        TSIPPacket pkt = null;
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s, and stops early if the manager's thread dies. getNextPPSTime returns
        // null when no packet arrives within the call.
        while (pkt == null && gio.isAlive() && System.currentTimeMillis() < end)
          pkt = gio.getNextPPSTime(1200);
        assertNotNull(pkt);
        assertTrue(gio.isGPSConfigured());
        assertTrue(PrimaryTimeParser.verify(pkt));
        // getRxSysTime is in milliseconds, so it is divided by 1000 to compare with the packet's
        // seconds since the epoch.
        assertTrue(Math.abs(PrimaryTimeParser.getSecsSinceEpoch(pkt) - pkt.getRxSysTime() / 1000) <= 1);
      }
      finally
      {
        gio.cleanup();
      }
    }
  }
}
