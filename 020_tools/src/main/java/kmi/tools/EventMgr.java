/*
 * Routes events by name to subscribed handlers: publish stamps an event and puts it on an
 * unbounded queue, and one daemon thread, started on the first publish, takes events in order and
 * calls each handler subscribed under that name. Global is a shared instance.
 */
package kmi.tools;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/** Publish/subscribe by event name; delivery on the manager's own daemon thread, in order. */
public class EventMgr implements Runnable
{
  public static final EventMgr Global = new EventMgr();

  private final Hashtable _subs = new Hashtable();
  private final LinkedBlockingQueue _queue = new LinkedBlockingQueue();
  private Thread _thread = null;

  public synchronized void subscribe(String name, EventHandler h)
  {
    Vector v = (Vector)_subs.get(name);
    if (v == null)
      _subs.put(name, v = new Vector());
    // A handler already subscribed under the name is not added a second time.
    if (!v.contains(h))
      v.add(h);
  }

  public synchronized void unsubscribe(String name, EventHandler h)
  {
    Vector v = (Vector)_subs.get(name);
    if (v != null)
      v.remove(h);
  }

  public void publish(String name)
  {
    publish(new NamedEvent(name, null, null));
  }

  public void publish(NamedEvent e)
  {
    e.setDiagTime(System.currentTimeMillis());
    synchronized (this)
    {
      if (_thread == null)
      {
        _thread = new Thread(this, "EventMgr");
        _thread.setDaemon(true);
        _thread.start();
      }
    }
    _queue.add(e);
  }

  public void run()
  {
    while (true)
    {
      NamedEvent e;
      try
      {
        e = (NamedEvent)_queue.take();
      }
      catch (InterruptedException ex)
      {
        continue;
      }
      Object[] handlers;
      synchronized (this)
      {
        Vector v = (Vector)_subs.get(e.getName());
        // Copying the list under the lock lets handlers subscribe or unsubscribe while it is
        // walked.
        handlers = v == null ? new Object[0] : v.toArray();
      }
      for (int i = 0; i < handlers.length; i++)
      {
        EventHandler h = (EventHandler)handlers[i];
        e.setLastHandler(h);
        try
        {
          h.handle(e);
        }
        catch (Throwable t)
        {
          // A failing handler is reported and the remaining handlers still get the event.
          UserMsg.error("EventMgr: " + h.getName() + " failed on " + e.getName() + ": " + t);
        }
      }
    }
  }
}
