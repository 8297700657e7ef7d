package kmi.smarts.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import kmi.tools.Parameters;

/**
 * A unit configuration without screens: the module descriptors (Type= blocks), the layout (the
 * block format of SMARTSCfgSupport, as SMARTSModuleFactory reads it) and the config archive made
 * from them. The configuration tool builds its screens on top of this.
 */
public class SMARTSConfigNonGUI extends SMARTSCfgSupport
{
  /** Unit state and keys that belong to one unit only; never archived. */
  private static final String[] NOT_ARCHIVED = {"persistent.cfg", "transient.cfg", "smartsregistration.cfg"};

  protected final boolean _gui;
  protected String _configPath = System.getProperty("user.dir") + File.separator + "config" + File.separator;
  protected Vector _descriptors = new Vector();
  protected Vector _layout = new Vector();

  public SMARTSConfigNonGUI(boolean gui)
  {
    _gui = gui;
  }

  /**
   * Reads the module descriptors: path names a file or a folder of .cfg files; "" means the
   * config folder's modules/ and the merged customer modules (mergedcustmodules.cfg in the working
   * folder). Missing defaults are no error.
   */
  public boolean readModuleDescr(String path)
  {
    Vector v = new Vector();
    try
    {
      if (path.length() > 0)
        readDescr(new File(path), v, true);
      else
      {
        readDescr(new File(_configPath, "modules"), v, false);
        readDescr(new File(System.getProperty("user.dir"), "mergedcustmodules.cfg"), v, false);
      }
    }
    catch (IOException e)
    {
      setError("Cannot read module descriptors: " + e.getMessage());
      return false;
    }
    _descriptors = v;
    return true;
  }

  private static void readDescr(File f, Vector v, boolean required) throws IOException
  {
    if (f.isDirectory())
    {
      String[] names = f.list();
      java.util.Arrays.sort(names);
      for (int i = 0; i < names.length; i++)
        if (names[i].endsWith(".cfg"))
          v.addAll(readBlocks(new File(f, names[i]).getPath()));
    }
    else if (f.exists() || required)
      v.addAll(readBlocks(f.getPath()));
  }

  /** Reads layout.cfg of the config folder. */
  public boolean readLayout()
  {
    try
    {
      _layout = readBlocks(_configPath + "layout.cfg");
      return true;
    }
    catch (IOException e)
    {
      setError("Cannot read layout: " + e.getMessage());
      return false;
    }
  }

  /**
   * Writes the config archive: the layout as read (or edited), and every other file under
   * configDir except archives and unit state.
   */
  public boolean writeArchive(String configDir, String jarPath)
  {
    try
    {
      JarOutputStream j = new JarOutputStream(new FileOutputStream(jarPath));
      try
      {
        j.putNextEntry(new JarEntry("layout.cfg"));
        Writer w = new OutputStreamWriter(j, "ISO-8859-1");
        writeBlocks(_layout, w);
        w.flush();
        j.closeEntry();
        addFiles(j, new File(configDir), "");
      }
      finally
      {
        j.close();
      }
      return true;
    }
    catch (IOException e)
    {
      setError("Cannot write " + jarPath + ": " + e.getMessage());
      return false;
    }
  }

  private static void addFiles(JarOutputStream j, File dir, String prefix) throws IOException
  {
    String[] names = dir.list();
    if (names == null)
      return;
    java.util.Arrays.sort(names);
    for (int i = 0; i < names.length; i++)
    {
      File f = new File(dir, names[i]);
      String entry = prefix + names[i];
      if (f.isDirectory())
        addFiles(j, f, entry + "/");
      else if (!names[i].endsWith(".jar") && !entry.equals("layout.cfg") && !isUnitFile(entry))
      {
        j.putNextEntry(new JarEntry(entry));
        FileInputStream in = new FileInputStream(f);
        try
        {
          copy(in, j);
        }
        finally
        {
          in.close();
        }
        j.closeEntry();
      }
    }
  }

  private static boolean isUnitFile(String entry)
  {
    for (int i = 0; i < NOT_ARCHIVED.length; i++)
      if (entry.equals(NOT_ARCHIVED[i]))
        return true;
    return false;
  }
}
