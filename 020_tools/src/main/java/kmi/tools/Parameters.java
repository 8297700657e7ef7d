/*
 * Keeps tags in a LinkedHashMap, so enumeration, toSingleLine and clone follow first-set order.
 * Typed getters parse the trimmed getValue(tag, "") text and return their default when it is
 * absent, empty or malformed. append and load clone the other instance before locking this one, so
 * both locks are never held together.
 */
package kmi.tools;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Tag=value store behind module configs, runtime parameters and broadcast messages. An empty stored
 * value reads back as absent. All methods are synchronized: one instance is shared by many threads.
 */
public class Parameters implements Cloneable, Serializable
{
  private static final long serialVersionUID = 1L;
  protected LinkedHashMap _map = new LinkedHashMap();

  public Parameters()
  {
  }

  public synchronized String getValue(String tag)
  {
    return getValue(tag, null);
  }

  public synchronized String getValue(String tag, String def)
  {
    String v = (String)_map.get(tag);
    // An empty string counts as absent: with x set to "", getValue("x", "d") returns "d".
    return (v == null || v.length() == 0) ? def : v;
  }

  public synchronized int getInt(String tag, int def)
  {
    // An absent tag yields "", which parseInt rejects, so def comes back; " 42 " parses as 42.
    try { return Integer.parseInt(getValue(tag, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }

  public synchronized long getLong(String tag, long def)
  {
    try { return Long.parseLong(getValue(tag, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }

  public synchronized double getDouble(String tag, double def)
  {
    try { return Double.parseDouble(getValue(tag, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }

  public synchronized float getFloat(String tag, float def)
  {
    return (float)getDouble(tag, def);
  }

  public synchronized boolean getBoolean(String tag, boolean def)
  {
    String v = getValue(tag, "").trim();
    // Matches these words in any case plus the digits 1 and 0; anything else, such as "2" or "on",
    // returns def.
    if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"))
      return true;
    if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0"))
      return false;
    return def;
  }

  /** A null value removes the tag. */
  public synchronized void setValue(String tag, String value)
  {
    if (value == null)
      _map.remove(tag);
    else
      _map.put(tag, value);
  }

  public synchronized void incIntParam(String tag, int delta)
  {
    // Read and write run under one lock, so concurrent increments are not lost; a non-numeric
    // value counts as 0.
    setValue(tag, "" + (getInt(tag, 0) + delta));
  }

  /** A snapshot, so callers may set values while enumerating. */
  public synchronized Enumeration getTags()
  {
    return new Vector(_map.keySet()).elements();
  }

  public void append(Parameters other)
  {
    if (other == null || other == this)
      return;
    Parameters copy = (Parameters)other.clone();
    synchronized (this)
    {
      for (Iterator it = copy._map.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry e = (Map.Entry)it.next();
        // An existing tag keeps its place in the order and takes the new value; new tags go to the
        // end.
        setValue((String)e.getKey(), (String)e.getValue());
      }
    }
  }

  public void load(Parameters other)
  {
    Parameters copy = (other == null || other == this) ? null : (Parameters)other.clone();
    synchronized (this)
    {
      _map.clear();
      // Clearing first drops every tag the copy lacks; a null copy leaves the map empty.
      append(copy);
    }
  }

  public synchronized String toSingleLine(String sep)
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = _map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry)it.next();
      if (sb.length() > 0)
        sb.append(sep);
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  public synchronized int size()
  {
    return _map.size();
  }

  public synchronized Object clone()
  {
    Parameters p = new Parameters();
    // The new map holds the same String values; later sets on either instance don't affect the
    // other.
    p._map.putAll(_map);
    return p;
  }

  public String toString()
  {
    return toSingleLine(Misc.EOL);
  }
}
