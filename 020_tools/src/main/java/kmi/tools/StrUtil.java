package kmi.tools;

import java.util.Vector;

public class StrUtil
{
  /** Replaces every token at or after from; true if any was replaced. */
  public static boolean stringBufferReplace(StringBuffer sb, int from, String token, String value)
  {
    boolean replaced = false;
    int i;
    while ((i = sb.indexOf(token, from)) >= 0)
    {
      sb.replace(i, i + token.length(), value);
      from = i + value.length();
      replaced = true;
    }
    return replaced;
  }

  /** Splits on delim, keeping empty tokens, each trimmed. */
  public static String[] getTrimmedTokens(String s, char delim)
  {
    Vector v = new Vector();
    int start = 0, i;
    while ((i = s.indexOf(delim, start)) >= 0)
    {
      v.add(s.substring(start, i).trim());
      start = i + 1;
    }
    v.add(s.substring(start).trim());
    return (String[])v.toArray(new String[v.size()]);
  }
}
