/*
 * Forwards each action event to SOHGUI's rblink_actionPerformed, together with the address string
 * it was built with.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class SOHGUI_rblink_actionAdapter implements java.awt.event.ActionListener {
  SOHGUI adaptee;
  /**
   * Fixed per listener, so each listener reports its own address.
   */
  String ipaddr;
  
  SOHGUI_rblink_actionAdapter(SOHGUI adaptee, String ip)
  {
    this.adaptee = adaptee;
    this.ipaddr = ip;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.rblink_actionPerformed(e, ipaddr);
  }
}
