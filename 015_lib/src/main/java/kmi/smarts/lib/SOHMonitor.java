package kmi.smarts.lib;

import java.io.File;

import kmi.jsupport.JSupport;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * The SOHMonitor class checks the system for status-of-health faults.
 * Users may add to the system to make any additional checks that they
 * deem relevant.
 */
public class SOHMonitor {
  /**
   * Temperature
   */
  final int SOH_TEMPERATURE = 0;
  /**
   * Humidity
   */
  final int SOH_HUMIDITY = 1;
  /**
   * Battery
   */
  final int SOH_BATTERY = 2;
  /**
   * Voltage
   */
  final int SOH_VOLTAGE = 3;
  /**
   * Data flow (data not sent to host)
   */
  final int SOH_DATAFLOW = 4;
  /**
   * Low clock quality
   */
  final int SOH_CLKQUAL = 5;
  /**
   * Clock drift
   */
  final int SOH_DRIFT = 6;
  /**
   * Low disk space
   */
  final int SOH_STORAGE = 7;
  /**
   * OK: Must be last numeric value
   */
  final int SOH_OK = 8;
  // Message send times
  long[] msgTimes;
  // Number of digitizers
  int _digCount = 1;
  // States
  int sohLast = -1;
  /**
   * Set to 1 by any fault found in SOHCheck.
   */
  public int sohCurrent = 0;
  double lastDF = 0.0;
  long lastDFTime = -1L;
  // Forced SOH Limits
  int _sohLimitDataFlow = 120 * 1000;
  int _sohLimitTimeQuality = 75;
  int _sohLimitDrift = -1;
  int _sohLimitStorage = 95;
  double _sohLimitVoltage = 12.0;
  double _sohLimitBattery = 12.0;
  Parameters _config = null;

  /**
   * The SOHMonitor Constructor.
   * @param config a Parameters object holding the SOH limit settings
   */
  public SOHMonitor(Parameters config) {
    _config = config;

    // Configured in seconds and stored in milliseconds. The default 120 becomes 120000.
    _sohLimitDataFlow = _config.getInt("SOHLimitDataFlow", 120) * 1000;
    _sohLimitTimeQuality = _config.getInt("SOHLimitTimeQuality", 75);
    // -1, or any value of 0 or less, keeps the timing-type default drift limit in SOHCheck.
    _sohLimitDrift = _config.getInt("SOHLimitDrift", -1);
    _sohLimitStorage = _config.getInt("SOHLimitStorage", 95);
    _sohLimitVoltage = _config.getDouble("SOHLimitVoltage", 12.0);
    _sohLimitBattery = _config.getDouble("SOHLimitBattery", 12.0);
  }

  /**
   * Check for any of the current fault states.
   */
  public void SOHCheck() {
    Parameters cfg;
    String digDesc;
    String tstr;
    String dig;
    double dv;
    boolean rock, tsa;
    String spd;
    double ddata;
    double ddd;


    cfg = RuntimeParams.getParams();
    // Check for tempertaure, humidity and battery too low
    // Check every digitizer
    for (int i = 0; i < _digCount; i++) {
      dig = "dig" + (i + 1);

      // May be null, which then appears as "null" in fault messages.
      digDesc = RuntimeParams.getParams().getValue(dig + ".Name");

      // Get temperature
      tstr = cfg.getValue(ParamsList.tokenize(
              "$sta$.LocalTemperature",
              "sta", dig));
      if (tstr != null) {
        dv = Misc.atod(tstr);
        // The allowed range is -20..65 inclusive. Readings outside it are faults.
        if (dv < -20 || dv > 65) {
          sohMessage(SOH_TEMPERATURE, "- Temperature fault on " + digDesc + " (" + dv + "C)");
          sohCurrent = 1;
        }
      }
      // Get humidity
      tstr = cfg.getValue(ParamsList.tokenize(
              "$sta$.LocalHumidity",
              "sta", dig));
      if (tstr != null) {
        dv = Misc.atod(tstr);
        // 60 and above is a fault.
        if (dv >= 60) {
          sohMessage(SOH_HUMIDITY, "- Humidity fault on " + digDesc + " (" + dv + "%)");
          sohCurrent = 1;
        }
      }
      // Get battery
      tstr = cfg.getValue(ParamsList.tokenize(
              "$sta$.LocalBattery",
              "sta", dig));
      if (tstr != null) {
        dv = Misc.atod(tstr);
        rock = cfg.getBoolean("dig" + (i + 1) + ".Rock", false);
        tsa = cfg.getBoolean("dig" + (i + 1) + ".TSA", false);
        // Rock or TSA, set globally or for this digitizer, compares against the configured limit.
        // Otherwise any positive reading is reported.
        if (SMARTSUtil.iAmARockOrTSA() || rock || tsa) {
    	  // Use the configuration file value for battery
    	  if (dv < _sohLimitBattery) {
            sohMessage(SOH_BATTERY, "- Battery fault on " + digDesc + " (" + dv + "V)");
            sohCurrent = 1;
          }
        } else {
          if (dv > 0) {
            sohMessage(SOH_BATTERY, "- Battery fault on " + digDesc + " (" + dv + "V)");
            sohCurrent = 1;
          }
        }
      }
      // Gets Voltage
      tstr = cfg.getValue(ParamsList.tokenize(
              "$sta$.LocalVoltage",
              "sta", dig));
      if (tstr != null) {
        dv = Misc.atod(tstr);
        if (dv < _sohLimitVoltage) {
          sohMessage(SOH_VOLTAGE, "- Voltage fault on " + digDesc + " (" + dv + "V)");
          sohCurrent = 1;
        }
      }
      // Get Time Quality
      tstr = cfg.getValue(ParamsList.tokenize(
              "$sta$.LocalClockQuality",
              "sta", dig));
      if (tstr != null) {
        dv = Misc.atod(tstr);
        if (dv < _sohLimitTimeQuality) {
          sohMessage(SOH_CLKQUAL, "- Clock quality fault: on " + digDesc + " (" + dv + "%)");
          sohCurrent = 1;
        }
      }
      // Get Time drift
      tstr = cfg.getValue(ParamsList.tokenize(
              "$sta$.LocalTcxoDrift",
              "sta", dig));
      if (tstr != null) {
        dv = Misc.atod(tstr);
        // The raw value is divided by 1000 with a 5 us limit, or by 1000000 with a 10 ms limit for
        // NTP. Raw 7000 gives 7.0 us, a fault, but 0.007 ms under NTP, no fault.
        ddd = 1000.0;
        ddata = 5.0;
        spd = "us";
        tstr = cfg.getValue(ParamsList.tokenize(
                "$sta$.LocalTimingType",
                "sta", dig));
        if (tstr != null) {
          // The timing type match ignores case.
          if (tstr.equalsIgnoreCase("NTP")) {
            ddd = 1000000.0;
            ddata = 10;
            spd = "ms";
          }
        }
        // Use default unless the configuration file value contradicts it.
        if (_sohLimitDrift > 0) {
          // A configured limit replaces either default and is read in that timing type's unit.
          ddata = _sohLimitDrift;
        }
        ddd = dv / ddd;
        if (Math.abs(ddd) > ddata) {
          sohMessage(SOH_DRIFT, "- Clock drift fault: on " + digDesc + " (" + ddd + spd + ")");
          sohCurrent = 1;
        }
      }
      // Get Storage amount
      String ds = cfg.getValue("DataDir", "");
      ds = FileUtil.fixPath(ds);
      if (!ds.endsWith(File.separator)) {
        ds = ds + File.separator;
      }
      long totalk = JSupport.getDiskKBTotal(ds);
      double pak = 0.0;
      // A zero total skips the division and leaves pak at 0, so no fault. Long division truncates
      // first: total 1000 and available 42 give 95, a fault at the default limit.
      if (totalk != 0L) {
        pak = (totalk - JSupport.getDiskKBAvailable(ds)) * 100L / totalk;
      }
      if (pak >= _sohLimitStorage) {
        sohMessage(SOH_STORAGE, "- Storage filled fault on " + digDesc + " (" + pak + "%)");
        sohCurrent = 1;
      }

    }// end digitizer loop


    if (sohLast != sohCurrent) {
      sohLast = sohCurrent;

    }

    // Each call sleeps 2 s, which paces any loop calling this method.
    Misc.sleep(2000);


  }

  /**
   * You can override this method in order to create custom ways of sending the
   * SOH message.
   *
   * @param type The type of SOH message being sent. A valid value is any of the
   * SOH_? values of this class.
   * @param msg A textual description of the error to be sent.
   *
   */
  void sohMessage(int type, String msg) {
  }
}
