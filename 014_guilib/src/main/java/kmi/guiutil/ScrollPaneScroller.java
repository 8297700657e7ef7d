package kmi.guiutil;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Keeps a log text area to its last maxChars characters and scrolled to the end after each append.
 */
public class ScrollPaneScroller
{
  private final JScrollPane _pane;
  private final JTextArea _area;
  private final int _maxChars;

  public ScrollPaneScroller(JScrollPane pane)
  {
    this(pane, null, 0);
  }

  public ScrollPaneScroller(JScrollPane pane, JTextArea area, int maxChars)
  {
    _pane = pane;
    _area = area;
    _maxChars = maxChars;
  }

  /** Trims the oldest text and scrolls to the end, on the event thread. */
  public void scroll()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (_area != null)
        {
          int len = _area.getDocument().getLength();
          if (_maxChars > 0 && len > _maxChars)
            _area.replaceRange("", 0, len - _maxChars);
          _area.setCaretPosition(_area.getDocument().getLength());
        }
        javax.swing.JScrollBar bar = _pane.getVerticalScrollBar();
        bar.setValue(bar.getMaximum());
      }
    });
  }
}
