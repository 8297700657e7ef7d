package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

// The LBB calibration dialog: its layout setup and the handlers for each
// reference, gain, supply, range and DAC buffer calibration.
public class Q330TestGUI extends JFrame {

  // reading from config
  private static ConfigFile  _icfg = null;
  /**
   * This supplies the stored calibration values. Each key falls back to the default given in
   * jbInit when it is absent.
   */
  private static ConfigFile  _lbb = null;
  /**
   * Each calibration handler sets this to STD_BITS or an offset from it before prompting, so the
   * reading matches that setting.
   */
  private int _scBits=0;
   /**
   * The actual LBB Calibration Dialog box
   */
  private class LBBCalDlg extends JDialog {
    JPanel panel1;
    JPanel panel2;
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton okButton;
    JButton cancelButton;
    String _e1Rev[];
    String _e2Rev[];
    String _e20Rev[];

    JPanel q330Temp;
    JLabel q330TempLabel;
    JTextField q330TempText;

    JPanel tempA;
    JLabel tempALabel;
    JTextField tempAText;

    JPanel tempB;
    JLabel tempBLabel;
    JTextField tempBText;

    JPanel tp1Ref;
    JButton tp1RefCal;
    JLabel tp1RefLabel;
    JTextField tp1RefText;
    String tp1RefStr;

    JPanel tp4Ref;
    JButton tp4RefCal;
    JLabel tp4RefLabel;
    JTextField tp4RefText;
    String tp4RefStr;

    JPanel tp3Ref;
    JButton tp3RefCal;
    JLabel tp3RefLabel;
    JTextField tp3RefText;
    String tp3RefStr;

    JPanel gain4Plus;
    JButton gain4PlusCal;
    JLabel gain4PlusLabel;
    JTextField gain4PlusText;
    String gain4PlusStr;

    JPanel gain4Minus;
    JButton gain4MinusCal;
    JLabel gain4MinusLabel;
    JTextField gain4MinusText;
    String gain4MinusStr;

    JPanel gainStageGain;
    JLabel gainStageGainLabel;
    JTextField gainStageGainText;
    String gainStageGainStr;

    JPanel plus12;
    JButton plus12Cal;
    JLabel plus12Label;
    JTextField plus12Text;
    String plus12Str;

    JPanel minus12;
    JButton minus12Cal;
    JLabel minus12Label;
    JTextField minus12Text;
    String minus12Str;

    JPanel highRangeSpan;
    JButton highRangeSpanCal;
    JLabel highRangeSpanLabel;
    JTextField highRangeSpanText;
    String highRangeSpanStr;

    JPanel lowRangeSpan;
    JButton lowRangeSpanCal;
    JLabel lowRangeSpanLabel;
    JTextField lowRangeSpanText;
    String lowRangeSpanStr;

    JPanel dacBufGain;
    JButton dacBufGainCal;
    JLabel dacBufGainLabel;
    JTextField dacBufGainText;
    String dacBufGainStr;

    BorderLayout borderLayout1;
    BorderLayout borderLayout2;
    FlowLayout flowLayout1;
    GridLayout gridLayout1;

    String _lbbsn;
    /**
     * This is set only when a reading passes its range check. Cancel asks for confirmation only
     * when it is true.
     */
    boolean _dataChanged;
    /**
     * This is the baseline for _scBits. The handlers add 4 for the negative reading and subtract
     * 128 or 16 for the low range and DAC tests.
     */
    int STD_BITS;

    private void jbInit() throws Exception {
      // read the LBB serial number
      _lbbsn = _icfg.getValue("LBBSN", "Unknown");
      setTitle("LBB " + _lbbsn + " Calibration");
      setResizable(false);

      q330Temp.setLayout(new FlowLayout(FlowLayout.LEFT));
      q330Temp.add(q330TempLabel);
      q330Temp.add(q330TempText);
      q330TempText.setEditable(false);

      tempA.setLayout(new FlowLayout(FlowLayout.LEFT));
      tempA.add(tempALabel);
      tempA.add(tempAText);
      tempAText.setEditable(false);

      tempB.setLayout(new FlowLayout(FlowLayout.LEFT));
      tempB.add(tempBLabel);
      tempB.add(tempBText);
      tempBText.setEditable(false);

      tp1Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp1RefCal.addActionListener(new LBBCalDlg_tp1refcal_actionAdapter(this));
      tp1Ref.add(tp1RefCal);
      tp1Ref.add(tp1RefLabel);
      // Values are kept as strings rounded to 6 places and parsed again wherever they are used, so
      // later results use the rounded value.
      tp1RefStr = Misc.places(_lbb.getDouble("TP1REF", 2.048),6);
      tp1RefText.setText(tp1RefStr);
      tp1Ref.add(tp1RefText);
      tp1RefText.setEditable(false);

      tp4Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp4RefCal.addActionListener(new LBBCalDlg_tp4refcal_actionAdapter(this));
      tp4Ref.add(tp4RefCal);
      tp4Ref.add(tp4RefLabel);
      tp4RefStr = Misc.places(_lbb.getDouble("TP4REF", 1.024), 6);
      tp4RefText.setText(tp4RefStr);
      tp4Ref.add(tp4RefText);
      tp4RefText.setEditable(false);

      tp3Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp3RefCal.addActionListener(new LBBCalDlg_tp3refcal_actionAdapter(this));
      tp3Ref.add(tp3RefCal);
      tp3Ref.add(tp3RefLabel);
      tp3RefStr = Misc.places(_lbb.getDouble("TP3REF", -1.024), 6);
      tp3RefText.setText(tp3RefStr);
      tp3Ref.add(tp3RefText);
      tp3RefText.setEditable(false);

      gain4Plus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4PlusCal.addActionListener(new LBBCalDlg_gain4pluscal_actionAdapter(this));
      gain4Plus.add(gain4PlusCal);
      gain4Plus.add(gain4PlusLabel);
      gain4PlusStr = Misc.places(_lbb.getDouble("Gain4Plus", 8.4396), 6);
      gain4PlusText.setText(gain4PlusStr);
      gain4Plus.add(gain4PlusText);
      gain4PlusText.setEditable(false);

      gain4Minus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4MinusCal.addActionListener(new LBBCalDlg_gain4minuscal_actionAdapter(this));
      gain4Minus.add(gain4MinusCal);
      gain4Minus.add(gain4MinusLabel);
      gain4MinusStr = Misc.places(_lbb.getDouble("Gain4Minus", -8.4396), 6);
      gain4MinusText.setText(gain4MinusStr);
      gain4Minus.add(gain4MinusText);
      gain4MinusText.setEditable(false);

      gainStageGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      gainStageGain.add(gainStageGainLabel);
      // This row has no button. Its value is only derived from the TP3, TP4 and Gain4 values.
      gainStageGainStr = Misc.places(_lbb.getDouble("GainStageGain", 8.0), 6);
      gainStageGainText.setText(gainStageGainStr);
      gainStageGain.add(gainStageGainText);
      gainStageGainText.setEditable(false);

      plus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      plus12Cal.addActionListener(new LBBCalDlg_plus12cal_actionAdapter(this));
      plus12.add(plus12Cal);
      plus12.add(plus12Label);
      // The supply readings are kept to 2 places, unlike the 6 places used for the other values.
      plus12Str = Misc.places(_lbb.getDouble("Plus12Supply", 12.0), 2);
      plus12Text.setText(plus12Str);
      plus12.add(plus12Text);
      plus12Text.setEditable(false);

      minus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      minus12Cal.addActionListener(new LBBCalDlg_minus12cal_actionAdapter(this));
      minus12.add(minus12Cal);
      minus12.add(minus12Label);
      minus12Str = Misc.places(_lbb.getDouble("Minus12Supply", 12.0), 2);
      minus12Text.setText(minus12Str);
      minus12.add(minus12Text);
      minus12Text.setEditable(false);

      highRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      highRangeSpanCal.addActionListener(new LBBCalDlg_highrangespancal_actionAdapter(this));
      highRangeSpan.add(highRangeSpanCal);
      highRangeSpan.add(highRangeSpanLabel);
      highRangeSpanStr = Misc.places(_lbb.getDouble("HighRangeRef", 16.875), 6);
      highRangeSpanText.setText(highRangeSpanStr);
      highRangeSpan.add(highRangeSpanText);
      highRangeSpanText.setEditable(false);

      lowRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      lowRangeSpanCal.addActionListener(new LBBCalDlg_lowrangespancal_actionAdapter(this));
      lowRangeSpan.add(lowRangeSpanCal);
      lowRangeSpan.add(lowRangeSpanLabel);
      lowRangeSpanStr = Misc.places(_lbb.getDouble("LowRangeRef", 2.048), 6);
      lowRangeSpanText.setText(lowRangeSpanStr);
      lowRangeSpan.add(lowRangeSpanText);
      lowRangeSpanText.setEditable(false);

      dacBufGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      dacBufGainCal.addActionListener(new LBBCalDlg_dacbufgaincal_actionAdapter(this));
      dacBufGain.add(dacBufGainCal);
      dacBufGain.add(dacBufGainLabel);
      dacBufGainStr = Misc.places(_lbb.getDouble("DACBufferGain", 2.0), 6);
      dacBufGainText.setText(dacBufGainStr);
      dacBufGain.add(dacBufGainText);
      dacBufGainText.setEditable(false);

      updDynamics();

      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      // The row count must equal the number of row panels added to insetsPanel2 below, which is
      // 14.
      gridLayout1.setRows(14);
      gridLayout1.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
      okButton.addActionListener(new LBBCalDlg_ok_actionAdapter(this));
      okButton.setText("OK");
      cancelButton.addActionListener(new LBBCalDlg_cancel_actionAdapter(this));
      cancelButton.setText("Cancel");

      getContentPane().add(panel1, null);
      insetsPanel2.add(q330Temp);
      insetsPanel2.add(tempA);
      insetsPanel2.add(tempB);
      insetsPanel2.add(tp1Ref);
      insetsPanel2.add(tp4Ref);
      insetsPanel2.add(tp3Ref);
      insetsPanel2.add(gain4Plus);
      insetsPanel2.add(gain4Minus);
      insetsPanel2.add(gainStageGain);
      insetsPanel2.add(plus12);
      insetsPanel2.add(minus12);
      insetsPanel2.add(highRangeSpan);
      insetsPanel2.add(lowRangeSpan);
      insetsPanel2.add(dacBufGain);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      insetsPanel1.add(okButton, null);
      insetsPanel1.add(cancelButton, null);
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);

      // _scBits starts at STD_BITS once the dialog is built.
      _scBits = STD_BITS;
    }

    /**
    * Does a simple range check on a value read in from a user input box, 
    * gives an error msg to the user and returns false if which incites 
    * the user to try again, true if it is ok
    *
    * @param r1 the value entered by the user
    * @param r2 the minimum value allowable
    * @param r3 the maximum value allowable
    */
    boolean rangeCheck(String r1, double r2, double r3) {
      // Both bounds are inclusive, so a value exactly at r2 or r3 passes. The string is parsed
      // once for each test.
      if (Misc.atod(r1) < r2) {
        GUI.error("Value of " + r1 + " is too low. Minimum is " + r2);
        return false;
      }

      if (Misc.atod(r1) > r3) {
        GUI.error ("Value of " + r1 + " is too high. Maximum is " + r3);
        return false;
      }
      return true;
    }

    /**
    * Action for TP1 Reference Calibration button
    */
    void tp1refcal_actionPerformed(ActionEvent e) {
      // Each handler calls updDynamics before prompting and then sets _scBits to STD_BITS.
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP1(+) and TP2(gnd)";
      String tit = "TP1 Ref";
      
      rval = GUI.getString(msg, tit);

      // A null reply means the prompt was dismissed, and the field, string and _dataChanged stay
      // unchanged. TP1 does not feed the gain stage gain, so nothing is recomputed here.
      if (rval != null && rangeCheck(rval, 1.8, 2.2)) {
        tp1RefStr = Misc.places(Misc.atod(rval), 6);
        tp1RefText.setText(tp1RefStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for TP4 Reference Calibration button
    */
    void tp4refcal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP4(+) and TP2(gnd)";
      String tit = "TP4 Ref";
      
      rval = GUI.getString(msg, tit);

      if (rval != null &&  rangeCheck(rval, 0.9, 1.1)) {
        tp4RefStr = Misc.places(Misc.atod(rval), 6);
        tp4RefText.setText(tp4RefStr);
        // The gain stage gain is the plateau swing divided by the reference swing: (Gain4Plus -
        // Gain4Minus) / (TP4REF - TP3REF). With the stored defaults, (8.4396 + 8.4396) / (1.024 +
        // 1.024) = 16.8792 / 2.048 = 8.241797. The new reading is stored first because the formula
        // reads the rounded strings, not rval.
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for TP3 Reference Calibration button
    */
    void tp3refcal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP3(+) and TP2(gnd)";
      String tit = "TP3 Ref";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, -1.1, -0.9)) {
        tp3RefStr = Misc.places(Misc.atod(rval), 6);
        tp3RefText.setText(tp3RefStr);
        // This is the same gain formula as the TP4 handler. Both reference ranges keep the
        // denominator at 1.8 or more for values entered here, but values loaded from the file are
        // not checked.
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for Gain Stage 4 Positive Plateau Calibration button
    */
    void gain4pluscal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP5(+) and TP2(gnd)";
      String tit = "Gain4+";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, 8.0, 9.0)) {
        gain4PlusStr = Misc.places(Misc.atod(rval), 6);
        gain4PlusText.setText(gain4PlusStr);
        // The gain is recomputed after the new positive plateau is stored, so it uses the value
        // just entered.
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for Gain Stage 4 Negative Plateau Calibration button
    */
    void gain4minuscal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP7(+) and TP2(gnd)";
      String tit = "Gain4-";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, -9.0, -8.0)) {
        gain4MinusStr = Misc.places(Misc.atod(rval), 6);
        gain4MinusText.setText(gain4MinusStr);
        // The gain is recomputed after the new negative plateau is stored, so it uses the value
        // just entered.
        gainStageGainStr = Misc.places(((Misc.atod(gain4PlusStr) -
                       Misc.atod(gain4MinusStr)) /
                      (Misc.atod(tp4RefStr) - Misc.atod(tp3RefStr))), 6);
        gainStageGainText.setText(gainStageGainStr);
        _dataChanged = true;
      } 
    }

    /**
    * Action for -12V Power Supply Calibration button
    */
    void minus12cal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP12(+) and TP13(gnd)";
      String tit = "-12V Supply";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, -13.0, -11.0)) {
        // This keeps the reading to 2 places, like the value loaded from Minus12Supply.
        minus12Str = Misc.places(Misc.atod(rval), 2);
        minus12Text.setText(minus12Str);
        _dataChanged = true;
      } 
    }

    /**
    * Action for +12V Power Supply Calibration button
    */
    void plus12cal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval;

      String msg = "Enter measurement using DMM between TP9(+) and TP13(gnd)";
      String tit = "+12V Supply";
      
      rval = GUI.getString(msg, tit);

      if (rval != null && rangeCheck(rval, 11.0, 13.0))  {
        plus12Str = Misc.places(Misc.atod(rval), 2);
        plus12Text.setText(plus12Str);
        _dataChanged = true;
      } 
    }

    /**
    * Action for High Range Span Calibration button
    */
    void highrangespancal_actionPerformed(ActionEvent e) {
      updDynamics();
      _scBits = STD_BITS;
      String rval1;
      String rval2;

      // get value one (positive tuning on)
      String msg = "Enter measurement using DMM between " + lookupTP(_e2Rev) + 
                "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      String tit = "High range+";

      rval1 = GUI.getString(msg, tit);

      if (rval1 == null)
        return;

      // negative tuning on
      _scBits = STD_BITS + 4;

      // get value two (negative tuning on)
      msg = "Enter measurement using DMM between " + lookupTP(_e2Rev) + 
                        "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      tit = "High range-";

      // The second prompt has the same text as the first. Only the title and _scBits (STD_BITS +
      // 4) differ, so _scBits must be changed before this prompt.
      rval2 = GUI.getString(msg, tit);

      if (rval2 == null)
        return;

      // see if the range checks
      if (rangeCheck(rval1, 16.4, 17.5) && 
          rangeCheck(rval2, -17.5, -16.4)) {
        // The span is half the peak-to-peak reading, e.g. (16.9 - (-16.85)) / 2.0 = 16.875. Both
        // readings must pass their range check or neither is kept.
        highRangeSpanStr = Misc.places((Misc.atod(rval1) -
                        Misc.atod(rval2)) / 2.0, 6);
        highRangeSpanText.setText(highRangeSpanStr);
        _dataChanged = true;
      } 
      // _scBits is reset whether or not the readings passed the range check.
      _scBits = STD_BITS;
    }

    /**
    * Action for Low Range Span Calibration button
    */
    void lowrangespancal_actionPerformed(ActionEvent e) {
      updDynamics();
      String rval1;
      String rval2;

      // make sure LR gain is on
      _scBits = STD_BITS - 128;

      // get value one (positive tuning on)
      String msg = "Enter measurement using DMM between " + 
        lookupTP(_e2Rev) + "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      String tit = "Low range+";

      // Both low range readings use STD_BITS - 128, and the second also adds 4, as in the high
      // range handler.
      rval1 = GUI.getString(msg, tit);

      if (rval1 == null)
        return;

      // negative tuning on
      _scBits = STD_BITS - 128 + 4;

      // get value two (negative tuning on)
      msg = "Enter measurement using DMM between " + 
         lookupTP(_e2Rev) + "(+) and " + lookupTP(_e1Rev) + "(gnd)";
      tit = "Low range-";

      rval2 = GUI.getString(msg, tit);

      if (rval2 == null)
        return;

      // see if the range checks
      if (rangeCheck(rval1, 1.9, 2.2) &&
          rangeCheck(rval2, -2.2, -1.9)) {
        // For example, (2.05 - (-2.046)) / 2.0 = 2.048.
        lowRangeSpanStr = Misc.places((Misc.atod(rval1) -
                        Misc.atod(rval2)) / 2.0, 6);
        lowRangeSpanText.setText(lowRangeSpanStr);
        _dataChanged = true;
      }
      // _scBits is reset whether or not the readings passed the range check.
      _scBits = STD_BITS;
    }

    /**
    * Action for DAC Buffer Gain Calibration button
    */
    void dacbufgaincal_actionPerformed(ActionEvent e) {
      updDynamics();
      String rval1;
      String rval2;

      // DAC on, direct mode
      _scBits = STD_BITS - 16;

      // get value one
      String msg = "Inject +1.0000V at " + lookupTP(_e20Rev) + 
           "(+) and TP13(gnd)\n\nEnter measurement using DMM between TP8(+) and TP6(gnd)";
      String tit = "DAC gain+";

      // Both DAC readings use STD_BITS - 16. The sign change comes from reversing the injected
      // signal by hand, not from _scBits.
      rval1 = GUI.getString(msg, tit);

      if (rval1 == null)
        return;

      // get value two (input polarity reversed)
      msg = "Reverse the polarity of the input signal\n\nEnter measurement using DMM between TP8(+) and TP6(gnd)";
      tit = "DAC gain-";

      rval2 = GUI.getString(msg, tit);

      if (rval2 == null)
        return;

      // see if the range checks
      if (rangeCheck(rval1, 1.8, 2.2) &&
          rangeCheck(rval2, -2.2, -1.8)) {
        // For example, (2.01 - (-1.99)) / 2.0 = 2.0.
        dacBufGainStr = Misc.places((Misc.atod(rval1) -
                        Misc.atod(rval2)) / 2.0, 6);
        dacBufGainText.setText(dacBufGainStr);
        _dataChanged = true;
      }
      // _scBits is reset whether or not the readings passed the range check.
      _scBits = STD_BITS;
    }

    /**
    * Action for Cancel button
    */
    void cancel_actionPerformed(ActionEvent e) {
      // if data has changed, ask the user if he is sure
      if (_dataChanged && 
          (GUI.getYesNo("Exit without saving changes?", "Discard?") != true)) {
        // If the user answers no, the dialog stays open and nothing is reset.
        return;
      }
  
      // On discard _scBits is set to 8, not to STD_BITS.
      _scBits = 8;
      dispose();
    }

    /**
     * Each adapter forwards its button's event to the matching handler on the dialog.
     */
    class LBBCalDlg_ok_actionAdapter implements java.awt.event.ActionListener {
      LBBCalDlg adaptee;
  
      LBBCalDlg_ok_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.ok_actionPerformed(e);
      }
    }

    class LBBCalDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
      LBBCalDlg adaptee;
  
      LBBCalDlg_cancel_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.cancel_actionPerformed(e);
      }
    }

    class LBBCalDlg_minus12cal_actionAdapter implements java.awt.event.ActionListener {
      LBBCalDlg adaptee;
  
      LBBCalDlg_minus12cal_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.minus12cal_actionPerformed(e);
      }
    }

    class LBBCalDlg_highrangespancal_actionAdapter implements java.awt.event.ActionListener {
      LBBCalDlg adaptee;
  
      LBBCalDlg_highrangespancal_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.highrangespancal_actionPerformed(e);
      }
    }

    class LBBCalDlg_lowrangespancal_actionAdapter implements java.awt.event.ActionListener {
      LBBCalDlg adaptee;
  
      LBBCalDlg_lowrangespancal_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.lowrangespancal_actionPerformed(e);
      }
    }

    class LBBCalDlg_dacbufgaincal_actionAdapter implements java.awt.event.ActionListener {
      LBBCalDlg adaptee;
  
      LBBCalDlg_dacbufgaincal_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.dacbufgaincal_actionPerformed(e);
      }
    }
  } // end LBBCalDlg
}

// end of file
