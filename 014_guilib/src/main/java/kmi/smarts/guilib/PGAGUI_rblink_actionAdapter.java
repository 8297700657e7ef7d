/*
 * Relays every action event to rblink_actionPerformed of the PGAGUI it was built with, adding the
 * address string given at construction.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;

class PGAGUI_rblink_actionAdapter implements java.awt.event.ActionListener
{
   PGAGUI adaptee;
   /**
    * Set only by the constructor and passed along with every event.
    */
   String ipaddr;

   PGAGUI_rblink_actionAdapter(PGAGUI adaptee, String ipaddress)
  {
      this.adaptee = adaptee;
      ipaddr = ipaddress;
  }

   public void actionPerformed(ActionEvent e)
  {
    adaptee.rblink_actionPerformed(e, ipaddr);
  }
}
