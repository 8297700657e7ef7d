/*
 * Edits the tool settings kept by SMARTSConfig. A combo box picks a unit, one row per unit key
 * shows that unit's Unit<i>.<key> setting, and further rows show the helper-program settings.
 * Switching units reloads the unit rows from the settings; only "Use" writes the rows back, for
 * the selected unit, and makes that unit current. "New unit" appends a unit with a default name,
 * address and port and selects it. Every read and write goes through getSetting and setSetting, so
 * the dialog holds no values of its own beyond its widgets.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JPasswordField;

import kmi.guiutil.GUI;

/**
 * Setup of the tool: the unit list (name, address, command port, FTP/SCP or a folder, logins),
 * the helper programs and the advance level. "Use" saves the shown unit and makes it current;
 * the helper programs take effect at the next start.
 */
public class SMARTSTalkConfig extends JDialog
{
  /**
   * Parallel to UNIT_PROMPTS, so index i gives both the setting suffix and its label; keys
   * starting with "Use" and FTPBasedir get check boxes, and keys ending in Password get password
   * fields.
   */
  private static final String[] UNIT_KEYS = {"Name", "IPAddress", "CommandPort", "FTPName", "FTPPassword",
    "Path", "ConsolePassword", "UseFTP", "UseSCP", "FTPBasedir"};
  private static final String[] UNIT_PROMPTS = {"Unit name", "IP address", "Command port", "FTP/SCP user",
    "FTP/SCP password", "Unit folder (no FTP/SCP)", "Console password", "Use FTP", "Use SCP", "FTP base is the login folder"};
  private static final String[] TOOL_KEYS = {"ConsoleConnectPath", "OSConnectPath", "FileXferPath", "AdvanceLevel"};
  private static final String[] TOOL_PROMPTS = {"Console program", "OS connect program", "File transfer program",
    "Advance level (restart)"};

  private final SMARTSConfig _cfg;
  private final JComboBox _units = new JComboBox();
  /**
   * Each entry is a JCheckBox or a JTextField (JPasswordField is one), so showUnit and save cast
   * by type.
   */
  private final Object[] _fields = new Object[UNIT_KEYS.length];
  private final JTextField[] _tool = new JTextField[TOOL_KEYS.length];
  /**
   * Set while the combo box is rebuilt, so the listener ignores the selection events that removing
   * and adding items fire.
   */
  private boolean _filling = false;

  public SMARTSTalkConfig(Frame1 owner, SMARTSConfig cfg)
  {
    super(owner, "Setup", true);
    _cfg = cfg;
    // One row for each unit key and tool key, plus the unit selector row, with two columns each.
    JPanel grid = new JPanel(new GridLayout(UNIT_KEYS.length + TOOL_KEYS.length + 1, 2));
    grid.add(new JLabel("Unit"));
    grid.add(_units);
    for (int i = 0; i < UNIT_KEYS.length; i++)
    {
      grid.add(new JLabel(UNIT_PROMPTS[i]));
      if (UNIT_KEYS[i].startsWith("Use") || UNIT_KEYS[i].equals("FTPBasedir"))
        _fields[i] = new JCheckBox();
      else if (UNIT_KEYS[i].endsWith("Password"))
        _fields[i] = new JPasswordField(20);
      else
        _fields[i] = new JTextField(20);
      grid.add((java.awt.Component)_fields[i]);
    }
    for (int i = 0; i < TOOL_KEYS.length; i++)
    {
      grid.add(new JLabel(TOOL_PROMPTS[i]));
      // The tool rows are filled once here and are not reloaded when the unit changes.
      grid.add(_tool[i] = new JTextField(cfg.getSetting(TOOL_KEYS[i], ""), 20));
    }
    fillUnits();
    _units.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (!_filling)
          showUnit(_units.getSelectedIndex());
      }
    });
    JPanel south = new JPanel();
    south.add(button("New unit", 0));
    south.add(button("Use", 1));
    south.add(button("Close", 2));
    getContentPane().add(grid, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();
  }

  private JButton button(String text, final int what)
  {
    JButton b = new JButton(text);
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (what == 0)
          newUnit();
        else if (what == 1)
          save();
        else
          dispose();
      }
    });
    return b;
  }

  private void fillUnits()
  {
    _filling = true;
    _units.removeAllItems();
    for (int i = 0; i < _cfg.getSMARTSSelectCount(); i++)
      _units.addItem(_cfg.getSMARTSName(i));
    _filling = false;
    int cur = _cfg.getCurrentSMARTSIndex();
    // With no units the selection stays -1 and showUnit blanks every row; otherwise the current
    // unit, or the first when none is current, is selected, which also fires the listener because
    // _filling is off by then.
    if (_units.getItemCount() > 0)
      _units.setSelectedIndex(cur < 0 ? 0 : cur);
    showUnit(_units.getSelectedIndex());
  }

  private void showUnit(int u)
  {
    for (int i = 0; i < UNIT_KEYS.length; i++)
    {
      String v = u < 0 ? "" : _cfg.getSetting("Unit" + u + "." + UNIT_KEYS[i], "");
      // Flags are stored as text; only "true", in any case, ticks the box.
      if (_fields[i] instanceof JCheckBox)
        ((JCheckBox)_fields[i]).setSelected(v.equalsIgnoreCase("true"));
      else
        ((JTextField)_fields[i]).setText(v);
    }
  }

  private void newUnit()
  {
    // The new unit takes index n, the count before it: with two units it becomes Unit2 and NUnits
    // becomes 3; its address and port match the getters' defaults.
    int n = _cfg.getSMARTSSelectCount();
    _cfg.setSetting("NUnits", "" + (n + 1));
    _cfg.setSetting("Unit" + n + ".Name", "Unit" + n);
    _cfg.setSetting("Unit" + n + ".IPAddress", "127.0.0.1");
    _cfg.setSetting("Unit" + n + ".CommandPort", "9900");
    _cfg.setSetting("CurrentUnit", "" + n);
    fillUnits();
  }

  private void save()
  {
    int u = _units.getSelectedIndex();
    if (u < 0)
    {
      GUI.error("Add a unit first");
      return;
    }
    for (int i = 0; i < UNIT_KEYS.length; i++)
    {
      // A check box saves "true" or "false"; text fields are saved trimmed.
      String v = _fields[i] instanceof JCheckBox ? "" + ((JCheckBox)_fields[i]).isSelected()
        : ((JTextField)_fields[i]).getText().trim();
      _cfg.setSetting("Unit" + u + "." + UNIT_KEYS[i], v);
    }
    for (int i = 0; i < TOOL_KEYS.length; i++)
      _cfg.setSetting(TOOL_KEYS[i], _tool[i].getText().trim());
    _cfg.setSetting("CurrentUnit", "" + u);
    // The list is rebuilt because the unit's name may have changed.
    fillUnits();
    _cfg.displaySMARTSName();
    Frame1.statusMsg("Current unit: " + _cfg.getCurrentSMARTSName());
  }
}
