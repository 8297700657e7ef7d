/*
 * Checks that EventMgr.Global delivers a published event only to handlers subscribed to its name,
 * on a thread other than the publisher's, and records which handler took it. Also checks
 * StrUtil.stringBufferReplace.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class EventMgrTest
{
  @Test
  void publishReachesSubscriberOnAnotherThread() throws Exception
  {
    final ArrayBlockingQueue<NamedEvent> got = new ArrayBlockingQueue<NamedEvent>(4);
    final Thread caller = Thread.currentThread();
    EventMgr.Global.subscribe("BeginTest", new EventHandler()
    {
      public void handle(NamedEvent ne)
      {
        // An assertion failure here is thrown on the delivery thread, so the test fails only if
        // the event never reaches the queue.
        assertNotSame(caller, Thread.currentThread());
        got.add(ne);
      }

      public String getName() { return "test"; }
    });
    // Nothing subscribes to "Other", so this event must not reach the handler.
    EventMgr.Global.publish("Other");
    EventMgr.Global.publish(new NamedEvent("BeginTest", this, "data"));
    NamedEvent e = got.poll(5, TimeUnit.SECONDS);
    assertNotNull(e);
    assertEquals("data", e.getData());
    assertEquals("test", e.getLastHandler().getName());
    // A further 200 ms passes with nothing delivered, so "BeginTest" arrived once and "Other" did
    // not arrive.
    assertNull(got.poll(200, TimeUnit.MILLISECONDS));
  }

  @Test
  void replaceResumesAfterEachValue()
  {
    StringBuffer sb = new StringBuffer("a b c");
    // The inserted "\ " contains the space being searched for. Searching on from after each
    // inserted value is what keeps this from matching it again without end.
    assertTrue(StrUtil.stringBufferReplace(sb, 0, " ", "\\ "));
    assertEquals("a\\ b\\ c", sb.toString());
    assertFalse(StrUtil.stringBufferReplace(sb, 0, "x", "y"));
  }
}
