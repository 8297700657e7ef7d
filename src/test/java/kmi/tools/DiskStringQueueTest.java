/*
 * Checks that DiskStringQueue keeps its queue in a file. Puts, gets and peeks made through one
 * instance must show up in a new instance opened on the same file.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskStringQueueTest
{
  @TempDir
  Path dir;

  @Test
  void survivesReopen()
  {
    String name = new File(dir.toFile(), "SenderQueue.dat").getPath();
    DiskStringQueue q = new DiskStringQueue(name);
    q.put("evt/a.evt");
    q.put("evt/b.evt^message text");
    q.put("evt/c.evt");
    // get removes the head entry. The reopened queue counts 2 entries, so the removal reached the
    // file.
    assertEquals("evt/a.evt", q.get());

    DiskStringQueue after = new DiskStringQueue(name);
    assertEquals(2, after.nQueued());
    // peek returns the head without removing it, so the get that follows returns the same string.
    assertEquals("evt/b.evt^message text", after.peek());
    assertEquals("evt/b.evt^message text", after.get());
    assertEquals("evt/c.evt", new DiskStringQueue(name).get());
    assertFalse(new DiskStringQueue(name).hasData());
  }
}
