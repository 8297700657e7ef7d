package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A label beside (or, in the compact form, above) an input component: the common part of
 * LabeledTextField and LabeledChoiceField.
 */
abstract class LabeledField extends JPanel
{
  protected final JLabel _label = new JLabel();
  private JComponent _field;

  protected void build(String label, JComponent field, Dimension size, boolean labelAbove)
  {
    _field = field;
    setLayout(new BorderLayout());
    _label.setText(label == null ? "" : label);
    add(_label, labelAbove ? BorderLayout.NORTH : BorderLayout.WEST);
    add(field, BorderLayout.CENTER);
    if (size != null)
      setPreferredSize(size);
    setBorders(BorderFactory.createEmptyBorder(2, 2, 2, 2),
               labelAbove ? BorderFactory.createEmptyBorder(0, 0, 2, 0) : BorderFactory.createEmptyBorder(0, 0, 0, 5));
  }

  public JLabel getLabel()
  {
    return _label;
  }

  /** outer = border around the whole field, label = border around the label (gap to the input). */
  public void setBorders(Border outer, Border label)
  {
    setBorder(outer);
    _label.setBorder(label);
  }

  public void setToolTipText(String text)
  {
    super.setToolTipText(text);
    _label.setToolTipText(text);
    if (_field != null)
      _field.setToolTipText(text);
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    _label.setEnabled(enabled);
    if (_field != null)
      _field.setEnabled(enabled);
  }

  public void setFocusable(boolean focusable)
  {
    super.setFocusable(focusable);
    if (_field != null)
      _field.setFocusable(focusable);
  }
}
