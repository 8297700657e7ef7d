package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays each action event, without change, to jtestA_actionPerformed on the Q330TestGUI supplied
 * through its constructor argument.
 */
class Q330TestGUI_jtestA_actionAdapter implements ActionListener {
	Q330TestGUI adaptee;

	Q330TestGUI_jtestA_actionAdapter(Q330TestGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jtestA_actionPerformed(e);
	}
}
