/*
 * Collects filter design parameters through an AWT form and holds them for the calling
 * FilterScreen to read. The constructor builds labelled choices and text fields on a GridBagLayout
 * through the inherited constrain helper, and seeds each control from the current field values.
 * Choice changes go to the CLL listener, which updates the design or filter-type state and then
 * calls the screen's reset_degs and sets an OK status. About-button presses go through CAB. Typed
 * text reaches the fields only when a caller invokes the matching enter method, while the set
 * methods write fields directly and leave the text fields untouched.
 */
package kmi.filtergen;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import kmi.guiutil.GUI;

public class MagnitudePanel extends MyPanel{
	FilterScreen
		callingScreen;
	CardLayout 
		cardLayout = new CardLayout();
	Panel
		cardPanel;
	public static final Font 
		designFont = new Font("Helvetica", Font.PLAIN, 12),
		labelFont = new Font("Helvetica", Font.BOLD, 14),
		buttonFont = new Font("Helvetica", Font.BOLD, 12);
	//Start Filter Design //
	
	public int
        current_design = 0;
    public int
    	magPanel_filter_idx = 0,	//B-Design Filter Type Array Index
     	magPanel_filter_type = 1;	//B-Design Filter Type     	
    public int
        magPanel_sps = 200;			//B-Design Sampling Rate
	public double
		magPanel_firstCorner = 66.0,//B-Design Corner Frequency 1
		magPanel_secondCorner= 0.0;	//B-Design Corner Frequency 2
	public double
    	magPanel_attenuation = -100;//MagnitudePanel default attenuation
    public int
    	num_upper_const = 4,		//MagnitudePanel default upper region desc.
        num_lower_const = 2;		//MagnitudePanel default lower region desc. 
	public double
    	magPanel_ripple = 3.0;		// 0 < X <= MAX_RIPPLE
    //END Filter Design 
    
	public String[] design_identifier = {
        "Butterworth         (IIR)  "
    };
    Button
    	aboutB;
    Label
    	lbCaption,
        lbDesign,
        fbDesign,
        spsCaption,
        fc1Caption,
        fc2Caption,
        attenCaption,
        ripCaption;
    TextField
        tfSps,
        tfFc1,
        tfFc2,
        tfAtten,
        tfRip;
    public static final double
    	MAX_ATTENUATION = -120,
    	MAX_RIPPLE = 3.0;
    Checkbox
    	advCkBox;
    Choice
        designChoice,
        filterChoice;
      
    /** 
     *  Instance of the about subwindow used to show the credits. 
     */     
    AboutScreen aboutScreen;

	/**
	 * Handles button presses by checking the event source; only the About button is acted on.
	 */
	private class CAB implements ActionListener {
		// The Parameter event is an object that describes the event that occurred.
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == aboutB)
	            openAboutScreen();
		}
	}	
       
	/**
	 * Passes the calling screen and AboutScreen.aboutS to GUI.info; the aboutScreen field plays no
	 * part.
	 */
	public void openAboutScreen() {
	    GUI.info(callingScreen, AboutScreen.aboutS);
	}
	public void deleteAboutScreen() {
	}
    
	/**
	 * One instance is registered on both choices and tells them apart by event source.
	 */
	private class CLL implements ItemListener {
    	public void itemStateChanged(ItemEvent event) {
            if(event.getSource() == designChoice) {
	    		// The selected position is used directly as the index into design_identifier; with
	    		// the single entry the constructor adds, it is 0.
	    		current_design = designChoice.getSelectedIndex();
                callingScreen.reset_degs();
            	callingScreen.setStatus("OK");
            }
            
            if (event.getSource() == filterChoice) {
            	magPanel_filter_idx = filterChoice.getSelectedIndex();
            	// Index 0 gives LOWPASS (1), 1 gives HIGHPASS (2) and 2 gives BANDPASS (4). The
            	// upper count is 4 for the two single-corner types and 6 for band pass, and the
            	// lower count is 2 in each case. Only band pass unlocks the second corner field.
            	// An index outside 0..2 leaves the type and counts as they were.
            	if (magPanel_filter_idx == 0) {
            		magPanel_filter_type = LOWPASS;
            		num_upper_const = 4;
            		num_lower_const = 2;
            		tfFc2.setEditable(false);
            	}
            	else if (magPanel_filter_idx == 1) {
            		magPanel_filter_type = HIGHPASS;
            		num_upper_const = 4;
            		num_lower_const = 2;
            		tfFc2.setEditable(false);
            	}
            	else if (magPanel_filter_idx == 2) {
            		magPanel_filter_type = BANDPASS;
            		num_upper_const = 6;
            		num_lower_const = 2;
            		tfFc2.setEditable(true);
            	}
            	// Re-selects the index just read, so the visible choice matches the stored index.
            	filterChoice.select(magPanel_filter_idx);
            	// Runs after the type and counts are updated, so anything reset_degs reads from
            	// this panel is already current.
            	callingScreen.reset_degs();
            	callingScreen.setStatus("OK");
            }
            
        }
	}

	/**
	 * These redeclare MyPanel's design constants with the same values and hide the inherited ones
	 * inside this class.
	 */
	static final int  Butterw = 0;
    static final int	Chebyshev_T1 = 1;
    static final int	Chebyshev_T2 = 2;
    static final int	EllipticF = 3;
  	
    public int getDesignIdentifierIdx() {
    	return current_design;
    }
    public void setDesignIdentifierIdx(int current_design) {
    	this.current_design = current_design;
    	// *** IMPORTANT MUST ALSO RESET THE CHOICE SELECTION  
    	// EVEN WHEN SET BY BDP FIELD ***
    	designChoice.select(this.current_design);
        // When filter documentation is on, a trace line with the requested and stored index is
        // written through document.writeDoc.
        if (document.doFilterDoc) {
        	document.fds = new StringBuffer("magP  setDIIdx(").
				    append(current_design).append(") current_design= ").
				    append(this.current_design).toString();
				    document.writeDoc(document.fds);
				}
    }
    
    /**
     * Loop counter shared by the constructor's item-filling loops.
     */
    int 	i;
    
	public String[] filter_identifier = {
        "Low pass          ",
        "High pass         ",
        "Band pass         "
	};
	/**
	 * These hide MyPanel's identical type codes, and CLL stores one of them in
	 * magPanel_filter_type.
	 */
	static final int LOWPASS  = 1;
    static final int HIGHPASS = 2;
    static final int BANDPASS  = 4;
    
    int
    	NZ = 0,
    	NP = 0,
    	NPsave= 0;        			//b(s),a(s):numerator & denominator degrees in s
    double
    	NZrl = 0.,
    	NZrlsave = 0.;				//magnitude zero corner frequency (radians/sec)
    double NZrh = 99.,
    	NZrhsave = 99.;				//2nd zero corner freq for bandpass(radians/sec)
    double NPrh = 1.,
    	NPrhsave = 1.;				//double pole corner freq for low & high passes band pass it's (1/2zeta)
    
    public int getFilterIdentifierIdx() {
    	return magPanel_filter_idx;
    }
    /**
     * Set by CLL to 4 for low and high pass and to 6 for band pass.
     */
    public int getUpperLength() {
    	return num_upper_const;
    }
    /**
     * Stays 2 for every filter type that CLL handles.
     */
    public int getLowerLength() {
    	return num_lower_const;
    }

    public void setSampleRate(int magPanel_sps) {	
    	this.magPanel_sps = magPanel_sps;
    }
    public int getSampleRate() {	
    	return magPanel_sps;
    }
    /**
     * Integer.parseInt throws NumberFormatException on blank or non-integer text such as 200.5,
     * and the old rate is then kept.
     */
    public void enterSampleRate() {
    	magPanel_sps = Integer.parseInt(tfSps.getText());
    }
    
    public void setFirstCorner(double magPanel_firstCorner) {
    	this.magPanel_firstCorner = magPanel_firstCorner;
    }
    public double getFirstCorner() {
    	return magPanel_firstCorner;
    }
    /**
     * Double.parseDouble accepts 66 or 66.0 and throws on blank text, which leaves the field
     * unchanged.
     */
    public void enterFirstCorner() {
    	magPanel_firstCorner = Double.parseDouble(tfFc1.getText());
    }
    public void setSecondCorner(double magPanel_secondCorner) {
    	this.magPanel_secondCorner = magPanel_secondCorner;
    }
    public double getSecondCorner() {
    	return magPanel_secondCorner;
    }
    /**
     * Reads tfFc2 even when it is locked, so for a non-band-pass type the value is whatever text
     * the field last held ("0" at start).
     */
    public void enterSecondCorner() {
    	magPanel_secondCorner = Double.parseDouble(tfFc2.getText());
    }
    
    public void setAttenuation(double magPanel_attenuation) {
    	this.magPanel_attenuation = magPanel_attenuation;
    }
    public double getAttenuation() {
    	return magPanel_attenuation;
    }
    /**
     * Stores a negative value no lower than MAX_ATTENUATION. For example, 80 becomes -80, 500
     * becomes -500 and then clamps to -120, and -50 stays -50.
     */
    public void enterAttenuation() {
    	double xx = Double.parseDouble(tfAtten.getText());
      // put sign always negative
    	if (xx >= 0.0) xx = -xx;
      // robust against misplaced decimal
    	if (xx <= MAX_ATTENUATION) xx = MAX_ATTENUATION;
    	magPanel_attenuation = xx;
    }
    
    public void setRipple(double magPanel_ripple) {
    	this.magPanel_ripple = magPanel_ripple;
    }
    public double getRipple() {
    	return magPanel_ripple;
    }
    /**
     * Keeps ripple within (0, MAX_RIPPLE]. For example, 0.5 stays 0.5, 30 clamps to 3.0, and -1
     * also becomes 3.0.
     */
    public void enterRipple() {
    	double xx = Double.parseDouble(tfRip.getText());
      // always positive 
    	if (xx <= 0.0) xx = 3.0; // non-positive input falls back to the maximum ripple
      // robust against misplaced decimal
    	if (xx > MAX_RIPPLE) xx = MAX_RIPPLE;
    	magPanel_ripple = xx;
    }

	/**
	 * Labels sit in column 0, rows 1 to 6, and inputs in column 1. The second corner goes in
	 * column 2, the caption spans columns 1 to 3 of row 0, and About is at column 5, row 6. Each
	 * cell uses top and left insets of 5.
	 */
	public MagnitudePanel(FilterScreen cs) {
		callingScreen = cs;
		// Layout for this panel is grid bags
		setLayout(new GridBagLayout());
			    
		// Instantiate listener and event objects.
		CAB bListener = new CAB();
	    CLL cListener = new CLL();
	    
	    /** ABOUT */
	    aboutB = new Button();
		aboutB.setFont(buttonFont);
	    aboutB.setLabel("About");
	    aboutB.addActionListener(bListener);
	    constrain(this, aboutB, 5, 6, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    
	    /** MagnitudePanel display parameters caption:*/
	    lbCaption = new Label("Filter Parameters");
	    lbCaption.setFont(labelFont);
	    constrain(this, lbCaption, 1, 0, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    
	    /** FILTER DESIGN (Analog Filter Methods)*/
		lbDesign = new Label("Design method:");
	    designChoice = new Choice();
	    designChoice.setFont(designFont);
	    designChoice.addItemListener(cListener);
	    for (i=0; i<design_identifier.length; i++) 
	    	designChoice.addItem(design_identifier[i]);
	    // Selects by label text, so current_design must index an existing design_identifier entry.
	    designChoice.select(design_identifier[current_design]);
	    constrain(this, lbDesign, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, designChoice, 1, 1, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	
	    /** FILTER TYPE (Low pass, High pass,etc.)*/
	    fbDesign = new Label("Filter Type:"); 
	    filterChoice = new Choice();
	    filterChoice.setFont(designFont);
	    for (i=0; i<filter_identifier.length; i++)
	    	filterChoice.addItem(filter_identifier[i]);
	    // Same rule: magPanel_filter_idx must be 0, 1 or 2 to find a label.
	    filterChoice.select(filter_identifier[magPanel_filter_idx]);
	    filterChoice.addItemListener(cListener);
	    constrain(this, fbDesign, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, filterChoice, 1, 2, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    
	    /** SAMPLING RATE*/
		spsCaption = new Label("Sampling Rate (SPS):");
	    tfSps = new TextField(10);
	    tfSps.setFont(designFont);
	    tfSps.setEditable(true);
	    tfSps.setText(String.valueOf(magPanel_sps));
	    constrain(this, spsCaption, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, tfSps, 1, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    
	    /** FILTER CORNER FREQUENCIES*/
	    fc1Caption = new Label("Filter Corner(s low/high) (Hz):");
	    tfFc1 = new TextField(10);
	    tfFc1.setFont(designFont);
	    tfFc1.setEditable(true);
	    tfFc1.setText(String.valueOf(magPanel_firstCorner));
	    tfFc2 = new TextField(10);
	    tfFc2.setFont(designFont);
	    // The second corner starts editable and shows its value only for band pass (index 2).
	    // Otherwise it is locked and shows 0, the same editability CLL applies on later changes.
	    if (magPanel_filter_idx == 2) { 
	    	tfFc2.setEditable(true);
	    	tfFc2.setText(String.valueOf(magPanel_secondCorner));
	    }
	    else {
	    	tfFc2.setEditable(false);
	    	tfFc2.setText("0");
	    }
	    constrain(this, fc1Caption, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, tfFc1, 1, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, tfFc2, 2, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    
	    /** ATTENUATION*/
	    attenCaption = new Label("Attenuation per Octave (dB):");
	    tfAtten = new TextField(10);
	    tfAtten.setFont(designFont);
	    tfAtten.setEditable(true);
	    // The default -100.0 lies within the range that enterAttenuation keeps unchanged.
	    tfAtten.setText(String.valueOf(magPanel_attenuation));
	    constrain(this, attenCaption, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, tfAtten, 1, 5, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
   
	    /** PASSBAND RIPPLE*/
	    ripCaption = new Label("Passband Ripple (dB):");
	    tfRip = new TextField(10);
	    tfRip.setFont(designFont);
	    tfRip.setEditable(true);
	    tfRip.setText(String.valueOf(magPanel_ripple));
	    constrain(this, ripCaption, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);
	    constrain(this, tfRip, 1, 6, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 0, 0);   
    }

}
