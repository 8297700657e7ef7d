package kmi.smarts.lib;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

/** Starts a test layout in this JVM and collects what its sinks receive. */
class TestStation
{
  private static final Hashtable<String, LinkedBlockingQueue<SMARTSData>> got =
    new Hashtable<String, LinkedBlockingQueue<SMARTSData>>();

  /** Records every arrival in the queue named after the module. */
  public static class Collect extends SMARTSModule
  {
    protected void onArrival(String src, SMARTSData d)
    {
      queue(getName()).add(d);
    }
  }

  static synchronized LinkedBlockingQueue<SMARTSData> queue(String name)
  {
    LinkedBlockingQueue<SMARTSData> q = got.get(name);
    if (q == null)
      got.put(name, q = new LinkedBlockingQueue<SMARTSData>());
    return q;
  }

  /** Writes the layout into dir, creates its modules and enables them. */
  static void start(File dir, String layout) throws Exception
  {
    File lo = new File(dir, "layout.cfg");
    FileWriter w = new FileWriter(lo);
    w.write(layout);
    w.close();
    SMARTSModuleFactory f = new SMARTSModuleFactory();
    f.produce("kmi.smarts.module.", lo.getPath(), 0);
    f.enableAll();
  }

  static void quit(String... names)
  {
    for (int i = 0; i < names.length; i++)
    {
      SMARTSModule m = SMARTSModule.findModule(names[i]);
      if (m != null)
        m.requestQuit();
    }
  }
}
