package kmi.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a resource text as a series of blocks, each returned as Parameters, in the brace form
 * of the project's .ini files:
 * <pre>
 * # comment (also ';')
 * Widget
 * {
 *    Type = StringParamWidget
 *    Name = Host
 *    Prompt = Host name
 * }
 * </pre>
 * The word before '{' only opens the block. Inside, the first '=' splits a line into tag and
 * value, both trimmed; blank lines and comments are skipped.
 */
public class ResourceBlockReader
{
  private final BufferedReader _in;

  public ResourceBlockReader(String fileName) throws IOException
  {
    this(new FileInputStream(fileName));
  }

  public ResourceBlockReader(InputStream in)
  {
    _in = new BufferedReader(new InputStreamReader(in));
  }

  /** The next block, or null at the end. */
  public Parameters getNextBlock() throws IOException
  {
    Parameters p = null;
    String line;
    while ((line = _in.readLine()) != null)
    {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
        continue;
      if (p == null)
      {
        if (line.endsWith("{"))
          p = new Parameters();
        continue;
      }
      if (line.equals("}"))
        return p;
      int eq = line.indexOf('=');
      if (eq > 0)
        p.setValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    return p;
  }

  public void close()
  {
    try
    {
      _in.close();
    }
    catch (IOException e)
    {
      UserMsg.error(e);
    }
  }
}
