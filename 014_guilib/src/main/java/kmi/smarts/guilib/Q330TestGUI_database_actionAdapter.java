/*
 * Sends each action event it hears straight to database_actionPerformed on the Q330TestGUI given
 * to its constructor; it keeps no other state.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Database action adapter.
 */
class Q330TestGUI_database_actionAdapter implements ActionListener {
	Q330TestGUI adaptee;

	Q330TestGUI_database_actionAdapter(Q330TestGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.database_actionPerformed(e);
	}
}
