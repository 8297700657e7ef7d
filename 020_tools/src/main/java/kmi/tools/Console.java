package kmi.tools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/** Keyboard input from System.in; both methods read through one reader so nothing is lost between them. */
public class Console
{
  private static final Reader _in = new InputStreamReader(System.in);

  /** Blocks for one character; -1 at end of input or on error. */
  public static int readChar()
  {
    try
    {
      return _in.read();
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  /** The rest of the current line, without the line end; null at end of input. */
  public static String readLine()
  {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = readChar()) != -1 && c != '\n')
    {
      if (c != '\r')
        sb.append((char)c);
    }
    return c == -1 && sb.length() == 0 ? null : sb.toString();
  }
}
