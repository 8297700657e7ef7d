package kmi.tools;

public interface Callback
{
  /** true when handled. */
  boolean invoke(Object source, Object arguments);
}
