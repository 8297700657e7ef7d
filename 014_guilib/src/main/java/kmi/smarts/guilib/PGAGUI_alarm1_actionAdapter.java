/*
 * Relays every action event it receives to alarm1_actionPerformed of the PGAGUI it was built with,
 * passing the event unchanged.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class PGAGUI_alarm1_actionAdapter implements java.awt.event.ActionListener
{
   PGAGUI adaptee;

   PGAGUI_alarm1_actionAdapter(PGAGUI adaptee)
  {
      this.adaptee = adaptee;
  }

   public void actionPerformed(ActionEvent e)
  {
    adaptee.alarm1_actionPerformed(e);
  }
}
