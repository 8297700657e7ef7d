/*
 * Relays OK button clicks to the dialog's handler, which checks the fields, stores them and closes
 * the dialog.
 */
package kmi.registration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RegDialog_okButton_actionAdapter
    implements ActionListener {
private RegDialog adaptee;

    RegDialog_okButton_actionAdapter(RegDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.okButton_actionPerformed(e);
    }
}
