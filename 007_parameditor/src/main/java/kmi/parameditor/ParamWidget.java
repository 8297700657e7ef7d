package kmi.parameditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import kmi.tools.Callback;
import kmi.tools.Language;
import kmi.tools.Parameters;

/**
   The abstract base class of all widgets shown by the ParamEditor.
*/
public abstract class ParamWidget extends JPanel {
  static final String _blank = "";

  /** Layout objects shared by all widgets. **/
  static GridBagConstraints _constraints1 =
  	new GridBagConstraints(0,0,1,1,1.0,1.0,
			       GridBagConstraints.WEST,
			       GridBagConstraints.HORIZONTAL,
			       new Insets(1,1,1,1), 0, 0);
  /**
   * The label column has weight 1 and the component column weight 3, so extra width is split 1:3.
   */
  static GridBagConstraints _constraints2 = 
  	new GridBagConstraints(1,0,1,1,3.0,1.0,
			       GridBagConstraints.WEST,
			       GridBagConstraints.HORIZONTAL,
			       new Insets(1,1,1,1), 0, 0);
  /**
   * One layout instance serves every widget; GridBagLayout keeps a copy of the constraints for
   * each component.
   */
  static GridBagLayout _layout1 = new GridBagLayout();
  static GridLayout _layout2 = new GridLayout(0,1,0,0);

  /** These are the border displayed when retaining focus and otherwise. **/
  static LineBorder _focusBorder = new LineBorder(((Color)LookAndFeel.getDesktopPropertyValue("win.item.highlightColor",new Color(255,255,64))).brighter(),2);
  /**
   * The focus border uses the desktop highlight colour, brightened, with pale yellow (255,255,64)
   * when that colour is unavailable.
   */
  static LineBorder _normalBorder = new LineBorder(Color.gray,2);

  /**
   * The label is preferred 220 pixels wide and the component 240, both 23 high.
   */
  static Dimension _dim1 = new Dimension(220,23);
  static Dimension _dim2 = new Dimension(240,23);

  /** Callback for when this widget retains focus. **/
  Callback _focusGainedCallback = null;

  /** To display focus.**/
  FocusChangeListener _focusChangeListener = new FocusChangeListener(this);

  /** Cache the component **/
  JComponent _comp = null;

  /** The prompt label. **/
  JLabel _label = new JLabel();

  /** To display focus of panel.**/
  MouseClickListener _mouseClickListener = new MouseClickListener(this);

  /** Default value **/
  String _defaultVal = "";

  /** parameters help line **/
  String _help = "";

  /** parameters key **/
  String _key = "";

  /** parameters prompt **/
  String _prompt = "";

  /** parent frame if any. **/
  Frame _parent = null;

  /**
     Initializes a parameter editor widget.

     @param parameterBlock - The configuration information for this widget.

     @param outputParams - Output parameters currently being edited.

     @param parentFrame - The parent frame.
  */
  public abstract void init(Parameters parameterBlock,
			    Parameters outputParams,
			    Frame parentFrame);

  /**
     Cache the parent frame.

     @param parentFrame - The parent frame
  */
  public void setParentFrame(Frame parentFrame) {
    _parent = parentFrame;
  }

  /**
     Return the parent frame.

     @return - The parent frame
  */
  public Frame getParentFrame() {
    return _parent;
  }

  /**
     Sets the component for the widget, such as a JCheckBox,
     JComboBox or JButton. With no component only the prompt
     is displayed.

     @param comp - This widgets JComponent
  */
  public void setComponent(JComponent comp) {
    _comp = comp;
    setBorder(_normalBorder);
    _label.setOpaque(true);
    if (_comp != null) {
      setLayout(_layout1);

      // Prompt first
      _label.setHorizontalAlignment(SwingConstants.LEFT);
      // The leading space keeps the prompt text off the border.
      _label.setText(" " + _prompt);
      _label.setPreferredSize(_dim1);
      _comp.setPreferredSize(_dim2);

      _layout1.setConstraints(_label, _constraints1);
      add(_label);

      // Component second.
      _layout1.setConstraints(_comp, _constraints2);
      // A press anywhere on the panel, including the label, moves focus to the component.
      add(_comp);
      //
      // Listen to focus changes of the component.
      _comp.addFocusListener(_focusChangeListener);

      // To select / highlight panel on mouse click.
      addMouseListener(_mouseClickListener);
    } else {
      // Without a component the prompt is centred across the whole row.
      setLayout(_layout2);
      _label.setHorizontalAlignment(SwingConstants.CENTER);
      _label.setText(_prompt);
      add(_label);
    }
  }

  /**
     Listen to a component for focus changes.

     @param comp - This widgets component to listen to.
  */
  public void listenToFocusChanges(Component comp) {
    if (comp != null) {
      comp.addFocusListener(_focusChangeListener);
    }
  }

  /**
     Cache the focus gained callback.

     @param callback - Called with the help text when this widget
		retains focus.
  */
  public void setFocusGainedCallback(Callback callback) {
    _focusGainedCallback = callback;
  }

  /**
      Returns the label component.

      @return - The label component.
  */
  public JLabel getLabel() {
    return _label;
  }

  /**
      Returns the component.

      @return - The panel's component
  */
  public JComponent getComponent() {
    return _comp;
  }

  /**
      Returns this value's key.

      @return - The value's key.
  */
  public String getKey() {
    return _key;
  }

  /**
      Returns this value's prompt, if any.

      @return - The value's prompt.
  */
  public String getPrompt() {
    return _prompt;
  }

  /**
      Returns the default value.

      @return - The default value.
  */
  public String getDefaultVal() {
    return _defaultVal;
  }

  /**
     Returns the help string.

     @return - The help string.
  */
  public String getHelp() {
    return _help;
  }

  /**
      Returns true if the component's value is valid.
      Subclasses may override this method to verify the value.

      @param obj - The component to display a warning dialog for.

      @return - true
  */
  public boolean isValidContent(Component obj) {
    return true;
  }

  /**
      Returns the component's current value.

      @return - The component's current value.
  */
  public abstract String getCurrentVal();

  /**
      Sets the component's key.

      @param key - The key.
  */
  protected void setKey(String key) {
    _key = key;
  }

  /**
      Sets the component's label.

      @param prompt - The prompt.
  */
  protected void setPrompt(String prompt) {
    // The prompt is translated; the key is stored as given.
    _prompt = Language.translate(prompt);
  }

  /**
      Sets the component's default value.

      @param defaultVal - The default value.
  */
  protected void setDefaultVal(String defaultVal) {
    _defaultVal = defaultVal;
  }

  /**
      Sets the component's item help string, turning each
      backslash-n sequence into a line break.

      @param help - The values help string.
  */
  protected void setHelp(String help) {
    if (help == null) {
      // A missing help text becomes an empty string.
      _help = "";
      return;
    }
    StringBuffer sb =  new StringBuffer(Language.translate(help));
    int i = sb.length();
    // Each backslash-n pair becomes a space and a line break, so the length and the indexes
    // already scanned stay valid. For example, a, backslash, n, b becomes a, space, newline, b.
    for (i--;i>=0;i--) {
      if (sb.charAt(i) == '\\') {
        if (i+1 < sb.length() && sb.charAt(i+1) == 'n') {
	  sb.setCharAt(i,' ');
	  sb.setCharAt(i+1,'\n');
	}
      }
    }
    _help = sb.toString();
  }

  /**
      Requests focus for the component.
  */
  public void requestFocus() {
    if (_comp != null) {
      _comp.requestFocus();
    }
  }

  /**
      Sets the components focus border and, when on,
      passes the help text to the focus gained callback.
  */
  public void setFocusBorder(boolean on) {
    if (on) {
      setBorder(_focusBorder);
      if (_focusGainedCallback != null) {
	// The widget itself is passed as the source; ParamEditor.invoke casts it to JComponent to
	// scroll it into view.
	_focusGainedCallback.invoke(this,_help);
      }
    } else {
      setBorder(_normalBorder);
    }
  }

  // nested classes

  /**
     Mouse press listener that selects the widget.
  */
  static class MouseClickListener extends MouseAdapter {
    private final ParamWidget _widget;

    MouseClickListener(ParamWidget widget) {
      _widget = widget;
    }

    public void mousePressed(MouseEvent event) {
       // This also shows the help text for widgets without a component, where requestFocus does
       // nothing.
       _widget.requestFocus();
      _widget.setFocusBorder(true);
    }
  }

  /**
     FocusChangeListener.
  */
  static class FocusChangeListener extends FocusAdapter {
    private final ParamWidget _widget;

    FocusChangeListener(ParamWidget widget) {
      _widget = widget;
    }

    public void focusGained(FocusEvent event) {
      _widget.setFocusBorder(true);
    }

    public void focusLost(FocusEvent event) {
      // Temporary focus losses, such as to another window or a popup, keep the highlight.
      if (event.isTemporary() == false) {
        _widget.setFocusBorder(false);
      }
    }
  }
}
