package kmi.parameditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JTextField;

import kmi.tools.Parameters;

/**
* A ReadOnlyParamWidget
* 
* @see    ParamWidget
* @see    Parameters
*/
public class ReadOnlyParamWidget extends ParamWidget {
	// -------------------------------- data ------------------------------------
	static Font _textFont = new Font("Dialog", Font.PLAIN, 16);

	/** ***********************************************************************
	* Does nothing.  Instances are created with the implicit default
    * constructor and set up with <b>init</b>.
    */
    public void ReadOnlyParamWidget(){};

	/** ***********************************************************************
	* See {@link ParamWidget#init(Parameters, Parameters, Frame) ParamWidget.init}.  
	* JTextField is uneditable and is colored light gray to further indicate it
	* is read-only.
	*/
	public void init(Parameters params, Parameters values, Frame pFrame) {
		setParentFrame(pFrame);
		setKey(params.getValue("Name"));
		setPrompt(params.getValue("Prompt"));
		setHelp(params.getValue("Help"));
		String defltVal = params.getValue("Default");
		String currentVal = values.getValue(getKey(), defltVal);
		setDefaultVal(currentVal);
		JTextField textfield = new JTextField();
		textfield.setEditable(false);
		textfield.setFont(_textFont);
		textfield.setText(currentVal);
		textfield.setBackground(Color.lightGray);
		setComponent(textfield);
	}

	/** ***********************************************************************
	* See {@link ParamWidget#getCurrentVal ParamWidget.getCurrentVal}.
	*/
	public String getCurrentVal() {
		return ((JTextField)getComponent()).getText();
	}
	//------------------------- End of class def -------------------------------
}
