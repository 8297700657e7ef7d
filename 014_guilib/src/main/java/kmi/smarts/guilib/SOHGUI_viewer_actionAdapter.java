/*
 * Forwards each action event it receives, unchanged, to the viewer_actionPerformed handler on the
 * SOHGUI passed in.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_viewer_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;

  SOHGUI_viewer_actionAdapter(SOHGUI adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.viewer_actionPerformed(e);
  }
}
