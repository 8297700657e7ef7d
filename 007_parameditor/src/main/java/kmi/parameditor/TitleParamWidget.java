package kmi.parameditor;

import java.awt.Color;
import java.awt.Frame;

import kmi.tools.Parameters;

/**
* A TitleParamWidget
* 
* @see    ParamWidget
* @see    Parameters
*/
public class TitleParamWidget extends ParamWidget {

	/** ***********************************************************************
	* Does nothing.  Instances are created with the implicit default
    * constructor and set up with <b>init</b>.
    */
    public void TitleParamWidget(){};

	/** ***********************************************************************
	* See {@link ParamWidget#init(Parameters, Parameters, Frame) ParamWidget.init}.
	* No UI widget has to be created, as a title will be created in the place
	* of a widget.
	*/
	public void init(Parameters params, Parameters values, Frame pFrame) {
		setParentFrame(pFrame);
		setPrompt(params.getValue("Prompt"));
		setComponent(null);
          getLabel().setForeground(Color.white);
          getLabel().setBackground(new Color(32,64,180));
	}

	/** ***********************************************************************
	* See {@link ParamWidget#getCurrentVal ParamWidget.getCurrentVal}.
	*/
	public String getCurrentVal() {
		return null;
	}

	//------------------------- End of class def -------------------------------
}
