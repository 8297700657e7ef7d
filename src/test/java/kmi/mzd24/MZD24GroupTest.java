package kmi.mzd24;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import kmi.tools.Parameters;
import kmi.trimble.PtyPair;

class MZD24GroupTest
{
  @Test
  void discoversUnitAndQueuesItsOneSecondPackets() throws Exception
  {
    try (PtyPair pty = new PtyPair())
    {
      PtyPair.startStandIn(MZD24StandIn::main, pty.a, "1234");
      Parameters p = new Parameters();
      p.setValue("DigitizerOrder", "777, 1234");
      try
      {
        new MZD24Group(pty.b, 115200, 100, 1, null, p, 0);
        assertEquals(1, MZD24Group.nDiscovered());
        // the unit's id is its place in DigitizerOrder
        assertEquals("1234", MZD24Group.getSerialNumbers().getValue("2"));
        assertEquals("1.0.0", MZD24Group.getSoftwareVers().getValue("2"));

        Vector q = MZD24Group.waitDataQueue();
        long end = System.currentTimeMillis() + 40000;
        // A waitDataQueue call may come back empty, so polling goes on for up to 40 s.
        while (q.isEmpty() && System.currentTimeMillis() < end)
          q = MZD24Group.waitDataQueue();
        MZD24Pkt pkt = (MZD24Pkt) q.elementAt(0);
        assertEquals(2, pkt.getDigId());
        assertEquals(MZD24Pkt.CMD_GET_1SEC_CDATA, pkt.getCmd());
        assertTrue(pkt.isValidCRC());
        long secs = System.currentTimeMillis() / 1000;
        // The first data word must be a count of seconds no more than 3 s before now.
        assertTrue(pkt.getDataInt(0) <= secs && pkt.getDataInt(0) >= secs - 3);
      }
      finally
      {
        // The group is reached through static calls, so it is stopped here even when an assertion
        // fails.
        MZD24Group.quit();
      }
    }
  }
}
