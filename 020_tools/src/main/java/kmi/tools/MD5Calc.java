/*
 * Computes the MD5 digest of a byte range with a new MessageDigest per call, so concurrent calls
 * share nothing.
 */
package kmi.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Calc
{
  /** The 16-byte MD5 digest of data[off..off+len). */
  public static byte[] calc(byte[] data, int off, int len) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(data, off, len);
    return md.digest();
  }
}
