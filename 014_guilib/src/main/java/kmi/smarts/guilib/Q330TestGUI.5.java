package kmi.smarts.guilib;

import java.util.Vector;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

//////////////////////////////////////////////////////////////////////////////
// Main window of the test application.
public class Q330TestGUI extends JFrame {
  // Useful static values
  private static ConfigFile _icfg = null;
  private static ConfigFile _cfg = null;
  private static ConfigFile _lbb = null;
  
  // Current sensor control bits sent to the digitizer
  private int _scBits = 0x0;
  
  // References to working objects
  private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
  
  // Number of data channels
  private int _nChannels = 0;
  
  // Collections of data
  private Vector _collections[] = null;
  private int _collectionSize = 0;
  
  private int _collectRemaining = 0;
  
  // Current test report
  private ConfigFile _report = null;
  
  // Flag to remember if LBB power detected at least once since last powerdown
  private boolean _lbbTestRequired = true;
  
  // State of the data arrival handling
  private int _arrivalState = 0;
  
  // Support routines
  // Handle a failure of LBB power
  String powerFail() {
    // Abort any provisional tests
    ConfigFile transientConfig = SMARTSModule.getTransientConfig();
    // Tests are stopped and the test selection is cleared before the unit is rebooted. Returning
    // null ends the calling test.
    transientConfig.setValue("TestsActive", "false");

    transientConfig.setValue("DoTests", null);
    transientConfig.setValue("DontTests", null);
    transientConfig.setValue("TestName", null);
    transientConfig.setValue("TestTime", null);
    
    // Report the problem
    GUI.error("LBB power not detected. All tests aborted");

    // Shut the Q330 down
    rebootTheQ330();
    
    // Terminate the test
    return null;
  }
    
  // Handle a failure during calibration condition
  String calFail(String reason) {
    // Report the problem
    GUI.error(reason);

    // Terminate the test
    return null;
  }
  
  // Public routines for testing other than serial number
  // Test number 4. DAC Span, DAC Zero
  // Returns description of the current status
  String doTest4() {
    // Prepare digitizer for channel detection
    setSPS(_cfg.getInt("SampleRate", 100));
    
    // Reset the global map to the full range
    if (!validateHighRange(0, false)) {
      // Correct the range to test our channels
      correctRange(0, false);
    }
    
    // Confirm that test started
    statusMessage("DAC span/zero check started");

    openReport();

    // General details
    _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
    _report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
    _report.setValue("NChannels", "" + _nChannels);
    
    // LBB identification
    _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
    _report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
    _report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));
    
    // Local values with tolerances
    double high = _lbb.getDouble("HighRangeRef", 16.875);
    double low = _lbb.getDouble("LowRangeRef", 2.048);
    // With the defaults, 16.875 / 2.048 * 2 is about 16.48. The same limit is passed to all eight
    // mean checks.
    double zeroLimit = high / low * 2.0;

    // The LBB power check runs only until it passes once. The flag is cleared only after success,
    // so a power failure leaves it set and the next test checks again.
    if (_lbbTestRequired) {
      // Turn on the Calibration board power, and several possible paths
      _scBits = 10;
      _broadcastWorker.now();
      
      // Give time for power to stabilize
      Misc.sleep(2000);
      
      // Confirm calibration board power applied
      statusMessage("Checking LBB power");
      // The threshold is 80% of the low-range reference. With the default 2.048 that is about
      // 1.64.
      if (!waitAbove(low * .8, 120)) {
        return powerFail();
      }
      
      // Avoid doing again until power turned off
      _lbbTestRequired = false;
    }
      
    // Turn on one of the targets inside the LBB
    _scBits = 138;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Compute the required maximum duration of the cal operation
    int totalSeconds = ((_cfg.getInt("DACSettle", 10) +
                         _cfg.getInt("DACSample", 20) + 59) / 60) * 60;
    
    // Start the zero calibration
    Parameters p = new Parameters();
    // Argc must match the six entries Argv0 to Argv5.
    p.setValue("Argc", "6");
    p.setValue("Argv0", "SNSCAL");
    p.setValue("Argv1", "3");
    p.setValue("Argv2", "" + totalSeconds);
    // Argv3 carries _scBits as set just above, so the bits must be assigned before these
    // parameters are built.
    p.setValue("Argv3", "" + _scBits);
    p.setValue("Argv4", "" + totalSeconds);
    p.setValue("Argv5", "2");
    SMARTSModule.broadcast(p);

    // Wait for the start and end of the operation
    statusMessage("Waiting CAL1 signal above 5.0V");
    // Only this first wait reboots the unit on a timeout. The later waits return through calFail
    // without a reboot.
    if (!waitAbove(5.0, 180)) {
      rebootTheQ330();
      // Report the problem
      return calFail("* DAC Span: Never got starting signal level");
    }
    
    statusMessage("Waiting CAL1 start");
    // The signal must first rise above 5.0, then fall below 0.5, which marks the calibration
    // start.
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration never seen to start");
    }
    
    // Make sure that the settle interval elapsed
    settling(_cfg.getInt("DACSettle", 10));
     
    // Start collection
    for (int i = 0; i < _nChannels; ++i) {
      // Each phase gets new, empty vectors, so samples from an earlier phase are not carried into
      // this one.
      _collections[i] = new Vector();
    }

    // Start first collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    // The remaining count starts equal to the size. Both are set before the arrival state and
    // before collecting() is called.
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACPlusZero", zeroLimit, true);
    
    // The same data is checked twice, with the last argument true and then false, under separate
    // report keys.
    meanCheckOfOne("DACPlusZeroRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL1 step start");
    // The step is detected by the signal rising above 10.0 after the zero phase.
    if (!waitAbove(10.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Give settle time here
    settling(_cfg.getInt("DACSettle", 10));
    
    // Make sure the collections are initialized
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start second collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    
    // Start the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACPlus", zeroLimit, true);

    meanCheckOfOne("DACPlusRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL1 step end");
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Wait for the step of the next phase
    statusMessage("Waiting CAL1 end");
    // The first calibration must finish, with the signal back above 5.0, before the bits change
    // for the negative run.
    if (!waitAbove(5.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration not terminated");
    }
  
    // Start negative offset operation
    statusMessage("Start negative Cal");
    _scBits = 131;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
      
    // Start the zero calibration
    Parameters p2 = new Parameters();
    // Apart from Argv1 ("67" here, "3" for the first run), these parameters repeat the first
    // calibration. Argv3 picks up the new bits, 131.
    p2.setValue("Argc", "6");
    p2.setValue("Argv0", "SNSCAL");
    p2.setValue("Argv1", "67");
    p2.setValue("Argv2", "" + totalSeconds);
    p2.setValue("Argv3", "" + _scBits);
    p2.setValue("Argv4", "" + totalSeconds);
    p2.setValue("Argv5", "2");
    SMARTSModule.broadcast(p2);

    // Wait for the start and end of the operation
    statusMessage("Waiting CAL2 signal above 5.0V");
    if (!waitAbove(5.0, 180)) {
      rebootTheQ330();
      // Report the problem
      return calFail("* DAC Span: Never got starting signal level");
    }
    
    statusMessage("Waiting CAL2 start");
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration never seen to start");
    }
    
    // Make sure that the settle interval elapsed
    settling(_cfg.getInt("DACSettle", 10));
     
    // Start collection
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start third collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACMinusZero", zeroLimit, true);
    
    meanCheckOfOne("DACMinusZeroRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL2 step start");
    if (!waitAbove(10.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Give settle time here
    settling(_cfg.getInt("DACSettle", 10));
    
    // Make sure the collections are initialized
    for (int i = 0; i < _nChannels; ++i) {
      _collections[i] = new Vector();
    }

    // Start fourth collection
    _collectionSize = _cfg.getInt("DACSample", 20);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    
    // Start the data
    collecting();

    // Reformat the data
    makeDataSets(_nChannels);
    
    // Compute the sigma and other results
    meanCheckOfOne("DACMinus", zeroLimit, true);

    meanCheckOfOne("DACMinusRaw", zeroLimit, false);
    
    statusMessage("Waiting CAL2 step end");
    if (!waitBelow(.5, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration step never happened");
    }
    
    // Wait for the step of the next phase
    statusMessage("Waiting CAL2 end");
    if (!waitAbove(5.0, 300)) {
      // Report the problem
      return calFail("* DAC Span: Calibration not terminated");
    }
  
    // Turn off cal again
    _scBits = 0x08;
    _broadcastWorker.now();
    
    // Add to report
    // Raw average result items are in report already
    // Evaluate and add other keys
    String status = "OK";
    int stat = 0;
    double result = 0.;
    
    // First, zero: I = same plus to minus. Should be close to zero within 5%
    result = _report.getDouble("DACPlusZero", 0.) / 1.25 * 100.0;
    // The comparison is strictly greater, so a value equal to the limit passes.
    if (result > _cfg.getDouble("DACZeroLimit", 5.)) {
      stat = 1;
    }
    else {
      stat = 0;
    }
    status = accumStatus(status, stat);
    reportStatus("DACZero", stat);
    
    // Second, symmetry: I = abs((same - (plus+minus)/2))
    result = Math.abs((_report.getDouble("DACPlusZero", 0.) - 
                         (_report.getDouble("DACPlus", 0.) +
                          _report.getDouble("DACMinus", 0.)) / 2.)) / 1.25 * 1000000.0;
    _report.setValue("DACSymmetry", Misc.places(result, 1));
    if (result > _cfg.getDouble("DACSymmetryLimit", 100.)) {
      stat = 1;
    }
    else {
      stat = 0;
    }
    status = accumStatus(status, stat);
    reportStatus("DACSymmetry", stat);
    
    // Third, computed span
    result = (_report.getDouble("DACPlus", 0.) - _report.getDouble("DACMinus", 0.));

    // Half of (plus - minus) is compared with 1.25, as a percentage of 1.25. For example, plus
    // 1.26 and minus -1.24 give a span of 2.5, half 1.25, so 0% against the default limit of 5.
    if (Math.abs(result / 2. - 1.25) / 1.25 * 100.0 > _cfg.getDouble("DACSpanLimit", 5.)) {
      stat = 1;
    }
    else {
      stat = 0;
    }
    status = accumStatus(status, stat);
    reportStatus("DACSpan", stat);
    
    closeReport();
    
    // Confirm that test completed
    statusMessage("DAC span/zero check completed");
  
    return status;
  }
  
  // Test number 5. Temperature and ESN
  // Returns description of the current status
  String doTest5() {
    // Confirm that test started
    statusMessage("Temperature and ESN check started");

    openReport();

    // General details
    _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
    
    // LBB identification
    _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
    _report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
    _report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));
    
    // Wait to make sure temperatures are reported
    statusMessage("Waiting temperature reports");
    
    boolean gotTemp = false;
    String s1 = null;
    String s2 = null;
    // This timeout is 15 minutes (15 * 60 * 1000 ms) from now.
    long limit = System.currentTimeMillis() + 15 * 60 * 1000;
    
    // Inquire on temperature
    Parameters p = new Parameters();
    p.setValue("Argc", "1");
    p.setValue("Argv0", "q330rqfixed");
    SMARTSModule.broadcast(p);
    
    while (true) {
      // The values are read before the timeout is checked, so a value present at the deadline is
      // still used.
      s1 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", "dig1"));
      s2 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", "dig1"));
      
      // Have values?
      if (s1 != null && s2 != null) {
        gotTemp = true;
        break;
      }
      
      // Check time-out
      if (System.currentTimeMillis() > limit) {
        break;
      }
      
      Misc.sleep(1000);
    }
    
    // On a timeout, only the missing value is replaced. A value that did arrive is kept.
    if (!gotTemp) {
      // Error message
      if (s1 == null) {
        s1 = "Can't read";
      }
      
      if (s2 == null) {
        s2 = "Can't read";
      }
    }
    
    // Wait to make sure ESN's are reported
    statusMessage("Waiting ESN reports");
    
    boolean gotSerial = false;
    String s3 = null;
    String s4 = null;
    // The ESN wait gets its own new 15-minute limit rather than sharing the temperature one.
    limit = System.currentTimeMillis() + 15 * 60 * 1000;
    
    // Inquire on ESNs
    Parameters p2 = new Parameters();
    p2.setValue("Argc", "1");
    p2.setValue("Argv0", "q330rqfixed");
    SMARTSModule.broadcast(p2);
    
    while (true) {
      s3 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
      s4 = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1"));
      
      // Have values?
      if (s3 != null && s4 != null) {
        gotSerial = true;
        break;
      }
      
      // Check time-out
      if (System.currentTimeMillis() > limit) {
        break;
      }
      
      Misc.sleep(1000);
    }
    
    if (!gotSerial) {
      // Error message
      if (s3 == null) {
        s3 = "Can't read";
      }
      
      if (s4 == null) {
        s4 = "Can't read";
      }
    }
    
    // Format the result message
    String result = "\r\n";
    result += "  Temperature A: ";
    result += s1;
    result += "\r\n";
    _report.setValue("TemperatureA", s1);
    
    result += "  Temperature B: ";
    result += s2;
    result += "\r\n";
    _report.setValue("TemperatureB", s2);
    
    result += "  LBB ESN A: ";
    result += s3;
    result += "\r\n";
    _report.setValue("LBBESNA", s3);
    
    result += "  LBB ESN B: ";
    result += s4;
    result += "\r\n";
    _report.setValue("LBBESNB", s4);

    closeReport();
    
    // Confirm that test completed
    statusMessage("Temperature and ESN check completed");
    
    return result;
  }
  
  // Test number 6. MPOS Test
  // Returns description of the current status
  String doTest6() {
    // Prepare digitizer for channel detection
    setSPS(_cfg.getInt("SampleRate", 100));
    
    // Reset the global map to the full range
    if (!validateHighRange(0, false)) {
      // Correct the range to test our channels
      correctRange(0, false);
    }
    
    // Confirm that test started
    statusMessage("MPOS check started");

    openReport();

    // General details
    _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
    _report.setValue("SampleRate", "" + _cfg.getInt("SampleRate", 100));
    _report.setValue("NChannels", "" + _nChannels);
    
    // LBB identification
    _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));
    _report.setValue("HighRangeRef", _lbb.getValue("HighRangeRef", "16.875"));
    _report.setValue("LowRangeRef", _lbb.getValue("LowRangeRef", "2.048"));

    // Compute settle time, starting with 5 more settle on the Q330
    int settleTime = _cfg.getInt("MPOSSettle", 15) + 5;
    int sampleTime = _cfg.getInt("MPOSSample", 60);
    
    // Compute the required maximum duration of the cal operation
    int totalSeconds = ((settleTime + sampleTime + 59) / 60) * 60;
    
    if (_lbbTestRequired) {
      // Turn on the Calibration board power, and several possible paths
      _scBits = 10;
      _broadcastWorker.now();
      
      // Give time for power to stabilize
      Misc.sleep(2000);
      
      // Confirm calibration board power applied
      statusMessage("Checking LBB power");
      if (!waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * .8, 120)) {
        return powerFail();
      }
      
      // Avoid doing again until power turned off
      _lbbTestRequired = false;
    }
      
    // Turn on one of the targets inside the LBB
    _scBits = 138;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Start collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start first collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = 6;
    
    statusMessage("Collecting MPOS open");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSOpen", false, 6);
    
    // Turn on feeding the MPOS
    _scBits |= 0x20;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Restart collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start second collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = 6;
    
    statusMessage("Collecting MPOS grounded");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSGnd", false, 6);
    
    // Use 5V plus range
    _scBits = 0xFA;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Restart collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start third collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = 6;
    
    statusMessage("Collecting MPOS plus");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSPlus", false, 6);
    
    // Use 5V minus
    _scBits |= 0x04;
    _broadcastWorker.now();
    
    // Give time for power to stabilize
    Misc.sleep(2000);
    
    // Make sure that the settle interval elapsed
    settling(settleTime);
     
    // Restart collection
    for (int i = 0; i < 6; ++i) {
      _collections[i] = new Vector();
    }

    // Start fourth collection
    _collectionSize = sampleTime;
    _collectRemaining = _collectionSize;
    _arrivalState = 6;
    
    statusMessage("Collecting MPOS minus");
    
    // Collect the data
    collecting();

    // Reformat the data
    makeDataSets(6);
    
    // Save and make sure raw data is in report. Returned value is not correct for zeros
    meanCheck("MPOSMinus", false, 6);

    // Turn off cal again
    _scBits = 0x08;
    _broadcastWorker.now();
    
    // Add to report
    // Raw average result items are in report already
    // Evaluate and add other keys
    String status = "OK";
    int stat = 0;
    double result = 0.;
    
    // First, GND: I = same to zero. Should be close to zero within 2% of par
    for (int i = 0; i < 6; ++i) {
      // Report keys are numbered 1 to 6, so the loop index is shifted by one.
      result = Math.abs(_report.getDouble("MPOSGnd" + (i + 1), 0.));
      
      // check against raw limit
      if (result > _cfg.getDouble("MPOSZeroLimit", 2.)) {
        // stat is reassigned on every pass. Only status accumulates a failure across channels.
        stat = 1;
      }
      else {
        stat = 0;
      }
      
      status = accumStatus(status, stat);
      reportStatus("MPOSGnd" + (i + 1), stat);
    }
    
    // Second, MPOS OPEN should be within range of the MPOS internal reference
    for (int i = 0; i < 6; ++i) {
      // An open reading passes when it is within the limit of 18. With the default limit of 2,
      // that means 16 to 20.
      result = Math.abs(_report.getDouble("MPOSOpen" + (i + 1), 0.) - 18.);
      
      // check against raw limit
      if (result > _cfg.getDouble("MPOSZeroLimit", 2.)) {
        stat = 1;
      }
      else {
        stat = 0;
      }
      
      status = accumStatus(status, stat);
      reportStatus("MPOSOpen" + (i + 1), stat);
    }
    
    // Third, MPOS Span
    for (int i = 0; i < 6; ++i) {
      // Half of plus minus minus must be within MPOSSpanLimit of 84, which means 74 to 94 with the
      // default of 10.
      result = (_report.getDouble("MPOSPlus" + (i + 1), 0.) - _report.getDouble("MPOSMinus" + (i + 1), 0.)) / 2.;
      
      // check against raw limit
      if (Math.abs(result - 84.) > _cfg.getDouble("MPOSSpanLimit", 10.)) {
        stat = 1;
      }
      else {
        stat = 0;
      }
      
      status = accumStatus(status, stat);
      reportStatus("MPOSSpan" + (i + 1), stat);
    }
    
    closeReport();
    
    // Confirm that test completed
    statusMessage("MPOS check completed");
  
    return status;
  }
  
  // Return the current status, already set with new status, new stat
  String accumStatus(String s, int newStat) {
    // Only an "OK" status can change, so the first non-zero stat sticks for the rest of the test.
    // Stat 1 gives "FAIL", and any other non-zero value gives "??". The comparison ignores case,
    // and a null status would throw.
    if (s.equalsIgnoreCase("OK")) {
      switch (newStat) {
      case 0:
        break;
        
      case 1:
        s = "FAIL";
        break;
        
      default:
        s = "??";
        break;
      }
    }
    
    return s;
  }
}
