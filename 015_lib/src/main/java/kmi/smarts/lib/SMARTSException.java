package kmi.smarts.lib;

/**
 * Thrown by a module's onCreate and passed on by SMARTSModuleFactory.produce when a module cannot
 * be built.
 */
public class SMARTSException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SMARTSException()
  {
  }

  public SMARTSException(String msg)
  {
    super(msg);
  }
}
