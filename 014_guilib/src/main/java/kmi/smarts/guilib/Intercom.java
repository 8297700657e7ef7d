package kmi.smarts.guilib;

import java.io.IOException;

import kmi.tools.ConfigFile;

/**
 *  Hands key/value messages from a test window to the program that runs the test session.
 *  The messages are Key=Value lines of ./config/intercom.cfg, written on each call.
 */
class Intercom
{
  /** Key of the message that says the test run has finished */
  static final String END = "End";

  private static Intercom _instance = null;

  private final ConfigFile _file = new ConfigFile("./config/intercom.cfg");

  private Intercom()
  {
    _file.setDeferredWrite(true);
  }

  static synchronized Intercom getInstance()
  {
    if (_instance == null)
      _instance = new Intercom();
    return _instance;
  }

  void setValue(String key, String value) throws IOException
  {
    synchronized (_file)
    {
      _file.setValue(key, value);
      _file.write();
    }
  }
}
