package kmi.guiutil;

import java.awt.Dimension;

import javax.swing.JComboBox;

/** A labelled combo box of choices; editable lets the user type a value of his own. */
public class LabeledChoiceField extends LabeledField
{
  private final JComboBox _combo = new JComboBox();

  public LabeledChoiceField()
  {
    this("", null, false, null);
  }

  public LabeledChoiceField(String label, String[] choices, boolean editable, Dimension size)
  {
    this(label, choices, editable, size, false);
  }

  /** labelAbove puts the label over the combo, for compact rows of fields. */
  public LabeledChoiceField(String label, String[] choices, boolean editable, Dimension size, boolean labelAbove)
  {
    if (choices != null)
      for (int i = 0; i < choices.length; i++)
        _combo.addItem(choices[i]);
    _combo.setEditable(editable);
    build(label, _combo, size, labelAbove);
  }

  public JComboBox getComboBox()
  {
    return _combo;
  }
}
