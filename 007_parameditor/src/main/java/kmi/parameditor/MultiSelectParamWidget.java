package kmi.parameditor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;

import kmi.guiutil.MultiSelectDialog;
import kmi.tools.Parameters;

/**
   A MultiSelectParamWidget implements a ParamWidget. It allows
   multiple values to be chosen from a set of choices.

   The Validate parameter sets the minimum and maximum number
   of values that must be selected. Leaving out the Validate
   parameter allows zero to one hundred values with duplicates. If a
   Validate parameter is used, it must include three fields: minCount,maxCount,allowDups. Some examples are:

   <ul>
   <li> 1,3,true -	Allows duplicates, requires at least
			one value, but no more than three.

   <li> 2,5,false -	Does not allow duplicates, requires
			at least two values, but no more than five.

   <li> 0,100,true -	Allows duplicates, requires no values
			or up to one hundred.
   </ul>

   It is rendered using a JButton, with a MultiSelectDialog that
   contains a list of values.

   The supported configuration parameters are:

   <ul>
   <li> Name - The parameter name in the output file
   <li> Prompt - The prompt displayed in the widget
   <li> Help - The text displayed in the help area
   <li> Default - The default value
   <li> Choices - The list of possible values
   <li> Validate - minCount,maxCount,allowDups
   </ul>
*/
public class MultiSelectParamWidget extends ParamWidget {
  /** Holds the widget **/
  private JButton _button = null;

  /** Holds the all current selected values **/
  private String _currentVal = null;

  /** The list of values to choose from **/
  private String[] _choiceList = null;

  /** Allow duplicate selections **/
  private boolean _allowDups = true;

  /** The maximum number of selections **/
  private int _maxSelections = 100;

  /** The minimum number of selections **/
  private int _minSelections = 0;

  /**
     Empty method; the default constructor is used.
  */
  public void MultiSelectParamWidget() {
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

    String defaultVal = parameterBlock.getValue("Default","");
    // A value already stored under the key wins over Default; a missing Default is looked up as an
    // empty string.
    defaultVal = outputParams.getValue(getKey(),defaultVal);
    setDefaultVal(defaultVal);

    _button = new JButton();
    _button.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent aEvent) {
	  button_actionPerformed(aEvent);
	}
      }
    );
    // This must come after the button is created, because setCurrentVal sets the button text.
    setCurrentVal(defaultVal);
    setComponent(_button);

    String choices = parameterBlock.getValue("Choices");
    if (choices==null) {
      // Without Choices, the tokens of the current value become the list. For example, "x,y" gives
      // the choices x and y.
      choices = getDefaultVal();
    }
    if (choices != null) {
      StringTokenizer st = new StringTokenizer(choices,"|~,");
      int size = st.countTokens();
      _choiceList = new String[size];
      for (int i=0;i<size;i++) {
	_choiceList[i] = st.nextToken();
      }
    } else {
      // A single empty entry is used when there is nothing at all to choose from.
      _choiceList = new String[1];
      _choiceList[0] = "";
    }
    String validation = parameterBlock.getValue("Validate");
    if (validation != null) {
      // Validate fields may be separated by commas or spaces and are read as minimum, maximum,
      // allowDups. For example, "2 5 false" gives at least 2, at most 5, with no duplicates.
      StringTokenizer st = new StringTokenizer(validation,", ");
      _minSelections = Integer.parseInt(st.nextToken());
      _maxSelections = Integer.parseInt(st.nextToken());
      // new Boolean is true only for "true" in any letter case; any other text disallows
      // duplicates.
      _allowDups = (new Boolean(st.nextToken())).booleanValue();
    }
  }

  /**
     Returns the current value of the parameter.

     @return - The parameter currently edited by this widget.
  */
  public String getCurrentVal() {
    return _currentVal;
  }

  /**
     Update the current value of the parameter.

     @param val - The new value for this parameter.
  */
  public void setCurrentVal(String val) {
    _currentVal = val;
    String butt = _currentVal;
    // Values longer than 25 characters are cut to their first 24 plus "...". For example, a
    // 30-character value shows as 27 characters; an empty value shows as "...".
    if (_currentVal.length()>25) {
      butt = _currentVal.substring(0,24)+"...";
    } else if (_currentVal.length()<1) {
      butt = "...";
    }
    _button.setText(butt);
  }

  /**
     Edit the button.

     @param event - Ignored.
  */
  private void button_actionPerformed(ActionEvent event) {
    MultiSelectDialog msd = new MultiSelectDialog(getParentFrame(),getPrompt(),_choiceList, _currentVal, _minSelections, _maxSelections, _allowDups);
    String selections = msd.getSelections();
    // A null result from the dialog leaves the current value and the label unchanged.
    if (selections != null) {
      setCurrentVal(selections);
    }
  }
}
