/*
 * Checks CRC16 against the known check values for "123456789", and checks that an MZD24Pkt frame
 * keeps a valid CRC after it is written to a stream and parsed back.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import kmi.mzd24.MZD24Pkt;
import org.junit.jupiter.api.Test;

class CRC16Test
{
  @Test
  void ccittCheckValues()
  {
    byte[] b = "123456789".getBytes();
    CRC16 crc = new CRC16();
    for (byte x : b)
      crc.update(x);
    // With no seed the result is 0x31C3, the CRC-16 check value for a zero start. Seeding with
    // 0xffff gives 0x29B1 instead.
    assertEquals(0x31C3, crc.value);
    CRC16 seeded = new CRC16(0xffff);
    seeded.update(b, 0, b.length);
    assertEquals(0x29B1, seeded.value());
  }

  @Test
  void frameBuiltByMZD24PktChecksAfterTheWire() throws Exception
  {
    MZD24Pkt pkt = new MZD24Pkt(0x123456, 7, MZD24Pkt.FLAGS_ACK, 0xBEEF);
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    pkt.write(wire);
    byte[] bytes = wire.toByteArray();
    assertTrue(new MZD24Pkt(new ByteArrayInputStream(bytes)).isValidCRC());
    // Flipping one bit three bytes from the end must make the parsed frame fail its CRC check.
    bytes[bytes.length - 3] ^= 0x10;
    assertFalse(new MZD24Pkt(new ByteArrayInputStream(bytes)).isValidCRC());
  }
}
