package kmi.smarts.smartsviewer;

import java.io.File;
import java.io.IOException;

import javax.swing.UIManager;

import kmi.tools.Language;

/** The smartsviewerapplication sits on top of the
 *  file viewer frame, which it instantiates and shows
 */
public class SMARTSViewerApp {
	/**
	 * Left false, so the frame is validated at its preset size instead of being packed.
	 */
	private boolean packFrame = false;
	private String[] dfiles = null;

	//Construct the application
	public SMARTSViewerApp(String[] args) {
		try {
			// The path is relative to the working directory. A missing or unreadable file does not
			// stop start-up.
			Language.init("."+File.separator+"afalanguage.cfg");
		}
		catch(IOException lee) {}
		// With no arguments dfiles stays null. The same array is passed for both constructor
		// parameters.
		if(args.length > 0) {
			dfiles = new String[args.length];
			for(int i = 0; i < args.length; i++)
				dfiles[i] = args[i];
		}
		FileViewerFrame frame = new FileViewerFrame(dfiles, dfiles);
		frame.setSysExitEnabled(true);
		frame.filesAreTemporary(false);
		//Validate frames that have preset sizes
		//Pack frames that have useful preferred size info, e.g. from their layout
		if (packFrame) {
			frame.pack();
		}
		else {
			frame.validate();
		}
		frame.setVisible(true);
	}

	//Main method
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		new SMARTSViewerApp(args);
	}
}
