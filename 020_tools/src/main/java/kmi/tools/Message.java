/*
 * Collects ints, longs, floats and strings in call order and renders each with its own string
 * form.
 */
package kmi.tools;

import java.util.Vector;

/** An ordered list of arguments; toString gives them space-separated. */
public class Message
{
  private final Vector _args = new Vector();

  public void appendArg(int v) { _args.add(Integer.valueOf(v)); }
  public void appendArg(long v) { _args.add(Long.valueOf(v)); }
  public void appendArg(float v) { _args.add(Float.valueOf(v)); }
  public void appendArg(String v) { _args.add(v); }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < _args.size(); i++)
    {
      // Separators go only between arguments: none gives "", and a null string argument prints as
      // "null".
      if (i > 0)
        sb.append(' ');
      sb.append(_args.get(i));
    }
    return sb.toString();
  }
}
