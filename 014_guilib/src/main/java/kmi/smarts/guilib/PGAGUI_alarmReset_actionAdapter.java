/*
 * Relays every action event it receives to alarmReset_actionPerformed of the PGAGUI it was built
 * with, passing the event unchanged.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class PGAGUI_alarmReset_actionAdapter implements java.awt.event.ActionListener
{
   PGAGUI adaptee;

   PGAGUI_alarmReset_actionAdapter(PGAGUI adaptee)
  {
      this.adaptee = adaptee;
  }

   public void actionPerformed(ActionEvent e)
  {
    adaptee.alarmReset_actionPerformed(e);
  }
}
