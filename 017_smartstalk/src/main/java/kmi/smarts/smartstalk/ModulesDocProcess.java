/*
 * Asks for a config folder in a modal dialog, then reads that folder's module descriptors through
 * the shared SMARTSConfig and lets the user pick module types through Frame2's static prompts. It
 * writes a plain-text listing of each chosen descriptor into the owner frame. The path goes from
 * the text field into SMARTSConfig through setConfigPath before readModuleDescr, so the chosen
 * folder stays set in that object after the dialog closes. A failed read, an empty folder or a
 * cancelled choice stops with a status message before the owner's text area is touched.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.tools.Parameters;

/**
 * Modules documentation: reads the module descriptors of a config folder, lets the user pick
 * modules and writes each one's parameters (name, default, choices, help) into Frame2's text area.
 */
public class ModulesDocProcess extends JDialog
{
  private final Frame2 _owner;
  private final SMARTSConfig _cfg;
  private final JTextField _path = new JTextField(30);

  public ModulesDocProcess(Frame2 owner, SMARTSConfig cfg)
  {
    super(owner, "Modules Documentation", true);
    _owner = owner;
    _cfg = cfg;
    _path.setText(cfg.getConfigPath());
    JPanel north = new JPanel(new BorderLayout());
    north.add(new JLabel("Config folder (with a 'modules' subfolder): "), BorderLayout.WEST);
    north.add(_path, BorderLayout.CENTER);
    JButton go = new JButton("Document");
    go.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The dialog is disposed first, so the selection and confirmation prompts of document()
        // appear with the modal dialog already gone.
        dispose();
        document();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    JPanel south = new JPanel();
    south.add(go);
    south.add(cancel);
    getContentPane().add(north, BorderLayout.NORTH);
    getContentPane().add(south, BorderLayout.SOUTH);
    pack();
  }

  void document()
  {
    _cfg.setConfigPath(_path.getText().trim());
    // An empty path makes SMARTSConfig read the modules folder of the path just set, or the tool's
    // own when that folder has none.
    if (!_cfg.readModuleDescr(""))
    {
      Frame2.statusMsg(SMARTSCfgSupport.getError());
      return;
    }
    Vector d = _cfg.getModuleDescr();
    if (d.size() == 0)
    {
      Frame2.statusMsg("No module descriptors in " + _cfg.getConfigPath());
      return;
    }
    String[] types = new String[d.size()];
    // Each choice reads "Type|Description"; the selected entries are then looked up as types by
    // getDescriptor.
    for (int i = 0; i < types.length; i++)
      types[i] = ((Parameters)d.get(i)).getValue("Type") + "|" + ((Parameters)d.get(i)).getValue("Description", "");
    String[] sel = Frame2.multiChoiceSelect("Modules to document", types);
    if (sel == null || sel.length == 0 || !Frame2.confirm("Write the documentation of " + sel.length + " modules?"))
    {
      Frame2.statusMsg("Documentation cancelled");
      return;
    }
    // Called once, before any module line is added.
    _owner.initGUIForTest();
    for (int i = 0; i < sel.length; i++)
    {
      Parameters p = _cfg.getDescriptor(sel[i]);
      _owner.addToGUI("Module " + sel[i]);
      if (p.getValue("Description") != null)
        _owner.addToGUI("  " + p.getValue("Description"));
      Vector keys = SMARTSConfig.paramKeys(p);
      for (int j = 0; j < keys.size(); j++)
      {
        String k = (String)keys.get(j);
        _owner.addToGUI("  " + k + " (default " + p.getValue(k) + ")");
        // Choices are stored pipe-separated, so "a|b|c" is listed as "a b c".
        if (p.getValue(k + ".Choices") != null)
          _owner.addToGUI("    choices: " + p.getValue(k + ".Choices").replace('|', ' '));
        if (p.getValue(k + ".Help") != null)
          _owner.addToGUI("    " + p.getValue(k + ".Help"));
      }
      _owner.addToGUI("");
    }
    Frame2.statusMsg(sel.length + " modules documented");
  }
}
