package kmi.smarts.module;

import java.io.IOException;

import kmi.orb.OrbServer;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;

/**
 * Serves the station's data from a ring buffer (OrbServer) to ring buffer clients, such as another
 * station's RBFrontEnd. Config: Port (9600), RingSize in bytes (1000000), MaxClients (6), RemotePuts
 * (false); the rest of the config goes to the server's client connections.
 * <p>Each subscribed packet that a formatter plug-in (GenFormatter, GencFormatter) gave binary
 * "Samples" is stored under the source "&lt;hardware $sta$.ch$ch$.Source&gt;/&lt;BinaryDataFormat&gt;"
 * (for example XX_STA_HHZ/GENC; the channel's unique id when no Source is set), timed at its start.</p>
 */
public class RBServer extends SMARTSModule {

  private OrbServer _server = null;

  protected void onCreate() throws SMARTSException
  {
    Parameters cfg = getConfig();
    try {
      _server = new OrbServer(cfg.getInt("RingSize", 1000000), cfg.getInt("MaxClients", 6), cfg.getInt("Port", 9600), cfg, 0, false, true);
    } catch (IOException e) {
      throw new SMARTSException(getName() + ": " + e.getMessage());
    }
    _server.setRemotePutsAllowed(cfg.getBoolean("RemotePuts", false));
    setReadyForShutdown();
  }

  protected void onArrival(String source, SMARTSData data)
  {
    byte[] pkt = data.getBinaryData("Samples");
    String format = data.getParams().getValue("BinaryDataFormat");
    if ((pkt == null) || (format == null)) {
      return;
    }
    String src = getHardwareConfig().getValue(data.getUniqId() + ".Source", data.getUniqId());
    // Queued, so a slow ring buffer never holds up the arrivals.
    _server.queuePacket(data.getStartTime() / 1000., src + "/" + format, pkt);
  }

  protected void onQuit()
  {
    _server.quit();
  }
}
