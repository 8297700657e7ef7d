/*
 * Hands each action event to Q330TestGUI.scbuttons_actionPerformed along with the index fixed at
 * construction, so one listener class can serve many buttons.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q330TestGUI_scbuttons_actionAdapter implements ActionListener{
  Q330TestGUI adaptee;
  int index;

  Q330TestGUI_scbuttons_actionAdapter(Q330TestGUI adaptee, int index){
    this.adaptee = adaptee;
    this.index = index;
  }

  public void actionPerformed(ActionEvent e){
    adaptee.scbuttons_actionPerformed(e, index);
  }
}
