/*
 * Provides a single-line text field for a parameter, optionally with content rules. init fills the
 * field from the stored value, falling back to "Default". It parses an optional "Validate" entry
 * into length limits, a numeric range, a decimal-place limit, a case-conversion code and a warning
 * message. isValidContent first applies any case conversion, then calls validCheck. On failure it
 * warns the user and puts back the value init loaded. A null _invalidMsg marks "no rules", so
 * validCheck accepts any text.
 */
package kmi.parameditor;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import kmi.tools.Parameters;

/**
* A StringParamWidget
* 
* @see    ParamWidget
* @see    Parameters
*/
public class StringParamWidget extends ParamWidget {
	// -------------------------------- data ------------------------------------
	static Font _textFont = new Font("Dialog", Font.PLAIN, 14);
    boolean _upperCaseConv = false;
    boolean _lowerCaseConv = false;
    int _minLen = 0;
    int _maxLen = 0;
    float _minVal = 0.0f;
    float _maxVal = 0.0f;
    /**
     * Maximum digits after the decimal point for numeric input. At 0 or below, no decimal point is
     * allowed at all.
     */
    int _maxMantissa = 0;
	/**
	 * Non-null only when "Validate" parsed fully; its null state switches all checks off.
	 */
	String _invalidMsg = null;

	/** ***********************************************************************
	* Does nothing.  Instances are created with the implicit default
    * constructor and set up with <b>init</b>.
    */
    public void StringParamWidget(){};

	/** ***********************************************************************
	* See {@link ParamWidget#init(Parameters, Parameters, Frame) ParamWidget.init}
	*/
	public void init(Parameters params, Parameters values, Frame pFrame) {
		setParentFrame(pFrame);
		setKey(params.getValue("Name"));
		setPrompt(params.getValue("Prompt"));
		setHelp(params.getValue("Help"));
		String defltVal = params.getValue("Default");
		String currentVal = values.getValue(getKey(), defltVal);
		setDefaultVal(currentVal);
        // define validation criteria
        String buf = params.getValue("Validate");		
		JTextField textfield = new JTextField();
		textfield.setFont(_textFont);
		textfield.setText(currentVal);
		setComponent(textfield);
        if (buf != null) {
            try {
            // The format is minLen, maxLen, minVal, maxVal, maxDecimals, then an optional case
            // code, separated by commas or spaces. For example, "1 5 0 100 2" gives lengths 1 to
            // 5, range 0 to 100 and 2 decimals. A missing or non-numeric field throws and is
            // handled by the catch below.
            StringTokenizer st = new StringTokenizer(buf, ", ");
            _minLen = Integer.parseInt(st.nextToken());
            _maxLen = Integer.parseInt(st.nextToken());
            _minVal = new Float(st.nextToken()).floatValue();
            _maxVal = new Float(st.nextToken()).floatValue();
            _maxMantissa = Integer.parseInt(st.nextToken());
			_invalidMsg = getPrompt() + "\n\n" + "Invalid entry.\n\n";
			_invalidMsg += "The parameter must conform to the following criteria:\n";
            // A numeric type is recognised only when minVal is strictly less than maxVal. With
            // zero allowed decimals the range is shown as integers, for example 0.0 - 100.0 is
            // shown as 0 - 100.
            if (_minVal < _maxVal) {
                if (_maxMantissa > 0) {
					_invalidMsg += "Type:  Numeric" + "\nRange:  " +
                        _minVal + " - " + _maxVal + "\nDecimal Places:  " +
						_maxMantissa + "\nLength:  " + _minLen + " - " + _maxLen +
						" characters.";
				} else {
					_invalidMsg += "Type:  Numeric" + "\nRange:  " +
                        (int)_minVal + " - " + (int)_maxVal + "\nDecimal Places:  " +
						_maxMantissa + "\nLength:  " + _minLen + " - " + _maxLen +
						" characters.";
				}
            } else {
                _invalidMsg += "Type:  Alpha-Numeric" + "\nLength:  " + _minLen + " - " +
                     _maxLen + " characters.";
            }
            // The sixth field is optional; without it no case conversion is set up.
            buf = st.hasMoreTokens() ? st.nextToken() : null;
            if (buf != null) {
                switch (Integer.parseInt(buf)) {
                    // Code 1 sets both flags, but isValidContent tests the uppercase flag first,
                    // so the text ends up uppercase.
                    case 1:  //make uppercase conversion
                        _upperCaseConv = true;
                        _lowerCaseConv = true;
                        break;
                    case 2:  //make lower case conversion
                        _lowerCaseConv = true;
                        break;
                    default: //do nothing
                }
            }
            } catch(Exception e) {
                // Any parse failure resets every limit and clears _invalidMsg, which disables
                // validation for this widget.
                e.printStackTrace();
                _minLen = 0;
                _maxLen = 0;
                _minVal = 0.0f;
                _maxVal = 0.0f;
                _maxMantissa = 0;
                _invalidMsg = null;
            }
        }
	}

	/** ***********************************************************************
	* See {@link ParamWidget#getCurrentVal ParamWidget.getCurrentVal}.
	*/
	public String getCurrentVal() {
		return ((JTextField)getComponent()).getText();
	}

	/** ***********************************************************************
	* See {@link ParamWidget#isValidContent ParamWidget.isValidContent}.
	*/
	public boolean isValidContent(Component pFrame) {
        // Conversion is written back into the field before checking, so the stored and validated
        // text is the converted one.
        if (_upperCaseConv) {
            ((JTextField)getComponent()).setText(getCurrentVal().toUpperCase());
        } else if (_lowerCaseConv) {
            ((JTextField)getComponent()).setText(getCurrentVal().toLowerCase());
        }

        if (!validCheck()) {
            JTextField textfield = (JTextField)getComponent();
			// After the warning, the field reverts to the value loaded in init (stored value or
			// Default), not to a blank.
			JOptionPane.showMessageDialog(pFrame, _invalidMsg, "Warning", JOptionPane.WARNING_MESSAGE);
			textfield.setText(getDefaultVal());
			return false;
		} else {
			return true;
        }
	}

	/** ***********************************************************************
	* Internal method.  Checks if text input conforms to the specified content
    * rules.
	*/
    private boolean validCheck() {
		String val = getCurrentVal();

        // No rules were parsed, so any text passes, including an empty string.
        if (_invalidMsg == null) return true;
        if (val.length() < _minLen) return false;
        if (val.length() > _maxLen) return false;

        // The numeric checks run only for a numeric type; alpha-numeric rules stop after the
        // length tests. Text that Float cannot parse fails here.
        if (_minVal < _maxVal) {
            float f;          
            try {
                f = new Float(val).floatValue();
                if (f < _minVal) return false;
                if (f > _maxVal) return false;
            } catch(Exception e) {
                return false;
            }
            // For example, with rules "1,5,0,100,2", "12.3" has length 4, value 12.3 and 1 decimal
            // digit, so it passes. "12.345" fails earlier on length 6. With 0 allowed decimals,
            // "12." fails because its mantissa length is 0, not -1.
            int mLen = mantissaLen(val);
            if (_maxMantissa > 0) {
                if (mLen > _maxMantissa) return false;
            } else {
                if (mLen != -1)  return false;
            }
         }
        return true;
    }

	/** ***********************************************************************
	* Internal method.  Calculates the number of digits to the right of the
    * decimal point.
	*/
    private int mantissaLen(String val) {
        int idx = val.indexOf('.');
        if (idx == -1) return -1;
        // Counts the characters after the first '.'. For example, "3.14" gives 4 - (1 + 1) = 2,
        // and a trailing dot gives 0.
        return (val.length() - (idx +1));
    }
	//------------------------- End of class def -------------------------------
}
