package kmi.parameditor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import kmi.guiutil.ConnectionDialog;
import kmi.tools.Language;
import kmi.tools.Parameters;

/**
   A ConnectionParamWidget implements a ParamWidget. It allows
   the user to edit the connection parameters in a ConnectionDialog.

   It is rendered using a JButton

   The supported configuration parameters are:

   <ul>
   <li> Name - The parameter name in the output file
   <li> Prompt - The prompt displayed in the widget
   <li> Help - The help displayed in the help area
	       when this widget retains focus.
   </ul>
*/
public class ConnectionParamWidget extends ParamWidget {
  /** Holds button **/
  private JButton _button = null;

  /** Holds output params **/
  private Parameters _outputParams = null;

  /** Holds parameter ed params **/
  private Parameters _pedParams = null;

  /**
     Empty method; the default constructor is used.
  */
  public void ConnectionParamWidget() {
  }

  /**
     Initializes the parameter editor widget.

     @param parameterBlock - The configuration information for
		   this widget.

     @param outputParams - Output parameters currently being edited.

     @param parentFrame - The parent frame.
  */
  public void init(Parameters parameterBlock,
		   Parameters outputParams,
		   Frame parentFrame) {
    setParentFrame(parentFrame);
    _pedParams = parameterBlock;
    _outputParams = outputParams;
    setKey(parameterBlock.getValue("Name"));
    setPrompt(parameterBlock.getValue("Prompt"));
    setHelp(parameterBlock.getValue("Help"));

    _button = new JButton();
    // The button label is the stored ConnectionType, or "Edit" when none is stored.
    _button.setText(_outputParams.getValue("ConnectionType","Edit"));
    _button.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent aEvent) {
	  button_actionPerformed(aEvent);
	}
      }
    );
    setComponent(_button);
  }

  /**
     Returns the current value of the parameter.

     @return - The parameter currently edited by this widget.
  */
  public String getCurrentVal() {
    // The widget keeps no value of its own; if a Name is configured, ParamEditor stores this empty
    // string under it.
    return "";
  }

  /**
     Edit the button.

     @param event - Ignored.
  */
  private void button_actionPerformed(ActionEvent event) {
    ConnectionDialog cd = new ConnectionDialog(getParentFrame(),
				Language.translate("Connection Parameters"),
				true,_outputParams,"",_pedParams);
    // The dialog gets the same output parameters and the parameter block this widget was built
    // from.
    cd.show();
    // The label is read again after show() returns, so a changed ConnectionType shows on the
    // button.
    _button.setText(_outputParams.getValue("ConnectionType","Edit"));
  }
}
