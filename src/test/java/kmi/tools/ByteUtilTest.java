/*
 * Checks that ByteUtil writes and reads big-endian fields and applies its sign rules: unsigned,
 * signed and sign-extended reads, byte-swapped reads, and doubles and 32-bit values carried
 * through long.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteUtilTest
{
  @Test
  void bigEndianWithSignRules()
  {
    byte[] b = new byte[8];
    // 0x01FF0203 goes out high byte first as 01 FF 02 03, and 0xFF shows as -1 in a Java byte.
    ByteUtil.stuffInt(0x01FF0203, b, 0);
    assertArrayEquals(new byte[] {1, -1, 2, 3}, java.util.Arrays.copyOf(b, 4));
    assertEquals(0x01FF0203, ByteUtil.toInt4(b, 0));
    assertEquals(0xFF02, ByteUtil.toInt2(b, 1));          // unsigned
    // Bytes FF 02 give 0xFF02 = 65282; as a signed 16-bit value that is 65282 - 65536 = -254.
    assertEquals(-254, ByteUtil.toIntSE2(b, 1));           // signed
    assertEquals(0xFF0203, ByteUtil.toInt(b, 1, 3));       // zero-extended
    assertEquals(0xFFFF0203, ByteUtil.toIntSE(b, 1, 3));   // sign-extended 24-bit sample
    assertEquals(0x02FF, ByteUtil.toInt2Swapped(b, 1));    // little-endian field

    ByteUtil.stuffDouble(-1.5e-3, b, 0);
    assertEquals(-1.5e-3, Double.longBitsToDouble(ByteUtil.toLong(b, 0, 8)));
    ByteUtil.stuffInt(-1, b, 0);
    // Four 0xFF bytes read into a long give 4294967295, not -1.
    assertEquals(0xFFFFFFFFL, ByteUtil.toLong(b, 0, 4));   // unsigned seconds/sizes

    assertEquals(0xFF80, ByteUtil.swap2ByteUnsignedInt(0x80FF));
    // 0x80FF swapped is 0xFF80, which is 65408 - 65536 = -128 when read as signed.
    assertEquals(-128, ByteUtil.swap2ByteSignedInt(0x80FF));
  }
}
