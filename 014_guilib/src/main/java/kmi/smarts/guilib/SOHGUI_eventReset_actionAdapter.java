/*
 * Forwards each action event it receives, unchanged, to the eventReset_actionPerformed handler on
 * the SOHGUI passed at construction.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_eventReset_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;

  SOHGUI_eventReset_actionAdapter(SOHGUI adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.eventReset_actionPerformed(e);
  }
}
