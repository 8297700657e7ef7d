package kmi.smarts.lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import kmi.tools.ConfigFile;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Base of every station module (kmi.smarts.module.*), built by SMARTSModuleFactory from one block
 * of config/layout.cfg (format in SMARTSCfgSupport).
 * <p>
 * Life cycle, in this order:
 * <ol>
 * <li>public no-arg constructor (reflection), then name, class name, config, debug mask and
 * subscriptions are set;</li>
 * <li>onCreate() for every module of the layout, in layout order, on the factory's thread (config
 * readable; a SMARTSException aborts produce);</li>
 * <li>onInit() for every module once all are created (a broadcast "Init" may call it again);</li>
 * <li>then each module gets one input queue and one dispatch thread named after it; every later
 * callback of the module runs there, one at a time and in arrival order: onEnable/onDisable
 * (enableAll/disableAll, events &lt;Name&gt;_Enable/_Disable; only on a change of state),
 * onFirstArrival once and onArrival(src, data) for each SMARTSData published by a module named in
 * its Subscribe list (src = that module's name) or for a global EventMgr event of such a name
 * (src = the event name), onBroadcast(Parameters Argc/Argv0..n) for every broadcast (the sender
 * included), onReconfiguration after SMARTSModuleFactory.reconfigAll; the north-bound
 * onRequest/onReply run at once in the requester's thread (see publishRequest);</li>
 * <li>graceful shutdown (SMARTSModuleFactory.shutdown): isShutdownPending() turns true,
 * onShutdownPending() is called, the factory waits (bounded) until each module has called
 * setReadyForShutdown() (many do it at once in onCreate), then quits;</li>
 * <li>quit: isQuit() turns true and onQuit() is called on the dispatch thread, which then ends.
 * Quit alone does not end the process.</li>
 * </ol>
 * publishOutput runs the module's plug-in chain (PluginLayout key) and queues the result for the
 * subscribers; it never blocks and may be called from any thread. Configs: getConfig() is the
 * module's layout block overlaid with its transient params; the statics read ./config/hardware.cfg,
 * site.cfg, persistent.cfg (counters) and transient.cfg (state kept across a restart).
 */
public abstract class SMARTSModule
{
  static final String CONFIG_DIR = "." + Misc.FILESEP + "config" + Misc.FILESEP;

  private static ConfigFile _hardwareConfig = null;
  private static ConfigFile _smartsConfig = null;
  private static ConfigFile _persistentConfig = null;
  private static ConfigFile _transientConfig = null;

  /** Every live module, in layout order. */
  static final Vector _modules = new Vector();
  /** Module name -> modules that subscribe to it. */
  private static final Hashtable _subscribers = new Hashtable();
  private static volatile boolean _shutdownPending = false;

  private static final int ARRIVAL = 0, BROADCAST = 1, INIT = 4,
    ENABLE = 5, DISABLE = 6, SHUTDOWN_PENDING = 7, RECONFIG = 8, STATUS = 9, ABOUT = 10, QUIT = 11;

  private String _name = null;
  private String _className = null;
  private Parameters _config = new Parameters();
  private String[] _subscriptions = new String[0];
  private PluginInterface _plugins = null;
  private volatile int _debugMask = 0;
  private volatile boolean _enabled = false;
  private volatile boolean _quit = false;
  private volatile boolean _readyForShutdown = false;
  private boolean _configChanged = false;
  // Touched on the dispatch thread only.
  private boolean _enableCalled = false;
  private boolean _firstArrivalDone = false;
  private long _nArrivals = 0;
  private long _nBroadcasts = 0;
  private final LinkedBlockingQueue _queue = new LinkedBlockingQueue();
  private Dispatcher _dispatcher = null;

  // - static configs -----------------------------------------------------------

  private static ConfigFile load(ConfigFile cf, String name)
  {
    if (cf == null)
      cf = new ConfigFile(CONFIG_DIR + name);
    try
    {
      cf.read();
    }
    catch (FileNotFoundException e)
    {
      // Starts empty; the first setValue creates the file.
    }
    catch (IOException e)
    {
      UserMsg.error(name + ": " + e);
    }
    return cf;
  }

  /** Re-reads the four config files into the same objects. */
  static synchronized void reloadConfigs()
  {
    _hardwareConfig = load(_hardwareConfig, "hardware.cfg");
    _smartsConfig = load(_smartsConfig, "site.cfg");
    _persistentConfig = load(_persistentConfig, "persistent.cfg");
    _transientConfig = load(_transientConfig, "transient.cfg");
  }

  public static synchronized ConfigFile getHardwareConfig()
  {
    if (_hardwareConfig == null)
      _hardwareConfig = load(null, "hardware.cfg");
    return _hardwareConfig;
  }

  /** The site configuration: PreEventSec, PostEventSec, DataDir ... */
  public static synchronized Parameters getSMARTSConfig()
  {
    if (_smartsConfig == null)
      _smartsConfig = load(null, "site.cfg");
    return _smartsConfig;
  }

  /** Counters kept across runs; each change is written to disk. */
  public static synchronized ConfigFile getPersistentConfig()
  {
    if (_persistentConfig == null)
      _persistentConfig = load(null, "persistent.cfg");
    return _persistentConfig;
  }

  /** State kept across a restart; module keys are stored as &lt;ModuleName&gt;.&lt;key&gt;. */
  public static synchronized ConfigFile getTransientConfig()
  {
    if (_transientConfig == null)
      _transientConfig = load(null, "transient.cfg");
    return _transientConfig;
  }

  // - identity -----------------------------------------------------------------

  public String getName()
  {
    return _name;
  }

  /** The class name without its package, e.g. "StatusServ". */
  public String getClassName()
  {
    return _className;
  }

  protected String getModuleName()
  {
    return getName();
  }

  /** Sets the dispatch thread's priority; null means unclassified. */
  public String getCategory()
  {
    return null;
  }

  /** true: the factory starts the module only if the unit's registration file validates it. */
  public boolean requiresRegistration()
  {
    return false;
  }

  // - state --------------------------------------------------------------------

  public boolean isQuit()
  {
    return _quit;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public static boolean isShutdownPending()
  {
    return _shutdownPending;
  }

  public void setReadyForShutdown()
  {
    _readyForShutdown = true;
  }

  /** A module may override this to tell its own readiness (e.g. no transfer running). */
  public boolean isReadyForShutdown()
  {
    return _readyForShutdown;
  }

  /** Called when a graceful shutdown starts; a sender stops taking new work here. */
  public boolean isAgreeableToShutdown()
  {
    return true;
  }

  public boolean isDebugMask(int mask)
  {
    return (_debugMask & mask) != 0;
  }

  void setDebugMask(int mask)
  {
    _debugMask = mask;
  }

  /** true once after reconfigAll gave this module a new config. */
  public synchronized boolean isConfigChanged()
  {
    boolean b = _configChanged;
    _configChanged = false;
    return b;
  }

  public int getLiveChannels()
  {
    return RuntimeParams.getIntParam("NChannels") - Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));
  }

  // - configuration ------------------------------------------------------------

  public synchronized Parameters getConfig()
  {
    return _config;
  }

  /** Stores &lt;Name&gt;.key=value in the transient config and in getConfig() at once. */
  public void setTransientParam(String key, String value)
  {
    getTransientConfig().setValue(getName() + "." + key, value);
    getConfig().setValue(key, value);
  }

  /** The layout block overlaid with this module's transient params. */
  private Parameters makeConfig(Parameters block)
  {
    Parameters p = (Parameters)block.clone();
    String prefix = _name + ".";
    ConfigFile t = getTransientConfig();
    for (java.util.Enumeration e = t.getTags(); e.hasMoreElements();)
    {
      String tag = (String)e.nextElement();
      if (tag.startsWith(prefix))
        p.setValue(tag.substring(prefix.length()), t.getValue(tag));
    }
    return p;
  }

  /** Called by the factory before onCreate. */
  void setupModule(String name, Parameters block) throws Exception
  {
    _name = name;
    String cn = getClass().getName();
    _className = cn.substring(cn.lastIndexOf('.') + 1);
    _config = makeConfig(block);
    _debugMask = (int)Long.decode(block.getValue("DebugMask", "0").trim()).longValue();
    Vector subs = new Vector();
    for (StringTokenizer st = new StringTokenizer(block.getValue("Subscribe", ""), " ,"); st.hasMoreTokens();)
      subs.add(st.nextToken());
    _subscriptions = (String[])subs.toArray(new String[subs.size()]);
    String lo = block.getValue("PluginLayout");
    if (lo != null)
      _plugins = new PluginMgr(_config, lo);
  }

  /** Called by reconfigAll with this module's new layout block. */
  void reconfigure(Parameters block)
  {
    Parameters p = makeConfig(block);
    synchronized (this)
    {
      _config = p;
      _configChanged = true;
    }
    enqueue(RECONFIG, null, null);
  }

  protected void rereadDynamicParameters()
  {
  }

  // - registry and dispatch ----------------------------------------------------

  /** Adds the module to the registry; its subscriptions take effect at once. */
  static void registerModule(SMARTSModule m)
  {
    synchronized (_modules)
    {
      _modules.add(m);
      for (int i = 0; i < m._subscriptions.length; i++)
      {
        Vector v = (Vector)_subscribers.get(m._subscriptions[i]);
        if (v == null)
          _subscribers.put(m._subscriptions[i], v = new Vector());
        v.add(m);
      }
    }
  }

  static SMARTSModule findModule(String name)
  {
    synchronized (_modules)
    {
      for (int i = 0; i < _modules.size(); i++)
        if (((SMARTSModule)_modules.get(i)).getName().equals(name))
          return (SMARTSModule)_modules.get(i);
    }
    return null;
  }

  static SMARTSModule[] allModules()
  {
    synchronized (_modules)
    {
      return (SMARTSModule[])_modules.toArray(new SMARTSModule[_modules.size()]);
    }
  }

  private void enqueue(int kind, String src, Object data)
  {
    _queue.add(new Object[] {Integer.valueOf(kind), src, data});
  }

  /** Starts the dispatch thread and the global event subscriptions (after onInit). */
  void startDispatch()
  {
    GlobalEvents ge = new GlobalEvents();
    for (int i = 0; i < _subscriptions.length; i++)
      EventMgr.Global.subscribe(_subscriptions[i], ge);
    EventMgr.Global.subscribe("ModuleAbout", ge);
    EventMgr.Global.subscribe(_name + "_Enable", ge);
    EventMgr.Global.subscribe(_name + "_Disable", ge);
    EventMgr.Global.subscribe(_name + "_Status", ge);
    _dispatcher = new Dispatcher();
    _dispatcher.start();
  }

  Thread getDispatcher()
  {
    return _dispatcher;
  }

  void setEnabledState(boolean b)
  {
    _enabled = b;
    enqueue(b ? ENABLE : DISABLE, null, null);
  }

  void requestInit()
  {
    enqueue(INIT, null, null);
  }

  void requestQuit()
  {
    enqueue(QUIT, null, null);
  }

  void requestShutdownPending()
  {
    enqueue(SHUTDOWN_PENDING, null, null);
  }

  void requestStatus()
  {
    enqueue(STATUS, null, null);
  }

  void deliverControl(SMARTSData data)
  {
    enqueue(ARRIVAL, "Control", data);
  }

  static void setShutdownPending()
  {
    _shutdownPending = true;
  }

  private String about()
  {
    return _name + "|" + _className + "|" + (getCategory() == null ? "unclassified" : getCategory())
      + "|" + (_enabled ? "Enabled" : "Disabled") + "|Arrivals=" + _nArrivals + "|Broadcasts=" + _nBroadcasts;
  }

  private int priority()
  {
    String c = getCategory();
    if (c == null)
      return Thread.NORM_PRIORITY;
    if (c.equals("Digitizer") || c.equals("TestDataSource") || c.equals("Interconnect"))
      return Thread.NORM_PRIORITY + 2;
    if (c.equals("Filter") || c.equals("TriggerFilter") || c.equals("Voter") || c.equals("Recorder")
      || c.equals("ChannelExtractor") || c.equals("Base"))
      return Thread.NORM_PRIORITY + 1;
    if (c.equals("GUI") || c.equals("Debug") || c.equals("Statistics"))
      return Thread.NORM_PRIORITY - 1;
    return Thread.NORM_PRIORITY;
  }

  private void dispatch(int kind, String src, Object data)
  {
    switch (kind)
    {
      case ARRIVAL:
        if (!(data instanceof SMARTSData))
          return;
        _nArrivals++;
        if (!_firstArrivalDone)
        {
          _firstArrivalDone = true;
          onFirstArrival(src, (SMARTSData)data);
        }
        onArrival(src, (SMARTSData)data);
        break;
      case BROADCAST:
        _nBroadcasts++;
        onBroadcast((Parameters)data);
        break;
      case INIT:
        onInit();
        break;
      case ENABLE:
        if (!_enableCalled)
        {
          _enableCalled = true;
          onEnable();
        }
        break;
      case DISABLE:
        if (_enableCalled)
        {
          _enableCalled = false;
          onDisable();
        }
        break;
      case SHUTDOWN_PENDING:
        isAgreeableToShutdown();
        onShutdownPending();
        break;
      case RECONFIG:
        onReconfiguration();
        break;
      case STATUS:
        UserMsg.info("Status " + about() + "|Queued=" + _queue.size());
        break;
      case ABOUT:
        EventMgr.Global.publish(new NamedEvent("ModuleAboutCompleted", this, about()));
        break;
      case QUIT:
        _quit = true;
        onQuit();
        break;
    }
  }

  private class Dispatcher extends Thread
  {
    Dispatcher()
    {
      super(_name);
      setPriority(priority());
      setDaemon(true);
    }

    public void run()
    {
      while (!_quit)
      {
        Object[] item;
        try
        {
          item = (Object[])_queue.take();
        }
        catch (InterruptedException e)
        {
          continue;
        }
        try
        {
          dispatch(((Integer)item[0]).intValue(), (String)item[1], item[2]);
        }
        catch (Throwable t)
        {
          UserMsg.error(_name + ": " + t);
          if (isDebugMask(1))
            t.printStackTrace();
        }
      }
    }
  }

  /** Global EventMgr events: subscribed names, ModuleAbout, &lt;Name&gt;_Enable/_Disable/_Status. */
  private class GlobalEvents implements EventHandler
  {
    public void handle(NamedEvent ne)
    {
      String n = ne.getName();
      if (n.equals("ModuleAbout"))
        enqueue(ABOUT, null, null);
      else if (n.equals(_name + "_Enable"))
        setEnabledState(true);
      else if (n.equals(_name + "_Disable"))
        setEnabledState(false);
      else if (n.equals(_name + "_Status"))
        requestStatus();
      else
        enqueue(ARRIVAL, n, ne.getData());
    }

    public String getName()
    {
      return _name;
    }
  }

  // - data and commands out ----------------------------------------------------

  /** Through the plug-in chain (a null result is dropped), then to every subscriber. */
  public void publishOutput(SMARTSData data)
  {
    if (_quit || data == null)
      return;
    if (_plugins != null)
    {
      synchronized (_plugins)
      {
        data = _plugins.process(data);
      }
      if (data == null)
        return;
    }
    Vector v = (Vector)_subscribers.get(_name);
    if (v == null)
      return;
    Object[] subs = v.toArray();
    for (int i = 0; i < subs.length; i++)
      ((SMARTSModule)subs[i]).enqueue(ARRIVAL, _name, data);
  }

  /**
   * North-bound: offers a copy of req (replyTo set by the caller) to onRequest of every other module,
   * in the caller's thread, so every reply is in before this returns (EventRecorder checks its
   * replies right after the request and clears them at the next one).
   */
  public void publishRequest(SMARTSData req)
  {
    SMARTSModule[] all = allModules();
    SMARTSData copy = (SMARTSData)req.clone();
    for (int i = 0; i < all.length; i++)
      if (all[i] != this)
        all[i].onRequest(copy);
  }

  /** Answers a request: reply goes at once to onReply of the module named by req's replyTo. */
  protected void publishReply(SMARTSData req, SMARTSData reply)
  {
    SMARTSModule m = req.getReplyTo() == null ? null : findModule(req.getReplyTo());
    if (m != null)
      m.onReply(reply);
  }

  /** onBroadcast(p) on every module, the caller included. */
  public static void broadcast(Parameters p)
  {
    // Delivered later on each module's thread: a copy, as callers may reuse and change p.
    Parameters copy = (Parameters) p.clone();
    SMARTSModule[] all = allModules();
    for (int i = 0; i < all.length; i++)
      all[i].enqueue(BROADCAST, null, copy);
  }

  /** Quits every module (onQuit); the process goes on. */
  public static void quitAll()
  {
    SMARTSModule[] all = allModules();
    for (int i = 0; i < all.length; i++)
      all[i].requestQuit();
  }

  // - callbacks ----------------------------------------------------------------

  protected void onCreate() throws SMARTSException
  {
  }

  protected void onInit()
  {
  }

  protected void onEnable()
  {
  }

  protected void onDisable()
  {
  }

  protected void onFirstArrival(String src, SMARTSData data)
  {
  }

  protected void onArrival(String src, SMARTSData data)
  {
  }

  protected void onBroadcast(Parameters p)
  {
  }

  /** A request published by another module; a data buffer answers with publishReply. */
  protected void onRequest(SMARTSData req)
  {
  }

  protected void onReply(SMARTSData reply)
  {
  }

  protected void onReconfiguration()
  {
  }

  protected void onShutdownPending()
  {
  }

  protected void onQuit()
  {
  }
}
