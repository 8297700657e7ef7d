package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands every action event it receives directly to lbbexport_actionPerformed on the Q330TestGUI
 * kept from its constructor.
 */
class Q330TestGUI_lbbexport_actionAdapter implements ActionListener {
	Q330TestGUI adaptee;

	Q330TestGUI_lbbexport_actionAdapter(Q330TestGUI adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.lbbexport_actionPerformed(e);
	}
}
