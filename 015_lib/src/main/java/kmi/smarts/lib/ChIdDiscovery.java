package kmi.smarts.lib;

/**
 * Tells a plug-in when the channel of the data it sees changes, and which channel it is now.
 */
public class ChIdDiscovery
{
  private String _uniqId = null;

  public ChIdDiscovery()
  {
  }

  /** true when d's channel differs from the one seen last (the first call included). */
  public boolean discoveryCheck(SMARTSData d)
  {
    String id = d.getUniqId();
    if (id.equals(_uniqId))
      return false;
    _uniqId = id;
    return true;
  }

  public String getUniqId()
  {
    return _uniqId;
  }
}
