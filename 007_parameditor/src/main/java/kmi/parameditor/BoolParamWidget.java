package kmi.parameditor;

import java.awt.Frame;

import javax.swing.JCheckBox;

import kmi.tools.Parameters;

/**
   A BoolParamWidget implements a ParamWidget that allows the
   user to modify a boolean value.

   It is rendered using a JCheckBox

   The supported configuration parameters are:

   <ul>
   <li> Name - The parameter name in the output file
   <li> Prompt - The prompt displayed in the widget
   <li> Help - The text displayed in the help area
   <li> Default - The default value
   </ul>
*/
public class BoolParamWidget extends ParamWidget {
  /**
     Empty method; the default constructor is used.
  */
  public void BoolParamWidget() {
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

    String defaultVal = parameterBlock.getValue("Default");
    // A value already stored under this key in the output parameters takes precedence over the
    // configured Default.
    defaultVal = outputParams.getValue(getKey(),defaultVal);
    setDefaultVal(defaultVal);

    // Boolean.valueOf is true only for "true" in any letter case, so a missing, empty or other
    // Default leaves the box unchecked.
    boolean b = Boolean.valueOf(defaultVal).booleanValue();
    setComponent(new JCheckBox("",b));
  }

  /**
     Returns the current value of the parameter.

     @return - The parameter currently edited by this widget.
  */
  public String getCurrentVal() {
    return ( ((JCheckBox)getComponent()).isSelected()?"true":"false" );
  }
}
