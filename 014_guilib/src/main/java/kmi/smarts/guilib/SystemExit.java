package kmi.smarts.guilib;

import kmi.smarts.lib.SMARTSModuleFactory;

/**
 *  Ends the program from a window: the station's modules are shut down, then the JVM exits.
 *  Returns at once, so it is safe on the AWT event thread.
 */
class SystemExit
{
  static void exit()
  {
    SMARTSModuleFactory.shutdown();
  }
}
