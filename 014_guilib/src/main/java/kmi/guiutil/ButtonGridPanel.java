package kmi.guiutil;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import kmi.tools.StringCallback;

/** A grid of named buttons; a click hands the button's name to the click callback. */
public class ButtonGridPanel extends JPanel implements ActionListener
{
  private final Map _buttons = new Hashtable();
  private StringCallback _clickCallback = null;

  /** Lays the grid out for numButtons buttons, about as many columns as rows. */
  public ButtonGridPanel(int numButtons)
  {
    int cols = (int)Math.ceil(Math.sqrt(Math.max(numButtons, 1)));
    setLayout(new GridLayout(0, cols, 2, 2));
  }

  public void addButton(String name)
  {
    JButton b = new JButton(name);
    b.setActionCommand(name);
    b.addActionListener(this);
    _buttons.put(name, b);
    add(b);
    revalidate();
  }

  /** Colours the named button (any thread); unknown names are ignored. */
  public void setButtonBGColor(String name, final Color c)
  {
    final JButton b = (JButton)_buttons.get(name);
    if (b == null)
      return;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        b.setBackground(c);
      }
    });
  }

  public void setClickCallback(StringCallback cb)
  {
    _clickCallback = cb;
  }

  public void actionPerformed(ActionEvent e)
  {
    if (_clickCallback != null)
      _clickCallback.handle(e.getActionCommand());
  }
}
