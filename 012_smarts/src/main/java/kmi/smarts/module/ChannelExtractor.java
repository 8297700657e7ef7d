package kmi.smarts.module;

import kmi.smarts.lib.ChannelSelection;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;

/**
 * Passes on only the data of the channels named in its configuration, so that a module fed
 * by it sees just those streams.
 * <p>
 * Configuration: <tt>Channels</tt>, "*" (all, the default) or "dig:ch[,dig:ch]".
 */
public class ChannelExtractor extends SMARTSModule
{
  private ChannelSelection _channels = null;

  protected void onInit()
  {
    _channels = new ChannelSelection(getConfig().getValue("Channels", "*"));
    setReadyForShutdown();
  }

  protected void onArrival(String source, SMARTSData sd)
  {
    if (_channels == null || _channels.isSelected(sd))
      publishOutput(sd);
  }

  public String getCategory()
  {
    return "Filter";
  }
}
