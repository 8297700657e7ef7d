package kmi.smarts.lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.registration.RegData;
import kmi.registration.RegMgr;
import kmi.tools.ConfigFile;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Builds the station from a layout file (format in SMARTSCfgSupport) and runs the life cycle of
 * all its modules (see SMARTSModule): produce creates and initializes them, enableAll/disableAll
 * switch them, broadcast sends a framework command, reconfigAll reloads the configs, and the
 * three shutdown forms end the station.
 */
public class SMARTSModuleFactory
{
  /** How long a graceful shutdown waits for setReadyForShutdown (EventRecorder may need 10 min). */
  private static final long READY_WAIT_MS = 10 * 60 * 1000L + 5000L;
  private static final long SIGNAL_READY_WAIT_MS = 2000L;
  private static final long QUIT_WAIT_MS = 2000L;

  private static final String REG_FILE = SMARTSModule.CONFIG_DIR + "smartsregistration.cfg";
  private static final String PROGRAM = "SMARTS";
  private static final short MAGIC_SEED = 0x2B5D;

  private static String _prefix = null;
  private static String _layoutPath = null;
  private static String _debugPath = null;
  private static boolean _counted = false;
  private static boolean _shutdownStarted = false;
  private static boolean _quitDone = false;

  public SMARTSModuleFactory()
  {
  }

  /**
   * Creates the modules of the layout's first maxModules blocks (0 = all) in order: each through
   * its public no-arg constructor (class pkgPrefix+Type, or Class), then onCreate; then onInit for
   * all of them, then their dispatch threads. A module requiring registration that the unit's
   * registration file does not validate is reported and left out.
   * @return the number of modules created
   */
  public int produce(String pkgPrefix, String layoutPath, int maxModules) throws SMARTSException
  {
    Vector blocks;
    try
    {
      blocks = SMARTSCfgSupport.readBlocks(layoutPath);
    }
    catch (IOException e)
    {
      throw new SMARTSException("Cannot read layout " + layoutPath + ": " + e.getMessage());
    }
    synchronized (SMARTSModuleFactory.class)
    {
      _prefix = pkgPrefix;
      _layoutPath = layoutPath;
      if (!_counted)
      {
        _counted = true;
        SMARTSModule.getPersistentConfig().incIntParam("NStartups", 1);
      }
    }
    Vector made = new Vector();
    int n = (maxModules > 0 && maxModules < blocks.size()) ? maxModules : blocks.size();
    for (int i = 0; i < n; i++)
    {
      Parameters b = (Parameters)blocks.get(i);
      String className = className(pkgPrefix, b);
      if (className == null)
        throw new SMARTSException("Layout block " + (i + 1) + " has no Type or Class");
      String name = b.getValue("Name", className.substring(className.lastIndexOf('.') + 1));
      if (SMARTSModule.findModule(name) != null)
        throw new SMARTSException("Duplicate module name " + name);
      SMARTSModule m;
      try
      {
        m = (SMARTSModule)Class.forName(className).newInstance();
        m.setupModule(name, b);
      }
      catch (Exception e)
      {
        throw new SMARTSException("Cannot create " + name + " (" + className + "): " + e);
      }
      if (m.requiresRegistration() && !isRegistered(m))
      {
        UserMsg.error(name + " (" + m.getClassName() + ") is not registered on this unit: not started.");
        continue;
      }
      SMARTSModule.registerModule(m);
      try
      {
        m.onCreate();
      }
      catch (RuntimeException e)
      {
        throw new SMARTSException(name + ": " + e);
      }
      made.add(m);
      EventMgr.Global.publish(new NamedEvent("CreateCompleted", m, name + "|" + m.getClassName()));
    }
    for (int i = 0; i < made.size(); i++)
    {
      try
      {
        ((SMARTSModule)made.get(i)).onInit();
      }
      catch (RuntimeException e)
      {
        UserMsg.error(((SMARTSModule)made.get(i)).getName() + ": " + e);
      }
    }
    for (int i = 0; i < made.size(); i++)
      ((SMARTSModule)made.get(i)).startDispatch();
    return made.size();
  }

  private static String className(String prefix, Parameters b)
  {
    if (b.getValue("Class") != null)
      return b.getValue("Class").trim();
    if (b.getValue("Type") != null)
      return prefix + b.getValue("Type").trim();
    return null;
  }

  /**
   * The licence check of a module that requiresRegistration(): the unit's registration file must
   * hold the unlock code of this program, module class and machine id.
   */
  private static boolean isRegistered(SMARTSModule m)
  {
    if (!RegMgr.setRegFile(REG_FILE))
      return false;
    RegData rd = new RegData(PROGRAM, m.getClassName(), SMARTSVersion.getSWVersionStr(), "",
      SMARTSVersion.getCopyRightYear(), JSupport.getMACAddr(!Misc.isWindows()), MAGIC_SEED);
    return RegMgr.validate(rd);
  }

  /** debug.cfg: &lt;ModuleName&gt;=&lt;mask&gt;, decimal or 0x hex. A missing file is no error. */
  public void setDebugMasks(String debugCfgPath)
  {
    _debugPath = debugCfgPath;
    ConfigFile cf = new ConfigFile(debugCfgPath);
    try
    {
      cf.read();
    }
    catch (FileNotFoundException e)
    {
      return;
    }
    catch (IOException e)
    {
      UserMsg.error(debugCfgPath + ": " + e);
      return;
    }
    for (Enumeration e = cf.getTags(); e.hasMoreElements();)
    {
      String tag = (String)e.nextElement();
      SMARTSModule m = SMARTSModule.findModule(tag);
      if (m == null)
        UserMsg.warning(debugCfgPath + ": no module " + tag);
      else
      {
        try
        {
          m.setDebugMask((int)Long.decode(cf.getValue(tag, "0").trim()).longValue());
        }
        catch (NumberFormatException ex)
        {
          UserMsg.warning(debugCfgPath + ": bad mask for " + tag);
        }
      }
    }
  }

  public static void setAllDebugMasks(int mask)
  {
    SMARTSModule[] all = SMARTSModule.allModules();
    for (int i = 0; i < all.length; i++)
      all[i].setDebugMask(mask);
  }

  public void enableAll()
  {
    SMARTSModule[] all = SMARTSModule.allModules();
    for (int i = 0; i < all.length; i++)
      all[i].setEnabledState(true);
  }

  public void disableAll()
  {
    SMARTSModule[] all = SMARTSModule.allModules();
    for (int i = 0; i < all.length; i++)
      all[i].setEnabledState(false);
  }

  /**
   * Framework commands to every module: "Init" (onInit again), "Quit", "Status" (each logs its
   * state), "SetDebugMask" (data: Integer), "Control" (data: SMARTSData, to onArrival as
   * "Control").
   */
  public void broadcast(String cmd, Object data)
  {
    SMARTSModule[] all = SMARTSModule.allModules();
    if (cmd.equals("SetDebugMask"))
      setAllDebugMasks(((Integer)data).intValue());
    else if (cmd.equals("Quit"))
      SMARTSModule.quitAll();
    else
    {
      for (int i = 0; i < all.length; i++)
      {
        if (cmd.equals("Init"))
          all[i].requestInit();
        else if (cmd.equals("Status"))
          all[i].requestStatus();
        else if (cmd.equals("Control"))
          all[i].deliverControl((SMARTSData)data);
        else
        {
          UserMsg.warning("SMARTSModuleFactory: unknown command " + cmd);
          return;
        }
      }
    }
  }

  /**
   * Re-reads ./config (layout, debug masks, hardware, site, persistent, transient) and hands each
   * live module its new layout block (isConfigChanged, onReconfiguration). No module is added or
   * removed.
   */
  public static void reconfigAll()
  {
    SMARTSModule.reloadConfigs();
    if (_layoutPath == null)
      return;
    Vector blocks;
    try
    {
      blocks = SMARTSCfgSupport.readBlocks(_layoutPath);
    }
    catch (IOException e)
    {
      UserMsg.error("Reconfiguration: " + e);
      return;
    }
    for (int i = 0; i < blocks.size(); i++)
    {
      String cn = className(_prefix, (Parameters)blocks.get(i));
      if (cn == null)
        continue;
      SMARTSModule m = SMARTSModule.findModule(((Parameters)blocks.get(i)).getValue("Name", cn.substring(cn.lastIndexOf('.') + 1)));
      if (m != null)
        m.reconfigure((Parameters)blocks.get(i));
    }
    if (_debugPath != null)
      new SMARTSModuleFactory().setDebugMasks(_debugPath);
    UserMsg.log("Reconfiguration done.");
  }

  /**
   * Graceful shutdown: returns at once; a thread of its own tells the modules (onShutdownPending),
   * waits until all are ready for shutdown and no event recording is under way (at most about 10
   * minutes), quits them and ends the process. Does nothing once the modules are being quit.
   */
  public static void shutdown()
  {
    synchronized (SMARTSModuleFactory.class)
    {
      if (_shutdownStarted || SMARTSModule.isShutdownPending())
        return;
      SMARTSModule[] all = SMARTSModule.allModules();
      for (int i = 0; i < all.length; i++)
        if (all[i].isQuit())
          return; // being quit (quitAll): whoever quits the modules ends the process
      _shutdownStarted = true;
    }
    Thread t = new Thread("SMARTSShutdown")
    {
      public void run()
      {
        UserMsg.log("Shutdown requested.");
        announceShutdown();
        waitReady(READY_WAIT_MS);
        quitAndWait();
        UserMsg.log("Shutdown complete.");
        System.exit(0);
      }
    };
    t.start();
  }

  /** Quits every module at once and ends the process. */
  public static void shutdownNow()
  {
    SMARTSModule.setShutdownPending();
    quitAndWait();
    System.exit(0);
  }

  /**
   * For a JVM shutdown hook: a short graceful shutdown (about 2 s for the modules to get ready,
   * then quit), without System.exit.
   */
  public static void shutdownViaSignal()
  {
    announceShutdown();
    waitReady(SIGNAL_READY_WAIT_MS);
    quitAndWait();
    UserMsg.log("Modules quit.");
  }

  private static synchronized void announceShutdown()
  {
    if (SMARTSModule.isShutdownPending())
      return;
    SMARTSModule.setShutdownPending();
    SMARTSModule[] all = SMARTSModule.allModules();
    for (int i = 0; i < all.length; i++)
      all[i].requestShutdownPending();
  }

  private static void waitReady(long maxMs)
  {
    long end = System.currentTimeMillis() + maxMs;
    SMARTSModule[] all = SMARTSModule.allModules();
    for (int i = 0; i < all.length; i++)
    {
      while (!all[i].isReadyForShutdown() && System.currentTimeMillis() < end)
        Misc.sleep(100);
      if (!all[i].isReadyForShutdown())
        UserMsg.warning(all[i].getName() + " not ready for shutdown.");
    }
    while (PowerCycleMgr.getRecordingsUnderWay() > 0 && System.currentTimeMillis() < end)
      Misc.sleep(100);
  }

  /** Quits all modules once and waits (bounded) for their onQuit to finish. */
  private static void quitAndWait()
  {
    synchronized (SMARTSModuleFactory.class)
    {
      if (_quitDone)
        return;
      _quitDone = true;
    }
    SMARTSModule.quitAll();
    long end = System.currentTimeMillis() + QUIT_WAIT_MS;
    SMARTSModule[] all = SMARTSModule.allModules();
    for (int i = 0; i < all.length; i++)
    {
      Thread t = all[i].getDispatcher();
      long left = end - System.currentTimeMillis();
      if (t != null && t != Thread.currentThread() && left > 0)
      {
        try
        {
          t.join(left);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    }
  }
}
