package kmi.tools;

/** Bits over an int array: bit k is bit k%32 of word k/32. Bits past the end read as clear and are not stored. */
public class BitField
{
  private final int[] _words;

  public BitField(int[] words)
  {
    _words = words;
  }

  public void setBit(int k)
  {
    if (k >= 0 && k < _words.length * 32)
      _words[k >>> 5] |= 1 << (k & 31);
  }

  public boolean isSet(int k)
  {
    return k >= 0 && k < _words.length * 32 && (_words[k >>> 5] & (1 << (k & 31))) != 0;
  }

  public void clear()
  {
    java.util.Arrays.fill(_words, 0);
  }

  /** Bit k moves to k-n; the top fills with zeros. */
  public void rightShift(int n)
  {
    int w = n >>> 5, b = n & 31;
    for (int i = 0; i < _words.length; i++)
    {
      long lo = i + w < _words.length ? _words[i + w] & 0xFFFFFFFFL : 0;
      long hi = i + w + 1 < _words.length ? _words[i + w + 1] & 0xFFFFFFFFL : 0;
      _words[i] = (int)(((hi << 32) | lo) >>> b);
    }
  }

  public int[] getIntArray()
  {
    return _words;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = _words.length - 1; i >= 0; i--)
      sb.append(String.format("%08X", _words[i]));
    return sb.toString();
  }
}
