/*
 * Dialog that converts a three-character channel ID into a channel description (type, component,
 * site, frequency) and back, using the source, structure and frequency lists and lookups of the
 * parent SOHGUI. Decoding checks each character of the typed ID, then selects the matching entries
 * in the description combo boxes and shows the raw value the parent reports. Encoding reads the
 * current combo selections and asks the parent for the ID and raw value. The last values used are
 * kept in static fields shared by every instance. Small adapter classes forward Swing action
 * events to the dialog's handler methods.
 */
package kmi.smarts.guilib;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Language;

class DecodeDlg extends JDialog
{
  Border titledBorder1;
  Border titledBorder2;
  Border nameBorder;
  Border descrBorder;
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel decodePane = new JPanel();
  JPanel namePane = new JPanel();
  JPanel descrPane = new JPanel();
  JPanel mainPane = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  GridLayout gridLayout3 = new GridLayout();
  GridLayout gridLayout4 = new GridLayout();
  JButton okButton = new JButton();
  JButton toDescr = new JButton();
  JButton fromDescr = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  VerticalFlowLayout vFlowLayout1 = new VerticalFlowLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  LabeledTextField name = new LabeledTextField(Language.translate("Name:"), "", true, null, true);
  LabeledChoiceField scrstr = null;
  LabeledChoiceField component = null;
  LabeledChoiceField site = new LabeledChoiceField(Language.translate("Site:"), null, true, null, true);
  LabeledChoiceField freqs = null;
  JTextField raw = new JTextField("--");
  
  /**
   * Last decoded or encoded values, shared by all dialogs because they are static; the indices
   * stay -1 until a decode or encode sets them.
   */
  static String _name = "";
  static String _raw = "";
  static int _srcstr = -1;
  static int _component = -1;
  static int _site = -1;
  static int _freqs = -1;
  
  /**
   * Set after the first pack in setVisible, so later showings keep the size the dialog already
   * has.
   */
  private boolean _packed = false;
  SOHGUI _parent = null;
  
  /**
   * The parent must not be null, because jbInit reads its structure flag and frequency list; an
   * exception from jbInit is only printed, and the dialog is still packed.
   */
  public DecodeDlg(SOHGUI parent)
  {
    super(parent);
    _parent = parent;
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    this.pack();
  }
  
  public void setVisible(boolean visible)
  {
    if((visible)&&(!_packed))
    {
      pack();
      _packed = true;
    }
    // The dialog is re-centred on the parent on every call, including when it is being hidden.
    GUI.centerComponent(this, _parent);
    super.setVisible(visible);
  }
  
  private void jbInit() throws Exception
  {
    getContentPane().setBackground(SystemColor.control);
    setTitle(Language.translate("Decode/Encode Channel ID"));
    nameBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),Language.translate("Encoded:"),1,2,new Font("Dialog",0,12),Color.black);
    descrBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),Language.translate("Description:"),1,2,new Font("Dialog",0,12),Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    decodePane.setLayout(gridLayout3);
    gridLayout3.setColumns(2);
    gridLayout3.setRows(1);
    gridLayout3.setVgap(5);
    gridLayout3.setHgap(5);
    String[] srcstr = {Language.translate("Source"),Language.translate("Structure")};
    String[] src = {Language.translate("Source")};
    String[] comp = {Language.translate("Vertical (Z/V)"),Language.translate("North (N/Y)"),Language.translate("East (E/X)")};
    String[] comps = {Language.translate("Vertical (Z)"),Language.translate("North (N)"),Language.translate("East (E)")};
    // In structure mode the type list offers both Source and Structure, and the component labels
    // show both letter pairs; otherwise only Source can be chosen.
    if(_parent._vimStruct)
    {
      scrstr = new LabeledChoiceField(Language.translate("Type:"), srcstr, true, null, true);
      component = new LabeledChoiceField(Language.translate("Component:"), comp, true, null, true);
    }
    else
    {
      scrstr = new LabeledChoiceField(Language.translate("Type:"), src, true, null, true);
      component = new LabeledChoiceField(Language.translate("Component:"), comps, true, null, true);
    }
    // The listener keeps the site list in step with later type changes; the direct call with 0
    // fills the site list for the initial type, Source.
    scrstr.getComboBox().addActionListener(new DecodeDlg_scrstr_actionAdapter(this));
    scrstr_actionPerformed(0);
    String[] frequencies = _parent.readFrequencies();
    // Appends a unit to each frequency label, so an entry "50" is shown as "50 Hz".
    int p = 0;
    for(; p<frequencies.length; p++)
      frequencies[p] += " Hz";
    freqs = new LabeledChoiceField(Language.translate("Freq:"), frequencies, true, null, true);
    okButton.addActionListener(new DecodeDlg_okButton_actionAdapter(this));
    okButton.setText(Language.translate("OK"));
    okButton.setToolTipText(Language.translate("Exit the dialog"));
    toDescr.addActionListener(new DecodeDlg_toDescr_actionAdapter(this));
    toDescr.setText(Language.translate("-->"));
    toDescr.setToolTipText(Language.translate("Decode to channel description"));
    fromDescr.addActionListener(new DecodeDlg_fromDescr_actionAdapter(this));
    fromDescr.setText(Language.translate("<--"));
    fromDescr.setToolTipText(Language.translate("Encode from channel description"));
    flowLayout1.setAlignment(FlowLayout.LEFT);
    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane,  BorderLayout.CENTER);
    innerPane.add(parametersPane,  BorderLayout.NORTH);
    parametersPane.add(decodePane, null);
    name.setBorders(null,null);
    namePane.add(name, null);
    raw.setEditable(false);
    namePane.add(raw, null);
    namePane.add(toDescr, null);
    descrPane.add(scrstr, null);
    descrPane.add(component, null);
    descrPane.add(site, null);
    descrPane.add(freqs, null);
    descrPane.add(fromDescr, null);
    namePane.setBorder(nameBorder);
    namePane.setLayout(vFlowLayout1);
    descrPane.setBorder(descrBorder);
    // The same VerticalFlowLayout instance lays out both the encoded pane and the description
    // pane.
    descrPane.setLayout(vFlowLayout1);
    gridLayout4.setColumns(1);
    gridLayout4.setRows(5);
    gridLayout4.setVgap(5);
    gridLayout4.setHgap(5);
    decodePane.add(namePane, null);
    decodePane.add(descrPane, null);
    innerPane.add(mainPane,  BorderLayout.SOUTH);
    mainPane.add(okCancelPane,  BorderLayout.EAST);
    okCancelPane.add(okButton, null);
  }
  
  void okButton_actionPerformed(ActionEvent e)
  {
    // Closing the dialog does not clear the static fields, so their values remain available.
    dispose();
  }
  
  /**
   * Rebuilds the site list for the chosen type: 0 means sources, any other index means structures.
   * The parent's arrays hold three entries per site, so the count uses integer division; for
   * example, 7 entries give two sites, Src1 and Src2.
   */
  void scrstr_actionPerformed(int type)
  {
    site.getComboBox().removeAllItems();
    if(type == 0)
    {
      String[] sources = _parent.readSources();
      for(int j=0; j<sources.length/3; j++)
        site.getComboBox().addItem("Src"+(j+1));
    }
    else
    {
      String[] structs = _parent.readStructs();
      for(int k=0; k<structs.length/3; k++)
        site.getComboBox().addItem("Str"+(k+1));
    }
  }
  
  // Value of a base-36 digit (0-9, A-Z), or -1 if the character is not one
  int fromFunnyHex(char ch)
  {
    // The search is case-sensitive, so lowercase letters return -1; the decode handler upper-cases
    // the ID before calling this.
    String str="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    int p=0;
    for(; p<str.length(); p++)
      if(ch == str.charAt(p))
        return p;
    return -1;
  }
  
  void toDescrButton_actionPerformed(ActionEvent e)
  {
    // Upper-casing lets lowercase IDs such as "z11" decode the same as "Z11".
    _name = name.getText().toUpperCase();
    if(_name.length()!=3)
    {
      GUI.error("Improper channel ID. Must be 3 characters!");
      return;
    }
    // The first character gives both type and component: Z, N and E are source components 0 to 2,
    // while V, Y and X are the same components for structures.
    switch(_name.charAt(0))
    {
      case 'Z':
        _srcstr = 0; _component = 0; break;
      case 'N':
        _srcstr = 0; _component = 1; break;
      case 'E':
        _srcstr = 0; _component = 2; break;
      case 'V':
        _srcstr = 1; _component = 0; break;
      case 'Y':
        _srcstr = 1; _component = 1; break;
      case 'X':
        _srcstr = 1; _component = 2; break;
      default:
        GUI.error("Improper channel ID. First character is wrong!");
        return;
    }
    // Structure letters are refused outside structure mode, since the type combo then has no
    // Structure entry to select.
    if((_srcstr==1)&&(!_parent._vimStruct))
    {
      GUI.error("Improper channel ID. No structure mode!");
      return;
    }
    // The second character is a 1-based site number in base 36, so '0' and non-digits give s<=0
    // and are rejected. For example, 'B' is 11, which needs at least 11 sites (33 array entries)
    // and is stored as site index 10.
    int s = fromFunnyHex(_name.charAt(1));
    if(s<=0)
    {
      GUI.error("Improper channel ID. Improper site specifier!");
      return;
    }
    else if((_srcstr==0)&&(s>_parent.readSources().length/3))
    {
      GUI.error("Improper channel ID. Not that many source sites!");
      return;
    }
    else if((_srcstr==1)&&(s>_parent.readStructs().length/3))
    {
      GUI.error("Improper channel ID. Not that many structure sites!");
      return;
    }
    _site = s-1;
    // The third character is a 1-based frequency index in the same base; for example, '3' requires
    // at least three frequencies and selects index 2.
    int f = fromFunnyHex(_name.charAt(2));
    if((f<=0)||(f>_parent.readFrequencies().length))
    {
      GUI.error("Improper channel ID. Invalid frequency index!");
      return;
    }
    _freqs = f-1;
    // Selecting the type fires its action listener, which rebuilds the site list for that type, so
    // the site index has to be set after this line.
    scrstr.getComboBox().setSelectedIndex(_srcstr);
    component.getComboBox().setSelectedIndex(_component);
    site.getComboBox().setSelectedIndex(_site);
    freqs.getComboBox().setSelectedIndex(_freqs);
    // The parent maps the four zero-based indices to the raw channel value, which is shown in the
    // read-only field.
    _raw = _parent.lookupRaw(_srcstr, _component, _site, _freqs);
    raw.setText(_raw);
  }
  
  void fromDescrButton_actionPerformed(ActionEvent e)
  {
    // getSelectedIndex returns -1 when a combo has nothing selected (for example, an empty site
    // list), and that value is passed to the parent's lookups unchanged.
    _srcstr = scrstr.getComboBox().getSelectedIndex();
    _component = component.getComboBox().getSelectedIndex();
    _site = site.getComboBox().getSelectedIndex();
    _freqs = freqs.getComboBox().getSelectedIndex();
    _name = _parent.lookupName(_srcstr, _component, _site, _freqs);
    name.setText(_name);
    _raw = _parent.lookupRaw(_srcstr, _component, _site, _freqs);
    raw.setText(_raw);
  }
  
}

/**
 * Passes the newly selected type index so the site list is rebuilt whenever the type changes.
 */
class DecodeDlg_scrstr_actionAdapter implements ActionListener
{
  DecodeDlg adaptee;
  DecodeDlg_scrstr_actionAdapter(DecodeDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    adaptee.scrstr_actionPerformed(adaptee.scrstr.getComboBox().getSelectedIndex());
  }
}

/**
 * Forwards OK button presses to the dialog, which disposes itself.
 */
class DecodeDlg_okButton_actionAdapter implements ActionListener
{
  DecodeDlg adaptee;
  DecodeDlg_okButton_actionAdapter(DecodeDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    adaptee.okButton_actionPerformed(e);
  }
}

/**
 * Forwards presses of the decode button (ID to description).
 */
class DecodeDlg_toDescr_actionAdapter implements ActionListener
{
  DecodeDlg adaptee;
  
  DecodeDlg_toDescr_actionAdapter(DecodeDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.toDescrButton_actionPerformed(e);
  }
}

/**
 * Forwards presses of the encode button (description to ID).
 */
class DecodeDlg_fromDescr_actionAdapter implements ActionListener
{
  DecodeDlg adaptee;
  
  DecodeDlg_fromDescr_actionAdapter(DecodeDlg adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.fromDescrButton_actionPerformed(e);
  }
}
