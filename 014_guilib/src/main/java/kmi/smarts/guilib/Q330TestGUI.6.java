package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class Q330TestGUI extends JFrame
{
   private static ConfigFile _icfg = null;
   private static ConfigFile _cfg = null;
   private static ConfigFile _lbb = null;

   private String _testName = null;

   private JCheckBox jCheck2 = new JCheckBox();
   private JCheckBox jCheck3 = new JCheckBox();
   private JCheckBox jCheck4 = new JCheckBox();
   private JCheckBox jCheck5 = new JCheckBox();
   private JCheckBox jCheck6 = new JCheckBox();
   private JCheckBox jCheck9 = new JCheckBox();

   private int     _scBits = 0;

   private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);

   /**
    * Appends the test number to DoTests or DontTests, e.g. with 2, 9 and 5 ticked DoTests becomes
    * "295" and DontTests "346".
    */
   void setTestState(String testNum, JCheckBox cb)
   {
      ConfigFile cf = SMARTSModule.getTransientConfig();
      if(cb.isSelected())
      {
         cf.setValue("DoTests", cf.getValue("DoTests", "") + testNum);
      }
      else
      {
         cf.setValue("DontTests", cf.getValue("DontTests", "") + testNum);
      }
   }

   private TestWorker _testWorker = new TestWorker(this);

   private int _nChannels = 0;

   private ConfigFile _report = null;

   private SMARTSData[] _ping = null;
   private SMARTSData[] _pong = null;

   String doTest9()
   {
      setSPS(1000);

      if(!validateHighRange(0, false))
      {
         correctRange(0, false);
      }

      statusMessage("CAL filter check started");

      String status = "OK";
      openReport();

      _report.setValue("UnitSN", _icfg.getValue("UnitSN", ""));
      _report.setValue("SampleRate", _cfg.getInt("SampleRate", 100) + "");
      _report.setValue("NChannels", _nChannels + "");
      _report.setValue("LBBSN", _lbb.getValue("LBBSN", "???"));

      // give asynchronous calibration state change requests a head start
      if(_lbbTestRequired)
      {
         _scBits = 10;
         _broadcastWorker.now();
         // wait two seconds in case of laggards
         Misc.sleep(2000);
         statusMessage("Checking LBB power");

         // With the default LowRangeRef of 2.048 the power threshold is 2.048 * 0.8 = 1.6384,
         // waited on for up to 120.
         if(waitAbove(_lbb.getDouble("LowRangeRef", 2.048) * 0.8, 120))
         {
            // Cleared only on success, so the power check runs once per test run; jtest7 sets it
            // again for each new run.
            _lbbTestRequired = false;
         }
         else  // fail
         {
            return powerFail();
         }
      }

      // request cal filter calibration
      _scBits = 138;
      _broadcastWorker.now();

      // wait two seconds in case of laggards
      Misc.sleep(2000);

      // request a manual calibration
      Parameters p = new Parameters();
      p.setValue("Argc", "6");
      p.setValue("Argv0", "SNSCAL");
      p.setValue("Argv1", "3");
      p.setValue("Argv2", "10");
      // Passes the same calibration bits just broadcast; Argc must match the six Argv entries.
      p.setValue("Argv3", "" + _scBits);
      p.setValue("Argv4", "0");
      p.setValue("Argv5", "3");
      SMARTSModule.broadcast(p);

      // The waits must happen in this order: high, below 0.5 V, the step to 5.0 V, below again,
      // then high at the end.
      statusMessage("Waiting CAL signal above 5.0V");
      // The Q330 is rebooted only when the starting level never appears; later timeouts fail
      // without a reboot.
      if(!waitAbove(5.0, 180))
      {
         rebootTheQ330();
         return calFail("* CAL Filter: Never got starting signal level");
      }
      statusMessage("Waiting CAL start");
      if(!waitBelow(0.5, 300))
      {
         return calFail("* CAL Filter: Calibration never seen to start");
      }
      statusMessage("Waiting CAL step start");
      if(!getStep(5.0, 300))
      {
         return calFail("* CAL Filter: Calibration step never happened");
      }
      statusMessage("Waiting CAL step end");
      if(!waitBelow(0.5, 300))
      {
         return calFail("* CAL Filter: Calibration step never happened");
      }
      statusMessage("Waiting CAL end");
      if(!waitAbove(5.0, 300))
      {
         return calFail("* CAL Filter: Calibration not terminated");
      }


      // Returns the calibration bits to 0 once the calibration has ended.
      _scBits = 0;
      _broadcastWorker.now();

      double []zl = new double[_nChannels]; // initial zero-level
      double []hl = new double[_nChannels]; // final level
      int []   ml = new int[_nChannels]; // mid-level

      double dv = 0.;
      int rcr = 1;

      for(int ic = 0; ic < _nChannels; ic++)
      {
         kmi.smarts.lib.SMARTSData csd;
         kmi.smarts.lib.SMARTSData fsd;

         csd = _ping[ic];
         fsd = _pong[ic];
         int[] cs = csd.getSamples();
         int[] fs = fsd.getSamples();

         // 800 samples are needed: the first 500 of ping give the zero level and pong keeps at
         // least 300 after them, so fCount is never zero. The index-7 reads and 60-sample dumps
         // below also depend on this.
         if(csd.getNSamples() < 800 || fsd.getNSamples() < 800)
         {
            return calFail("* CAL Filter:\n\nC" + (ic + 1) + ": Not enough samples " +
                           csd.getNSamples() + ":" + fsd.getNSamples());
         }

         // zero level from the first 500 samples before the step
         double zLevel = 0.;
         for(int scount = 0; scount < 500; scount++)
         {
            zLevel += cs[scount];
         }
         zLevel /= 500.;
         _report.setValue("DacFilterZeroLevel" + (ic + 1), Misc.places(zLevel, 1));

         // final level from the samples after the first 500 of the step
         double fLevel = 0.;
         int fCount = 0;
         for(int scount = 500; scount < fsd.getNSamples(); scount++)
         {
            fLevel += fs[scount];
            fCount++;
         }
         fLevel /= (double)fCount;
         _report.setValue("DacFilterHighLevel" + (ic + 1), Misc.places(fLevel, 1));

         zl[ic] = zLevel;
         hl[ic] = fLevel;

         double midLevel = (zLevel + fLevel) / 2;
         // The midpoint is truncated to int, and the same truncated value drives every check
         // below.
         _report.setValue("DacFilterMidPoint" + (ic + 1), "" + (int)midLevel);
         ml[ic] = (int)midLevel;
      }

      for(int ic = 0; ic < _nChannels; ic++)
      {
         // Scale the step height (final level minus zero level) from
         // counts of the 24 bit range to a per unit factor.
         dv = (hl[ic] - zl[ic]) * 20.0 / 8388608.0 / 10.302197802197803;

         // these are range offsets relative to zero
         double vl1 =  1.0951327744e6  * dv;
         double vl2 =  1.323302912e6 * dv;
         double vl3 =  1.9851640831999998e6 * dv;
         double vl4 =  2.3429382144e6 * dv;
         double vl5 =  2.9406265344000002e6 * dv;
         double vl6 =  3.37641472e6 * dv;

         kmi.smarts.lib.SMARTSData csd;
         kmi.smarts.lib.SMARTSData fsd;
         csd = _ping[ic];
         fsd = _pong[ic];
         int[] cs = csd.getSamples();
         int[] fs = fsd.getSamples();

         boolean triedBelow = false;
         boolean triedAbove = false;

         boolean mlOk = false;
         // the mid level must lie between samples 4 and 5 of the step
         int rs = fs[4];   // just before switch
         int rf = fs[5];   // just after switch
         // The denominator is promoted to double, so equal samples give Infinity or NaN instead of
         // an exception; NaN fails every comparison below and leaves mlOk false.
         double ratio = ((double)(ml[ic] - rs)) / (rf - rs);
         // Only this first pair also requires the mid level to lie between zl + vl3 and zl + vl4;
         // the fallback pairs below test the ratio alone.
         if((ml[ic] > (zl[ic] + vl3) && ml[ic] < (zl[ic] + vl4)) && ratio >= 0. && ratio < 1.)
         {
            mlOk = true;
            _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
         }

         if(!mlOk)
         {
            if(ratio > -1. && ratio < 0. )  // then must be one index before
            {
               rs = fs[3];
               rf = fs[4];
               ratio = ((double)(ml[ic] - rs)) / (rf - rs);
               triedBelow = true;
               if(ratio >= 0. && ratio < 1.)
               {
                  mlOk = true;
                  _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
               }
            }
            // This tests whatever ratio is current, which may be the one recomputed by the branch
            // above.
            if(ratio >= 1. && ratio < 2.)  // then must be one index after
            {
               rs = fs[5];
               rf = fs[6];
               ratio = ((double)(ml[ic] - rs)) / (rf - rs);
               triedAbove = true;
               if(ratio >= 0. && ratio < 1.)
               {
                  mlOk = true;
                  _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
               }
            }
         }

         // On failure the last ratio computed is still recorded, so the report shows how far off
         // it was.
         if(!mlOk)
         {
            _report.setValue("DacFilterRatio" + (ic + 1), Misc.places(ratio, 6));
         }

         // 0 means pass and 1 means fail, here and in the slope checks.
         rcr = mlOk ? 0 : 1;
         status = accumStatus(status, rcr);
         reportStatus("DacFilterMidCheck" + (ic + 1), rcr);

         // find the samples surrounding the switch
         int pFive = 0;
         int pMinusFive = 0;
         // pFive and pMinusFive are the samples one step outside the chosen pair, e.g. fs[3] and
         // fs[6] around fs[4]/fs[5]; index 7 is safe because at least 800 samples were required.
         if(triedBelow)
         {
            pFive = fs[2];
            pMinusFive = fs[5];
         }
         else if(triedAbove)
         {
            pFive = fs[4];
            pMinusFive = fs[7];
         }
         else
         {
            pFive = fs[3];
            pMinusFive = fs[6];
         }

         // Interpolates the same fraction one sample later (l1) and one sample earlier (r1); e.g.
         // rf = 1000, pMinusFive = 1100, ratio = 0.25 gives l1 = 1025. The int cast truncates the
         // offset toward zero.
         double l1 = rf + (int)((pMinusFive - rf) * ratio);
         double r1 = pFive + (int)((rs - pFive) * ratio);


         // Slope A passes only when l1 - ml lies strictly between vl5 and vl6, each taken relative
         // to the mid level's height above zero.
         double leftVolt = vl5 - (ml[ic] - zl[ic]);
         double rightVolt = vl6 - (ml[ic] - zl[ic]);
         double vd = l1 - ml[ic];

         _report.setValue("DacFilterHiSlopeA" + (ic + 1), Misc.places(rightVolt, 6));
         _report.setValue("DacFilterLoSlopeA" + (ic + 1), Misc.places(leftVolt, 6));
         _report.setValue("DacFilterSlopeA" + (ic + 1), Misc.places(vd, 6));

         rcr = 1;
         if(vd > leftVolt && vd < rightVolt)
         {
            rcr = 0;
         }

         status = accumStatus(status, rcr);
         reportStatus("DacFilterSlopeA" + (ic + 1), rcr);

         // Slope B passes only when ml - r1 lies strictly between (ml - zl) - vl2 and (ml - zl) -
         // vl1.
         leftVolt = ml[ic] - zl[ic] - vl2;
         rightVolt = ml[ic] - zl[ic] - vl1;
         vd = ml[ic] - r1;


         _report.setValue("DacFilterHiSlopeB" + (ic + 1), Misc.places(rightVolt, 6));
         _report.setValue("DacFilterLoSlopeB" + (ic + 1), Misc.places(leftVolt, 6));
         _report.setValue("DacFilterSlopeB" + (ic + 1), Misc.places(vd, 6));

         rcr = 1;
         if(vd > leftVolt && vd < rightVolt)
         {
            rcr = 0;
         }
         status = accumStatus(status, rcr);
         reportStatus("DacFilterSlopeB" + (ic + 1), rcr);

         // Prints the last 60 ping samples at offsets -60..-1 and the first 60 pong samples at
         // 0..59, so the two join into one trace.
         for(int iDumpSample = csd.getNSamples() - 60; iDumpSample < csd.getNSamples(); iDumpSample++)
         {
            System.out.println("C" + (ic + 1) + "," + (iDumpSample - csd.getNSamples()) + "," + cs[iDumpSample]);
         }
         for(int iDumpSample = 0; iDumpSample < 60; iDumpSample++)
         {
            System.out.println("C" + (ic + 1) + "," + (iDumpSample) + "," + fs[iDumpSample]);
         }
      }

      // Reached only when every wait succeeded; the early returns above leave without this call.
      closeReport();
      statusMessage("Cal filter completed");

      return status;
   }

   // if true, the LBB power is checked before the next cal filter test
   private boolean _lbbTestRequired = true;

   void jtest7_actionPerformed(ActionEvent e)
   {
      if(!validateDataFlow())
      {
         return;
      }

      if(!askLBB(true))
      {
         return;
      }

      if(!askSN())
      {
         return;
      }

      // test if anything is selected
      boolean noTests = true;
      // The three dialogs above run first, so the user is prompted even when no test is ticked.
      if(jCheck2.isSelected() ||
         jCheck3.isSelected() ||
         jCheck4.isSelected() ||
         jCheck5.isSelected() ||
         (jCheck6.isSelected()) ||
         (jCheck9.isSelected()))
      {
         noTests = false;
      }

      if(noTests)
      {
         GUI.error("No tests selected!");
         return;
      }

      SMARTSModule.getTransientConfig().setValue("TestsActive", "true");
      // Cleared before setTestState appends, so numbers from a previous run don't carry over.
      SMARTSModule.getTransientConfig().setValue("DoTests", null);
      SMARTSModule.getTransientConfig().setValue("DontTests", null);
      SMARTSModule.getTransientConfig().setValue("TestName", null);
      SMARTSModule.getTransientConfig().setValue("TestTime", null);

      setTestState("2", jCheck2);
      setTestState("3", jCheck3);
      setTestState("4", jCheck4);
      setTestState("6", jCheck6);
      setTestState("9", jCheck9);
      setTestState("5", jCheck5);

      _testName = null;
      // Resetting this makes the first cal filter test of the run check LBB power again.
      _lbbTestRequired = true;

      _testWorker = new TestWorker(this);
      _testWorker.start();
   }

   void jtest8_actionPerformed(ActionEvent e)
   {
      if(!validateDataFlow())
      {
         return;
      }

      if(!askSN())
      {
         return;
      }

      // Runs off the event thread, since range validation and switching wait on the unit.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            statusMessage("Switch ranges");
            int sathre = 0;
            int satlre = 0;

            if(validateHighRange(0, false))
            {
              sathre = 1;
            }
            if(validateHighRange(1, false))
            {
              satlre = 1;
            }

            // Range 0 is high and 1 is low, going by the choice mapping below; whichever range
            // validates, the other one is selected.
            if(sathre != 0)
            {
               correctRange(1, true);
            }
            else if(satlre != 0)
            {
               correctRange(0, true);
            }
            else
            {
               String choice = GUI.getChoice("Select range", "Range", new String[] { "High", "Low" }, "High");

               // A cancelled choice leaves the range unchanged.
               if(choice != null)
               {
                  if(choice.equalsIgnoreCase("High"))
                  {
                     correctRange(0, true);
                  }
                  if(choice.equalsIgnoreCase("Low"))
                  {
                     correctRange(1, true);
                  }
               }
            }
         }
      }).start();
   }

   private class LBBCalDlg extends JDialog
   {

      JPanel panel1 = new JPanel();

      JPanel panel2 = new JPanel();
      JPanel insetsPanel1 = new JPanel();
      JPanel insetsPanel2 = new JPanel();
      JButton okButton = new JButton();
      JButton cancelButton = new JButton();

      String[] _e1Rev =
        new String[]{"E1", "TP31"};

      String[] _e2Rev =
        new String[]{"E2", "TP30"};

      String[] _e20Rev =
        new String[]{"E20", "TP33"};

      JPanel q330Temp = new JPanel();
      JLabel q330TempLabel = new JLabel("Q330S+ Temp: ");
      JTextField q330TempText = new JTextField(3);
      String q330TempStr = null;

      JPanel tempA = new JPanel();
      JLabel tempALabel = new JLabel("Sensor A Temp: ");
      JTextField tempAText = new JTextField(3);
      String tempAStr = null;

      JPanel tempB = new JPanel();
      JLabel tempBLabel = new JLabel("Sensor B Temp: ");
      JTextField tempBText = new JTextField(3);
      String tempBStr = null;

      JPanel tp1Ref = new JPanel();
      JButton tp1RefCal = new JButton("Cal");
      JLabel tp1RefLabel = new JLabel("TP1 REF: ");
      JTextField tp1RefText = new JTextField(9);
      String tp1RefStr = null;

      JPanel tp4Ref = new JPanel();
      JButton tp4RefCal = new JButton("Cal");
      JLabel tp4RefLabel = new JLabel("TP4 REF: ");
      JTextField tp4RefText = new JTextField(9);
      String tp4RefStr = null;

      JPanel tp3Ref = new JPanel();
      JButton tp3RefCal = new JButton("Cal");
      JLabel tp3RefLabel = new JLabel("TP3 REF: ");
      JTextField tp3RefText = new JTextField(9);
      String tp3RefStr = null;

      JPanel gain4Plus = new JPanel();
      JButton gain4PlusCal = new JButton("Cal");
      JLabel gain4PlusLabel = new JLabel("Gain4+: ");
      JTextField gain4PlusText = new JTextField(9);
      String gain4PlusStr = null;

      JPanel gain4Minus = new JPanel();
      JButton gain4MinusCal = new JButton("Cal");
      JLabel gain4MinusLabel = new JLabel("Gain4-: ");
      JTextField gain4MinusText = new JTextField(9);
      String gain4MinusStr = null;

      JPanel gainStageGain = new JPanel();
      JLabel gainStageGainLabel = new JLabel("Gain stage gain: ");
      JTextField gainStageGainText = new JTextField(9);
      String gainStageGainStr = null;

      JPanel plus12 = new JPanel();
      JButton plus12Cal = new JButton("Cal");
      JLabel plus12Label = new JLabel("Plus 12V supply: ");
      JTextField plus12Text = new JTextField(6);
      String plus12Str = null;

      JPanel minus12 = new JPanel();
      JButton minus12Cal = new JButton("Cal");
      JLabel minus12Label = new JLabel("Minus 12V supply: ");
      JTextField minus12Text = new JTextField(7);
      String minus12Str = null;

      JPanel highRangeSpan = new JPanel();
      JButton highRangeSpanCal = new JButton("Cal");
      JLabel highRangeSpanLabel = new JLabel("High range span: ");
      JTextField highRangeSpanText = new JTextField(10);
      String highRangeSpanStr = null;

      JPanel lowRangeSpan = new JPanel();
      JButton lowRangeSpanCal = new JButton("Cal");
      JLabel lowRangeSpanLabel = new JLabel("Low range span: ");
      JTextField lowRangeSpanText = new JTextField(10);
      String lowRangeSpanStr = null;

      JPanel dacBufGain = new JPanel();
      JButton dacBufGainCal = new JButton("Cal");
      JLabel dacBufGainLabel = new JLabel("DAC buffer gain: ");
      JTextField dacBufGainText = new JTextField(9);
      String dacBufGainStr = null;

      BorderLayout borderLayout1 = new BorderLayout();
      BorderLayout borderLayout2 = new BorderLayout();
      FlowLayout flowLayout1 = new FlowLayout();
      FlowLayout flowLayout2 = new FlowLayout();
      GridLayout gridLayout1 = new GridLayout();

      String _lbbsn = null;

      Frame _parent = null;

      boolean _dataChanged = false;

      int STD_BITS = 186;

      //Construct the dialog
      public LBBCalDlg(Frame parent)
      {
         _parent = parent;
         enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
         try
         {
            jbInit();
         }
         catch(Exception e)
         {
            GUI.error("LBBCalDlg 1: " + e.toString());
            e.printStackTrace();
         }
         pack();
      }

      @Override
      public void setVisible(boolean b)
      {
         GUI.centerComponent(this, _parent);
         super.setVisible(b);
      }

      /**
       * An empty, missing or "NC" BOM revision selects the first name, "A" the second, and any
       * other revision gives "UNK_TP"; e.g. _e1Rev with revision A gives "TP31".
       */
      private String lookupTP(String[] rev)
      {
         String brev = _lbb.getValue("BOMRev", "NC");
         if(brev == null || brev.length() <= 0 || brev.equalsIgnoreCase("NC"))
         {
            return rev[0];
         }
         if(brev.equalsIgnoreCase("A"))
         {
            return rev[1];
         }

         return "UNK_TP";
      }

      /**
       * Refreshes the three temperature fields from the runtime parameters of station "dig1".
       */
      private void updDynamics()
      {
         tempAStr = RuntimeParams.getParams().
                    getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp1", "sta", "dig1"));
         tempAText.setText(tempAStr);

         tempBStr = RuntimeParams.getParams().
                    getValue(ParamsList.tokenize("$sta$.LocalSeismoTemp2", "sta", "dig1"));
         tempBText.setText(tempBStr);

         q330TempStr = RuntimeParams.getParams().
                       getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", "dig1"));
         q330TempText.setText(q330TempStr);
      }


   }

}
