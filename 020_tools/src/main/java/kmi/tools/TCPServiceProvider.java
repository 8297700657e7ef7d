package kmi.tools;

/** Takes the connections accepted by a TCPServer. */
public interface TCPServiceProvider
{
  /** Called on the accepting thread with a connected socket. */
  void provideService(SimpleSocket s);
}
