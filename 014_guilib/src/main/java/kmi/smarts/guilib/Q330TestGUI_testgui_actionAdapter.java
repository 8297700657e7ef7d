/*
 * Passes every action event unchanged to testgui_actionPerformed on the Q330TestGUI instance given
 * to the constructor.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Q330TestGUI_testgui_actionAdapter implements ActionListener{
  Q330TestGUI adaptee;

  Q330TestGUI_testgui_actionAdapter(Q330TestGUI adaptee){
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e){
    adaptee.testgui_actionPerformed(e);
  }
}
