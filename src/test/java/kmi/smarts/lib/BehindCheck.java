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
