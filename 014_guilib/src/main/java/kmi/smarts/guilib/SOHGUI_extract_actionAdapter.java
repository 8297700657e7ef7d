/*
 * Forwards each action event it receives, unchanged, to the extract_actionPerformed handler on the
 * SOHGUI passed in.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_extract_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;

  SOHGUI_extract_actionAdapter(SOHGUI adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.extract_actionPerformed(e);
  }
}
