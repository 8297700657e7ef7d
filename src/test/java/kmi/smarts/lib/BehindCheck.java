package kmi.smarts.lib;

import java.io.StringReader;

/**
 * For tests of modules whose requiresRegistration() is true: the station refuses them unless the
 * unit is registered, so such a test drives the module's own code directly. This builds the
 * module from a layout block as the factory does after its check (config, onCreate, onInit,
 * dispatch, enable) without going through produce; the check itself is not touched.
 */
public class BehindCheck
{
  /** How many modules the factory makes of a layout holding only the given module type (0: refused). */
  public static int produced(java.io.File dir, String type) throws Exception
  {
    java.io.File lo = new java.io.File(dir, "refused.cfg");
    java.io.FileWriter w = new java.io.FileWriter(lo);
    w.write("Type=" + type + "\nName=" + type + "Refused\n");
    w.close();
    return new SMARTSModuleFactory().produce("kmi.smarts.module.", lo.getPath(), 0);
  }

  public static <T extends SMARTSModule> T start(T m, String name, String block) throws Exception
  {
    kmi.tools.Parameters p = new kmi.tools.Parameters();
    java.util.Properties props = new java.util.Properties();
    props.load(new StringReader(block));
    for (String k : props.stringPropertyNames())
      p.setValue(k, props.getProperty(k));
    m.setupModule(name, p);
    SMARTSModule.registerModule(m);
    m.onCreate();
    m.onInit();
    m.startDispatch();
    m.setEnabledState(true);
    return m;
  }
}
