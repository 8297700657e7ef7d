/*
 * Builds and shows a modal list dialog from the constructor, so the constructor returns only after
 * the user has chosen or cancelled. Each choice is split into the title shown in the list and a
 * description shown in a text area below it. OK, a double click, or a single click in menu mode
 * all go through choose(), which stores the selected titles and disposes the dialog. _selections
 * stays null unless choose() finds at least one selected row, so Cancel and closing the window
 * both leave the getters returning null.
 */
package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal choice of one (or several) strings from a list, shown from the constructor. An entry may be
 * "title|description": the list shows the title, the description of the selected entry is shown
 * below, and the title is returned. Flags: ALLOW_CANCEL adds a Cancel button, MENU chooses an
 * entry with a single click. Cancel or closing the window gives null.
 */
public class StringSelectDialog extends JDialog
{
  /**
   * Bit values for the flags argument; they may be combined with |.
   */
  public static final int ALLOW_CANCEL = 1;
  public static final int MENU = 2;

  private final String[] _titles;
  private final String[] _descriptions;
  private final JList _list;
  private final JTextArea _help = new JTextArea(4, 30);
  /**
   * Set only by choose(); null means cancelled.
   */
  private String[] _selections = null;

  public StringSelectDialog(Frame owner, String prompt, String title, String[] choices)
  {
    this(owner, prompt, title, choices, false);
  }

  public StringSelectDialog(Frame owner, String prompt, String title, String[] choices, boolean multi)
  {
    this(owner, prompt, title, choices, multi, ALLOW_CANCEL);
  }

  public StringSelectDialog(Frame owner, String prompt, String title, String[] choices, boolean multi, int flags)
  {
    super(owner, title, true);
    _titles = new String[choices.length];
    _descriptions = new String[choices.length];
    // The help area is built and wired only when at least one entry contains '|'; lists without
    // descriptions get just the buttons below.
    boolean described = false;
    for (int i = 0; i < choices.length; i++)
    {
      // The split is at the first bar, so "Run|Starts|now" gives title "Run" and description
      // "Starts|now".
      int bar = choices[i].indexOf('|');
      _titles[i] = bar < 0 ? choices[i] : choices[i].substring(0, bar);
      _descriptions[i] = bar < 0 ? "" : choices[i].substring(bar + 1);
      described |= bar >= 0;
    }
    _list = new JList(_titles);
    _list.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                 : ListSelectionModel.SINGLE_SELECTION);
    // Shows between 4 and 15 rows: 2 choices still take 4 rows, and 40 choices show 15 and scroll.
    _list.setVisibleRowCount(Math.min(Math.max(choices.length, 4), 15));

    JPanel south = new JPanel(new BorderLayout());
    if (described)
    {
      _help.setEditable(false);
      _help.setLineWrap(true);
      _help.setWrapStyleWord(true);
      south.add(new JScrollPane(_help), BorderLayout.CENTER);
      _list.addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent e)
        {
          // The lead index is the row clicked last, so in multi mode the description follows the
          // most recent pick.
          int i = _list.getLeadSelectionIndex();
          _help.setText(i < 0 ? "" : _descriptions[i]);
          _help.setCaretPosition(0);
        }
      });
    }
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        choose();
      }
    });
    buttons.add(ok);
    if ((flags & ALLOW_CANCEL) != 0)
    {
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          dispose();
        }
      });
      buttons.add(cancel);
    }
    south.add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);

    // A single click chooses only when MENU is set and the list is single-select; otherwise a
    // double click is needed.
    final int clicks = (flags & MENU) != 0 && !multi ? 1 : 2;
    _list.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // Clicks never choose in multi mode, where a click only changes the selection and OK is
        // required.
        if (e.getClickCount() >= clicks && !multi())
          choose();
      }
    });
    // Preselecting the first row lets OK or Enter choose at once; a multi list starts empty, and
    // OK does nothing until a row is picked.
    if (choices.length > 0 && !multi)
      _list.setSelectedIndex(0);
    GUI.layoutDialog(this, new JLabel(prompt), new JScrollPane(_list), south, owner);
    setVisible(true);
  }

  private boolean multi()
  {
    return _list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
  }

  private void choose()
  {
    int[] idx = _list.getSelectedIndices();
    if (idx.length == 0)
      return;
    // Titles, not full entries, are returned, in list order.
    _selections = new String[idx.length];
    for (int i = 0; i < idx.length; i++)
      _selections[i] = _titles[idx[i]];
    dispose();
  }

  /** The chosen entry, or null when cancelled. */
  public String getSelection()
  {
    return _selections == null ? null : _selections[0];
  }

  /** All chosen entries, or null when cancelled. */
  public String[] getSelections()
  {
    return _selections;
  }
}
