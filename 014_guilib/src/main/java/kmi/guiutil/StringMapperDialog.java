package kmi.guiutil;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kmi.tools.Parameters;

/**
 * Maps each of a list of tags to one of a set of choices (or to the "none" choice), shown from the
 * constructor and written into values on OK. A mapper stores the choice under each tag; a grouper
 * stores under each choice the comma list of the tags put into that group. The suffix is shown
 * after each choice (e.g. "100 sps") and is not stored.
 */
public class StringMapperDialog extends JDialog
{
  private final Parameters _values;
  private final String[] _tags;
  private final String[] _choices;
  private final String _suffix;
  private final String _noneChoice;
  private final boolean _grouper;
  private final JComboBox[] _combos;

  /**
   * @param editable the user may type a choice not in the list
   * @param modal    block the caller until closed
   * @param grouper  store tag lists under the choices instead of a choice under each tag
   */
  public StringMapperDialog(Frame owner, String prompt, Parameters values, String[] tags, String[] labels,
                            String[] choices, String suffix, String noneChoice,
                            boolean editable, boolean modal, boolean grouper)
  {
    super(owner, prompt, modal);
    _values = values;
    _tags = tags;
    _choices = choices;
    _suffix = suffix.length() > 0 ? " " + suffix : "";
    _noneChoice = noneChoice;
    _grouper = grouper;
    _combos = new JComboBox[tags.length];

    JPanel rows = new JPanel(new GridLayout(0, 2, 5, 2));
    for (int i = 0; i < tags.length; i++)
    {
      _combos[i] = new JComboBox();
      _combos[i].addItem(noneChoice);
      for (int c = 0; c < choices.length; c++)
        _combos[i].addItem(choices[c] + _suffix);
      _combos[i].setEditable(editable);
      _combos[i].setSelectedItem(display(current(tags[i])));
      rows.add(new JLabel(i < labels.length ? labels[i] : tags[i]));
      rows.add(_combos[i]);
    }
    JPanel buttons = GUI.okCancelButtons(this, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        store();
        dispose();
      }
    });
    GUI.layoutDialog(this, new JLabel(prompt), new JScrollPane(rows), buttons, owner);
    setVisible(true);
  }

  /** The choice the tag has now in values, or the none choice. */
  private String current(String tag)
  {
    if (!_grouper)
      return _values.getValue(tag, _noneChoice);
    for (int c = 0; c < _choices.length; c++)
    {
      StringTokenizer st = new StringTokenizer(_values.getValue(_choices[c], ""), "|~,");
      while (st.hasMoreTokens())
        if (st.nextToken().equals(tag))
          return _choices[c];
    }
    return _noneChoice;
  }

  private String display(String choice)
  {
    return choice.equals(_noneChoice) ? choice : choice + _suffix;
  }

  /** The choice picked for tag i, without the suffix. */
  private String picked(int i)
  {
    String s = ("" + _combos[i].getSelectedItem()).trim();
    if (_suffix.length() > 0 && s.endsWith(_suffix))
      s = s.substring(0, s.length() - _suffix.length()).trim();
    return s;
  }

  private void store()
  {
    if (!_grouper)
    {
      for (int i = 0; i < _tags.length; i++)
        _values.setValue(_tags[i], picked(i));
      return;
    }
    for (int c = 0; c < _choices.length; c++)
    {
      StringBuffer group = new StringBuffer();
      for (int i = 0; i < _tags.length; i++)
        if (picked(i).equals(_choices[c]))
          group.append(group.length() == 0 ? "" : ",").append(_tags[i]);
      _values.setValue(_choices[c], group.toString());
    }
  }
}
