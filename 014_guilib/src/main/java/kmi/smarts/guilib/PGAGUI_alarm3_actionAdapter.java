/*
 * Relays every action event it receives to alarm3_actionPerformed of the PGAGUI it was built with,
 * passing the event unchanged.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class PGAGUI_alarm3_actionAdapter implements java.awt.event.ActionListener
{
   PGAGUI adaptee;

   PGAGUI_alarm3_actionAdapter(PGAGUI adaptee)
  {
      this.adaptee = adaptee;
  }

   public void actionPerformed(ActionEvent e)
  {
    adaptee.alarm3_actionPerformed(e);
  }
}
