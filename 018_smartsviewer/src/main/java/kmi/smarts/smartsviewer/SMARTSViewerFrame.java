/*
 * Builds a Swing window whose content is a SMARTSViewerContainer, created from a host address,
 * port and extension, then initialised and connected while the frame is constructed. On window
 * closing, the container is cleaned up, and the JVM exits only if setSysExitEnabled(true) was
 * called beforehand.
 */
package kmi.smarts.smartsviewer;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import kmi.guiutil.GUI;

public class SMARTSViewerFrame extends JFrame {

	/**
	 * Assigned in makeContentPane and nulled on closing, so cleanup runs at most once.
	 */
	SMARTSViewerContainer svc = null;
	private String _hostAddr;
	private String _port;
	private String _ext;
	private boolean _sysExitEnabled = false;

	
	/**
	 * Host, port and extension stay null and are passed to the container as such.
	 */
	public SMARTSViewerFrame() {
		// Lets processWindowEvent receive window events without a registered listener.
		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public SMARTSViewerFrame(String hostAddr, String port, String ext) {
		_hostAddr = hostAddr;
		_port = port;
		_ext = ext;
		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setSysExitEnabled(boolean sysExitEnabled){
		_sysExitEnabled = sysExitEnabled;
	}


	private void jbInit()
			throws Exception {
		this.setSize(new Dimension(400, 300));
		this.setTitle("ROCKViewer");
		this.setContentPane(makeContentPane());
	    try{
		 	this.setIconImage((new ImageIcon(SMARTSViewerFrame.class.getResource("SMARTSViewerIcon.gif"))).getImage());
	    }
	    catch(Exception e){
	    	// A missing icon is only reported; the frame still opens.
	    	GUI.error("Unable to access SMARTSViewerIcon.gif");
	    }
		validate();
		GUI.centerComponent(this, null);
	}


	/**
	 *  On window closing, cleans up the container and exits if enabled.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (svc != null) {
				svc.cleanup();
				svc = null;
			}
			 if(_sysExitEnabled)
				 System.exit(0);
		}
	}


	public Container makeContentPane() {
		svc = new SMARTSViewerContainer(_hostAddr, _port, _ext);

		try {
			svc.init();
			svc.connect();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in init or connect ends the JVM, whatever _sysExitEnabled holds.
			System.exit(0);
		}

		return svc;

	}
}
