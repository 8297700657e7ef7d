package kmi.smarts.lib;

/**
 * One step of a module's output plug-in chain. process may return another object, or null to
 * hold the data back.
 */
public interface PluginInterface
{
  SMARTSData process(SMARTSData data);
}
