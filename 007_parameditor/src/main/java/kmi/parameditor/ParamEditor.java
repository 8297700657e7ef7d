package kmi.parameditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.Callback;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Parameters;
import kmi.tools.ResourceBlockReader;
import kmi.tools.UserMsg;

/**
   A ParamEditor displays a series of parameter widgets in a modal
   dialog. It builds and saves a set of key, value pairs.

   Each parameter block describes one widget. The keywords used
   by the widgets include:

   <ul>
   <li> Type - The class name of the widget, which must be in the
      kmi.parameditor package. Blocks without a Type are skipped.

   <li> Name - The key used to store the value in the output parameters.
      Values with an empty key are not stored.

   <li> Prompt - The text displayed with the widget.

   <li> Help - The text displayed in the help area when the widget
      gains focus.

   <li> Default - The default value.
   </ul>

   The parameter blocks can be read from a resource file or stream, in
   which case the edited values are written to an output config file,
   or they can be passed directly as Parameters objects, in which case
   the edited values are stored in the given output Parameters.

   When run from the command line the arguments are the title, the
   resource file and the output file. The exit code is 1 if the edit
   was cancelled, 0 otherwise.

   To determine if an OK or a CANCEL was performed use the
   isCancelled() method.
*/
public class ParamEditor extends JDialog implements Callback {
  /** Cancel button. */
  private JButton cancelButton = new JButton();

  /** OK button. */
  private JButton okButton = new JButton();

  /** Display Bundle used to contain all components. */
  private JPanel JPanel0 = new JPanel();

  /** Button Bundle used for the buttons on the bottom. */
  private JPanel buttonPanel = new JPanel();

  /** Panel local used for storing the actual list of paremeter widgets. */
  private JPanel JPanel1 = new JPanel();

  /** To store all the ParamWidget in JPanel1. */
  private JScrollPane JScrollPane1 = new JScrollPane();

  /** To display helpt text for widget that retains focus. */
  private JTextArea JTextArea1 = new JTextArea();

  /** To allow the scroll pane to scroll. */
  private Point _viewPoint = new Point(0,0);

  /*
     Config file to store the output file with parameter values.
  */
  private ConfigFile _outputCfgFile = null;

  /** Config parameters to store output file **/
  private Parameters _outputCfgParams = null;

  /** The list of param widgets **/
  private Vector _widgetList = new Vector();

  /** Indicates if the cancel button was clicked **/
  private boolean _cancelled = true;

  /** Indicates the frame size has been adjusted **/
  private boolean _frameSizeAdjusted = false;

  /** To keep the window not too big on small screen **/
  private final int _maxHeight = 3*(GUI.SCREEN_SIZE.height/4);
  /**
   * Both limits divide before multiplying. For example, a 1366-pixel-wide screen gives 3*(1366/4)
   * = 3*341 = 1023.
   */
  private final int _maxWidth = 3*(GUI.SCREEN_SIZE.width/4);

  /** Holds the count of widgets in the pblk list.  **/
  private int _widgetCount = 0;

  /** Hold the parent frame, if any.  **/
  private Frame _parent = null;


  /**
     Constructor. The parameter blocks describing the widgets and where
     the edits are stored are given as objects.

     @param parent - The parent Frame
     @param titleText - The title to be displayed on the panel.
     @param paramsToEdit - The parameter blocks describing the widgets
     @param outputParams - The parameters that store the edited parameters
  */
  public ParamEditor (Frame parent, String titleText,
				Parameters[] paramsToEdit,
				Parameters outputParams) {
    // The dialog is modal, so setVisible(true) in showEditor blocks; the whole editing session
    // runs inside this constructor.
    super(parent,true);
    try {
      uiInit(parent,titleText);
      // This must be set before any widget is created, because addWidgetType hands it to each
      // widget's init.
      _outputCfgParams = outputParams;

      // Create the objects listed in the parameter blocks.
      for (int i=0;i<paramsToEdit.length;i++) {
        // Blocks without a Type create no widget and are not counted in _widgetCount.
        String type = paramsToEdit[i].getValue("Type");
	if (type != null) {
          addWidgetType(type,paramsToEdit[i]);
          _widgetCount++;
	}
      }
      // This returns only after OK or Cancel has hidden the dialog, so the results are already
      // stored when it does.
      showEditor();
    } catch(Exception e) {
      // Any failure, including a Type that names no widget class, is reported, and _cancelled
      // stays true.
      GUI.error("ParamEditor error: "+e.toString());
      UserMsg.error(e);
    } finally {
      // The dialog is always disposed here; after construction only isCancelled is meaningful.
      dispose();
    }
  }

  /**
     Constructor. The input to be edited and where the edits are stored
     is given as file names.

     @param parent - The parent Frame
     @param titleText - The title to be displayed on the panel.
     @param resourceFileName - Resource file describing Panel
     @param outputFileName - Output file to contain parameters
  */
  public ParamEditor (Frame parent, String titleText,
				String resourceFileName,
				String outputFileName){
    super(parent,true);
    ResourceBlockReader rbr = null;
    try {
      uiInit(parent,titleText);
      _outputCfgFile = new ConfigFile();
      _outputCfgFile.setFileName(outputFileName);
      // The config file is also the Parameters object the widgets read their current values from
      // and that receives the results.
      _outputCfgParams = (Parameters)_outputCfgFile;
      try {
	// A missing or unreadable output file is ignored, so editing starts from the configured
	// Defaults.
	_outputCfgFile.read();
      } catch (Exception e) {
      }

      rbr = new ResourceBlockReader(resourceFileName);
      // Read blocks until the reader returns null.
      Parameters p = rbr.getNextBlock();
      while (p != null) {
        String type = p.getValue("Type");
	if (type != null) {
          addWidgetType(type,p);
          _widgetCount++;
	}
	p = rbr.getNextBlock();
      }
      showEditor();
    } catch (Exception e) {
      GUI.error("ParamEditor error: "+e.toString());
      UserMsg.error(e);
    } finally {
      if (rbr != null) {
	// The reader is closed even when building a widget fails.
	rbr.close();
      }
      dispose();
    }
  }

  /**
     Constructor. The input to be edited is given as a stream and
     the edits are stored in the named output file.

     @param parent - The parent Frame
     @param titleText - The title to be displayed on the panel.
     @param resourceStream - Resource file as stream describing Panel
     @param outputFileName - Output file to contain parameters
  */
  public ParamEditor (Frame parent, String titleText,
				InputStream resourceStream,
				String outputFileName){
    super(parent,true);
    ResourceBlockReader rbr = null;
    try {
      uiInit(parent,titleText);
      _outputCfgFile = new ConfigFile();
      _outputCfgFile.setFileName(outputFileName);
      _outputCfgParams = (Parameters)_outputCfgFile;
      try {
	// As in the file-name constructor, a missing or unreadable output file is ignored.
	_outputCfgFile.read();
      } catch (Exception e) {
      }

      rbr = new ResourceBlockReader(resourceStream);
      // Read blocks until the reader returns null.
      Parameters p = rbr.getNextBlock();
      while (p != null) {
        String type = p.getValue("Type");
	if (type != null) {
          addWidgetType(type,p);
          _widgetCount++;
	}
	p = rbr.getNextBlock();
      }
      showEditor();
    } catch (Exception e) {
      GUI.error("ParamEditor error: "+e.toString());
      UserMsg.error(e);
    } finally {
      if (rbr != null) {
	// The reader is closed even when building a widget fails.
	rbr.close();
      }
      dispose();
    }
  }

  /**
     Initialize the UI.

     @param parent - The parent user interface component.

     @param titleText - The title of the dialog.
  */
  private void uiInit(Frame parent, String titleText) {
    // Save the parent; it is passed on to the widgets.
    _parent = parent;
    // Keep the window invisible until all the widgets are created.
    setVisible(false);
    setTitle(titleText);

    getContentPane().setLayout(new BorderLayout(10,10));

    JPanel0.setLayout(new BorderLayout(10,10));
    getContentPane().add(JPanel0);

    // Rows must fit the dialog's width; they are never scrolled sideways.
    JScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    JScrollPane1.setOpaque(true);
    JPanel0.add(JScrollPane1);

    JScrollPane1.getViewport().add(JPanel1);

    okButton.setText(Language.translate("Ok"));
    okButton.setActionCommand("Ok");
    buttonPanel.add(okButton);

    cancelButton.setText(Language.translate("Cancel"));
    cancelButton.setActionCommand("Cancel");
    buttonPanel.add(cancelButton);
    getContentPane().add(buttonPanel,BorderLayout.SOUTH);

    // Configure the help message area
    JTextArea1.setText(Language.translate("Edit Parameters"));
    JTextArea1.setLineWrap(true);
    JTextArea1.setWrapStyleWord(true);
    JTextArea1.setTabSize(4);
    JTextArea1.setEditable(false);
    // A preferred width of 1 keeps the help text from widening the packed dialog; BorderLayout
    // still stretches it across. The height is fixed at 100.
    JTextArea1.setPreferredSize(new Dimension(1,100));
    JPanel0.add(JTextArea1,BorderLayout.SOUTH);
    JTextArea1.setBackground(Color.lightGray);
    JTextArea1.setFont(new Font("Dialog", 0, 12));
    //
    // Speed up viewing somewhat
    //
    JPanel0.setDoubleBuffered(true);
    JPanel1.setDoubleBuffered(true);
    JScrollPane1.setDoubleBuffered(true);
    JTextArea1.setBorder(GUI.STANDARD_LOWERED_BORDER);
    // Disabled, the help area cannot take focus or be edited; the black disabled colour keeps its
    // text readable.
    JTextArea1.setEnabled(false);
    JTextArea1.setDisabledTextColor(Color.black);
    JScrollPane1.setBorder(GUI.STANDARD_RAISED_BORDER);

    // A single column of equal-height rows; showEditor's scroll increment relies on every row
    // having the same height.
    JPanel1.setLayout(new GridLayout(0,1,1,1));

    // Listener for window events.
    addWindowListener(new SymWindow(this));

    // Listeners for action events.
    SymAction lSymAction = new SymAction();
    okButton.addActionListener(lSymAction);
    cancelButton.addActionListener(lSymAction);
  }

  /**
     Show the editor.
  */
  private void showEditor() {
    // Ensure all the widgets are sized
    pack();

    // Set the scroll unit increment to the widget height + 1
    // since all widgets in a panel are the same size.
    // This only uses the first element in the list.
    if (_widgetList.size()>0) {
      ParamWidget pw = (ParamWidget)_widgetList.elementAt(0);
      if (pw != null) {
        // One click scrolls one row plus the 1-pixel gap. For example, rows 25 high give an
        // increment of 26.
        JScrollPane1.getVerticalScrollBar().setUnitIncrement(pw.getHeight()+1);
      }
    } 
    // Height maxed out?
    boolean heightMaxed = false;
    int w = getWidth();
    int h = getHeight();
    if (w>_maxWidth) {
      w = _maxWidth;
    }
    if (h>_maxHeight) {
      heightMaxed = true;
      h = _maxHeight;
    }
    // WinMetricsMgr restores and saves the x, y, w, h values,
    // with the packed size, limited to the maximum, as default.
    WinMetricsMgr cwmm =
      new WinMetricsMgr(this,new Dimension(w+40,h),"ParamEditorWinMetrics.cfg");
    // The saved metrics default to the packed size capped at three quarters of the screen, with 40
    // extra pixels of width.
    cwmm.setXYWH();
    if (heightMaxed) {
      // the height is maxed out, so must use setXYWH
      // so it won't be resized.
      cwmm.setXYWH();
    } else {
      // Below the height cap, the packed height is kept and only the saved width and position are
      // applied.
      setSize(cwmm.getW(),h);
      cwmm.setXY();
    }
    // Setup complete, show the dialog.
    setVisible(true);

    // Only editors with more than 25 widgets remember their height; smaller ones always open at
    // their packed height.
    if (_widgetCount>25) {
      // Save the x, y, w, h
      cwmm.saveXYWH();
    } else {
      // Save only the x, y, and w
      cwmm.saveXY();
      cwmm.saveW();
    }
  }

  /**
     The callback used by all the ParamWidgets that
     retain focus.

     Scrolls the widget in focus completely into view and
     displays its help text.

     @param source - The widget that gained focus.
     @param arguments - The help text of the widget.
  */
  public boolean invoke(Object source,Object arguments) {
    // Widget coordinates are relative to JPanel1, because the widgets are its direct children.
    Rectangle viewRect = JScrollPane1.getViewport().getViewRect();
    int sourceY = ((JComponent)source).getY();
    int sourceH = ((JComponent)source).getHeight();
    // For example, with the view at y=100, view height 200 and a 26-high widget at y=320: 320 >
    // 100+200-26 = 274, so the view moves to y = 320-(200-26) = 146, putting the widget's bottom
    // at the view's bottom.
    if (viewRect.y>sourceY) {
      _viewPoint.y = sourceY;
      JScrollPane1.getViewport().setViewPosition(_viewPoint);
    } else if (sourceY>(viewRect.y+viewRect.height-sourceH)) {
      _viewPoint.y=sourceY-(viewRect.height-sourceH);
      JScrollPane1.getViewport().setViewPosition(_viewPoint);
    }
    JTextArea1.setText((String)arguments);
    return true;
  }

  /**
     Add a ParamWidget type to the Bundle, and the list
     of ParamWidgets.

     @param type - The widget type for this parameter block.

     @param paramBlock - The name value pairs for this parameter.
  */
  private void addWidgetType(String type, Parameters paramBlock)
							throws Exception {
    try {
      // Type must be a simple class name in this package, naming a ParamWidget subclass with a
      // public no-argument constructor.
      Class cc = Class.forName("kmi.parameditor." + type);
      ParamWidget pw = (ParamWidget)cc.newInstance();
      pw.init(paramBlock,_outputCfgParams,_parent);
      pw.setFocusGainedCallback(this);
      // Add order is both display order and validation order.
      JPanel1.add(pw);
      _widgetList.addElement(pw);
    } catch(Exception e) {
      throw e;
    }
  }

  /**
     Test out the ParamEditor as an executable user interface.

     @param args - [0] title, [1] resource file, [2] output file.
  */
  public static void main(String args[]) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }

    // Exactly three arguments are expected: title, resource file and output file.
    ParamEditor ed= new ParamEditor( null,args[0], args[1], args[2]);
    if (ed.isCancelled()) {
      System.exit(1);
    }
    System.exit(0);
  }

  /**
     Adjusts the frame size to including the menubar.
  */
  public void addNotify() {
    // The size is read before the peer exists, so the insets and menu bar are added on top of it,
    // and only on the first call.
    Dimension size = getSize();

    super.addNotify();

    if (_frameSizeAdjusted)
      return;
    _frameSizeAdjusted = true;

    // Adjust size of frame according to the insets and menu bar
      Insets insets = getInsets();
      JMenuBar menuBar = getRootPane().getJMenuBar();
      int menuBarHeight = 0;
      if (menuBar != null)
        menuBarHeight = menuBar.getPreferredSize().height;
      setSize(insets.left + insets.right + size.width,
              insets.top + insets.bottom + size.height + menuBarHeight);
  }

  /**
     Returns true if the cancel button was clicked.
  */
  public boolean isCancelled() {
    return _cancelled;
  }


  /**
     Process an OK.
  */
  private void okButtonClicked() {
    // Ensure values are valid
    if (!isAllValid() ) {
        // Invalid content keeps the dialog open and stores nothing.
        return;
    }

    // Store the results
    try {
      Object outputParams = null;
      // If a config file is defined, use it; otherwise the user provided Parameters directly.
      if ( _outputCfgFile != null) {
	_outputCfgFile.setDeferredWrite(true);
	fillInResults(_outputCfgFile);
	_outputCfgFile.write();
      } else {
	fillInResults(_outputCfgParams);
      }
      // This is cleared only after storing succeeds; a failed store keeps the dialog open and
      // still counts as cancelled.
      _cancelled = false;
      setVisible(false);
    } catch (Exception e) {
      GUI.error("ParamEditor error: "+e.getMessage());
      UserMsg.error(e);
    }
    return;
  }

  /**
     Process a cancel button.
  */
  private void cancelButtonClicked() {
    setVisible(false);
  }


  /**  
     Returns true if all content is valid.

     @return - True if all content is valid.
  */
  private boolean isAllValid() {
    ParamWidget pw = null;
    for (int i=0;i<_widgetList.size();i++) {
      pw = (ParamWidget)_widgetList.elementAt(i);
      // Checking stops at the first invalid widget in display order; that widget gets focus, the
      // highlight border and its help text.
      if (!pw.isValidContent(_parent)) {
	repaint();
        pw.requestFocus();
	pw.setFocusBorder(true);
        return false;
      }
    }
    return true;
  }

  /**
     This is the mechanism used to fill in the results.
     Each widget that holds information provides a name, value pair.

     @param rslts - The Parameter map object which results are
		    stored.
  */
  private void fillInResults(Parameters rslts) {
    ParamWidget pw = null;
    // Widgets are stored in reverse order, so when two widgets share a key, the first one listed
    // wins.
    for (int i=_widgetList.size()-1;i>=0;i--) {
      pw = (ParamWidget)_widgetList.elementAt(i);
      // Widgets with an empty key are not stored; stored values are trimmed.
      if (pw.getKey().length()>0) {
        rslts.setValue(pw.getKey(),pw.getCurrentVal().trim());
      }
    }
  }

  /**
     Process an Action event.
  */
  class SymAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == okButton) {
        okButtonClicked();
      } else if (object == cancelButton) {
        cancelButtonClicked();
      }
    }
  }

  // Window Listener
  static class SymWindow extends WindowAdapter {
    private final ParamEditor _ui;

    SymWindow(ParamEditor aUI) {
      _ui = aUI;
    }

    public void windowClosing(WindowEvent event) {
      // Closing the window is handled exactly like Cancel.
      _ui.cancelButtonClicked();
    }
  }
}
