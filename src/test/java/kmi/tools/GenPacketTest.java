/*
 * Checks that GenPacket and GencPacket encode samples and header fields and decode them back the
 * same, and that GENC packets are much smaller than GEN ones when neighbouring samples differ
 * little.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GenPacketTest
{
  /**
   * The samples include the 24-bit limits and the full int limits, so each format must handle
   * values of any size.
   */
  private static final int[] SAMPLES = {0, 5, -3, 8388607, -8388608, Integer.MAX_VALUE, Integer.MIN_VALUE, 17};

  @Test
  void genAndGencEncodeThenDecode()
  {
    GenPacket gen = new GenPacket(1, 0.5f, -1f, "-");
    gen.makePacket(SAMPLES);
    GenPacket back = new GenPacket(gen.getPacket());
    assertArrayEquals(SAMPLES, back.getSamples());
    assertEquals(1.0, back.getSampleRate());
    assertEquals(0.5f, back.getCalib());
    assertEquals(-1f, back.getCalper());
    assertEquals("-", back.getSegType());

    GencPacket genc = new GencPacket(200, 1.25f, 2f, "A");
    genc.makePacket(SAMPLES);
    GencPacket cback = new GencPacket(genc.getPacket());
    assertArrayEquals(SAMPLES, cback.getSamples());
    assertEquals(200.0, cback.getSampleRate());
    assertEquals("A", cback.getSegType());

    int[] quiet = new int[100];
    // The values run from 997 to 1003, so neighbouring samples differ by at most 6.
    for (int i = 0; i < quiet.length; i++)
      quiet[i] = 1000 + (i % 7) - 3;
    genc.makePacket(quiet);
    gen.makePacket(quiet);
    // The GENC packet for this slowly varying signal must be less than a third the size of the GEN
    // packet.
    assertTrue(genc.getPacket().length < gen.getPacket().length / 3, "GENC packs small differences");
    assertArrayEquals(quiet, new GencPacket(genc.getPacket()).getSamples());
  }
}
