package kmi.smarts.guilib;

import java.awt.event.WindowEvent;

/** WindowAdapter for the SOHGUI window */
class SOHGUIWindowAdapter extends java.awt.event.WindowAdapter
{
  /** Parent class */
  private final SOHGUI gui;
  
  /** Constructor sets parent */
  SOHGUIWindowAdapter(SOHGUI g)
  {
    gui = g;
  }
  /**
   * Closing the window hands the event to exitForm of the owning SOHGUI.
   */
  public void windowClosing(WindowEvent e)
  {
    gui.exitForm(e);
  }
}
