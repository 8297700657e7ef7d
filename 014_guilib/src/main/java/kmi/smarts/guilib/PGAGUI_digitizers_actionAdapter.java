/*
 * Relays every action event it receives to digitizers_actionPerformed of the PGAGUI it was built
 * with, passing the event unchanged.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class PGAGUI_digitizers_actionAdapter implements java.awt.event.ActionListener
{
   PGAGUI adaptee;

   PGAGUI_digitizers_actionAdapter(PGAGUI adaptee)
  {
      this.adaptee = adaptee;
  }

   public void actionPerformed(ActionEvent e)
  {
    adaptee.digitizers_actionPerformed(e);
  }
}
