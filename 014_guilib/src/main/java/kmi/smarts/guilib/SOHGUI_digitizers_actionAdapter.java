/*
 * Forwards each action event it receives, unchanged, to the digitizers_actionPerformed handler on
 * the SOHGUI passed at construction.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_digitizers_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;

  SOHGUI_digitizers_actionAdapter(SOHGUI adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.digitizers_actionPerformed(e);
  }
}
