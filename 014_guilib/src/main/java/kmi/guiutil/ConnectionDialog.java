/*
 * Edits one module's connection settings. The constructor takes each of the five values from the
 * output parameters under prefix+key, then from the widget parameters, then from DEFAULTS. It
 * builds a Serial card (fields 0 to 2) and a TCP card (fields 3 and 4), and the type combo
 * switches between them. OK calls store, which writes the type and only the chosen card's fields,
 * then disposes the dialog; Cancel, from GUI.okCancelButtons, just disposes it.
 */
package kmi.guiutil;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.tools.Parameters;

/**
 * Edits how a module connects: ConnectionType "Serial" (PortName, BaudRate, PortParams such as
 * "8N1N" = data bits, parity, stop bits, H/N flow control) or "TCP" (Host, Port). OK writes the
 * values into the output parameters under keyPrefix + key; Cancel leaves them. Values not yet set
 * come from the widget's parameter block, then from the defaults below. Built here, shown by the
 * caller.
 */
public class ConnectionDialog extends JDialog
{
  private static final String SERIAL = "Serial";
  private static final String TCP = "TCP";
  /**
   * KEYS, DEFAULTS and _fields share indexes, and column and store rely on Serial being 0 to 2 and
   * TCP being 3 to 4.
   */
  private static final String[] KEYS = { "PortName", "BaudRate", "PortParams", "Host", "Port" };
  private static final String[] DEFAULTS = { "COM1", "9600", "8N1N", "127.0.0.1", "9000" };

  private final Parameters _out;
  private final String _prefix;
  private final LabeledChoiceField _type =
    new LabeledChoiceField("Connection Type", new String[] { SERIAL, TCP }, false, null);
  private final LabeledField[] _fields = new LabeledField[KEYS.length];

  public ConnectionDialog(Frame owner, String title, boolean modal, Parameters outputParams, String keyPrefix,
                          Parameters widgetParams)
  {
    super(owner, title, modal);
    _out = outputParams;
    _prefix = keyPrefix;
    String[] v = new String[KEYS.length];
    for (int i = 0; i < KEYS.length; i++)
      v[i] = _out.getValue(_prefix + KEYS[i], widgetParams.getValue(KEYS[i], DEFAULTS[i]));
    _fields[0] = new LabeledTextField("Port Name", v[0], true, null);
    _fields[1] = new LabeledChoiceField("Baud Rate",
                                        new String[] { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" },
                                        true, null);
    ((LabeledChoiceField)_fields[1]).getComboBox().setSelectedItem(v[1]);
    _fields[2] = new LabeledTextField("Port Params", v[2], true, null);
    _fields[3] = new LabeledTextField("Host", v[3], true, null);
    _fields[4] = new LabeledTextField("Port", v[4], true, null);

    final CardLayout cards = new CardLayout();
    final JPanel cardPane = new JPanel(cards);
    cardPane.add(column(0, 3), SERIAL);
    cardPane.add(column(3, 5), TCP);
    _type.getComboBox().addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Each card was added under the same string as its combo item, so the selected item names
        // the card to show.
        cards.show(cardPane, "" + _type.getComboBox().getSelectedItem());
      }
    });
    String type = _out.getValue(_prefix + "ConnectionType", widgetParams.getValue("ConnectionType", SERIAL));
    // Any value other than TCP (case ignored), such as "tcp" → TCP or "Modem" → Serial, selects
    // Serial. The listener is added first, so a change of selection here also switches the card.
    _type.getComboBox().setSelectedItem(TCP.equalsIgnoreCase(type) ? TCP : SERIAL);

    JPanel buttons = GUI.okCancelButtons(this, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        store();
        dispose();
      }
    });
    GUI.layoutDialog(this, _type, cardPane, buttons, owner);
  }

  private JPanel column(int from, int to)
  {
    JPanel p = new JPanel(new GridLayout(0, 1, 2, 2));
    for (int i = from; i < to; i++)
      p.add(_fields[i]);
    return p;
  }

  /** Writes the chosen type and its fields. */
  private void store()
  {
    String type = "" + _type.getComboBox().getSelectedItem();
    _out.setValue(_prefix + "ConnectionType", type);
    // The bounds match the column ranges, so fields on the hidden card are never written.
    int from = type.equals(SERIAL) ? 0 : 3;
    int to = type.equals(SERIAL) ? 3 : 5;
    for (int i = from; i < to; i++)
    {
      // Only the Baud Rate field is a choice field; the rest are read as text.
      String value = _fields[i] instanceof LabeledTextField ? ((LabeledTextField)_fields[i]).getText()
                     : "" + ((LabeledChoiceField)_fields[i]).getComboBox().getSelectedItem();
      _out.setValue(_prefix + KEYS[i], value.trim());
    }
  }
}
