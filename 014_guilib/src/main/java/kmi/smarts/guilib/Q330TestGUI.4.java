package kmi.smarts.guilib;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Frame that runs the Q330 span/zero tests by broadcasting status/control bits to the calibrator,
 * and exports LBB calibration records to CSV.
 */
public class Q330TestGUI extends JFrame
{
  /**
   * These are shared by all instances. _icfg supplies UnitSN, _cfg supplies test settings and
   * limits, and _lbb supplies the LBB serial and reference voltages.
   */
  private static ConfigFile _icfg = null;
  private static ConfigFile _cfg = null;
  private static ConfigFile _lbb = null;

  private JCheckBox jCheck2 = new JCheckBox();
  private JCheckBox jCheck3 = new JCheckBox();
  private JCheckBox jCheck4 = new JCheckBox();
  private JCheckBox jCheck5 = new JCheckBox();
  private JCheckBox jCheck6 = new JCheckBox();
  private JCheckBox jCheck9 = new JCheckBox();

  private int _scBits = 0;            //current bits in status/control bits

  private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
               //must call now() method of worker to asynchronously broadcast out status byte
  private int _nChannels = 0;         //number of populated channels
  private Vector[] _collections = null;  //accumulation of raw data by channel
  private int _collectionSize = 0;    //accumutation target
  private int _collectRemaining = 0;  //number more to accumulate
  private ConfigFile _report = null;  //test report
  private boolean _lbbTestRequired = true;
     //set false once the LBB power check has passed in a test series

  //state of data arrival handling, 2 - collecting complete data sets
  private int _arrivalState = 0;

  void expWrite(BufferedWriter w,ConfigFile c,String s)
    throws IOException
  {
    // Each call writes one row matching the header written below. Missing keys are written as
    // "NA".
    w.write(c.getValue("LBBSN","NA") + "," + c.getValue("SensorAULAN","NA") + "," +
      c.getValue("CalDoneDate","NA") + "," + s + "," + c.getValue(s,"NA") + "\r\n");
  }//expWrite

  void lbbexport_actionPerformed(ActionEvent e)
  {
    // Export refuses to run unless Q330LBB.ped exists in the working directory.
    if(!new File("Q330LBB.ped").exists())
    {
      GUI.error("Q330LBB.ped does not exist!");
      return;
    }

    if(GUI.getYesNo("Export recent LBB calibration data?","Export?"))
    {
      LocalCalendar lc = new LocalCalendar(System.currentTimeMillis());
      // File names are appended directly to this path, so DBDir must end with a separator.
      String dir = _cfg.getValue("DBDir","C:\\Temp\\");
      String f = dir + "LBBExport_" + lc.toFileName() + ".csv";
      int k = 0;
      BufferedWriter w = null;
      // listFiles returns null when dir is not a readable directory. The loop then throws, and the
      // error is reported as "LBB Export2".
      File[] fs = new File(dir).listFiles();
      try
      {
        for(int i = 0;i<fs.length;i++)
        {
          String fn = fs[i].getName();
          // This matches LBB_*.CFG case-insensitively.
          if(fn.toUpperCase().startsWith("LBB_")
            && fn.toUpperCase().endsWith(".CFG"))
          {
            ConfigFile c = new ConfigFile(dir + fn);
            // An IOException while reading one file skips only that file, and the rest are still
            // scanned.
            try
            {
              c.read();
              String bNeedExport = c.getValue("NeedExport","No");
              if(bNeedExport.equalsIgnoreCase("Yes"))
              {
                // The CSV is created on the first record that needs export. If none qualify, w
                // stays null and the "no changes" message is shown instead.
                if(w == null)
                {
                  w = new BufferedWriter(new FileWriter(f));
                  w.write("LBBSN,SensorAULAN,CalDoneDate,Variable,Value\r\n");
                }//if
                expWrite(w,c,"CalWho");
                expWrite(w,c,"TP1REF");
                expWrite(w,c,"TP4REF");
                expWrite(w,c,"TP3REF");
                expWrite(w,c,"Gain4Plus");
                expWrite(w,c,"Gain4Minus");
                expWrite(w,c,"GainStageGain");
                expWrite(w,c,"Plus12Supply");
                expWrite(w,c,"Minus12Supply");
                expWrite(w,c,"HighRangeRef");
                expWrite(w,c,"LowRangeRef");
                expWrite(w,c,"DACBufferGain");
                expWrite(w,c,"DMMSN");
                expWrite(w,c,"Q330Temp");
                expWrite(w,c,"SnsATemp");
                expWrite(w,c,"SnsBTemp");
                c.setValue("NeedExport","No");
              }//if
            }//try
            catch(IOException ioe)
            {
            }//catch
          }//if
        }//for
        if(w != null)
        {
          w.close();
          // The writer is closed first so all buffered rows are on disk before the file is opened.
          SystemCall.run("notepad " + f,false);
        }//if
        else GUI.info("No LBB records have had any changes since last export!");
      }//try
      catch(IOException ioe)
      {
        GUI.error("LBB Export1: " + ioe.toString());
      }//catch
      catch(Exception ee)
      {
        GUI.error("LBB Export2: " + ee.toString());
      }//catch
    }//if
  }//lbbexport_actionPerformed

  //must call now() method of worker to asynchronously broadcast status byte
  void scbuttons_actionPerformed(ActionEvent e,int n)
  {
    //toggle status/control bit n (from 0) in the current bits

    int i = 1;
    // Bit n is selected as 1<<n, so n=0 gives 1 and n=3 gives 8. Because XOR is used, a second
    // click on the same button restores the bit.
    if(n >= 1) i = i << n;
    _scBits = _scBits ^ i;

    //now broadcast change to the Q330

    _broadcastWorker.now();
  }//scbuttons_actionPerformed

  void rebootTheQ330()
  {
        //reboot the Q330S+
  
        Parameters p = new Parameters();
        // Reboot is requested as a one-argument command. The broadcast must go out before the
        // module factory is shut down.
        p.setValue("Argc","1");
        p.setValue("Argv0","q330reboot");
        SMARTSModule.broadcast(p);
        SMARTSModuleFactory.shutdown();
  }//rebootTheQ330

  //reboot the Q330S+
  void jtest1_actionPerformed(ActionEvent e)
  {
    if(GUI.getYesNo("Reboot the Q330S+?","Reboot?"))
      rebootTheQ330();
  }//jtest1_actionPerformed

  void jtestA_actionPerformed(ActionEvent e)
  {
    if(GUI.getYesNo("Abort all tests and reboot the Q330?","Abort?"))
    {
      // Test state is cleared before the reboot, so the aborted test series is not resumed.
      ConfigFile t = SMARTSModule.getTransientConfig();
      //clear test state, then reboot system
      t.setValue("TestsActive","false");
      t.setValue("DoTests",null);
      t.setValue("DontTests",null);
      t.setValue("TestName",null);
      t.setValue("TestTime",null);
      rebootTheQ330();
    }//if
  }//jtestA_actionPerformed

  void jtestB_actionPerformed(ActionEvent e)
  {
    //clear all test checkboxes if any is selected, otherwise select them all
    boolean b = false;
    // If any box is checked, all are cleared. All are selected only when none were checked.
    if(jCheck2.isSelected()
      || jCheck3.isSelected()
      || jCheck4.isSelected()
      || jCheck5.isSelected()
      || jCheck6.isSelected()
      || jCheck9.isSelected())
    {
      b = true;
    }//if
    jCheck2.setSelected(!b);
    jCheck3.setSelected(!b);
    jCheck4.setSelected(!b);
    jCheck5.setSelected(!b);
    jCheck6.setSelected(!b);
    jCheck9.setSelected(!b);
  }//jTestB_actionPerformed

  //high range span/zero check
  String doTest2()
  {
    // The sample rate is set before the range is validated and any data is collected.
    setSPS(_cfg.getInt("SampleRate",100));

    if(!validateHighRange(0,false))
      correctRange(0,false);

    statusMessage("High range span/zero check started");

    //present test is viable - start reporting
    
    openReport();
    _report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
    _report.setValue("SampleRate",_cfg.getInt("SampleRate",100) + "");
    _report.setValue("NChannels",_nChannels + "");
    _report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
    _report.setValue("HighRangeRef",_lbb.getValue("HighRangeRef","16.875"));
    _report.setValue("LowRangeRef",_lbb.getValue("LowRangeRef","2.048"));

    // The bits are saved before they are overwritten. Every calibrator state set below includes
    // 0x08, so a clear bit 3 here means the calibrator was off, and the longer StartupDelay is
    // used.
    int sbits = _scBits;

    if(_lbbTestRequired)
    {
      // The power check uses 0x0A, while zero uses 0x08. Both keep bit 3 set.
      _scBits = 0x0A;  //calibrator on for LBB power check
      _broadcastWorker.now();
      // now() broadcasts asynchronously, so the wait gives the new bits time to reach the Q330
      // before levels are polled.
      Misc.sleep(2000);

      //if the LBB is plugged in, we should see at least ~.8*LowRangeRef
      //on all channels

      statusMessage("Checking LBB power");
      // With the default LowRangeRef of 2.048, the threshold is 1.6384.
      if(!waitAbove(_lbb.getDouble("LowRangeRef",2.048)*0.8,120))
        return powerFail();
      // This is cleared only after the check passes. A powerFail return leaves it true, so the
      // next test repeats the check.
      _lbbTestRequired = false;
    }//if

    //set calibrator to 0 and wait for zero-ish result, initial high range check

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelow(.5,120))
    {
      return calFail("* High Span: Never got starting zero level");
    }//if

    //longer settling when the calibrator was not already on
    if((sbits & 8) == 0) 
      settling(_cfg.getInt("StartupDelay",300));
    else settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at start of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();

    //fresh per-channel collections for the arriving raw data

    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    // The arrival state is set only after the vectors and counters are reset, so collection starts
    // against fresh, fully sized targets.
    _arrivalState = 2;
    statusMessage("Collecting zero data at start");
    collecting();
    makeDataSets(_nChannels);   //convert vectors to datasets in this object
    meanCheck("HighZero",true,_nChannels);
    noiseCheck("HighNoise");
    
    //set calibrator to plus level and wait for value to rise above 5.0
    _scBits = 0x9A;
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitAboveEdge(5.0,120))
    {
      return calFail("* High Span: Never got plus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect plus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    // Plus and minus levels use SampleSize (default 60), while the zero runs use ZeroSize (default
    // 300).
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting plus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("HighPlus",true,_nChannels);
    meanCheck("HighPlusRaw",false,_nChannels);
    droopCheck("HighSettle",_nChannels);

    //set calibrator to minus level and wait for level to drop below -5.0
    _scBits |= 0x04;          //switch calibrator to minus level
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelowMinus(-5.0,120))
    {
      return calFail("* High Span: Never got minus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect minus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting minus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("HighMinus",true,_nChannels);
    meanCheck("HighMinusRaw",false,_nChannels);

    //set calibrator to 0 and wait for zero result, final high range check

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelow(.5,120))
    {
      return calFail("* High Span: Never got ending zero level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at end of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting zero data at end");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("High2Zero",true,_nChannels);
    noiseCheck("High2Noise");

    // The result starts as "OK", and each channel's flag is folded in through accumStatus.
    String fr = "OK";

    //first - both zero means must be within the zero limit

    for(int i=0;i<_nChannels;i++)
    {
      int f = 0;
      double d = _report.getDouble("HighZero"+(i+1),0.);
      // The zero limit is configured in counts and converted to volts per channel before
      // comparing.
      if(d > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      d = _report.getDouble("High2Zero"+(i+1),0.);
      if(d > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      fr = accumStatus(fr,f);
      reportStatus("HighZero"+(i+1),f);
    }//for

    //second - zero average vs. average of plus/minus peaks is within symmetry limit
    for(int i=0;i<_nChannels;i++)
      {
        // The midpoint of the plus/minus peaks is compared against the mean of the two zeros, in
        // counts. For example, zeros of 0, a plus peak of 16.90 and a minus peak of -16.80 give a
        // 0.05 V offset. If that converts to 50 counts, the result is 50/8388608*1e6, about 5.96
        // ppm, which just passes the default 6.0 limit.
        double e = _report.getDouble("HighZero"+(i+1),0.) + _report.getDouble("High2Zero"+(i+1),0.);
        e = e/2.;
        e = Math.abs(scaleVoltsToCts(e - (_report.getDouble("HighPlus"+(i+1),0.)
            + _report.getDouble("HighMinus"+(i+1),0.))/2.,i));
        //relative to 2^23 full scale counts, in parts per million
        double perc = (e/(1<<23))*1.E6;
        _report.setValue("SymmetryHigh"+(i+1),Misc.places(perc,1));
        int f = perc > _cfg.getDouble("SymmetryLimit",6.0) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("SymmetryHigh"+(i+1),f);
      }//for

    //third - both plus/minus peaks are in range [15V - 18V], and the span
    //(plus peak minus minus peak) is within SpanError percent of reference
    for(int i=0;i<_nChannels;i++)
      {
        double d = _report.getDouble("HighPlus"+(i+1),0.);
        // Peaks are compared by magnitude against a band around the 16.875 V default reference.
        // Any channel outside the band returns at once, so later checks and closeReport are not
        // reached.
        if(Math.abs(d) > 18.0)
          return calFail("* High Span: Abnormally large positive pulse: Call Bob");
        if(Math.abs(d) < 15.0)
          return calFail("* High Span: Abnormally small positive pulse: Call Bob");
        d = _report.getDouble("HighMinus"+(i+1),0.);
        if(Math.abs(d) > 18.0)
          return calFail("* High Span: Abnormally large negative pulse: Call Bob");
        if(Math.abs(d) < 15.0)
          return calFail("* High Span: Abnormally small negative pulse: Call Bob");
        double sp = _report.getDouble("HighPlus"+(i+1),0.) - _report.getDouble("HighMinus"+(i+1),0.);
        double hrr = _lbb.getDouble("HighRangeRef",16.875);
        // Half the peak-to-peak span is compared with HighRangeRef as a percent error. For
        // example, plus 16.90 and minus -16.88 give sp/2 = 16.89, and |16.89-16.875|/16.875*100 =
        // 0.089%, which is under the default 0.25.
        int f = Math.abs((sp/2.)-hrr)/hrr*100. > _cfg.getDouble("SpanError",.25) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("HighSpan"+(i+1),f);
      }//for

    //fourth - flag high range noise measurements below the noise limit
    for(int i=0;i<_nChannels;i++)
      {
        double d;
        d = _report.getDouble("HighNoise"+(i+1),0.);
        int f = (d < _cfg.getDouble("HighNoiseLimit",132.0)) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("HighNoise"+(i+1),f);
      }//for

    //fifth -ensure number of samples until settle is < threshold
    for(int i=0;i<_nChannels;i++)
      {
        // A value of -1 means no settle value was recorded. That channel is then skipped and does
        // not affect fr.
        int s = _report.getInt("HighSettle"+(i+1),-1);
        if(s >= 0)
          {
          // A channel fails when it needs HighSettlingCounts (default 10) or more samples to
          // settle.
          int f = s >= _cfg.getInt("HighSettlingCounts",10) ? 1 : 0;
            fr = accumStatus(fr,f);
            reportStatus("HighSettle"+(i+1),f);
          }//if
      }//for

    closeReport();

    statusMessage("High range span/zero check completed");

    // This returns the accumulated status. Earlier exits return the calFail or powerFail result
    // instead and leave the report unclosed.
    return fr;
  }//doTest2

  //low range span/zero check
  String doTest3()
  {
    setSPS(_cfg.getInt("SampleRate",100));

    if(!validateHighRange(1,false))
      correctRange(1,false);

    statusMessage("Low range span/zero check started");

    //present test is viable - start reporting
    
    openReport();
    _report.setValue("UnitSN",_icfg.getValue("UnitSN",""));
    _report.setValue("SampleRate",_cfg.getInt("SampleRate",100) + "");
    _report.setValue("NChannels",_nChannels + "");
    _report.setValue("LBBSN",_lbb.getValue("LBBSN","???"));
    _report.setValue("HighRangeRef",_lbb.getValue("HighRangeRef","16.875"));
    _report.setValue("LowRangeRef",_lbb.getValue("LowRangeRef","2.048"));

    int sbits = _scBits;

    if(_lbbTestRequired)
    {
      _scBits = 0x0A;  //calibrator on for LBB power check
      _broadcastWorker.now();
      Misc.sleep(2000);

      //if the LBB is plugged in, we should see at least ~.8*LowRangeRef
      //on all channels

      statusMessage("Checking LBB power");
      if(!waitAbove(_lbb.getDouble("LowRangeRef",2.048)*0.8,120))
        return powerFail();
      _lbbTestRequired = false;
    }//if

    //set calibrator to 0 and wait for zero-ish result at start

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelow(.5,120))
    {
      return calFail("* Low Span: Never got starting zero level");
    }//if

    //longer settling when the calibrator was not already on
    if((sbits & 8) == 0) 
      settling(_cfg.getInt("StartupDelay",300));
    else settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at start of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting zero data at start");
    collecting();
    makeDataSets(_nChannels);   //convert vectors to datasets in this object
    meanCheck("LowZero",true,_nChannels);
    noiseCheck("LowNoise");
    
    //set calibrator to plus level and wait for value to rise above 1.5
    _scBits = 0x1A;
    _broadcastWorker.now();
    Misc.sleep(2000);

    // The 1.5 V arrival threshold sits below the 1.875 V band floor that is checked later.
    if(!waitAbove(1.5,120))
    {
      return calFail("* Low Span: Never got plus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect plus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting plus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("LowPlus",true,_nChannels);
    meanCheck("LowPlusRaw",false,_nChannels);

    //set calibrator to minus level and wait for level to drop below -1.5
    _scBits |= 0x04;          //switch calibrator to minus level
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelowMinus(-1.5,120))
    {
      return calFail("* Low Span: Never got minus level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect minus data
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("SampleSize",60);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting minus data");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("LowMinus",true,_nChannels);
    meanCheck("LowMinusRaw",false,_nChannels);

    //set calibrator to 0 and wait for zero result, final low range check

    _scBits = 0x08;          //calibrator at zero
    _broadcastWorker.now();
    Misc.sleep(2000);

    if(!waitBelow(.5,120))
    {
      return calFail("* Low Span: Never got ending zero level");
    }//if

    settling(_cfg.getInt("ShortDelay",60));

    //collect zero data at end of run
    for(int i=0;i<_nChannels;i++)_collections[i] = new Vector();
    _collectionSize = _cfg.getInt("ZeroSize",300);
    _collectRemaining = _collectionSize;
    _arrivalState = 2;
    statusMessage("Collecting zero data at end");
    collecting();
    makeDataSets(_nChannels);
    meanCheck("Low2Zero",true,_nChannels);
    noiseCheck("Low2Noise");

    String fr = "OK";

    //first - both zero means must be within the zero limit

    for(int i=0;i<_nChannels;i++)
    {
      int f = 0;
      double d = _report.getDouble("LowZero"+(i+1),0.);
      if(d > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      d = _report.getDouble("Low2Zero"+(i+1),0.);
      if(d > scaleCtsToVolts(_cfg.getInt("ZeroLimitCounts",100),i)) f = 1;
      fr = accumStatus(fr,f);
      reportStatus("LowZero"+(i+1),f);
    }//for

    //second - zero average vs. average of plus/minus peaks is within symmetry limit

    for(int i=0;i<_nChannels;i++)
    {
      double e = _report.getDouble("LowZero"+(i+1),0.) + _report.getDouble("Low2Zero"+(i+1),0.);
      e = e/2.;
      e = Math.abs(scaleVoltsToCts(e - (_report.getDouble("LowPlus"+(i+1),0.)
            + _report.getDouble("LowMinus"+(i+1),0.))/2.,i));
      //relative to 2^23 full scale counts, in parts per million
      double perc = (e/(1<<23))*1.E6;
      _report.setValue("SymmetryLow"+(i+1),Misc.places(perc,1));
      int f = perc > _cfg.getDouble("SymmetryLimit",6.0) ? 1 : 0;
      fr = accumStatus(fr,f);
      reportStatus("SymmetryLow"+(i+1),f);
    }//for

    //third - both plus/minus peaks are in range [1.875V - 2.25V], and the span
    //(plus peak minus minus peak) is within SpanError percent of reference
    for(int i=0;i<_nChannels;i++)
    {
        // The band here is 1.875-2.25 V around the 2.048 V default reference. Any channel outside
        // it returns before closeReport.
        double d = _report.getDouble("LowPlus"+(i+1),0.);
        if(Math.abs(d) > 2.25)
          return calFail("* Low Span: Abnormally large positive pulse: Call Bob");
        if(Math.abs(d) < 1.875)
          return calFail("* Low Span: Abnormally small positive pulse: Call Bob");
        d = _report.getDouble("LowMinus"+(i+1),0.);
        if(Math.abs(d) > 2.25)
          return calFail("* Low Span: Abnormally large negative pulse: Call Bob");
        if(Math.abs(d) < 1.875)
          return calFail("* Low Span: Abnormally small negative pulse: Call Bob");
        double sp = _report.getDouble("LowPlus"+(i+1),0.) - _report.getDouble("LowMinus"+(i+1),0.);
        double hrr = _lbb.getDouble("LowRangeRef",2.048);
        // This uses the same span formula against LowRangeRef. For example, plus 2.050 and minus
        // -2.049 give 2.0495, and |2.0495-2.048|/2.048*100 = 0.073%.
        int f = Math.abs((sp/2.)-hrr)/hrr*100. > _cfg.getDouble("SpanError",.25) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("LowSpan"+(i+1),f);
    }//for

    //fourth - flag low range noise measurements below the noise limit
    for(int i=0;i<_nChannels;i++)
    {
        double d;
        d = _report.getDouble("LowNoise"+(i+1),0.);
        int f = (d < _cfg.getDouble("LowNoiseLimit",131.0)) ? 1 : 0;
        fr = accumStatus(fr,f);
        reportStatus("LowNoise"+(i+1),f);
    }//for

    closeReport();

    statusMessage("Low range span/zero check completed");

    return fr;
  }//doTest3

}//Q330TestGUI
