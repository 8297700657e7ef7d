package kmi.tools;

/** Appends ints as decimal text without making garbage. One per thread. */
public class IToA
{
  private final char[] _digits = new char[11];

  public void append(StringBuffer sb, int v)
  {
    if (v == Integer.MIN_VALUE)
    {
      sb.append(v);
      return;
    }
    if (v < 0)
    {
      sb.append('-');
      v = -v;
    }
    int n = 0;
    do
    {
      _digits[n++] = (char)('0' + v % 10);
      v /= 10;
    } while (v != 0);
    while (n > 0)
      sb.append(_digits[--n]);
  }
}
