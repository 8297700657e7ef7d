package kmi.altus;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the window ends the dialog's recorder I/O and disposes of the window. */
class ParamEditDlg_windowAdapter extends WindowAdapter
{
  ParamEditDlg adaptee;
  Window window;

  ParamEditDlg_windowAdapter(ParamEditDlg adaptee, Window window)
  {
    this.adaptee = adaptee;
    this.window = window;
  }

  public void windowClosing(WindowEvent e)
  {
    adaptee.stopIO();
    window.dispose();
  }
}
