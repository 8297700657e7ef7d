package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Unit configuration files: the block files (layout.cfg and the module descriptors) and the config
 * archive (config.jar).
 * <p>
 * Block format, read by SMARTSModuleFactory and SMARTSConfigNonGUI alike: one block per module,
 * lines Key=Value, blocks separated by blank lines (a new Type= or Class= line also starts one),
 * lines beginning with # are comments. Keys of a layout block:
 * <pre>
 * Type=SampleGenerator        class kmi.smarts.module.&lt;Type&gt;, or
 * Class=a.b.MyModule          a fully qualified class
 * Name=Gen1                   instance name (default: the class name), unique
 * Subscribe=BeginTest,Other   module names (their published output) or global event names
 * DebugMask=0x1               isDebugMask bits (config/debug.cfg may override)
 * PluginLayout=out.lo         output through the plug-in chain of config/pluginlo/out.lo
 * SPS=100                     every other key: the module's own config (getConfig())
 * </pre>
 */
public class SMARTSCfgSupport
{
  private static String _error = "";
  /** Feature bits of the configuration tool (its AdvanceLevel setting); 0 = plain user. */
  private static int _advanceLevel = 0;

  public SMARTSCfgSupport()
  {
  }

  /** Text of the last failure. */
  public static String getError()
  {
    return _error;
  }

  protected static void setError(String s)
  {
    _error = s;
  }

  /** The tool's feature bits (0x400 subscriptions, 0x800 files, 0x1000 debug, 0x2000 rename ...). */
  public static int getAdvanceLevel()
  {
    return _advanceLevel;
  }

  /** True for an advanced user: any feature bit set. */
  public static boolean getAdvanced()
  {
    return _advanceLevel != 0;
  }

  protected static void setAdvanceLevel(int level)
  {
    _advanceLevel = level;
  }

  /** Reads a block file; every block is one Parameters in file order. */
  protected static Vector readBlocks(String path) throws IOException
  {
    return readBlocks(new BufferedReader(new FileReader(path)));
  }

  /** Reads blocks from in, then closes it. */
  protected static Vector readBlocks(BufferedReader in) throws IOException
  {
    Vector v = new Vector();
    try
    {
      Parameters cur = null;
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        if (line.startsWith("#"))
          continue;
        int eq = line.indexOf('=');
        if (line.length() == 0 || eq < 1)
        {
          if (line.length() == 0)
            cur = null;
          continue;
        }
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        boolean starts = key.equals("Type") || key.equals("Class");
        if (cur == null || (starts && (cur.getValue("Type") != null || cur.getValue("Class") != null)))
          v.add(cur = new Parameters());
        cur.setValue(key, value);
      }
    }
    finally
    {
      in.close();
    }
    return v;
  }

  /** Writes blocks in the format readBlocks reads. */
  protected static void writeBlocks(Vector blocks, Writer out) throws IOException
  {
    for (int i = 0; i < blocks.size(); i++)
    {
      Parameters b = (Parameters)blocks.get(i);
      for (Enumeration e = b.getTags(); e.hasMoreElements();)
      {
        String tag = (String)e.nextElement();
        out.write(tag + "=" + b.getValue(tag, "") + Misc.EOL);
      }
      out.write(Misc.EOL);
    }
  }

  /**
   * Unpacks a config archive into destDir. Mode 'F': every entry, overwriting; mode 'M' (a model
   * for another unit): every entry but hardware.cfg. Entries with an
   * absolute path, "..", or "~" are refused and nothing is written.
   */
  public boolean readArchive(String jarPath, String destDir, char mode)
  {
    if (mode != 'F' && mode != 'M')
    {
      setError("Unknown archive mode " + mode);
      return false;
    }
    try
    {
      Vector names = new Vector();
      JarInputStream j = new JarInputStream(new java.io.FileInputStream(jarPath));
      try
      {
        JarEntry e;
        while ((e = j.getNextJarEntry()) != null)
        {
          String n = e.getName();
          if (n.startsWith("/") || n.startsWith("\\") || n.indexOf("..") >= 0 || n.indexOf("~") >= 0
            || n.indexOf(':') >= 0)
          {
            setError("Refused archive entry " + n);
            return false;
          }
          names.add(n);
        }
      }
      finally
      {
        j.close();
      }
      j = new JarInputStream(new java.io.FileInputStream(jarPath));
      try
      {
        JarEntry e;
        while ((e = j.getNextJarEntry()) != null)
        {
          File f = new File(destDir, e.getName());
          if (mode == 'M' && e.getName().equals("hardware.cfg"))
            continue;
          if (e.isDirectory())
          {
            f.mkdirs();
            continue;
          }
          if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
          OutputStream out = new FileOutputStream(f);
          try
          {
            copy(j, out);
          }
          finally
          {
            out.close();
          }
        }
      }
      finally
      {
        j.close();
      }
      return true;
    }
    catch (IOException e)
    {
      setError("Cannot read " + jarPath + ": " + e.getMessage());
      return false;
    }
  }

  static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0)
      out.write(buf, 0, n);
  }
}
