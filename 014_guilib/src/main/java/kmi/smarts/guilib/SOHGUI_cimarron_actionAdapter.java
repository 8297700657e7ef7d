/*
 * Forwards each action event, such as a button or menu click, unchanged to the
 * cimarron_actionPerformed handler on the SOHGUI it was built with.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_cimarron_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;

  SOHGUI_cimarron_actionAdapter(SOHGUI adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.cimarron_actionPerformed(e);
  }
}
