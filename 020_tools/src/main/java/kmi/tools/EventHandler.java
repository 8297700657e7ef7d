package kmi.tools;

/** Receives the NamedEvents it subscribed to through EventMgr. */
public interface EventHandler
{
  void handle(NamedEvent ne);

  String getName();
}
