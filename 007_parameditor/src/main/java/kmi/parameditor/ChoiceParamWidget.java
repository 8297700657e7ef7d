package kmi.parameditor;

import java.awt.Component;
import java.awt.Frame;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
   A ChoiceParamWidget implements a ParamWidget. It allows a
   value to be chosen from a set of choices.

   When Validate is 1, the default value is empty and the user
   has to pick one of the choices before the content is valid.

   It is rendered using a JComboBox

   The supported configuration parameters are:

   <ul>
   <li> Name - The parameter name in the output file
   <li> Prompt - The prompt displayed in the widget
   <li> Help - The text displayed in the help area
   <li> Default - The default value
   <li> Choices - The list of possible values
   <li> Validate - 1 if a choice must be selected
   </ul>
*/
public class ChoiceParamWidget extends ParamWidget {
  /** Hold the isValidContent()-requirement flag **/
  private boolean _require = false;

  /** Hold the default value **/
  private String _defaultVal = null;

  /** The isValidContent()-requirement invalid message **/
  private String _invalidMsg = null;

  /**
     Empty method; the default constructor is used.
  */
  public void ChoiceParamWidget() {
  }

  /**
     Initializes the parameter editor widget.

     @param parameterBlock - The configuration information for this widget.

     @param outputParams - Output parameters currently being edited.

     @param parentFrame - The parent frame.
  */
  public void init(Parameters parameterBlock,
		   Parameters outputParams,
		   Frame parentFrame) {
    setParentFrame(parentFrame);
    setKey(parameterBlock.getValue("Name"));
    setPrompt(parameterBlock.getValue("Prompt"));
    setHelp(parameterBlock.getValue("Help"));
    // Only a Validate value that reads as exactly 1 turns on the requirement; a missing Validate
    // is looked up as an empty string.
    if (Misc.atoi(parameterBlock.getValue("Validate","")) == 1) {
      _require = true;
      _invalidMsg = getPrompt() + "\n\nA choice must be selected for this parameter.";
    }
    _defaultVal = parameterBlock.getValue("Default","");
    // When a choice is required the Default is replaced by an empty string, so that isValidContent
    // can recognise that no real choice has been picked yet.
    if (_require) {
      _defaultVal = "";
    }
    // The stored or default value is added as the first item, which makes it the item initially
    // selected.
    String defaultVal = outputParams.getValue(getKey(),_defaultVal);
    JComboBox cc = new JComboBox();
    if (defaultVal != null) {
      setDefaultVal(defaultVal);
      cc.addItem(defaultVal);
    } else if (_defaultVal != null) {
      setDefaultVal(_defaultVal);
    }
    String choices = parameterBlock.getValue("Choices");
    if (choices != null) {
      // Choices may be separated by '|', '~' or ','; empty entries between two separators are
      // dropped.
      StringTokenizer st = new StringTokenizer(choices,"|~,");
      while (st.hasMoreTokens()) {
	String choice = st.nextToken();
	// The current value is skipped here so it is listed only once. For example, Choices "a|b,c"
	// with a stored "b" gives the items b, a, c.
	if (defaultVal != null) {
	  if (!choice.equals(defaultVal)) {
	    cc.addItem(choice);
	  }
	} else {
	  cc.addItem(choice);
	}
      }
    }
    setComponent(cc);
    // The combo box's first child also gets a focus listener, so focus landing there updates the
    // border and help text as well.
    listenToFocusChanges(cc.getComponent(0));
  }

  /**
     Returns the current value of the parameter.

     @return - The parameter currently edited by this widget.
  */
  public String getCurrentVal() {
    return (String)((JComboBox)getComponent()).getSelectedItem();
  }

  /**
     Returns true if the current value is Valid
     false otherwise.

     @param aObj - The parent component of the warning dialog.

     @return - boolean stating the validity of the current value
  */
  public boolean isValidContent(Component aObj) {
    if (!_require) {
      return true;
    }
    String value = getCurrentVal();
    // A selection equal to the empty default counts as no choice; the warning is shown over aObj
    // and the value is rejected.
    if (value.equals(_defaultVal)) {
      JOptionPane.showMessageDialog(aObj,_invalidMsg,"Warning",JOptionPane.WARNING_MESSAGE);
      return false;
    } else {
      return true;
    }
  }
}
