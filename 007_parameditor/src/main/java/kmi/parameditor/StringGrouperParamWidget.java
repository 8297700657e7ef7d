/*
 * Builds a widget whose component is an "Edit" button that opens a StringMapperDialog, instead of
 * showing a value inline. init records the key, prompt, help and the values Parameters, then
 * parses the "Tags", "Labels" and "Choices" definition entries into three arrays. The click
 * handler reads those arrays, so init must run before the button can be pressed. getCurrentVal
 * always returns an empty string, so nothing typed into this widget itself is reported as a value.
 */
package kmi.parameditor;

import java.awt.Frame;
import java.util.StringTokenizer;

import javax.swing.JButton;

import kmi.guiutil.StringMapperDialog;
import kmi.tools.Parameters;

/**
* A StringGrouperParamWidget
* 
* @see    ParamWidget
* @see    Parameters
*/
public class StringGrouperParamWidget extends ParamWidget {
	// -------------------------------- data ------------------------------------
	private JButton _button = null;
	private String[] _choiceList = null;
    private String[] _tagList = null;
    private String[] _labelList = null;
    /**
     * Holds the values Parameters given to init, not the definition params; this is the object
     * handed to the dialog on each click.
     */
    private Parameters _params = null;

	/** ***********************************************************************
	* Does nothing.  Instances are created with the implicit default
    * constructor and set up with <b>init</b>.
    */
    public void StringGrouperParamWidget(){}


	/** ***********************************************************************
	* See {@link ParamWidget#init(Parameters, Parameters, Frame) ParamWidget.init}
	*/
	public void init(Parameters params, Parameters values, Frame pFrame) {
		setParentFrame(pFrame);
        setKey(params.getValue("Name"));
        setPrompt(params.getValue("Prompt"));
        setHelp(params.getValue("Help"));
        // Keep a reference to values so the dialog can be given the same Parameters object later.
        _params = values;
		_button = new JButton();
		_button.setText("Edit");
		_button.addActionListener(
            new java.awt.event.ActionListener() {
	            public void actionPerformed(java.awt.event.ActionEvent e) {
                    button_actionPerformed(e);
			    }
			}
        );
		// The button, not a text field, is the widget's component, which is why getCurrentVal
		// cannot read text from it.
		setComponent(_button);

		String buf = params.getValue("Tags");
        if (buf == null) buf = "";            
        // Any run of '|', '~' or ',' separates entries and empty entries are dropped. For example,
        // "a|b,,c" yields 3 tokens a, b, c. A missing "Tags" entry gives empty arrays.
        StringTokenizer st = new StringTokenizer(buf, "|~,");

		int mapSize = st.countTokens();
        _tagList = new String[mapSize];
        _labelList = new String[mapSize];
        for (int i=0; i < mapSize; ++i) {	            
            _tagList[i] = st.nextToken();
            _labelList[i] = _tagList[i];
        }

        // Labels default to the tag text itself. A "Labels" entry replaces the whole array, so its
        // length follows the label count even if that differs from the tag count.
        buf = params.getValue("Labels");
        if (buf == null) {
            buf = "";
        } else {           
            st = new StringTokenizer(buf, "|~,");
            mapSize = st.countTokens();
            _labelList = new String[mapSize];
            for (int i=0; i < mapSize; ++i) {	            
                _labelList[i] = st.nextToken();
            }
        }

        buf = params.getValue("Choices");
        if (buf == null) {
            buf = "";
        }
        // An absent "Choices" entry tokenizes "" and leaves a zero-length array rather than null.
        st = new StringTokenizer(buf, "|~,");
        int choiceSize = st.countTokens();
        _choiceList = new String[choiceSize];
            for (int i=0; i < choiceSize; ++i) {	            
                _choiceList[i] = st.nextToken();
            }
	}

	/** ***********************************************************************
	* See {@link ParamWidget#getCurrentVal ParamWidget.getCurrentVal}.
	*/
	public String getCurrentVal() {
		// The widget holds no editable value of its own, so the empty string is returned
		// regardless of any dialog use.
		return "";
	}

	/** ***********************************************************************
	* Handles JButton click event and open a StringMapperDialog.
	*/
    private void button_actionPerformed(java.awt.event.ActionEvent e) {
        // A new dialog is built on every click from the arrays parsed in init. The literal
        // arguments here ("", "none", false, true, true) are the only difference from
        // StringMapperParamWidget.
        new StringMapperDialog(getParentFrame(),
                                                getPrompt(),
                                                _params, _tagList, _labelList, _choiceList,
                                                "",
                                                "none",
                                                false, true, true);
    }

	//------------------------- End of class def -------------------------------
}
