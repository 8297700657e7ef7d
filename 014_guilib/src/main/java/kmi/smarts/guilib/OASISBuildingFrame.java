/*
 * Holds the large-font copy of the OASIS status display in its own window. The frame builds the
 * components, and the accessors hand them to whoever keeps them current. The status colour is only
 * stored here; nothing in this class paints with it. Closing disposes the window, which fires
 * windowClosed for any listener the owner registered.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import kmi.guiutil.LabeledTextField;

/**
 *  The large building status display of OASISGUI: one block of the system status colour
 *  (data flow or trigger level) over the last data time, event count and last event.
 *  OASISStatusUpdateWorker keeps it current while it is open.
 */
class OASISBuildingFrame extends JFrame
{
  /**
   * A non-editable grey block that fills the centre of the window; callers reach it through
   * systemActivity().
   */
  private final JTextArea _systemActivity = new JTextArea();
  private final LabeledTextField _lastDataTime = new LabeledTextField("Last Data Time", "None", false, null, true);
  private final LabeledTextField _eventCount = new LabeledTextField("Event Count", "0", false, null, true);
  private final LabeledTextField _lastEvent = new LabeledTextField("Last Event", "None", false, null, true);
  /**
   * Null until the first setStatusColor.
   */
  private Color _statusColor = null;

  OASISBuildingFrame(String title)
  {
    super(title);
    Font big = new Font("Dialog", Font.BOLD, 28);
    _systemActivity.setEditable(false);
    _systemActivity.setBackground(Color.gray);
    JPanel fields = new JPanel(new GridLayout(1, 3));
    LabeledTextField[] all = {_lastDataTime, _eventCount, _lastEvent};
    for (int i = 0; i < all.length; i++)
    {
      all[i].getTextField().setFont(big);
      // Labels use the same bold font at 18 points, smaller than the 28-point values.
      all[i].getLabel().setFont(big.deriveFont(18f));
      fields.add(all[i]);
    }
    getContentPane().add(_systemActivity, BorderLayout.CENTER);
    getContentPane().add(fields, BorderLayout.SOUTH);
    setSize(900, 600);
    // Disposing rather than hiding lets the owner drop its reference on windowClosed and build a
    // new frame next time.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  Color statusColor()
  {
    return _statusColor;
  }

  void setStatusColor(Color c)
  {
    _statusColor = c;
  }

  JTextComponent systemActivity()
  {
    return _systemActivity;
  }

  LabeledTextField lastDataTime()
  {
    return _lastDataTime;
  }

  LabeledTextField eventCount()
  {
    return _eventCount;
  }

  LabeledTextField lastEvent()
  {
    return _lastEvent;
  }
}
