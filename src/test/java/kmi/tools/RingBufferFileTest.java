/*
 * Checks RingBufferFile with fixed-size records. Each write may first return an evicted record. A
 * reader following one record behind the writer must find each record and then the end. After
 * reopening, the file must give back the same oldest record and the five records it can hold.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RingBufferFileTest
{
  @TempDir
  Path dir;

  private static byte[] rec(int n, int first)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte)(first + i);
    return b;
  }

  /** As RBTestApp: write until null, read back right behind the writer, across many wraps. */
  @Test
  void writeReadWrapAndReopen() throws Exception
  {
    String name = new File(dir.toFile(), "ring.rng").getPath();
    RingBufferFile rb = new RingBufferFile(100, name);
    // The reader starts at the oldest data and then steps along with getNextRecordOffset.
    long readOfs = rb.getOldestDataOffset();
    for (int i = 0; i < 40; i++)
    {
      byte[] r = rec(13, i);
      byte[] evicted;
      int evictions = 0;
      // When there is no room, writeRecord returns the oldest record and does not store the new
      // one. The call is repeated until it returns null, meaning the record was stored.
      while ((evicted = rb.writeRecord(r)) != null)
      {
        assertEquals(13, evicted.length);
        assertNull(rb.readRecord(readOfs), "an eviction must not store the record");
        evictions++;
      }
      // Every record is the same size, so freeing one record always makes room for the next.
      assertTrue(evictions <= 1);
      assertArrayEquals(r, rb.readRecord(readOfs));
      readOfs = rb.getNextRecordOffset(readOfs);
      // The reader has caught up with the writer. Here readRecord gives null and
      // getNextRecordOffset gives -1.
      assertEquals(rb.getNextDataOffset(), readOfs);
      assertNull(rb.readRecord(readOfs));
      assertEquals(-1, rb.getNextRecordOffset(readOfs));
    }
    // 100 bytes hold 5 records of 4 + 13 bytes: the oldest is record 35.
    long oldest = rb.getOldestDataOffset();
    // sneakPeek returns the first 4 data bytes of the oldest record, which are 35, 36, 37 and 38.
    assertArrayEquals(rec(4, 35), rb.sneakPeek(oldest, 4));
    // One record (4 + 13 = 17 bytes) before the oldest has been overwritten, so nothing is read
    // there.
    assertNull(rb.readRecord(oldest - 17));

    // Opening the file again finds the same oldest offset, and the walk reads records 35 to 39.
    RingBufferFile again = new RingBufferFile(100, name);
    assertEquals(oldest, again.getOldestDataOffset());
    int n = 0;
    for (long o = oldest; again.readRecord(o) != null; o = again.getNextRecordOffset(o))
      assertArrayEquals(rec(13, 35 + n++), again.readRecord(o));
    assertEquals(5, n);
  }
}
