/*
 * Hands the window-closing event to exitForm on the Q330TestGUI given at construction, so closing
 * the window runs that form's exit handling.
 */
package kmi.smarts.guilib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Q330TestGUIWindowAdapter extends WindowAdapter {
	private final Q330TestGUI gui;

	Q330TestGUIWindowAdapter(Q330TestGUI gui) {
		this.gui = gui;
	}

	public void windowClosing(WindowEvent e) {
		gui.exitForm(e);
	}
}
