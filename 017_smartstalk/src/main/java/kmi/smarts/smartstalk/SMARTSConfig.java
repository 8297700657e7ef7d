/*
 * Holds the tool's settings file and the configuration being edited, and carries out the edits
 * Frame1 offers on it. The settings are read once in the constructor and the config folder is then
 * chosen from them. Every file access (layout.cfg, hardware.cfg, canned.cfg, the plug-in folders)
 * is resolved against _configPath, which the setters here always end with a file separator. The
 * layout is a Vector of Parameters blocks held by SMARTSConfigNonGUI; edits change the blocks in
 * place and call changeStatus, whose flags checkLayoutSaving and the callers read to decide on
 * saving and restarting. Module names link the blocks, because Subscribe lists the names of other
 * modules.
 */
package kmi.smarts.smartstalk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import kmi.smarts.lib.SMARTSConfigNonGUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * The configuration tool's model: its settings and unit list (SMARTSTalk.cfg in the user's home)
 * and the open configuration (layout, hardware.cfg, module descriptors of the config folder's
 * modules/, canned layouts of canned.cfg), with the edits Frame1 offers. Edits ask the user through
 * Frame1's static hooks and return -1 on error (text in getError), 0 when cancelled, 1 when done.
 * <p>
 * Settings keys: AdvanceLevel (feature bits, decimal: 130048 = all), NUnits, CurrentUnit, ConfigPath,
 * ArchiveDirectory, FirmwareDirectory, ConsoleConnectPath, OSConnectPath, FileXferPath, and per unit
 * Unit&lt;i&gt;.Name, .IPAddress, .CommandPort, .UseFTP, .UseSCP, .FTPName, .FTPPassword, .FTPBasedir,
 * .Path (unit reached through a folder), .ConsolePassword. A unit's configuration is mirrored in
 * the folder SMARTSTalk/&lt;unit name&gt; of the user's home.
 * <p>
 * A module descriptor is a layout block (Type=...) whose keys are the module's parameters with
 * their defaults; optional Description=, &lt;key&gt;.Help= and &lt;key&gt;.Choices= (a|b|c). A
 * canned layout in canned.cfg starts with .cannedlayout=&lt;title&gt;, may have .description=,
 * and is followed by layout blocks.
 */
public class SMARTSConfig extends SMARTSConfigNonGUI
{
  /** Layout keys that are not module parameters. */
  private static final String[] LAYOUT_KEYS = {"Type", "Class", "Name", "Subscribe", "DebugMask", "PluginLayout"};

  private ConfigFile _settings;
  private boolean _createdOK = true;
  /**
   * Keys of the config folder's hardware.cfg; empty when the folder has none.
   */
  private Parameters _hardware = new Parameters();
  /**
   * Both flags are set only by changeStatus and resetChangeStatus; _restart can be true only while
   * _changed is.
   */
  private boolean _changed = false;
  private boolean _restart = false;
  /**
   * 0 while the local folder is in use, 1 while a unit's mirror is; setConfigPath remembers the
   * path only under 0.
   */
  private int _pathIndex = 0;

  public SMARTSConfig(boolean gui)
  {
    super(gui);
    _settings = new ConfigFile(System.getProperty("user.home") + File.separator + "SMARTSTalk.cfg");
    try
    {
      // FileNotFoundException is caught before its superclass IOException, so a missing settings
      // file is not an error.
      _settings.read();
    }
    catch (FileNotFoundException e)
    {
      // first start: every setting takes its default
    }
    catch (IOException e)
    {
      setError("Cannot read tool settings: " + e.getMessage());
      // Construction goes on with whatever settings were read, and createdOK reports the failure.
      _createdOK = false;
    }
    // A missing AdvanceLevel gives level 0.
    setAdvanceLevel(Misc.atoi(_settings.getValue("AdvanceLevel", "0")));
    // Runs after the settings are read so that a stored ConfigPath is used; each start begins in
    // the local folder.
    chooseConfigPath(0);
  }

  public boolean createdOK()
  {
    return _createdOK;
  }

  // - settings and units -------------------------------------------------------

  String getSetting(String key, String def)
  {
    return _settings.getValue(key, def);
  }

  void setSetting(String key, String value)
  {
    _settings.setValue(key, value);
  }

  private String unit(int i, String key, String def)
  {
    return _settings.getValue("Unit" + i + "." + key, def);
  }

  public int getSMARTSSelectCount()
  {
    return _settings.getInt("NUnits", 0);
  }

  public String getSMARTSName(int i)
  {
    return unit(i, "Name", "Unit" + i);
  }

  public String getSMARTSIPAddress(int i)
  {
    return unit(i, "IPAddress", "127.0.0.1");
  }

  public String getSMARTSCommandPort(int i)
  {
    return unit(i, "CommandPort", "9900");
  }

  public String getSMARTSFTPName(int i)
  {
    return unit(i, "FTPName", "");
  }

  public String getFTPPassword(int i)
  {
    return unit(i, "FTPPassword", "");
  }

  public boolean getUseFTP(int i)
  {
    return _settings.getBoolean("Unit" + i + ".UseFTP", false);
  }

  public boolean getUseSCP(int i)
  {
    return _settings.getBoolean("Unit" + i + ".UseSCP", false);
  }

  public String getSMARTSPath(int i)
  {
    return unit(i, "Path", "");
  }

  public boolean getFTPBasedir(int i)
  {
    return _settings.getBoolean("Unit" + i + ".FTPBasedir", false);
  }

  public String getConsolePassword(int i)
  {
    return unit(i, "ConsolePassword", "");
  }

  public int getCurrentSMARTSIndex()
  {
    int i = _settings.getInt("CurrentUnit", -1);
    // A stored index at or past NUnits, e.g. CurrentUnit=3 with NUnits=2, gives -1, like a missing
    // key.
    return i < getSMARTSSelectCount() ? i : -1;
  }

  public String getCurrentSMARTSName()
  {
    int i = getCurrentSMARTSIndex();
    return i < 0 ? "unit (none set up)" : getSMARTSName(i);
  }

  public void displaySMARTSName()
  {
    Frame1.displayTitle("SMARTSTalk - " + getCurrentSMARTSName());
  }

  public String getConsoleConnectPath()
  {
    return _settings.getValue("ConsoleConnectPath");
  }

  public String getOSConnectPath()
  {
    return _settings.getValue("OSConnectPath");
  }

  public String getFileXferPath()
  {
    return _settings.getValue("FileXferPath");
  }

  public String getArchiveDirectory()
  {
    return _settings.getValue("ArchiveDirectory", System.getProperty("user.home"));
  }

  public void setArchiveDirectory(String dir)
  {
    _settings.setValue("ArchiveDirectory", dir);
  }

  public String getFirmwareDirectory()
  {
    return _settings.getValue("FirmwareDirectory", System.getProperty("user.home"));
  }

  public void setFirmwareDirectory(String dir)
  {
    _settings.setValue("FirmwareDirectory", dir);
  }

  // - config folder ------------------------------------------------------------

  /** 0: the local working folder (ConfigPath); 1: the current unit's mirror (local without a unit). */
  public void chooseConfigPath(int which)
  {
    int u = getCurrentSMARTSIndex();
    // Asking for the mirror while no unit is current falls back to the local folder.
    _pathIndex = (which == 1 && u >= 0) ? 1 : 0;
    if (_pathIndex == 1)
      _configPath = System.getProperty("user.home") + File.separator + "SMARTSTalk" + File.separator
        + getSMARTSName(u) + File.separator;
    else
      _configPath = withSep(_settings.getValue("ConfigPath", System.getProperty("user.dir") + File.separator + "config"));
    // The folder is created, so later reads and writes find it.
    new File(_configPath).mkdirs();
  }

  private static String withSep(String p)
  {
    // "config" becomes "config" plus the separator; a path that already ends in it is kept as it
    // is.
    return p.endsWith(File.separator) ? p : p + File.separator;
  }

  public String getConfigPath()
  {
    return _configPath;
  }

  /** Sets the folder in use; the local one is remembered. */
  public void setConfigPath(String path)
  {
    _configPath = withSep(path);
    // The remembered ConfigPath is stored as given, without the added separator; a mirror path is
    // not remembered, so the next start uses the local folder again.
    if (_pathIndex == 0)
      _settings.setValue("ConfigPath", path);
  }

  /**
   * A file of the config folder; where the folder lacks it (a unit's mirror has no modules/),
   * the one beside the tool (./config).
   */
  private File toolFile(String name)
  {
    File f = new File(_configPath, name);
    // When the config folder lacks the name, the tool's config folder is returned whether or not
    // the file exists there.
    return f.exists() ? f : new File(System.getProperty("user.dir") + File.separator + "config", name);
  }

  public boolean readModuleDescr(String path)
  {
    // Only the default request (an empty path) falls back; an explicit path is passed on
    // unchanged.
    if (path.length() == 0 && !new File(_configPath, "modules").isDirectory())
      return super.readModuleDescr(toolFile("modules").getPath());
    return super.readModuleDescr(path);
  }

  /** The module descriptors read last. */
  Vector getModuleDescr()
  {
    return _descriptors;
  }

  /** The descriptor of a module type, or null. */
  Parameters getDescriptor(String type)
  {
    // Returns the first descriptor whose Type equals type, so type must not be null.
    for (int i = 0; i < _descriptors.size(); i++)
      if (type.equals(((Parameters)_descriptors.get(i)).getValue("Type")))
        return (Parameters)_descriptors.get(i);
    return null;
  }

  /** The parameter keys of a descriptor or layout block. */
  static Vector paramKeys(Parameters p)
  {
    Vector v = new Vector();
    for (Enumeration e = p.getTags(); e.hasMoreElements();)
    {
      String k = (String)e.nextElement();
      // Dotted keys (the Help and Choices sub-keys), Description and LAYOUT_KEYS are dropped: the
      // keys Type, Rate, Rate.Help, Description give just Rate, in getTags order.
      if (k.indexOf('.') < 0 && !k.equals("Description") && !isLayoutKey(k))
        v.add(k);
    }
    return v;
  }

  private static boolean isLayoutKey(String k)
  {
    for (int i = 0; i < LAYOUT_KEYS.length; i++)
      if (LAYOUT_KEYS[i].equals(k))
        return true;
    return false;
  }

  /** Reads layout.cfg and hardware.cfg of the config folder. */
  public boolean readLayout()
  {
    if (!super.readLayout())
      return false;
    // Cleared before reading, so the hardware of a previous folder does not carry over to a folder
    // without hardware.cfg; after a failed read it stays empty.
    _hardware = new Parameters();
    File hw = new File(_configPath, "hardware.cfg");
    if (hw.exists())
    {
      ConfigFile c = new ConfigFile(hw.getPath());
      try
      {
        c.read();
      }
      catch (IOException e)
      {
        setError("Cannot read " + hw + ": " + e.getMessage());
        return false;
      }
      _hardware.load(c);
    }
    return true;
  }

  /** Writes layout.cfg of the config folder and, with hardware, its hardware.cfg. */
  public boolean writeLayout(boolean hardware)
  {
    try
    {
      new File(_configPath).mkdirs();
      // Relies on _configPath ending in a separator; the layout is written as ISO-8859-1 text.
      Writer w = new OutputStreamWriter(new FileOutputStream(_configPath + "layout.cfg"), "ISO-8859-1");
      try
      {
        writeBlocks(_layout, w);
      }
      finally
      {
        // Closed in finally, so a failing writeBlocks does not leave the file open.
        w.close();
      }
      // An empty hardware set writes no hardware.cfg, so an existing file in the folder is left as
      // it is.
      if (hardware && _hardware.size() > 0)
      {
        ConfigFile c = new ConfigFile(_configPath + "hardware.cfg");
        c.setDeferredWrite(true);
        c.load(_hardware);
        c.write();
      }
      return true;
    }
    catch (IOException e)
    {
      setError("Cannot write layout in " + _configPath + ": " + e.getMessage());
      return false;
    }
  }

  public int getLayoutCount()
  {
    return _layout.size();
  }

  public void clearLayout(boolean withHardware)
  {
    _layout = new Vector();
    if (withHardware)
      _hardware = new Parameters();
  }

  /** The layout as text: one paragraph per module. */
  public String layoutReview()
  {
    // A header line comes first, e.g. "Layout in cfg/: 2 modules", then one paragraph per block.
    StringBuffer b = new StringBuffer("Layout in " + _configPath + ": " + _layout.size() + " modules" + Misc.EOL);
    for (int i = 0; i < _layout.size(); i++)
    {
      Parameters p = (Parameters)_layout.get(i);
      // The title is the module's name, with Type, else Class, else "?" as its kind.
      b.append(Misc.EOL + name(p) + " (" + p.getValue("Type", p.getValue("Class", "?")) + ")" + Misc.EOL);
      if (p.getValue("Subscribe") != null)
        b.append("  subscribes to " + p.getValue("Subscribe") + Misc.EOL);
      for (Enumeration e = p.getTags(); e.hasMoreElements();)
      {
        String k = (String)e.nextElement();
        // The four keys shown above are skipped; every other key, DebugMask and PluginLayout
        // included, is listed as key = value.
        if (!k.equals("Type") && !k.equals("Class") && !k.equals("Name") && !k.equals("Subscribe"))
          b.append("  " + k + " = " + p.getValue(k) + Misc.EOL);
      }
    }
    return b.toString();
  }

  private static String name(Parameters p)
  {
    // Name, else Type, else Class, else "?"; pickModule and findModule match on this, so an
    // unnamed module is found by its type.
    return p.getValue("Name", p.getValue("Type", p.getValue("Class", "?")));
  }

  // - change tracking ----------------------------------------------------------

  public void changeStatus(boolean changed, boolean restart)
  {
    _changed = changed;
    // Once a restart is asked for, it stays asked for through later changes that need none:
    // (true,true) then (true,false) leaves it set, while marking the layout unchanged clears both.
    _restart = changed && (restart || _restart);
  }

  public void resetChangeStatus()
  {
    _changed = false;
    _restart = false;
  }

  public boolean somethingChangedStatus()
  {
    return _changed;
  }

  public boolean restartRequiredStatus()
  {
    return _restart;
  }

  /** Before the wizard replaces it: offers to save a changed layout to the config folder. */
  public void checkLayoutSaving(Frame1 frame)
  {
    // Asks only when the layout is non-empty and changed; the save includes hardware.cfg, and a
    // failed write is only reported.
    if (_layout.size() > 0 && _changed && Frame1.confirm("Save the current layout first?", "Save the current layout in " + _configPath + "?"))
      if (!writeLayout(true))
        Frame1.statusMsg(getError());
  }

  // - layout wizard ------------------------------------------------------------

  /**
   * Offers the canned layouts (lines starting with key in canned.cfg and mergedcustcanned.cfg)
   * and makes the chosen one the layout. Returns its module count, 0 when cancelled, -1 on error.
   * With append the modules are added to the layout; preset picks the layout by title.
   */
  public int layoutWizard(String title, String key, boolean append, String preset)
  {
    Vector titles = new Vector();
    Vector bodies = new Vector();
    Vector descr = new Vector();
    try
    {
      // The config folder's canned.cfg (or the tool's) is read first, then the custom file of the
      // working folder; titles are appended across both, so indexOf picks the first one when two
      // titles clash.
      readCanned(toolFile("canned.cfg"), key, titles, descr, bodies);
      readCanned(new File(System.getProperty("user.dir"), "mergedcustcanned.cfg"), key, titles, descr, bodies);
    }
    catch (IOException e)
    {
      setError("Cannot read canned layouts: " + e.getMessage());
      return -1;
    }
    if (titles.size() == 0)
    {
      setError("No canned layouts found");
      return -1;
    }
    // A non-empty preset skips the prompt but must match a title exactly.
    String sel = preset;
    if (sel == null || sel.length() == 0)
    {
      String[] choices = new String[titles.size()];
      for (int i = 0; i < choices.length; i++)
        choices[i] = titles.get(i) + "|" + descr.get(i);
      sel = Frame1.choiceSelect(title, choices, false, true);
      if (sel == null)
      {
        setError("Layout selection cancelled");
        // Cancelling returns 0 even though the error text is set.
        return 0;
      }
    }
    int i = titles.indexOf(sel);
    if (i < 0)
    {
      setError("No canned layout " + sel);
      return -1;
    }
    try
    {
      // The body is parsed before the old layout is dropped, so a parse failure leaves the layout
      // unchanged.
      Vector v = readBlocks(new BufferedReader(new StringReader((String)bodies.get(i))));
      if (!append)
        _layout = new Vector();
      _layout.addAll(v);
      // Returns the number of blocks added, not the new layout size.
      return v.size();
    }
    catch (IOException e)
    {
      setError(e.getMessage());
      return -1;
    }
  }

  private static void readCanned(File f, String key, Vector titles, Vector descr, Vector bodies) throws IOException
  {
    // A missing file adds nothing and is not an error.
    if (!f.exists())
      return;
    BufferedReader in = new BufferedReader(new FileReader(f));
    try
    {
      StringBuffer body = null;
      String line;
      // body is null outside an entry, so lines before the first key line, and those after a
      // .category= line up to the next key line, are ignored; .description= counts only inside an
      // entry, and its text starts after the 13 characters of that prefix.
      while ((line = in.readLine()) != null)
      {
        if (line.startsWith(key))
        {
          // The title is the rest of the key line, trimmed; the description and body start empty.
          titles.add(line.substring(key.length()).trim());
          descr.add("");
          bodies.add("");
          body = new StringBuffer();
        }
        else if (line.startsWith(".category="))
          body = null;
        else if (body != null && line.startsWith(".description="))
          descr.set(descr.size() - 1, line.substring(13));
        else if (body != null)
        {
          body.append(line + "\n");
          // The last slot is rewritten after every line, so each entry's text is complete wherever
          // the file ends.
          bodies.set(bodies.size() - 1, body.toString());
        }
      }
    }
    finally
    {
      in.close();
    }
  }

  // - edits --------------------------------------------------------------------

  private int noLayout()
  {
    setError("No layout is open");
    return -1;
  }

  /** Lets the user pick a module of the layout; null when cancelled. */
  private Parameters pickModule(String prompt)
  {
    String[] choices = new String[_layout.size()];
    for (int i = 0; i < choices.length; i++)
      choices[i] = name((Parameters)_layout.get(i)) + "|" + ((Parameters)_layout.get(i)).getValue("Type", ((Parameters)_layout.get(i)).getValue("Class", ""));
    String sel = Frame1.choiceSelect(prompt, choices, false, true);
    // The selection is looked up by name; of two modules with the same name, the first is
    // returned.
    return sel == null ? null : findModule(sel);
  }

  private Parameters findModule(String name)
  {
    for (int i = 0; i < _layout.size(); i++)
      if (name((Parameters)_layout.get(i)).equals(name))
        return (Parameters)_layout.get(i);
    return null;
  }

  /** Lets the user pick a module type of the descriptors; null when cancelled. */
  private Parameters pickType(String prompt)
  {
    // With no descriptors the error is set and null is returned; callers tell this apart from a
    // cancel by checking _descriptors again.
    if (_descriptors.size() == 0)
    {
      setError("No module descriptors in " + _configPath + "modules");
      return null;
    }
    String[] choices = new String[_descriptors.size()];
    for (int i = 0; i < choices.length; i++)
      choices[i] = ((Parameters)_descriptors.get(i)).getValue("Type") + "|" + ((Parameters)_descriptors.get(i)).getValue("Description", "");
    String sel = Frame1.choiceSelect(prompt, choices, false, true);
    return sel == null ? null : getDescriptor(sel);
  }

  /** One ParamEditor widget block. */
  static Parameters widget(String name, String prompt, String def, String help, String choices)
  {
    Parameters w = new Parameters();
    // Whether choices are given decides the widget type.
    w.setValue("Type", choices == null ? "StringParamWidget" : "ChoiceParamWidget");
    w.setValue("Name", name);
    w.setValue("Prompt", prompt);
    w.setValue("Default", def == null ? "" : def);
    // any text up to 255 characters (a StringParamWidget without Validate takes none)
    w.setValue("Validate", "0, 255, 0, 0, 0, 0");
    if (help != null)
      w.setValue("Help", help);
    if (choices != null)
      w.setValue("Choices", choices);
    return w;
  }

  private static Parameters[] toArray(Vector v)
  {
    return (Parameters[])v.toArray(new Parameters[v.size()]);
  }

  public int hardwareConfigEdit()
  {
    if (_layout.size() == 0)
      return noLayout();
    Vector w = new Vector();
    for (Enumeration e = _hardware.getTags(); e.hasMoreElements();)
    {
      String k = (String)e.nextElement();
      // One text widget per hardware key, with the key itself as its prompt and no help or
      // choices.
      w.add(widget(k, k, _hardware.getValue(k), null, null));
    }
    if (w.size() == 0)
    {
      setError("No hardware.cfg in " + _configPath);
      return -1;
    }
    // _hardware itself is passed as the value set; a cancel returns 0 and marks nothing as
    // changed.
    if (!Frame1.editParameters("Hardware configuration", _hardware, toArray(w)))
      return 0;
    // Hardware changes ask for a restart.
    changeStatus(true, true);
    return 1;
  }

  /** Edits the parameters of a module: its own keys and those its descriptor adds. */
  public int parameterEdit()
  {
    if (_layout.size() == 0)
      return noLayout();
    Parameters m = pickModule("Edit the parameters of");
    if (m == null)
      return 0;
    Parameters d = getDescriptor(m.getValue("Type", ""));
    // The module's own keys come first, then the keys found only in its descriptor, with no
    // duplicates.
    Vector keys = paramKeys(m);
    if (d != null)
    {
      Vector dk = paramKeys(d);
      for (int i = 0; i < dk.size(); i++)
        if (!keys.contains(dk.get(i)))
          keys.add(dk.get(i));
    }
    // paramKeys drops PluginLayout as a layout key, so it is added here once, when the module or
    // its descriptor has one.
    if (m.getValue("PluginLayout") != null || (d != null && d.getValue("PluginLayout") != null))
      keys.add("PluginLayout");
    Parameters values = new Parameters();
    Vector w = new Vector();
    for (int i = 0; i < keys.size(); i++)
    {
      String k = (String)keys.get(i);
      String def = d == null ? null : d.getValue(k);
      // The module's value, else the descriptor's default, else empty: Rate missing from the
      // module and set to 10 in the descriptor is shown as 10.
      values.setValue(k, m.getValue(k, def == null ? "" : def));
      w.add(widget(k, k, def, d == null ? null : d.getValue(k + ".Help"), d == null ? null : d.getValue(k + ".Choices")));
    }
    if (w.size() == 0)
    {
      setError(name(m) + " has no parameters");
      return -1;
    }
    if (!Frame1.editParameters("Parameters of " + name(m), values, toArray(w)))
      return 0;
    for (int i = 0; i < keys.size(); i++)
    {
      String k = (String)keys.get(i);
      // A field left empty is stored as null rather than as an empty value.
      m.setValue(k, values.getValue(k, "").length() == 0 ? null : values.getValue(k));
    }
    // Parameter changes ask for no restart.
    changeStatus(true, false);
    return 1;
  }

  /** A new block of a type: its descriptor's parameters with their defaults. */
  private static Parameters newBlock(Parameters d, String name)
  {
    Parameters b = new Parameters();
    b.setValue("Type", d.getValue("Type"));
    b.setValue("Name", name);
    Vector keys = paramKeys(d);
    for (int i = 0; i < keys.size(); i++)
    {
      String k = (String)keys.get(i);
      // Defaults are copied from the descriptor; Description and the sub-keys are not part of
      // paramKeys.
      b.setValue(k, d.getValue(k));
    }
    // PluginLayout is copied only when non-empty.
    if (d.getValue("PluginLayout", "").length() > 0)
      b.setValue("PluginLayout", d.getValue("PluginLayout"));
    return b;
  }

  private String uniqueName(String base)
  {
    String n = base;
    // Suffixes start at 2: if "Filter" is taken the name is "Filter2", then "Filter3".
    for (int i = 2; findModule(n) != null; i++)
      n = base + i;
    return n;
  }

  /** Replaces a module by one of another type, keeping its name and subscriptions. */
  public int moduleReplace()
  {
    if (_layout.size() == 0)
      return noLayout();
    Parameters m = pickModule("Replace module");
    if (m == null)
      return 0;
    Parameters d = pickType("Replace " + name(m) + " with");
    // -1 when there are no descriptors (error set), 0 when the user cancelled.
    if (d == null)
      return _descriptors.size() == 0 ? -1 : 0;
    // The new block keeps the old name, so other modules' subscriptions to it still match; only
    // Subscribe is carried over and the old parameters are dropped.
    Parameters b = newBlock(d, name(m));
    if (m.getValue("Subscribe") != null)
      b.setValue("Subscribe", m.getValue("Subscribe"));
    // The replacement takes the old block's position in the layout.
    _layout.set(_layout.indexOf(m), b);
    changeStatus(true, true);
    return 1;
  }

  /** Adds a module of a chosen type, named after it, subscribing to chosen modules. */
  public int moduleInsert()
  {
    // There is no open-layout check, so inserting into an empty layout starts one.
    Parameters d = pickType("Insert a module of type");
    if (d == null)
      return _descriptors.size() == 0 ? -1 : 0;
    Parameters b = newBlock(d, uniqueName(d.getValue("Type")));
    // b is not yet in the layout, so every existing module is offered; with none, the subscription
    // list is empty rather than cancelled.
    String[] subs = pickSubscriptions(b);
    if (subs == null)
      return 0;
    setSubscriptions(b, subs);
    _layout.add(b);
    changeStatus(true, true);
    return 1;
  }

  public int moduleDelete()
  {
    if (_layout.size() == 0)
      return noLayout();
    Parameters m = pickModule("Delete module");
    if (m == null || !Frame1.confirm("Delete " + name(m)))
      return 0;
    _layout.remove(m);
    changeStatus(true, true);
    return 1;
  }

  public int debugEdit()
  {
    if (_layout.size() == 0)
      return noLayout();
    Parameters m = pickModule("Debug level of");
    if (m == null)
      return 0;
    Parameters values = new Parameters();
    values.setValue("DebugMask", m.getValue("DebugMask", "0"));
    // The field's default is 0; the value is stored exactly as typed, in decimal or 0x form.
    Parameters[] w = {widget("DebugMask", "Debug mask (decimal or 0x)", "0", null, null)};
    if (!Frame1.editParameters("Debug level of " + name(m), values, w))
      return 0;
    m.setValue("DebugMask", values.getValue("DebugMask"));
    changeStatus(true, false);
    return 1;
  }

  /** Renames a module; the subscriptions naming it follow. */
  public int moduleRename()
  {
    if (_layout.size() == 0)
      return noLayout();
    Parameters m = pickModule("Rename module");
    if (m == null)
      return 0;
    String old = name(m);
    Parameters values = new Parameters();
    values.setValue("Name", old);
    Parameters[] w = {widget("Name", "New name", old, null, null)};
    if (!Frame1.editParameters("Rename " + old, values, w))
      return 0;
    String n = values.getValue("Name", "").trim();
    // Rejected are an empty name, a comma (the Subscribe separator) and a name another module
    // already uses; keeping the old name is allowed.
    if (n.length() == 0 || n.indexOf(',') >= 0 || (!n.equals(old) && findModule(n) != null))
    {
      setError("Unusable module name " + n);
      return -1;
    }
    m.setValue("Name", n);
    // Rewrites Subscribe in every block: "A , B" with A renamed to C becomes "C,B", and a block
    // without subscriptions keeps none.
    for (int i = 0; i < _layout.size(); i++)
    {
      String[] s = subscriptions((Parameters)_layout.get(i));
      for (int k = 0; k < s.length; k++)
        if (s[k].equals(old))
          s[k] = n;
      setSubscriptions((Parameters)_layout.get(i), s);
    }
    changeStatus(true, true);
    return 1;
  }

  public int alterSubscriptions()
  {
    if (_layout.size() == 0)
      return noLayout();
    Parameters m = pickModule("Subscriptions of");
    if (m == null)
      return 0;
    String[] subs = pickSubscriptions(m);
    if (subs == null)
      return 0;
    setSubscriptions(m, subs);
    changeStatus(true, true);
    return 1;
  }

  private static String[] subscriptions(Parameters m)
  {
    String s = m.getValue("Subscribe", "").trim();
    // Trimmed, then split on commas with any spaces around them: " A, B ,C " gives A, B, C, and an
    // empty value gives none.
    return s.length() == 0 ? new String[0] : s.split("\\s*,\\s*");
  }

  private static void setSubscriptions(Parameters m, String[] subs)
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < subs.length; i++)
      b.append(i == 0 ? "" : ",").append(subs[i]);
    // The names are joined without spaces; an empty list stores null instead of an empty string.
    m.setValue("Subscribe", b.length() == 0 ? null : b.toString());
  }

  /** The modules m shall receive from (none chosen: none); null when cancelled. */
  private String[] pickSubscriptions(Parameters m)
  {
    Vector names = new Vector();
    for (int i = 0; i < _layout.size(); i++)
      if (_layout.get(i) != m)
        names.add(name((Parameters)_layout.get(i)) + "|now " + (java.util.Arrays.asList(subscriptions(m)).contains(name((Parameters)_layout.get(i))) ? "subscribed" : "not subscribed"));
    if (names.size() == 0)
      return new String[0];
    return Frame1.multiChoiceSelect(name(m) + " receives the output of", (String[])names.toArray(new String[names.size()]), true);
  }

  // - plug-in layouts (pluginlo/<name>: key = channel uniq id or Default, value = plug-ins) ---

  private File pluginDir(String sub)
  {
    return new File(_configPath, sub);
  }

  private String pickPluginLayout(String prompt)
  {
    // list() returns null when pluginlo does not exist, which is handled the same as an empty
    // folder.
    String[] names = pluginDir("pluginlo").list();
    if (names == null || names.length == 0)
    {
      Frame1.statusMsg("No plug-in layouts in " + pluginDir("pluginlo"));
      return null;
    }
    // Listed in natural String order.
    java.util.Arrays.sort(names);
    return Frame1.choiceSelect(prompt, names, false, true);
  }

  /** Asks for the plug-ins of the Default chain of a plug-in layout and writes it. */
  private boolean editChain(String lo)
  {
    String[] plg = pluginDir("plugins").list();
    Vector v = new Vector();
    for (int i = 0; plg != null && i < plg.length; i++)
      if (plg[i].endsWith(".plg"))
        v.add(plg[i].substring(0, plg[i].length() - 4));
    if (v.size() == 0)
    {
      Frame1.statusMsg("No plug-ins in " + pluginDir("plugins"));
      return false;
    }
    String[] sel = Frame1.multiChoiceSelect("Plug-ins of " + lo + ", in order", (String[])v.toArray(new String[v.size()]), true);
    if (sel == null)
      return false;
    ConfigFile c = new ConfigFile(new File(pluginDir("pluginlo"), lo).getPath());
    try
    {
      // An existing layout is read first, so its other keys, such as per-channel chains, are kept
      // and only Default is replaced.
      if (new File(pluginDir("pluginlo"), lo).exists())
        c.read();
      c.setDeferredWrite(true);
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < sel.length; i++)
        b.append(i == 0 ? "" : " ").append(sel[i]);
      c.setValue("Default", b.toString());
      c.write();
    }
    catch (IOException e)
    {
      // Failures here go to the status line, not to getError.
      Frame1.statusMsg("Cannot write " + lo + ": " + e.getMessage());
      return false;
    }
    changeStatus(true, false);
    return true;
  }

  public void newPlugin(String name)
  {
    // Creates pluginlo, so editChain can write the new file there.
    pluginDir("pluginlo").mkdirs();
    if (editChain(name))
      Frame1.statusMsg("Plug-in layout " + name + " created");
  }

  public void editPlugin()
  {
    String lo = pickPluginLayout("Edit plug-in layout");
    if (lo != null && editChain(lo))
      Frame1.statusMsg("Plug-in layout " + lo + " changed");
  }

  public void renamePlugin()
  {
    String lo = pickPluginLayout("Rename plug-in layout");
    if (lo == null)
      return;
    Parameters values = new Parameters();
    values.setValue("Name", lo);
    Parameters[] w = {widget("Name", "New name", lo, null, null)};
    if (!Frame1.editParameters("Rename " + lo, values, w))
      return;
    String n = values.getValue("Name", "").trim();
    // An empty name or a rename the file system refuses leaves everything unchanged.
    if (n.length() == 0 || !new File(pluginDir("pluginlo"), lo).renameTo(new File(pluginDir("pluginlo"), n)))
    {
      Frame1.statusMsg("Cannot rename " + lo + " to " + n);
      return;
    }
    // Module blocks that name the old plug-in layout are pointed at the new name.
    for (int i = 0; i < _layout.size(); i++)
      if (lo.equals(((Parameters)_layout.get(i)).getValue("PluginLayout")))
        ((Parameters)_layout.get(i)).setValue("PluginLayout", n);
    changeStatus(true, false);
  }

  public void deletePlugin()
  {
    String lo = pickPluginLayout("Delete plug-in layout");
    if (lo == null || !Frame1.confirm("Delete plug-in layout " + lo))
      return;
    // Marked as changed only when the file was actually removed.
    if (new File(pluginDir("pluginlo"), lo).delete())
      changeStatus(true, false);
  }
}
