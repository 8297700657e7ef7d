package kmi.tools;

/** A first-in first-out queue of strings that survives a restart (see DiskStringVector). */
public class DiskStringQueue extends DiskStringVector
{
  public DiskStringQueue(String path)
  {
    super(path);
  }

  /** The head, or null when empty. */
  public synchronized String peek()
  {
    return _list.isEmpty() ? null : (String)_list.get(0);
  }

  /** Removes and returns the head; null when empty. */
  public synchronized String get()
  {
    return _list.isEmpty() ? null : remove(0);
  }

  public synchronized int nQueued()
  {
    return size();
  }

  public synchronized boolean hasData()
  {
    return !_list.isEmpty();
  }
}
