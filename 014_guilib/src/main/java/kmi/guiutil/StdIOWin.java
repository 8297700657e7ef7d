package kmi.guiutil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A window showing everything written to System.out and System.err from the moment it opens
 * (the last 64000 characters). Closing it exits the program when exitOnClose, else hides it.
 */
public class StdIOWin extends JFrame
{
  private final JTextArea _area = new JTextArea();
  private final JScrollPane _pane = new JScrollPane(_area);
  private final ScrollPaneScroller _scroller = new ScrollPaneScroller(_pane, _area, 64000);

  public StdIOWin(String title, boolean exitOnClose)
  {
    super(title);
    _area.setEditable(false);
    getContentPane().add(_pane);
    setDefaultCloseOperation(exitOnClose ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.HIDE_ON_CLOSE);
    setSize(640, 400);
    GUI.centerComponent(this, null);
    PrintStream ps = new PrintStream(new AreaStream(), true);
    System.setOut(ps);
    System.setErr(ps);
    setVisible(true);
  }

  /** Collects bytes and appends them to the text area on each flush. */
  private class AreaStream extends ByteArrayOutputStream
  {
    public synchronized void flush()
    {
      if (size() == 0)
        return;
      final String text = toString();
      reset();
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _area.append(text);
        }
      });
      _scroller.scroll();
    }
  }
}
