/*
 * Republishes each incoming data packet under the configured digitizer ID, and on the first packet
 * copies per-channel runtime parameters from the packet's own digitizer ID to that ID. onCreate
 * reads the channel counts and publishes them, and the first drift channel, as runtime parameters.
 * If ExtractTime is positive, onArrival drops packets until their nominal start time reaches it,
 * then turns on extract mode. In extract mode, a NEWFILE broadcast sets _shutdownTime 30000 ms
 * ahead. onArrival checks that time and shuts the factory down, so the shutdown waits for a packet
 * to arrive.
 */
package kmi.smarts.module;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

//----------------------------------------------------------------------------
//               --------------------------------------------
//                A N  O A S I S  D A T A  B R I D G E  T O O L
//               --------------------------------------------
//
//         This module republishes incoming data packets under the configured
// digitizer ID, and on the first packet copies the per-channel runtime
// parameters of the source digitizer to that digitizer ID.
//----------------------------------------------------------------------------
public class OASISDataBridge
                  extends SMARTSModule {
   /**
    * 1-based channel number set in onCreate; it also bounds which channels get sensor offsets in
    * onArrival.
    */
   public int  _firstDriftChannel   = -1;
   public int  _nPhysicalChannels   = -1;
   public int  _nDigitizerChannels  = -1;
   /**
    * A value of -1 (or any value not above zero) turns extract mode off; onArrival sets it back to
    * -1 once the start time is found.
    */
   public long _extractTime         = -1;
   public long _extractDuration     = -1;
   public boolean _extractsEnabled  = true;
   public boolean _extractMode      = false;
   /**
    * Written by onBroadcast and read by onArrival; -1 means no shutdown is scheduled.
    */
   public long _shutdownTime        = -1;

   String  _digitizerId             = null;
   /**
    * Set after the copy loop, so parameters are copied only from the first packet's source
    * digitizer, even if later packets come from other IDs.
    */
   boolean	publishedoffsets				=false;

/**
 *    Create me.
 */
   @Override
   protected void onCreate() throws SMARTSException {
      super.onCreate();

      _digitizerId = getConfig().getValue("DigitizerId", "dig1");

    // Get the number of recordable channels
      getHardwareConfig();
      _nPhysicalChannels = getConfig().getInt("NPhysicalChannels", 1);
      RuntimeParams.setParam(_digitizerId+"."+"NPhysicalChannels",
                             ""+_nPhysicalChannels);
      _nDigitizerChannels = getConfig().getInt("NDigitizerChannels", 1);
      RuntimeParams.setParam(_digitizerId+"."+"NDigitizerChannels",
                             ""+_nDigitizerChannels);

    // The drift channels follow the three channels of each physical sensor
      _firstDriftChannel = (_nPhysicalChannels * 3) + 1;
      // Drift channels follow three channels per physical sensor: with NPhysicalChannels = 2,
      // channels 1 to 6 are sensor channels and the first drift channel is 7.
      RuntimeParams.setParam(ParamsList.tokenize(
                                       "$sta$.FirstDriftChannel", "sta",
                                       _digitizerId),
                             ""+_firstDriftChannel);

      _extractTime = getConfig().getLong("ExtractTime", -1);
      _extractDuration = getConfig().getLong("ExtractDuration", -1);
      setReadyForShutdown();

      return;
   }

   protected void onArrival(final String src, final SMARTSData data) {

    // Copy the channel parameters on first receipt of data
      if (!publishedoffsets) {
        // Parameter names use 1-based channels (i + 1). A source parameter that is not set is
        // skipped, so the bridged digitizer keeps whatever value it already had.
        for (int i = 0; i < _nDigitizerChannels; i++) {
          String parmName = ParamsList.tokenize(
                                 ParamsList.tokenize(
                                    "$sta$.ch$ch$.InterStoryOffset",
                                    "sta", data.getDigitizerId()),
                                 "ch",""+(i+1));
          String value = RuntimeParams.getParam(parmName, null);
          // If found, set it for the bridged digitizer
          if (value != null) {
            parmName = ParamsList.tokenize(
                                   ParamsList.tokenize(
                                      "$sta$.ch$ch$.InterStoryOffset",
                                      "sta",_digitizerId),
                                   "ch",""+(i+1));
            RuntimeParams.setParam(parmName, value);
          }
          parmName = ParamsList.tokenize(
                                 ParamsList.tokenize(
                                    "$sta$.ch$ch$.DriftPair",
                                    "sta", data.getDigitizerId()),
                                 "ch",""+(i+1));
          value = RuntimeParams.getParam(parmName, null);
          if (value != null) {
            parmName = ParamsList.tokenize(
                                   ParamsList.tokenize(
                                      "$sta$.ch$ch$.DriftPair",
                                      "sta",_digitizerId),
                                   "ch",""+(i+1));
            RuntimeParams.setParam(parmName, value);
          }
          // Copies AltDriftLevel1 through AltDriftLevel3 for this channel.
          for (int d = 0; d < 3; d++) {
            parmName = ParamsList.tokenize(
                                   ParamsList.tokenize(
                                        "$sta$.ch$ch$.AltDriftLevel"+(d+1),
                                      "sta", data.getDigitizerId()),
                                 "ch",""+(i+1));
            value = RuntimeParams.getParam(parmName, null);
            if (value != null) {
              parmName = ParamsList.tokenize(
                                     ParamsList.tokenize(
                                        "$sta$.ch$ch$.AltDriftLevel"+(d+1),
                                        "sta",_digitizerId),
                                     "ch",""+(i+1));
              RuntimeParams.setParam(parmName, value);
            }
          }
          // Sensor offsets are defined per physical sensor: they are read
          // from the source channel (i mod NPhysicalChannels) + 1 and set
          // on every non-drift channel i + 1 of the bridged digitizer.
          if (i < _firstDriftChannel - 1) {
            // With 2 physical channels and i = 4, modi = 0, so source channel 1's offsets go to
            // bridged channel 5. Each group of three non-drift channels reuses the offsets of the
            // physical sensors.
            int modi = i % _nPhysicalChannels;
            String parmName1 = ParamsList.tokenize(
                                 ParamsList.tokenize("$sta$.ch$ch$.OffsetEast",
                                    "sta",data.getDigitizerId()),
                                 "ch",""+(modi+1));
            String value1 = RuntimeParams.getParam(parmName1, null);
            if (value1 != null) {
              String parmName2 = ParamsList.tokenize(
                                   ParamsList.tokenize("$sta$.ch$ch$.OffsetEast",
                                      "sta",_digitizerId),
                                   "ch",""+(i+1));
              RuntimeParams.setParam(parmName2, value1);
            }
    //--------
            parmName = ParamsList.tokenize(
                                 ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth",
                                    "sta",data.getDigitizerId()),
                                 "ch",""+(modi+1));
            value = RuntimeParams.getParam(parmName, null);
            if (value != null) {
              parmName = ParamsList.tokenize(
                                 ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth",
                                    "sta",_digitizerId),
                                 "ch",""+(i+1));
              RuntimeParams.setParam(parmName, value);
            }
    //--------
            parmName = ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.OffsetUp",
                              "sta",data.getDigitizerId()),
                            "ch",""+(modi+1));
            value = RuntimeParams.getParam(parmName, null);
            if (value != null) {
              parmName = ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.OffsetUp",
                              "sta",_digitizerId),
                            "ch",""+(i+1));
              RuntimeParams.setParam(parmName, value);
            }
          }
        }
        publishedoffsets = true;
      }

    // In extract mode, skip data until the extract start time is reached;
    // shut down if the data is already more than 30 s past it.
      if (_extractTime > 0) {
        if (!_extractsEnabled) return;
        // A packet that starts more than 30000 after the extract time means the start was missed.
        // Extracts are disabled and the factory is shut down rather than forwarding data that
        // begins too late.
        if ((data.getNominalStartTime()-_extractTime) > 30000) {
          GUI.error("Invalid data extract time!");
          _extractsEnabled = false;
          SMARTSModuleFactory.shutdown();
          return;
        }
        // Earlier packets are dropped without being forwarded.
        if (data.getNominalStartTime() < _extractTime) return;
        UserMsg.info("Data extraction start time has been found...");
        _extractMode = true;
        // Clearing the extract time skips this block from now on, so later packets pass straight
        // through.
        _extractTime = -1;
      }

      // The scheduled shutdown is checked only here, so it takes effect on the first packet that
      // arrives after _shutdownTime.
      if (_extractMode && _shutdownTime > 0
          && System.currentTimeMillis() > _shutdownTime) {
        SMARTSModuleFactory.shutdown();
		    // Clearing the time keeps later packets from calling shutdown again.
		    _shutdownTime = -1;
      }

    // Forward a copy tagged with the bridged digitizer ID
      SMARTSData outbound = (SMARTSData)data.clone();
      // The clone, not the received packet, is retagged and published.
      outbound.setDigitizerId(_digitizerId);
      publishOutput(outbound);
   }

   @Override
   protected void onBroadcast(final Parameters params) {
     // Only acts after the extract start was found. A later NEWFILE moves the shutdown time to
     // 30000 ms from that broadcast.
     if (_extractMode && params.getValue("Argv0", "none")
                                       .equalsIgnoreCase("NEWFILE")) {
        GUI.floater("Data extraction has been completed");
       _shutdownTime = System.currentTimeMillis() + 30000;
     }
   }

   public String getCategory() {
      return "OASISDataBridge";
   }

   public final boolean requiresRegistration() {
      return true;
   }
}
