/*
 * Merges parameter-only packets into the global runtime parameters, then broadcasts a one-argument
 * "StatusUpdated" command so other modules learn of the change.
 */
package kmi.smarts.module;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;

public class StatusIntegrator extends SMARTSModule {

  protected void onCreate() throws SMARTSException
  {
    setReadyForShutdown();
  }

  protected final void onArrival(String source, SMARTSData curData)
  {
    // Sample-bearing packets (nonzero SPS) and packets without parameters are ignored.
    if ( (curData.getSPS() != 0) || (curData.hasParams() == false) ) {
      return;
    }

    Parameters params = RuntimeParams.getParams();

    // Holding RuntimeParams.SYNC keeps this append from interleaving with other code locking the
    // same object.
    synchronized(RuntimeParams.SYNC) {
      params.append(curData.getParams());
    }

    Parameters statusParams = new Parameters();
    statusParams.setValue("Argc", "1");
    statusParams.setValue("Argv0", "StatusUpdated");
    broadcast(statusParams);
  }

  public String getCategory()
  {
    return "Base";
  }

}
