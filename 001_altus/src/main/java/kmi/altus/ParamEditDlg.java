package kmi.altus;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.tools.DataConnection;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Base of the recorder parameter dialogs. The parameters are an EVT header (_evt), read from an
 * event file or from a recorder over the data connection, and written back to either. A
 * derivative lays out the dialog with the transfer buttons and the change status below, defines
 * the ClassedParameter rows of its categories in setupParamsToEdit once _evt is read, and edits
 * one category at a time with editParamList.
 */
public abstract class ParamEditDlg extends JDialog
{
  DataConnection _con = null;
  GenericEvent _evt = null;
  Vector _paramList = new Vector();
  boolean _newK2Header = false;
  boolean _isOldOrEtna = false;
  DigitizerRxWorker _digitizerRxWorker = null;
  DigitizerTxWorker _digitizerTxWorker = null;
  JLabel changeStatus = new JLabel();
  JButton fromRecorderButton = new JButton();
  JButton fromFileButton = new JButton();
  JButton toRecorderButton = new JButton();
  JButton toFileButton = new JButton();
  private JFileChooser _chooser = new JFileChooser(".");
  private Vector _changes = new Vector();
  private volatile AltusRecorder _recorder = null;

  /**Constructor
   * @param parent parent JFrame
   * @param con data connection to the recorder, null for files only
   * @param modal whether the dialog is modal
   */
  public ParamEditDlg(JFrame parent, DataConnection con, boolean modal)
  {
    super(parent, modal);
    _con = con;
  }

  /** Defines the ClassedParameter rows for the _evt just read. */
  abstract void setupParamsToEdit();

  /** Enables the editing buttons; off while the recorder is read or written. */
  abstract void buttonEnables(boolean b);

  /** An icon from the resources beside this class, null when there is none. */
  ImageIcon loadImage(String name)
  {
    URL url = ParamEditDlg.class.getResource(name);
    return url == null ? null : new ImageIcon(url);
  }

  /** Marks the changes of the button's category as not yet written. */
  void setChanges(JButton button)
  {
    if (!_changes.contains(button.getText()))
      _changes.add(button.getText());
    changeStatus.setText(Language.translate("Not written") + ": " + _changes);
  }

  void clearAllChanges()
  {
    _changes.clear();
    changeStatus.setText("");
  }

  void releaseEvt()
  {
    _evt = null;
    _paramList.clear();
  }

  void readFirst()
  {
    GUI.error(Language.translate("Read the parameters first, from a recorder or a file"));
  }

  /**
   * Edits the rows of one category in a modal editor and keeps the edited values in _evt.
   * @return true when a value changed
   */
  boolean editParamList(int category, String title)
  {
    Vector rows = new Vector();
    Vector widgets = new Vector();
    for (int i = 0; i < _paramList.size(); i++)
      if (((ClassedParameter)_paramList.get(i))._category == category)
      {
        rows.add(_paramList.get(i));
        widgets.add(((ClassedParameter)_paramList.get(i)).widget());
      }
    Parameters values = new Parameters();
    ParamEditor ed = new ParamEditor((Frame)getOwner(), title, (Parameters[])widgets.toArray(new Parameters[0]), values);
    if (ed.isCancelled())
      return false;
    boolean changed = false;
    for (int i = 0; i < rows.size(); i++)
      changed |= ((ClassedParameter)rows.get(i)).takeEdit(values);
    return changed;
  }

  /** Reads the parameters and the time series of an event file. */
  void fromFileButton_actionPerformed(ActionEvent e)
  {
    if (_chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    String name = _chooser.getSelectedFile().getPath();
    GenericEvent evt = new GenericEvent();
    StringBuffer err = new StringBuffer();
    try
    {
      if (!evt.loadFromFile(name))
        err.append(name).append(": ").append(Language.translate("not an event file"));
      else
        evt.readTimeSeriesFromFile(name, err);
    }
    catch (IOException ex)
    {
      err.append(name).append(": ").append(ex.getMessage());
    }
    if (err.length() > 0)
      GUI.error(err.toString());
    else
      paramsRead(evt);
  }

  /** Writes the parameters, with the time series read with them, to an event file. */
  void toFileButton_actionPerformed(ActionEvent e)
  {
    if (_evt == null)
    {
      readFirst();
      return;
    }
    if (_chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    try
    {
      _evt.saveToFile(_chooser.getSelectedFile().getPath());
      clearAllChanges();
    }
    catch (IOException ex)
    {
      GUI.error(_chooser.getSelectedFile().getPath() + ": " + ex.getMessage());
    }
  }

  /** Asks the recorder for its parameters; the workers carry it out. */
  void fromRecorderButton_actionPerformed(ActionEvent e)
  {
    if (_con == null)
    {
      GUI.error(Language.translate("Data connection not available"));
      return;
    }
    if (_digitizerRxWorker == null)
    {
      _digitizerRxWorker = new DigitizerRxWorker(this);
      _digitizerRxWorker.setName("RXWorker");
      _digitizerRxWorker.start();
    }
    if (_digitizerTxWorker == null)
    {
      _digitizerTxWorker = new DigitizerTxWorker(this);
      _digitizerTxWorker.setName("TXWorker");
      _digitizerTxWorker.start();
    }
    _digitizerRxWorker.initialState(1);
    _digitizerTxWorker.initialState(16);
  }

  void closeButton_actionPerformed(ActionEvent e)
  {
    stopIO();
    dispose();
  }

  /** Ends the workers and the link to the recorder. */
  void stopIO()
  {
    if (_digitizerRxWorker != null)
      _digitizerRxWorker.interrupt();
    if (_digitizerTxWorker != null)
      _digitizerTxWorker.interrupt();
    if (_recorder != null)
    {
      _recorder.interrupt();
      _con.disconnect();
    }
  }

  private void paramsRead(GenericEvent evt)
  {
    releaseEvt();
    _evt = evt;
    setupParamsToEdit();
    clearAllChanges();
  }

  /**
   * The recorder on _con, connected and reading at the first use or after the link ended (called
   * by the transmit worker only).
   */
  private AltusRecorder recorder() throws Exception
  {
    if (_recorder == null || !_recorder.isAlive())
    {
      if (!_con.isConnected())
        _con.connect();
      _recorder = new AltusRecorder(_con, 3, 5);
      _recorder.setDaemon(true);
      _recorder.start();
    }
    return _recorder;
  }

  /**
   * A worker's exchange with the recorder is over: evt holds the parameters read, or null after a
   * write; ok is false after an error.
   */
  private void ioDone(final GenericEvent evt, final boolean ok)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (ok && evt != null)
          paramsRead(evt);
        else if (ok)
          clearAllChanges();
        if (ok)
          changeStatus.setText(Language.translate(evt != null ? "Read from the recorder" : "Written to the recorder"));
        buttonEnables(true);
      }
    });
  }

  //---------------------------------------------------------------------------
  /**
   * One row of editParamList(category, ...): kind 0 a title, 1 an integer, 2 a read-only text,
   * 3 a real number, 4 a choice among codes. paramId names the header field in _evt
   * (GenericEvent.getParam) of channel channelIndex. A new row joins the dialog's _paramList.
   */
  class ClassedParameter
  {
    int _category;
    private int _paramId;
    private int _kind;
    private String _key;
    private String _label;
    private String _help;
    private int _ch = 0;
    private boolean _readOnly = false;
    private int _decimals = 0;
    private String _validate = null;
    private Vector _codes = new Vector();
    private Vector _choices = new Vector();

    ClassedParameter(int category, int paramId, int kind, String key, String label, String help)
    {
      _category = category;
      _paramId = paramId;
      _kind = kind;
      _key = key;
      _label = label;
      _help = help;
      _paramList.add(this);
    }

    void newChoice(int code, String label)
    {
      _codes.add(code);
      _choices.add(label);
    }

    void channelIndex(int ch)
    {
      _ch = ch;
    }

    void readOnly()
    {
      _readOnly = true;
    }

    void intLimits(int min, int max)
    {
      doubleLimits(min, max, 0);
    }

    void doubleLimits(double min, double max, int decimals)
    {
      _decimals = decimals;
      // StringParamWidget's check: length 1 to 16, the range, at most that many decimals (none
      // for 0), no case conversion
      _validate = "1, 16, " + min + ", " + max + ", " + decimals + ", 0";
    }

    private String name()
    {
      return _key + "." + _ch;
    }

    /** The value as shown: a choice's label, the sensor type's name, or the number. */
    private String text()
    {
      double v = _evt.getParam(_paramId, _ch);
      int i = _codes.indexOf((int)v);
      if (i >= 0)
        return (String)_choices.get(i);
      if (_kind == 4)
        return "" + (int)v;
      if (_paramId == 11)
        return _evt.intToSensorType((int)v);
      return String.format(Locale.US, "%." + _decimals + "f", v);
    }

    /** The ParamEditor widget block of this row. */
    private Parameters widget()
    {
      Parameters p = new Parameters();
      p.setValue("Prompt", _label);
      if (_kind == 0)
      {
        p.setValue("Type", "TitleParamWidget");
        return p;
      }
      p.setValue("Type", _kind == 2 || _readOnly ? "ReadOnlyParamWidget"
        : _kind == 4 ? "ChoiceParamWidget" : "StringParamWidget");
      p.setValue("Name", name());
      p.setValue("Default", text());
      p.setValue("Help", _help);
      p.setValue("Validate", _validate);
      StringBuffer choices = new StringBuffer();
      for (int i = 0; i < _choices.size(); i++)
        choices.append(i > 0 ? "|" : "").append(_choices.get(i));
      p.setValue("Choices", choices.toString());
      return p;
    }

    /** Puts the edited value into _evt when this row is editable and it changed. */
    private boolean takeEdit(Parameters values)
    {
      if (_kind == 0 || _kind == 2 || _readOnly)
        return false;
      String s = values.getValue(name());
      if (s.equals(text()))
        return false;
      _evt.setParam(_paramId, _ch, _kind == 4 ? ((Integer)_codes.get(_choices.indexOf(s))).intValue() : Double.parseDouble(s));
      return true;
    }
  }

  //---------------------------------------------------------------------------
  static class ParamEditDlg_closeButton_actionAdapter implements java.awt.event.ActionListener
  {
    ParamEditDlg adaptee;

    ParamEditDlg_closeButton_actionAdapter(ParamEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.closeButton_actionPerformed(e);
    }
  }

  //---------------------------------------------------------------------------
  /** A daemon thread of the dialog doing what its state says. */
  static abstract class DigitizerWorker extends Thread
  {
    ParamEditDlg _dlg;
    volatile int _state = 0;

    DigitizerWorker(ParamEditDlg dlg)
    {
      _dlg = dlg;
      setDaemon(true);
    }

    void initialState(int state)
    {
      _state = state;
    }
  }

  //---------------------------------------------------------------------------
  /**
   * Takes what the recorder sends. State 0 drops it; state 1 starts waiting for the parameters
   * (PARMS), state 2 waits for them until the timeout and hands them to the dialog.
   */
  static class DigitizerRxWorker extends DigitizerWorker
  {
    private static final long PARMS_TIMEOUT_MS = 30000;
    DigitizerRxWorker(ParamEditDlg dlg)
    {
      super(dlg);
    }

    public void run()
    {
      long deadline = 0;
      while (!isInterrupted())
      {
        if (_state == 1)
        {
          deadline = System.currentTimeMillis() + PARMS_TIMEOUT_MS;
          _state = 2;
        }
        AltusRecorder rec = _dlg._recorder;
        AltusPacket pkt = rec == null ? null : rec.getPacket();
        if (_state == 2 && pkt != null && pkt.getTypeCode() == AltusPKR.PARMS)
        {
          _state = 0;
          GenericEvent evt = new GenericEvent();
          if (evt.setHeader(pkt.getData()))
            _dlg.ioDone(evt, true);
          else
          {
            GUI.error(Language.translate("The recorder's parameters are no EVT header"));
            _dlg.ioDone(null, false);
          }
        }
        else if (_state == 2 && System.currentTimeMillis() > deadline)
        {
          _state = 0;
          GUI.error(Language.translate("No parameters from the recorder"));
          _dlg.ioDone(null, false);
        }
        if (pkt == null)
          Misc.sleep(100);
      }
    }
  }

  //---------------------------------------------------------------------------
  /**
   * Sends to the recorder, connecting first when needed. State 16 asks for its parameters (the
   * receive worker takes them), state 17 writes _evt's; then back to state 0, idle.
   */
  static class DigitizerTxWorker extends DigitizerWorker
  {
    DigitizerTxWorker(ParamEditDlg dlg)
    {
      super(dlg);
    }

    public void run()
    {
      while (!isInterrupted())
      {
        int state = _state;
        if (state != 16 && state != 17)
        {
          Misc.sleep(100);
          continue;
        }
        _state = 0;
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            _dlg.buttonEnables(false);
          }
        });
        try
        {
          AltusRecorder rec = _dlg.recorder();
          if (state == 16)
            rec.getParams();
          else
          {
            rec.setParams(_dlg._evt.getHeader().clone());
            _dlg.ioDone(null, true);
          }
        }
        catch (Exception ex)
        {
          _dlg._digitizerRxWorker.initialState(0);
          GUI.error(Language.translate("Recorder") + ": " + ex);
          _dlg.ioDone(null, false);
        }
      }
    }
  }
}
