/*
 * Provides the main AWT window, with Magnitude and Activity cards and Exit, Back and Next buttons.
 * A string state ("ConfigureFilter", "Running", "Ready") decides which card reshow shows and which
 * buttons notify_of_state enables. Next reads the entries of the magnitude panel and moves to
 * Ready; Back returns to ConfigureFilter. The window owns a Design built with itself, which calls
 * back setStatus, setFDS, set_state, notify_of_state and done. Most other methods forward to that
 * Design or to the magnitude panel. Result coefficients are collected by setGainResult followed by
 * appends to denom and num.
 */
package kmi.filtergen;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/** Main window that manages the application of filter design
 */

public class FilterScreen extends Screen implements ActionListener {

	/**
	 * Returned as both the minimum and the preferred size.
	 */
	Dimension minSize;

	public static final Color BACKGROUNDCOLOR = Color.lightGray;
	CardLayout cardLayout = new CardLayout();
	public String str_filter_state;
	public String str_design_status = "OK";
	public String degString = "Filter degree :  ";

  // Result path, config file and path variable
  public String resultPath = null;
  public ConfigFile configFile = null;
  public String pathVar = null;

	/**
		The following are valid values of the design identifier index
	*/
	static final int Butterw		= 0;
	/**
	 * Compared by Design with getDesignIdentifierIdx(); only Butterw produces a design.
	 */
	static final int Chebyshev_T1	= 1;
	static final int Chebyshev_T2	= 2;
	static final int EllipticF		=3;

	/**
			List of valid external problem classes
	*/
	public String[] problem_identifier = {
		"IIR"
	};
	/**
	 * Results are gathered through setGainResult, setDenomResults and setNumResults.
	 */
	public DEProblem[] deProblemArray;
	public Button bExit, bNext, bBack;
	public Panel cardPanel;
	MagnitudePanel magnitudePanel;
	ActivityPanel activityPanel;
	PrintOut printOut;
	public Design design;

//* kinds of results
	public static final int MAXCoeffs	= 2*50;
	public double gain=0.0;
	public double[] denom = new double[MAXCoeffs];
	public double[] num   = new double[MAXCoeffs];
	public int denomIdx	= 0;
	public int numIdx	= 0;
	/**
	 * Set to 0 here. get_rightm and get_leftm read Design's values instead of these.
	 */
	public int rightm;
	public int leftm;

	/**
	 * When set, closing by Exit or by the window frame asks for confirmation first.
	 */
	protected boolean saveIsNeeded = false;

	/**
			Create the main filter design window, initialize its
			member fields, and call <B>reshow()</B> to show it.

			@param resultPath is the path for result files.

			@param pathFile is the configuration file.

			@param pathString is the path variable.
	*/
	public FilterScreen(String resultPath, ConfigFile pathFile, String pathString) {
	super ("Filter Coefficient Generator   0.0.1");
    	this.resultPath = resultPath;
    	this.configFile = pathFile;
    	this.pathVar = pathString;
		setBackground(BACKGROUNDCOLOR);
		minSize = new Dimension(550, 400);
		setLayout(new GridBagLayout());
		// The state must be set before notify_of_state below, which reads it.
		set_state("ConfigureFilter");

		cardPanel = new Panel();
		cardPanel.setLayout(cardLayout);
	    	constrain(this, cardPanel, 0, 0, 16, 16, 1, 10, 1.0, 1.0, 5, 5, 5, 5);
		magnitudePanel = new MagnitudePanel(this);
		cardPanel.add("Magnitude", magnitudePanel);
		// activityPanel must exist before notify_of_state, which forwards to it.
		activityPanel = new ActivityPanel(this);
		cardPanel.add("Activity", activityPanel);
		bExit = new Button("Exit");
		bExit.addActionListener(this);
		bBack = new Button("<< Back");
		bBack.addActionListener(this);
		bNext = new Button("Next >>");
		bNext.addActionListener(this);
    	constrain(this, bExit, 1, 18, 1, 1, 1, 10, 1.0, 0.2,
			5, 5, 0, 0);
    	constrain(this, bBack, 2, 18, 1, 1, 1, 10, 1.0, 0.2,
			5, 0, 0, 0);
    	constrain(this, bNext, 3, 18, 1, 1, 1, 10, 1.0, 0.2,
			5, 0, 0, 0);
		notify_of_state();
	    reshow();
		// Design reads problem_identifier through getProblemIdentifiers; that field is already set
		// by its initializer.
		design = new Design(this);
		printOut = new PrintOut(this);
		gain = 0.0;
		for (int ip=0; ip<MAXCoeffs;ip++) {
			denom[ip]=0.0;
			num[ip]=0.0;
		}
		rightm=0;
		leftm=0;

	  // Closing the frame goes through the same WINDOW_DESTROY handling as the Exit button.
	  addWindowListener (new WindowAdapter() {
	    public void windowClosing (WindowEvent cwe) {
      if (getSaveNeeded()) {
        if (!GUI.getYesNo(null, "Exit without saving changes?", "Discard?"))
          return;
      }
      FilterScreen.this.handleEvent(new Event(FilterScreen.this, Event.WINDOW_DESTROY, null)); // plots too
    	}
  	});
	}

	public boolean reshow() {
		// Compares references, which matches because every set_state call shown passes these same
		// literals. Running changes neither card.
		if (str_filter_state == "ConfigureFilter")
			cardLayout.show(cardPanel, "Magnitude");
		else if (str_filter_state == "Ready")
			cardLayout.show(cardPanel, "Activity");
		return true;
	}

	public String get_state() {
		return str_filter_state;
	}

	public void notify_of_state() {
		// Running disables both buttons. Any other state string leaves the buttons unchanged, and
		// the activity panel is notified in every case.
		if(str_filter_state.equals("ConfigureFilter")) {
			bBack.setEnabled(false);
			bNext.setEnabled(true);
		}
		if(str_filter_state.equals("Running")) {
			bBack.setEnabled(false);
			bNext.setEnabled(false);
		}
		if(str_filter_state.equals("Ready")) {
			bBack.setEnabled(true);
			bNext.setEnabled(false);
		}
		activityPanel.notify_of_state();
	}
	public void set_state(String setState) {
		str_filter_state = setState;
	}

	public void setSaveNeeded (boolean val) {
		saveIsNeeded = val;
	}

	public boolean getSaveNeeded() {
		return saveIsNeeded;
	}

	/**
	 * The preferred size is the fixed 550x400 minimum.
	 */
	public Dimension preferredSize(){
    	return minimumSize();
  	}

	public synchronized Dimension minimumSize() {
		return minSize;
	}

	public void initLR() {
		design.initLR();
		design.initDesignSuccessFlag();
	}

  	public void initProblem() {
  		design.initProblem();
   	}

  	public void resetProblem() {
  		design.resetProblem();
   	}
	public void start_Design() {
	if (document.doFilterDoc) {
	  document.fds = "FilterScreen.start_design() -> design.optStart()  ";
	  document.writeDoc (document.fds);
	  }	

		design.optStart();
	}
	public void initDesignSuccessFlag() {
	design.initDesignSuccessFlag();
	}
	
	public boolean checkSuccess() {
	return design.checkSuccess();
	}

	public void done() {
	if (document.doFilterDoc) {
	  document.fds = "FS cS  activityPanel.done() & printOut.printResult()";
	  document.writeDoc (document.fds);
	  }	

		activityPanel.done();
		printOut.printResult();
	}
	public String[] getProblemIdentifiers() {
		return problem_identifier;
	}

	/**
	 * Returns Design's current best array directly; after a Butterworth run it is Butterworth's
	 * array.
	 */
	public double[] getBest() { 
	if (document.doFilterDoc) {
	  document.fds = "FS.j  getBest()";
	  document.writeDoc (document.fds);
	  }	

		return design.best;   
	}

	public double amag_ab(double[] ar, double[] ai, int lr, int nr, double sou) {
		return design.amag_ab(ar,ai,lr,nr,sou);
	}
	public int get_a_degree() {
		return design.get_a_degree();
	}
	public int get_b_degree() {
		return design.get_b_degree();
	}
	public void reset_degs() {
		design.reset_degs();
	}
	public int get_rightm() {
		return design.get_rightm();
	}
	public int get_leftm() {
		return design.get_leftm();
	}
	public double[] coeffi_a(double[] c) {
		return design.coeffi_a(c);
	}
	public double[] coeffi_b(double[] c) {
		return design.coeffi_b(c);
	}
	public int[] getPZparameters() {
		return design.getPZparameters();
	}

	public void updateObservers( ) {
		activityPanel.updateMonitor();
	}

	public String getStatus() {
       return str_design_status;
    }

	public void setStatus(String str_design_status_new) {
       this.str_design_status = str_design_status_new;
    }

	public String getFDS() {
       return degString;
    }

	public void setFDS(String degString_new) {
       this.degString = degString_new;
    }

	public int getDesignIdentifierIdx() {
		return magnitudePanel.getDesignIdentifierIdx();
	}

	public void setDesignIdentifierIdx(int qq) {
		magnitudePanel.setDesignIdentifierIdx(qq);
	}

	public int getFilterIdentifierIdx() {
		return magnitudePanel.getFilterIdentifierIdx();
	}
	/**
	 * Maps filter index 0, 1, 2 to type codes 1, 2, 4 (lowpass, highpass, bandpass, as Design's
	 * trace text labels them); any other index gives 1. Design compares this code with the type
	 * parsed from the tolerance scheme.
	 */
	public int getFilterType(){
		int Qtype=0;
		Qtype = 1;
		int TypeNum = magnitudePanel.getFilterIdentifierIdx();
		     if(TypeNum==0) Qtype=1;
		else if(TypeNum==1) Qtype=2;
		else if(TypeNum==2) Qtype=4;
		return Qtype;
	}
	
	public int getUpperLength(){
	return magnitudePanel.getUpperLength();
	}

	public int getLowerLength(){
	return magnitudePanel.getLowerLength();
	}

	public void setSampleRate(int p) {
		magnitudePanel.setSampleRate(p);
	}
	public int getSampleRate() {
		return magnitudePanel.getSampleRate();
	}

	public void setFirstCorner(int p) {
		magnitudePanel.setFirstCorner(p);
	}

	public double getFirstCorner() {
		return magnitudePanel.getFirstCorner();
	}

	public void setSecondCorner(int p) {
		magnitudePanel.setSecondCorner(p);
	}

	public double getSecondCorner() {
		return magnitudePanel.getSecondCorner();
	}

	public void setAttenuation(double aa) {
		magnitudePanel.setAttenuation(aa);
	}

	public double getAttenuation() {
		return magnitudePanel.getAttenuation();
	}

	public void setRipple(double rr) {
		magnitudePanel.setRipple(rr);
	}

	public double getRipple() {
		return magnitudePanel.getRipple();
	}
	
	public double getGainResult() { return gain; }
	public double getDenomResults(int x){ return denom[x];}
    public double getNumResults(int x){ return num[x];}
	/**
	 * Starts a new result by resetting both append indices, so it must be called before
	 * setDenomResults and setNumResults.
	 */
	public void setGainResult(double x){  
		gain=x;
		denomIdx=0;
		numIdx=0;
	}
	public void setDenomResults(double x){ 
		denom[denomIdx]=x;
		denomIdx++;
	}
    public void setNumResults(double x) {
		num[numIdx]=x;
		numIdx++;
	}

    public void actionPerformed(ActionEvent evt) {
	  if (evt.getSource() == bExit) {
	    if (getSaveNeeded()) {
	      if (!GUI.getYesNo(this, "Exit without saving changes?", "Discard?"))
	        return;
	    }
	    handleEvent(new Event(this, Event.WINDOW_DESTROY, null)); // closes the plot screens too
	  }

	  else if (evt.getSource() == bNext) {
			// Next: reinitialises the first problem, reads each entry field of the magnitude
			// panel, then switches to Ready, which shows the Activity card.
			initProblem();
			magnitudePanel.enterSampleRate();
			magnitudePanel.enterFirstCorner();
			magnitudePanel.enterSecondCorner();
			magnitudePanel.enterAttenuation();
			magnitudePanel.enterRipple();

			set_state("Ready");
			notify_of_state();
			reshow();
	  }

	  else if(evt.getSource() == bBack) {
			// Back: returns to the configuration card and reinitialises the first problem.
			set_state("ConfigureFilter");
			resetProblem();
			notify_of_state();
			reshow();
	  }
	  // Runs after every action except a cancelled Exit, so button states always match the state.
	  notify_of_state();
	}

	    /**
   On window destroy, close any open plot screens and dispose.
     */

    public boolean handleEvent (Event evt) {
      // Only WINDOW_DESTROY is handled: it closes any open plot screens, then disposes the window.
      // Every other event returns false.
      if (evt.id == Event.WINDOW_DESTROY) {
        if (activityPanel.mag_animated_plot_screen_exists) {
          activityPanel.deleteMagTsScreen();
        }
        if (activityPanel.zp_animated_plot_screen_exists) {
          activityPanel.deleteZpScreen();
        }
        dispose();
        return true;
      }

      return false;
    }
}
