package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Static helpers for the message boxes, the progress floater and window placement shared by the
 * programs. Dialogs are parented on the window given to setGUIObject; without a display the
 * messages go to stderr and questions answer "no".
 */
public final class GUI
{
  public static final Dimension SCREEN_SIZE = screenSize();
  public static final Border STANDARD_LOWERED_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
  public static final Border STANDARD_RAISED_BORDER = BorderFactory.createBevelBorder(BevelBorder.RAISED);

  private static Component _guiObject = null;
  private static String _iconFile = null;
  private static JWindow _floater = null;
  private static JLabel _floaterLabel = null;

  private GUI()
  {
  }

  private static Dimension screenSize()
  {
    if (GraphicsEnvironment.isHeadless())
      return new Dimension(1024, 768);
    return Toolkit.getDefaultToolkit().getScreenSize();
  }

  /** Name of the icon resource, looked up beside the class of the GUI object. */
  public static void setIconFile(String resName)
  {
    _iconFile = resName;
  }

  /** The main window: parent of later dialogs and of the floater. */
  public static void setGUIObject(Component c)
  {
    _guiObject = c;
  }

  private static Image icon()
  {
    if (_iconFile == null || _guiObject == null)
      return null;
    URL url = _guiObject.getClass().getResource(_iconFile);
    return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
  }

  /** Centres c on parent when that is showing, else on the screen, keeping it on the screen. */
  public static void centerComponent(Component c, Component parent)
  {
    Dimension size = c.getSize();
    Rectangle area;
    if (parent != null && parent.isShowing())
      area = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
    else
      area = new Rectangle(0, 0, SCREEN_SIZE.width, SCREEN_SIZE.height);
    int x = area.x + (area.width - size.width) / 2;
    int y = area.y + (area.height - size.height) / 2;
    x = Math.max(0, Math.min(x, SCREEN_SIZE.width - size.width));
    y = Math.max(0, Math.min(y, SCREEN_SIZE.height - size.height));
    c.setLocation(x, y);
  }

  public static void error(String msg)
  {
    message(_guiObject, msg, "Error", JOptionPane.ERROR_MESSAGE);
  }

  public static void warning(String msg)
  {
    message(_guiObject, msg, "Warning", JOptionPane.WARNING_MESSAGE);
  }

  public static void info(String msg)
  {
    message(_guiObject, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  public static void info(String msg, String title)
  {
    message(_guiObject, msg, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void info(Component parent, String msg)
  {
    message(parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  private static void message(final Component parent, final String msg, final String title, final int type)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + msg);
      return;
    }
    onEDT(new Runnable()
    {
      public void run()
      {
        show(parent, new JOptionPane(msg, type), title);
      }
    });
  }

  /** True only when the user answers Yes. */
  public static boolean getYesNo(String msg, String title)
  {
    return getYesNo(_guiObject, msg, title);
  }

  public static boolean getYesNo(final Component parent, final String msg, final String title)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + msg + " (no display: answered no)");
      return false;
    }
    final boolean[] answer = new boolean[1];
    onEDT(new Runnable()
    {
      public void run()
      {
        JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
        show(parent, pane, title);
        answer[0] = Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue());
      }
    });
    return answer[0];
  }

  /** The text entered, or null when cancelled. */
  public static String getString(String msg, String title)
  {
    return getString(msg, title, null);
  }

  public static String getString(String msg, String title, String initial)
  {
    return (String)ask(msg, title, null, initial);
  }

  /** The choice picked, or null when cancelled. */
  public static String getChoice(String msg, String title, String[] choices, String initial)
  {
    return (String)ask(msg, title, choices, initial);
  }

  private static Object ask(final String msg, final String title, final String[] choices, final String initial)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + msg + " (no display: cancelled)");
      return null;
    }
    final Object[] answer = new Object[1];
    onEDT(new Runnable()
    {
      public void run()
      {
        JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        pane.setWantsInput(true);
        pane.setSelectionValues(choices);
        pane.setInitialSelectionValue(initial);
        show(_guiObject, pane, title);
        Object value = pane.getInputValue();
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) && value != JOptionPane.UNINITIALIZED_VALUE)
          answer[0] = value;
      }
    });
    return answer[0];
  }

  /** Shows the pane as a modal dialog carrying the program's icon. */
  private static void show(Component parent, JOptionPane pane, String title)
  {
    JDialog dialog = pane.createDialog(parent, title);
    Image icon = icon();
    if (icon != null)
      dialog.setIconImage(icon);
    dialog.setVisible(true);
    dialog.dispose();
  }

  /**
   * Shows msg in a small window beside the main window without blocking, painted at once so that
   * it shows during work done on the event thread; null hides it.
   */
  public static void floater(final String msg)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      if (msg != null)
        System.err.println(msg);
      return;
    }
    Runnable r = new Runnable()
    {
      public void run()
      {
        showFloater(msg);
      }
    };
    if (SwingUtilities.isEventDispatchThread())
      r.run();
    else
      SwingUtilities.invokeLater(r);
  }

  private static void showFloater(String msg)
  {
    if (msg == null)
    {
      if (_floater != null)
        _floater.setVisible(false);
      return;
    }
    if (_floater == null)
    {
      Window owner = _guiObject == null ? null : SwingUtilities.getWindowAncestor(_guiObject);
      if (owner == null && _guiObject instanceof Window)
        owner = (Window)_guiObject;
      _floater = new JWindow(owner);
      _floaterLabel = new JLabel();
      _floaterLabel.setOpaque(true);
      _floaterLabel.setBorder(BorderFactory.createCompoundBorder(STANDARD_RAISED_BORDER,
                                                                 BorderFactory.createEmptyBorder(6, 12, 6, 12)));
      _floater.getContentPane().add(_floaterLabel);
      _floater.setAlwaysOnTop(true);
    }
    _floaterLabel.setText(msg);
    _floater.pack();
    if (_guiObject != null && _guiObject.isShowing())
    {
      Point p = _guiObject.getLocationOnScreen();
      _floater.setLocation(p.x + (_guiObject.getWidth() - _floater.getWidth()) / 2, p.y + _guiObject.getHeight() / 3);
    }
    else
      centerComponent(_floater, null);
    _floater.setVisible(true);
    _floater.toFront();
    _floaterLabel.paintImmediately(_floaterLabel.getBounds());
  }

  /** A right-aligned OK / Cancel row for a dialog: OK runs ok, Cancel closes the dialog. */
  static JPanel okCancelButtons(final JDialog dialog, ActionListener ok)
  {
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton okButton = new JButton("OK");
    okButton.addActionListener(ok);
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dialog.dispose();
      }
    });
    buttons.add(okButton);
    buttons.add(cancel);
    dialog.getRootPane().setDefaultButton(okButton);
    return buttons;
  }

  /** Lays a dialog out as prompt (north), body and button row, packs it and centres it on owner. */
  static void layoutDialog(JDialog dialog, Component north, Component center, Component south, Component owner)
  {
    JPanel pane = new JPanel(new BorderLayout(5, 5));
    pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    pane.add(north, BorderLayout.NORTH);
    pane.add(center, BorderLayout.CENTER);
    pane.add(south, BorderLayout.SOUTH);
    dialog.getContentPane().add(pane);
    dialog.pack();
    centerComponent(dialog, owner);
  }

  /** Runs r on the event thread and waits for it. */
  private static void onEDT(Runnable r)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      r.run();
      return;
    }
    try
    {
      SwingUtilities.invokeAndWait(r);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      throw new RuntimeException(e.getCause());
    }
  }
}
