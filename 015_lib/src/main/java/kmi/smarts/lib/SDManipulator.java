package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * Sets and tests the record kind (SysTriggerInfo, EOF, continuous marker) and the trigger flags of
 * a SMARTSData. They are kept out of the data's params, which travel into trigger records.
 */
public final class SDManipulator
{
  private SDManipulator()
  {
  }

  public static boolean isTriggered(SMARTSData d)
  {
    return d._triggered;
  }

  public static void setTriggered(SMARTSData d, boolean b)
  {
    d._triggered = b;
  }

  public static boolean isKbTriggered(SMARTSData d)
  {
    return d._kbTriggered;
  }

  public static void setKbTriggered(SMARTSData d, boolean b)
  {
    d._kbTriggered = b;
  }

  public static boolean isNwTriggered(SMARTSData d)
  {
    return d._nwTriggered;
  }

  public static void setNwTriggered(SMARTSData d, boolean b)
  {
    d._nwTriggered = b;
  }

  /** Marks the first record of an event; p (a runtime snapshot) becomes its params. */
  public static void setSysTriggerInfo(SMARTSData d, Parameters p)
  {
    d._kind = SMARTSData.KIND_SYSTRIGGERINFO;
    d.setParams(p);
  }

  public static boolean isSysTriggerInfo(SMARTSData d)
  {
    return d._kind == SMARTSData.KIND_SYSTRIGGERINFO;
  }

  public static void setEOFMarker(SMARTSData d)
  {
    d._kind = SMARTSData.KIND_EOF;
  }

  public static boolean isEOFMarker(SMARTSData d)
  {
    return d._kind == SMARTSData.KIND_EOF;
  }

  public static void setContinuousMarker(SMARTSData d)
  {
    d._kind = SMARTSData.KIND_CONTINUOUS;
  }
}
