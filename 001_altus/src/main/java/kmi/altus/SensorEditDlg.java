/*
 * Builds a Swing dialog that narrows the inherited parameter editor to sensor settings. It shows
 * buttons that read and write recorder or file data, and two buttons that open editors for sensor
 * types and per-channel sensor parameters. The constructor lays out the panels and rewires the
 * inherited transfer buttons, so their clicks reach this class's handlers through small adapter
 * classes. setupParamsToEdit builds one category 11 sensor type choice per used channel, while the
 * Sensor Params button rebuilds the category 12 entries from the current event on each click. The
 * sensor and write-to-recorder handlers first require an event to have been read.
 */
package kmi.altus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.tools.DataConnection;
import kmi.tools.Language;

/**This ParamEditDlg derivative defines the various parameter categories differently
 * so as to provide a view on sensor parameters only.
 */

public class SensorEditDlg extends ParamEditDlg
{
  Border titledBorder1;
  Border titledBorder2;
  /**
   * Border of the middle panel holding the Sensor Types and Sensor Params buttons; its title text
   * goes through Language.translate.
   */
  Border recorderParamsBorder;
  /**
   * Left column of the parameter row, holding the From Recorder and From File buttons.
   */
  JPanel fromRecorderPane = new JPanel();
  JPanel toRecorderPane = new JPanel();
  /**
   * Middle column of the parameter row, stacking the two sensor editor buttons one above the other
   * under a titled border.
   */
  JPanel recorderParamsPane = new JPanel();
  /**
   * Row across the top of the dialog that places the three button panels side by side, left
   * aligned by flowLayout1.
   */
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel mainPane = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Gives the close panel a single row of three cells.
   */
  GridLayout gridLayout1 = new GridLayout();
  /**
   * Shared by both fromRecorderPane and toRecorderPane, so any change to it reshapes both panels
   * at once.
   */
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  private JButton sensorTypesButton = new JButton();
  private JButton sensorParamsButton = new JButton();
  private JButton closeButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Icons loaded in jbInit: image1 and image2 go on the file buttons, image3 and image4 on the
   * recorder buttons.
   */
  private ImageIcon image1;
  private ImageIcon image2;
  private ImageIcon image3;
  private ImageIcon image4;


  /**Constructor
   * @param parent parent JFrame
   * @param con data connection
   * @param modal whether the object should modal 
   * */
  public SensorEditDlg(JFrame parent, DataConnection con, boolean modal)
  {
    // The inherited constructor runs before jbInit, so the inherited buttons, changeStatus and
    // _con already exist when the layout code uses them.
    super(parent, con, modal);
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      // A failure inside jbInit is only printed; the dialog is still built, possibly with a
      // partial layout.
      e.printStackTrace();
    }
  }

  /**Initialize the dialog */
  private void jbInit() throws Exception
  {
    image1 = loadImage("fromfile.gif");
    image2 = loadImage("tofile.gif");
    image3 = loadImage("fromaltus.gif");
    image4 = loadImage("toaltus.gif");
    // The inherited window adapter is given this dialog twice, once for each of its constructor
    // arguments.
    this.addWindowListener(new ParamEditDlg_windowAdapter(this,this));
    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle(Language.translate("Altus Sensor Utility"));
    titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Example file param 1",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Example file param 2",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    recorderParamsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),Language.translate("Properties"),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    fromRecorderPane.setLayout(gridLayout2);
    toRecorderPane.setLayout(gridLayout2);
    recorderParamsPane.setLayout(gridLayout3);
    parametersPane.setLayout(flowLayout1);
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(3);
    gridLayout1.setRows(1);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(3);
    gridLayout2.setRows(2);
    gridLayout2.setVgap(5);
    gridLayout3.setColumns(1);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);
    changeStatus.setBackground(Color.black);
    changeStatus.setForeground(Color.red);
    changeStatus.setText("");
    // The close button reuses the inherited handler, while the four transfer buttons below get
    // handlers from this class instead.
    closeButton.addActionListener(new ParamEditDlg.ParamEditDlg_closeButton_actionAdapter(this));
    closeButton.setText(Language.translate("Close"));
    fromRecorderButton.setIcon(image3);
    // Each inherited transfer button is stripped of all existing listeners before this class's
    // adapter is added, so a click runs only the sensor-specific handler and not the inherited one
    // as well.
    this.removeListeners(fromRecorderButton);
    fromRecorderButton.addActionListener(new SensorEditDlg_fromRecorderButton_actionAdapter(this));
    fromRecorderButton.setToolTipText(Language.translate("Read sensor properties FROM recorder"));
    fromRecorderButton.setText(Language.translate("From Recorder"));
    // Reading from the recorder is only possible when a data connection was passed in; with a null
    // connection the button stays disabled.
    fromRecorderButton.setEnabled(_con != null);
    fromFileButton.setIcon(image1);
    this.removeListeners(fromFileButton);
    fromFileButton.addActionListener(new SensorEditDlg_fromFileButton_actionAdapter(this));
    fromFileButton.setToolTipText(Language.translate("Read sensor properties FROM file"));
    fromFileButton.setText(Language.translate("From File"));
    toRecorderButton.setIcon(image4);
    this.removeListeners(toRecorderButton);
    toRecorderButton.addActionListener(new SensorEditDlg_toRecorderButton_actionAdapter(this));
    toRecorderButton.setToolTipText(Language.translate("Write sensor properties TO recorder"));
    toRecorderButton.setText(Language.translate("To Recorder"));
    toFileButton.setIcon(image2);
    this.removeListeners(toFileButton);
    toFileButton.addActionListener(new SensorEditDlg_toFileButton_actionAdapter(this));
    toFileButton.setToolTipText(Language.translate("Write sensor properties TO file"));
    toFileButton.setText(Language.translate("To File"));
    sensorTypesButton.addActionListener(new SensorEditDlg_sensorTypesButton_actionAdapter(this));
    sensorTypesButton.setToolTipText(Language.translate("Sensor types selection"));
    sensorTypesButton.setText(Language.translate("Sensor Types"));
    sensorParamsButton.addActionListener(new SensorEditDlg_sensorParamsButton_actionAdapter(this));
    sensorParamsButton.setToolTipText(Language.translate("Sensor parameter selection"));
    sensorParamsButton.setText(Language.translate("Sensor Params"));
    // These two inherited calls run before the panels are assembled, so the dialog opens with the
    // inherited change and event state as they leave it.
    clearAllChanges();
    releaseEvt();
    flowLayout1.setAlignment(FlowLayout.LEFT);
    // Content pane layout: the parameter row goes at the top of innerPane, and below it a bar with
    // the change status in the centre and Close on the right.
    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    parametersPane.add(fromRecorderPane, null);
    parametersPane.add(recorderParamsPane, null);
    parametersPane.add(toRecorderPane, null);
    mainPane.add(changeStatus, BorderLayout.CENTER);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(closeButton, null);
    fromRecorderPane.add(fromRecorderButton, null);
    fromRecorderPane.add(fromFileButton, null);
    recorderParamsPane.add(sensorTypesButton, null);
    recorderParamsPane.add(sensorParamsButton, null);
    recorderParamsPane.setBorder(recorderParamsBorder);
    toRecorderPane.add(toRecorderButton, null);
    toRecorderPane.add(toFileButton, null);
  }

  /**Do not allow other action listeners to ruin what we are trying to do */
  void removeListeners(JButton button)
  {
    // getActionListeners returns an array snapshot, so removing listeners while looping over it
    // does not skip entries.
    ActionListener[] lst = button.getActionListeners();
    if (lst.length > 0)
    {
      for (int i = 0; i < lst.length; i++)
        button.removeActionListener(lst[i]);
    }
  }

  /*Enables/disables the sensor types and sensor params buttons
   * @param b If true, both are enabled, otherwise they are disabled
   */
   synchronized void buttonEnables(boolean b)
   {
     // The null checks let this be called even before the button fields have been assigned;
     // synchronized keeps two threads from interleaving their enable and disable calls.
     if (sensorTypesButton != null)
       sensorTypesButton.setEnabled(b);
     if (sensorParamsButton != null)
       sensorParamsButton.setEnabled(b);
   }

  //---------------------------------------------------------------------------
  /** Defines which parameters to be edited in the dialog.
   * <p>Sets up one sensor type choice per used channel.
   */
  void setupParamsToEdit()
  {
    // The two header flags are recomputed from the current event each time. For example, version
    // 140 or 150 sets _newK2Header and clears _isOldOrEtna, version 130 sets only _isOldOrEtna,
    // and version 145 sets neither.
    _newK2Header = false;
    if(_evt.getHeaderVersion() == 140 || _evt.getHeaderVersion() == 150) _newK2Header = true;
    _isOldOrEtna = false;
    if(_evt.getHeaderVersion() <= 130) _isOldOrEtna = true;
    // Replacing the list discards every parameter built earlier, including any category 12 entries
    // from the Sensor Params button.
    _paramList = new Vector<ClassedParameter>();
    int i;
    for(i = 0; i < _evt.getUsedChannels(); i++)
    {
      // Category 11 is the category the Sensor Types button later passes to editParamList, so
      // these per-channel choices are what that editor shows.
      ClassedParameter param = new ClassedParameter(11,20,4,"SENS_TYPE_CHOICE",
        "Ch "+(i+1),"Sensor type");
      // Twenty-two sensor type codes are offered: 0 to 3, 10 to 16, 20, 30 and 32 to 40, each
      // labelled by the event's own code-to-name lookup.
      param.newChoice(0,_evt.intToSensorType(0));
      param.newChoice(1,_evt.intToSensorType(1));
      param.newChoice(2,_evt.intToSensorType(2));
      param.newChoice(3,_evt.intToSensorType(3));
      param.newChoice(10,_evt.intToSensorType(10));
      param.newChoice(11,_evt.intToSensorType(11));
      param.newChoice(12,_evt.intToSensorType(12));
      param.newChoice(13,_evt.intToSensorType(13));
      param.newChoice(14,_evt.intToSensorType(14));
      param.newChoice(15,_evt.intToSensorType(15));
      param.newChoice(16,_evt.intToSensorType(16));
      param.newChoice(20,_evt.intToSensorType(20));
      param.newChoice(30,_evt.intToSensorType(30));
      param.newChoice(32,_evt.intToSensorType(32));
      param.newChoice(33,_evt.intToSensorType(33));
      param.newChoice(34,_evt.intToSensorType(34));
      param.newChoice(35,_evt.intToSensorType(35));
      param.newChoice(36,_evt.intToSensorType(36));
      param.newChoice(37,_evt.intToSensorType(37));
      param.newChoice(38,_evt.intToSensorType(38));
      param.newChoice(39,_evt.intToSensorType(39));
      param.newChoice(40,_evt.intToSensorType(40));
      // Binds this choice to channel i, so that, for example, with 3 used channels, three choices
      // are built, labelled Ch 1 to Ch 3.
      param.channelIndex(i);
    }
  }
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  class SensorEditDlg_sensorTypesButton_actionAdapter implements java.awt.event.ActionListener
  {
    /**
     * Each adapter holds the dialog and only forwards the click to the matching handler method.
     */
    SensorEditDlg adaptee;

    SensorEditDlg_sensorTypesButton_actionAdapter(SensorEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.sensorTypesButton_actionPerformed(e);
    }
  }
//---------------------------------------------------------------------------
  class SensorEditDlg_sensorParamsButton_actionAdapter implements java.awt.event.ActionListener
  {
    SensorEditDlg adaptee;

    SensorEditDlg_sensorParamsButton_actionAdapter(SensorEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.sensorParamsButton_actionPerformed(e);
    }
  }
//---------------------------------------------------------------------------
  class SensorEditDlg_toRecorderButton_actionAdapter implements java.awt.event.ActionListener
  {
    SensorEditDlg adaptee;

    SensorEditDlg_toRecorderButton_actionAdapter(SensorEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.toRecorderButton_actionPerformed(e);
    }
  }
//---------------------------------------------------------------------------
  class SensorEditDlg_toFileButton_actionAdapter implements java.awt.event.ActionListener
  {
    SensorEditDlg adaptee;

    SensorEditDlg_toFileButton_actionAdapter(SensorEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.toFileButton_actionPerformed(e);
    }
  }
//---------------------------------------------------------------------------
  class SensorEditDlg_fromRecorderButton_actionAdapter implements java.awt.event.ActionListener
  {
    SensorEditDlg adaptee;

    SensorEditDlg_fromRecorderButton_actionAdapter(SensorEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.fromRecorderButton_actionPerformed(e);
    }
  }
//---------------------------------------------------------------------------
  class SensorEditDlg_fromFileButton_actionAdapter implements java.awt.event.ActionListener
  {
    SensorEditDlg adaptee;

    SensorEditDlg_fromFileButton_actionAdapter(SensorEditDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.fromFileButton_actionPerformed(e);
    }
  }
//---------------------------------------------------------------------------

  //---------------------------------------------------------------------------
  /**Write parameters to the recorder.
   * <p>A data connection is required in order to do this.
   * @param e Action info
   */
  void toRecorderButton_actionPerformed(ActionEvent e)
  {
    if (_evt != null)
    {
      if (_con == null)
        GUI.error(Language.translate("Data connection not available"));
      else
      {
        // The receive and transmit worker threads are created and started only on the first write;
        // later clicks reuse the running threads.
        if (_digitizerRxWorker == null)
        {
          _digitizerRxWorker = new ParamEditDlg.DigitizerRxWorker(this);
          _digitizerRxWorker.setName("RXWorker");
          _digitizerRxWorker.start();
        }
        if (_digitizerTxWorker == null)
        {
          _digitizerTxWorker = new ParamEditDlg.DigitizerTxWorker(this);
          _digitizerTxWorker.setName("TXWorker");
          _digitizerTxWorker.start();
        }
        // On every click both workers are given their starting states again: 0 for the receive
        // worker and 17 for the transmit worker.
        _digitizerRxWorker.initialState(0);
        _digitizerTxWorker.initialState(17);
      }
    }
    else
      GUI.error(Language.translate("You must read parameters first before you can save them"));
  }
  //---------------------------------------------------------------------------
  /**Deals with editing the sensor types. */
  void sensorTypesButton_actionPerformed(ActionEvent e)
  {
    if (_evt != null)
    {
      // The change marker is set only when editParamList returns true for the category 11 list.
      if(editParamList(11,Language.translate("Sensor Types")))
        this.setChanges(sensorTypesButton);
    }
    else
      readFirst();
  }
  //---------------------------------------------------------------------------
  /**Deals with editing the sensor parameters lists. */
  void sensorParamsButton_actionPerformed(ActionEvent e)
  {
    if (_evt != null)
    {
      ClassedParameter param;
      boolean b = true;
      int i;
      // Drop any sensor parameters defined earlier before rebuilding them
      while(b)
      {
        b = false;
        for(i = 0; i < _paramList.size(); i++)
        {
          param = (ClassedParameter)_paramList.get(i);
          if(param._category == 12)
          {
            _paramList.remove(i);
            b = true;
            break;
          }
        }
      }
      // Category 12 entries are rebuilt per used channel from the event's current values, so they
      // follow any sensor type changes made since the last click.
      for(i = 0; i < _evt.getUsedChannels(); i++)
      {
        param = new ClassedParameter(12,-1,0,null,"Channel "+(i+1),null);
        // The sensor type is read only here, so it can be changed only through the category 11
        // list.
        param = new ClassedParameter(12,11,2,"CHAN_SENSORTYPE","Sensor Type",
          "Sensor type. This is read only here, but can be edited from 'Sensor Type' on the Sensor Utility dialog");
        param.channelIndex(i);
        param.readOnly();
        param = new ClassedParameter(12,15,1,"CHAN_SENSORSN",
         "Sensor SN","Sensor serial number");
        // Serial numbers are held to 0..65535, the range of an unsigned 16-bit value.
        param.intLimits(0,65535);
        param.channelIndex(i);
        // Full scale is read only and limited to 0.01 to 100.0.
        param = new ClassedParameter(12,5,3,"CHAN_FULLSCALE",
          "Full Scale","Channel full scale value in volts. This is hardware related and is not changeable");
        param.doubleLimits(0.01,100.0,1);
        param.channelIndex(i);
        param.readOnly();
        param = new ClassedParameter(12,6,3,"CHAN_SENSITIVITY",
          "Sensitivity","Sensor sensitivity, usually in volts/g");
        // Negative sensitivities down to -5000.0 are accepted, so a sensor with inverted polarity
        // can be entered.
        param.doubleLimits(-5000.0,5000.0,3);
        param.channelIndex(i);
        param = new ClassedParameter(12,7,3,"CHAN_NATFREQ",
          "Natural Frequency","Sensor natural frequency, in Hz");
        param.doubleLimits(0.0,250.0,1);
        param.channelIndex(i);
        param = new ClassedParameter(12,8,3,"CHAN_DAMPING",
          "Damping","Sensor damping");
        param.doubleLimits(0.0,1.0,4);
        param.channelIndex(i);
        // Sensor type 32 gets the EpiSensor-specific parameters
        if(_evt.getSensorType(i) == 32)
        {
          param = new ClassedParameter(12,9,3,"CHAN_EPICALCOIL",
            "Cal Coil Sensitivity","EpiSensor cal coil sensitivity in g/volt");
          param.doubleLimits(0.05,0.1,4);
          param.channelIndex(i);
          // The range code offers choices 1 to 5.
          param = new ClassedParameter(12,22,4,"SENS_EPIRANGE_CHOICE",
            "Range Code","EpiSensor range code");
          param.newChoice(1, _evt.intToRangeCodeString(1));
          param.newChoice(2, _evt.intToRangeCodeString(2));
          param.newChoice(3, _evt.intToRangeCodeString(3));
          param.newChoice(4, _evt.intToRangeCodeString(4));
          param.newChoice(5, _evt.intToRangeCodeString(5));
          param.channelIndex(i);
          // The gain code offers only 1, 2, 4 and 8, each labelled through the event's gain code
          // lookup.
          param = new ClassedParameter(12,21,4,"SENS_EPIGAIN_CHOICE",
            "Sensor Gain","EpiSensor sensor gain. Note: Specified as volts divided by range. So if gain is 1 (2.5V) and range is 1 (4g), then final gain is 2.5V/4g=0.625V/g. Likewise a range of 2 (2g) results in 2.5V/2g=1.25V/g");
          param.newChoice(1, _evt.intToGainCodeString(1));
          param.newChoice(2, _evt.intToGainCodeString(2));
          param.newChoice(4, _evt.intToGainCodeString(4));
          param.newChoice(8, _evt.intToGainCodeString(8));
          param.channelIndex(i);
        }
        // Every channel, whatever its sensor type, ends with a whole-number gain from 1 to 1000.
        param = new ClassedParameter(12,16,1,"CHAN_GAIN",
          "Gain","Channel gain");
        param.intLimits(1,1000);
        param.channelIndex(i);
      }
      // Opens the editor on all category 12 entries just built; the Sensor Params button is marked
      // as changed only when editParamList returns true.
      if(this.editParamList(12,Language.translate("Sensor Parameters")))
        this.setChanges(sensorParamsButton);
    }
    else
      readFirst();
  }
//---------------------------------------------------------------------------
}
