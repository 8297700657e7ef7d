package kmi.guiutil;

import java.awt.Dimension;

import javax.swing.JTextField;

/** A labelled text field; read-only when not editable. */
public class LabeledTextField extends LabeledField
{
  private final JTextField _text = new JTextField();

  public LabeledTextField()
  {
    this("", "", true, null);
  }

  public LabeledTextField(String label, String text, boolean editable, Dimension size)
  {
    this(label, text, editable, size, false);
  }

  /** labelAbove puts the label over the field, for compact rows of fields. */
  public LabeledTextField(String label, String text, boolean editable, Dimension size, boolean labelAbove)
  {
    _text.setText(text);
    _text.setEditable(editable);
    build(label, _text, size, labelAbove);
  }

  public String getText()
  {
    return _text.getText();
  }

  public void setText(String text)
  {
    _text.setText(text);
  }

  public JTextField getTextField()
  {
    return _text;
  }
}
