package kmi.jsupport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSupportTest
{
  /** A data directory not made yet counts as the file system that will hold it (callers divide by the total). */
  @Test
  void diskOfMissingDirectoryIsItsParents(@TempDir Path dir)
  {
    String missing = dir.resolve("data/events").toString();
    long total = JSupport.getDiskKBTotal(missing);
    assertTrue(total > 0);
    assertEquals(JSupport.getDiskKBTotal(dir.toString()), total);
    assertTrue(JSupport.getDiskKBAvailable(missing) <= total);
  }
}
