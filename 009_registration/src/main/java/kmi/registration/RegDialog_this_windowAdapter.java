/*
 * Relays window-closing to the dialog's handler, so closing the window disposes it and leaves it
 * cancelled.
 */
package kmi.registration;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class RegDialog_this_windowAdapter
    extends WindowAdapter {
private RegDialog adaptee;

    RegDialog_this_windowAdapter(RegDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void windowClosing(WindowEvent e) {
        adaptee.this_windowClosing(e);
    }
}
