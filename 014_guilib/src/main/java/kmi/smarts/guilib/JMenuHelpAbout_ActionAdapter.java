/*
 * Forwards each action event to the Q330TestGUI given at construction by calling its
 * jMenuHelpAbout_actionPerformed.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JMenuHelpAbout_ActionAdapter implements ActionListener {
  private Q330TestGUI adaptee;
  JMenuHelpAbout_ActionAdapter(Q330TestGUI adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuHelpAbout_actionPerformed(e);
  }
}
