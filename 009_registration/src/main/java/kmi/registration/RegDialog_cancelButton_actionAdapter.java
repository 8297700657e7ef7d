/*
 * Forwards action events from the registration dialog's Cancel button to the dialog's cancel
 * handler, which disposes it.
 */
package kmi.registration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RegDialog_cancelButton_actionAdapter
    implements ActionListener
{
    private RegDialog adaptee;
    RegDialog_cancelButton_actionAdapter(RegDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelButton_actionPerformed(e);
    }
}
