package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal selection of a list of values from the choices, shown from the constructor: the available
 * choices on the left, the selected ones (in order) on the right, moved with Add and Remove. OK
 * accepts only between minSel and maxSel entries; a value may appear twice only if allowDups.
 */
public class MultiSelectDialog extends JDialog
{
  private final DefaultListModel _selected = new DefaultListModel();
  private final JList _choiceList;
  private final JList _selectedList = new JList(_selected);
  private final int _minSel, _maxSel;
  private final boolean _allowDups;
  private String _result = null;

  /** currentVal: the values selected now, separated by any of | ~ , */
  public MultiSelectDialog(Frame owner, String prompt, String[] choices, String currentVal,
                           int minSel, int maxSel, boolean allowDups)
  {
    super(owner, prompt, true);
    _minSel = minSel;
    _maxSel = maxSel;
    _allowDups = allowDups;
    _choiceList = new JList(choices);
    StringTokenizer st = new StringTokenizer(currentVal == null ? "" : currentVal, "|~,");
    while (st.hasMoreTokens())
      _selected.addElement(st.nextToken());

    JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
    lists.add(new JScrollPane(_choiceList));
    lists.add(new JScrollPane(_selectedList));
    JPanel moves = new JPanel(new FlowLayout(FlowLayout.CENTER));
    moves.add(button("Add >>", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        add();
      }
    }));
    moves.add(button("<< Remove", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int[] idx = _selectedList.getSelectedIndices();
        for (int i = idx.length - 1; i >= 0; i--)
          _selected.removeElementAt(idx[i]);
      }
    }));
    JPanel buttons = GUI.okCancelButtons(this, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ok();
      }
    });
    JPanel south = new JPanel(new BorderLayout());
    south.add(moves, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);

    GUI.layoutDialog(this, new JLabel(prompt), lists, south, owner);
    setVisible(true);
  }

  private static JButton button(String text, ActionListener l)
  {
    JButton b = new JButton(text);
    b.addActionListener(l);
    return b;
  }

  private void add()
  {
    Object[] picked = _choiceList.getSelectedValues();
    for (int i = 0; i < picked.length; i++)
      if (_allowDups || !_selected.contains(picked[i]))
        _selected.addElement(picked[i]);
  }

  private void ok()
  {
    int n = _selected.size();
    if (n < _minSel || n > _maxSel)
    {
      GUI.error("Select from " + _minSel + " to " + _maxSel + " entries (now " + n + ").");
      return;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < n; i++)
      sb.append(i == 0 ? "" : ",").append(_selected.elementAt(i));
    _result = sb.toString();
    dispose();
  }

  /** The selected values joined with commas, or null when cancelled. */
  public String getSelections()
  {
    return _result;
  }
}
