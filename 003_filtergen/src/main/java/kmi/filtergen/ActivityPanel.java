/*
 * Builds the design-status panel of the filter screen, with a status monitor, Start and Save
 * buttons, and two checkboxes that open or close animated plot windows. Start drives one full
 * design run through the calling FilterScreen, moving its state from Ready to Running, and enables
 * Save only when the screen reports success. Save copies the temporary coefficient file named from
 * document.basename to a file the user picks, then deletes the temporary file. State changes reach
 * the panel through notify_of_state and updateMonitor, which reset or refresh whichever plot
 * windows the two existence flags mark as open.
 */
package kmi.filtergen;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ActivityPanel extends MyPanel implements ActionListener {

	  public static final String EOL = System.getProperty("line.separator");
	  public static final boolean doFilterDoc = true;

	  public static final Font buttonFont = new Font("Helvetica",Font.BOLD,12);
	  Button bStart, bSave;
	  FilterScreen callingScreen;
	  String str_current_state;

	  public static final Font labelFont = new Font("Helvetica",Font.BOLD,14);
	  Label lbCaption;

	  public MonitorPanel monitorPanel;

	  Checkbox magPlotCheckBox;
	  Checkbox zpPlotCheckBox;

	  public MagTsAnimatedPlotScreen magTsAnimatedPlotScreen;
	  /**
	   * Each existence flag guards every use of its screen reference. The reference is kept after
	   * dispose, so the flag, not null, tells whether the window is open.
	   */
	  public boolean mag_animated_plot_screen_exists = false;
	  public ZpAnimatedPlotScreen zpAnimatedPlotScreen;
	  public boolean zp_animated_plot_screen_exists = false;

	  /**
	   * Name parts for the coefficient files: with a basename of lp, the temporary file is
	   * filter-lp.tmp and the suggested output is filter-lp.out.
	   */
	  public static String outname_base = new String("filter-");
	  public static String outname_ext  = new String(".out");
	  public static String tempname_ext = new String(".tmp");

	  public String tempname = "";
	  public String outname  = "";
	  public String[] design_identifier = { "Butterworth         (IIR)  " };
	   /**
	    * Index constants for design_identifier; only index 0 has an entry in that array.
	    */
	   static final int Butterw = 0;
	   static final int Chebyshev_T1 = 1;
	   static final int Chebyshev_T2 = 2;
	   static final int EllipticF = 3;

	  public String[] filter_identifier = { "Low pass          ",
											"High pass         ",
											"Band pass         "
		 									};

	  /**
	   * Filter-type codes are 1, 2 and 4, distinct powers of two, not positions in
	   * filter_identifier.
	   */
	  static final int LOWPASS=1;
	  static final int HIGHPASS=2;
	  static final int BANDPASS=4;
 

	public ActivityPanel(FilterScreen callingScreen) {
	       this.callingScreen = callingScreen;
		   setLayout(new GridBagLayout());
		   lbCaption = new Label("Design Status");
		   lbCaption.setFont(labelFont);
		   // The grid positions passed to constrain put the caption across row 0, the monitor over
		   // rows 1 to 10, Save and Start side by side on row 12, and the two plot checkboxes on
		   // rows 14 and 15.
		   constrain(this, lbCaption, 0,0,3,1,
			  GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0,1.0,
			  5,5,0,0);

		   bStart = new Button();
		   bStart.setFont(buttonFont);
		   bStart.setLabel("Start");
		   bStart.addActionListener(this);
		   constrain(this, bStart, 1,12,1,1,
			  GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 1.0,1.0,
			  5,5,0,0);

		   bSave = new Button();
		   bSave.setFont(buttonFont);
		   bSave.setLabel("Save");
		   bSave.addActionListener(this);
		   constrain(this, bSave, 0,12,1,1,
			  GridBagConstraints.VERTICAL,GridBagConstraints.CENTER, 1.0,1.0,
			  5,5,0,0);
		   // Save starts disabled; only the success branch of a Start press enables it.
		   bSave.setEnabled(false);

		   monitorPanel = new MonitorPanel(this,callingScreen);
		   constrain(this, monitorPanel, 0,1,10,10,
			  GridBagConstraints.BOTH,GridBagConstraints.CENTER, 1.0,1.0,
			  5,5,0,2);

		   // One listener serves both checkboxes and tells them apart by event source.
		   CBL cbl = new CBL();
	 	   magPlotCheckBox = new Checkbox("Magnitude Plot");
		   magPlotCheckBox.setState(false);
		   magPlotCheckBox.addItemListener(cbl);
		   zpPlotCheckBox = new Checkbox("Poles and Zeros Plot");
		   zpPlotCheckBox.setState(false);
		   zpPlotCheckBox.addItemListener(cbl);

		   constrain(this, magPlotCheckBox, 0,14,1,1,
			  GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER, 1.0,1.0,
			  5,5,0,0);
		   constrain(this, zpPlotCheckBox, 0,15,1,1,
			  GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER, 1.0,1.0,
			  5,5,0,0);

	}

   public void notify_of_state() {
	   	   // Caches the screen's state string so getState can return it later without asking the
	   	   // screen.
	   	   str_current_state = callingScreen.get_state();
		   monitorPanel.getDesignIDString();
		   monitorPanel.getFilterIDString();

		   if( mag_animated_plot_screen_exists ) {
		       // Only the plot windows whose flags are set receive setInitFlag(1); closed ones are
		       // skipped.
		       magTsAnimatedPlotScreen.setInitFlag( 1 );
		   } if( zp_animated_plot_screen_exists ) {
		       zpAnimatedPlotScreen.setInitFlag( 1 );
		   }  
		   // Every state notification disables Save.
		   bSave.setEnabled(false);
   } 

   public String getState() {
	   	   return this.str_current_state ;
   }

   public String getStatus() {
	       return(callingScreen.getStatus());
   }

   public String getFDS() {
	       return(callingScreen.getFDS());
   }  

   public Color getBackgroundColor() {
	return FilterScreen.BACKGROUNDCOLOR;
   }


   /**
    * Repaints the monitor, then refreshes only those plot windows whose flags show them open.
    */
   public void updateMonitor() {
	   	monitorPanel.repaint();

	    if( mag_animated_plot_screen_exists ) {
			magTsAnimatedPlotScreen.refreshImage();
	    } 


	    if( zp_animated_plot_screen_exists ) {
			zpAnimatedPlotScreen.refreshImage();
	    } 
   }


   public void done() {
	       // Puts the screen back into Ready, the only state in which Start begins a run, then
	       // redraws.
	       callingScreen.set_state("Ready");
	       callingScreen.notify_of_state();
	       updateMonitor();
   }

   public void openMagTsScreen() {
	    // A new plot window is created on each call and placed relative to the filter screen; the
	    // flag is set only after it is shown.
	    magTsAnimatedPlotScreen = new MagTsAnimatedPlotScreen(this,this.callingScreen);
	    magTsAnimatedPlotScreen.setLocationRelativeTo(this.callingScreen);
	    magTsAnimatedPlotScreen.pack();
	    magTsAnimatedPlotScreen.show();
		mag_animated_plot_screen_exists = true;
   }

   public void openZpScreen() {
	    zpAnimatedPlotScreen = new ZpAnimatedPlotScreen(this,this.callingScreen);
	    zpAnimatedPlotScreen.setLocationRelativeTo(this.callingScreen);
	    zpAnimatedPlotScreen.pack();
	    zpAnimatedPlotScreen.show();
		zp_animated_plot_screen_exists = true;
   }
   
   public void deleteMagTsScreen() {
	    // dispose closes the window, but the field still points at it, so clearing the flag is
	    // what stops later refreshes. In AWT, setting the checkbox state from code fires no item
	    // event, so this does not loop back into CBL.
	    magTsAnimatedPlotScreen.dispose(); 
		mag_animated_plot_screen_exists = false;
		magPlotCheckBox.setState( false );
   }

   public void deleteZpScreen() {
	    zpAnimatedPlotScreen.dispose();
		zp_animated_plot_screen_exists = false;
		zpPlotCheckBox.setState( false );
   }

   public int get_a_degree() { return(callingScreen.get_a_degree()); }
   public int get_b_degree() { return(callingScreen.get_b_degree()); }

   public void actionPerformed(ActionEvent e) {
       if(e.getSource() == bStart){
	        // Start only acts in Ready; a press while Running does nothing.
	        if(callingScreen.get_state().equals("Ready")) {
			   // Start
	           document.openDoc( false, callingScreen.getFilterType(), callingScreen.getDesignIdentifierIdx() );
	           callingScreen.setStatus("Initializing");

	           if(document.doFilterDoc) { 
			       document.fds = "activityPanel.action()  START BUTTON Pushed  ";
			       document.writeDoc(document.fds );
	           }   
			   callingScreen.initLR();
			   callingScreen.set_state("Running");
			   callingScreen.notify_of_state();

		       // initDesignSuccessFlag runs before start_Design and checkSuccess right after it
		       // returns. Only a true result enables Save and marks the result as needing a save.
		       callingScreen.initDesignSuccessFlag();

	           if(document.doFilterDoc) { 
			       document.fds ="activityPanel.action()  cS.start_Design()  ";
			       document.writeDoc(document.fds );
	           }  


		       callingScreen.start_Design(); 

			   if(callingScreen.checkSuccess()) { 
		           bSave.setEnabled(true);
			       callingScreen.setSaveNeeded(true);
			   }  
     	} else if(callingScreen.get_state().equals("Running")) {
        }
     }

     if(e.getSource() == bSave){
	            //  Save Results: copy the temporary coefficient file to the chosen output file
	            tempname = outname_base+document.basename+tempname_ext;
	            File f = new File(tempname);
	            outname = outname_base+document.basename+outname_ext;

				// The chooser opens in the last used result folder. Cancelling returns before any
				// file is touched and skips the repaints at the end.
				JFileChooser fc = new JFileChooser(this.callingScreen.resultPath);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setDialogTitle("Save filter coefficients");
				fc.setSelectedFile(new File(outname) );
				int returnVal = fc.showSaveDialog(this);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
				    return;
				}  

				FileReader fr = null;
				FileWriter fw = null;
				try {
					fr = new FileReader(f);
					// The output path comes from the chooser and replaces the suggested name.
					outname = fc.getSelectedFile().getPath();
					fw = new FileWriter(outname); 

					int c = 0;
					// Copies one character at a time until read returns -1 at end of file; the
					// inner test keeps that -1 from being written.
					while( c != -1 ) {
					   c = fr.read();
					   if( c != -1 ) {
					      fw.write(c);
					   }  
				    } 

					// Closing the writer flushes it before the temporary file is deleted. The
					// save-needed flag is cleared only if no IOException occurred up to this
					// point.
					fw.close();
					fr.close();
					f.delete(); 

					// Set flag
					callingScreen.setSaveNeeded(false );
				} catch( IOException ex ) {
				  System.err.println(tempname+"/"+outname+
	  				 " read/write error"+
					  ":"+" "+ ex.toString());
		  		} finally {
					// Closes whatever was opened if an exception cut the copy short; after a
					// normal copy, the streams are closed a second time here.
					try { if( fw != null ) fw.close(); } catch( IOException ignored ) {}
					try { if( fr != null ) fr.close(); } catch( IOException ignored ) {}
				}  
				// The chosen folder is remembered even when the copy failed, and it is stored
				// under pathVar whenever configFile is non-null.
				callingScreen.resultPath = fc.getCurrentDirectory().getPath();
	            if (callingScreen.configFile!=null)
					callingScreen.configFile.setValue( callingScreen.pathVar, callingScreen.resultPath );
	  }  

	  this.repaint();
	  monitorPanel.repaint();

   }  

   private class CBL implements ItemListener {
       public void itemStateChanged( ItemEvent evt){
			// Each item event flips the window, opening it when none exists and closing it
			// otherwise, so the checkbox state itself is never read.
			if(evt.getSource() == magPlotCheckBox ){
			   if(mag_animated_plot_screen_exists == false ) {
				  openMagTsScreen();
			   } else {
				  deleteMagTsScreen();
			   } 
			}  

			if(evt.getSource() == zpPlotCheckBox ) {
			   if(zp_animated_plot_screen_exists == false) {
				  openZpScreen();
			   } else {
				  deleteZpScreen();
			   } 
			}  
			repaint();
			monitorPanel.repaint();

      	}
   } 
}
