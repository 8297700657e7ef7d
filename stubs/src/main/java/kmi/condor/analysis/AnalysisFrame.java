package kmi.condor.analysis;

import kmi.smarts.smartsviewer.FileViewerFrame;

/**
 * Stand-in for the analysis frame of another program that cannot be had (the viewer's
 * "Analyze" button opens it on the prepared event files). It shows the files in the project's own
 * file viewer; the flag of the constructor is not used.
 */
public class AnalysisFrame extends FileViewerFrame {
	public AnalysisFrame(String[] names, String[] files, boolean flag) {
		super(names, files);
	}
}
