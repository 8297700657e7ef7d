/*
 * Forwards each action event it receives, unchanged, to the logs_actionPerformed handler on the
 * SOHGUI passed in.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_logs_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;

  SOHGUI_logs_actionAdapter(SOHGUI adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.logs_actionPerformed(e);
  }
}
