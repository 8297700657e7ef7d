/*
 * Encodes each data block's samples as a GEN packet, stored as the "Samples" binary data with
 * BinaryDataFormat set to GEN. Calibration values and segment type are read from the hardware
 * configuration under the channel's unique id only when the discovery check returns true, and are
 * then reused for later blocks.
 */
package kmi.smarts.plugin;

import kmi.smarts.lib.ChIdDiscovery;
import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GenPacket;
import kmi.tools.Parameters;

/*
 * Formatter producing GEN packets
 * 
 */

public class GenFormatter extends PluginBase {

  private float _calib = 0;
  private float _calper = 0;
  private String _segType = null;
  private ChIdDiscovery _chDiscovery = new ChIdDiscovery();

  public void init(Parameters pars, Parameters cfgPars) throws Exception {
  }

  public SMARTSData process(SMARTSData data) {


    if (_chDiscovery.discoveryCheck(data)) {
      Parameters pars = SMARTSModule.getHardwareConfig();
      // Missing keys fall back to Calib 0, Calper -1 and SegType "-".
      _calib = pars.getFloat(_chDiscovery.getUniqId() + ".Calib", 0F);
      _calper = pars.getFloat(_chDiscovery.getUniqId() + ".Calper", -1F);
      _segType = pars.getValue(_chDiscovery.getUniqId() + ".SegType", "-");
    }

    int[] samples = data.getSamples();
    if (samples != null) {
      GenPacket pkt = new GenPacket(data.getSPS(), _calib, _calper, _segType);
      pkt.makePacket(samples);
      byte[] rawBinaryData = pkt.getPacket();
      data.setBinaryData("Samples", rawBinaryData);
      data.getParams().setValue("BinaryDataFormat", "GEN");
    }

    return data;
  }
}
