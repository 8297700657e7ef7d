package kmi.smarts.lib;

import java.util.LinkedList;

/**
 * Puts blocks of one channel that may come out of order back in time order. get() hands out the
 * oldest block held when it follows the last one handed out (start at most 1010 ms later), when
 * more than depth blocks are held, or when a block has been held depth seconds.
 */
public class TimeLimitedSDSorter
{
  private final int _depth;
  private final LinkedList _blocks = new LinkedList();
  private final LinkedList _arrivals = new LinkedList();
  private long _lastStart = Long.MIN_VALUE;

  public TimeLimitedSDSorter(int depth)
  {
    _depth = depth;
  }

  public synchronized void put(SMARTSData d)
  {
    int i = _blocks.size();
    while (i > 0 && ((SMARTSData)_blocks.get(i - 1)).getStartTime() > d.getStartTime())
      i--;
    _blocks.add(i, d);
    _arrivals.add(i, new Long(System.currentTimeMillis()));
  }

  public synchronized SMARTSData get()
  {
    if (_blocks.isEmpty())
      return null;
    SMARTSData d = (SMARTSData)_blocks.getFirst();
    boolean next = _lastStart == Long.MIN_VALUE || d.getStartTime() <= _lastStart + 1010;
    long oldest = Long.MAX_VALUE;
    for (int i = 0; i < _arrivals.size(); i++)
      oldest = Math.min(oldest, ((Long)_arrivals.get(i)).longValue());
    boolean waited = System.currentTimeMillis() - oldest >= _depth * 1000L;
    if (!next && !waited && _blocks.size() <= _depth)
      return null;
    _blocks.removeFirst();
    _arrivals.removeFirst();
    _lastStart = d.getStartTime();
    return d;
  }
}
