/*
 * Forwards the closing event of whatever window it is registered on to exitForm of the PGAGUI
 * given at construction.
 */
package kmi.smarts.guilib;

import java.awt.event.WindowEvent;

class PGAGUIWindowAdapter extends java.awt.event.WindowAdapter
{
  private final PGAGUI gui;

  PGAGUIWindowAdapter(PGAGUI gui) { this.gui = gui; }

  public void windowClosing(WindowEvent e)
   {
    gui.exitForm(e);
   }

}
