/*
 * Starts the monitor: sets the system look and feel and the tooltip timing, reads the host list
 * from SMARTSMonitor.cfg, and opens the monitor frame with it. If any of that setup fails, it
 * shows the expected file format and exits with status 1.
 */
package kmi.smarts.smartsmonitor;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class SMARTSMonitorApp
{
	public SMARTSMonitorApp(Parameters p, boolean allowSysExit)
	{
		SMARTSMonitorFrame frame = new SMARTSMonitorFrame(p,allowSysExit);
		frame.setVisible(true);
	}

	public static void main(String[] args)
	{
		ConfigFile cfgFile = new ConfigFile("SMARTSMonitor.cfg");

		try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            ToolTipManager.sharedInstance().setInitialDelay(100);
            ToolTipManager.sharedInstance().setReshowDelay(100);
            ToolTipManager.sharedInstance().setDismissDelay(10000);

            // A missing or unreadable file ends up in the catch below.
            cfgFile.read();
        }
		catch(Exception e) {
			UserMsg.error(e);
            GUI.error("Create SMARTSMonitor.cfg\n\nThis file should contain the IP address of each unit you\n" +
                      "wish to monitor at TCP port 9007:\n\n" +
                      "Host1=x.x.x.x\nHost2=y.y.y.y(:port)\nHost3=z:z:z:z:z:z:z:z(,port)");
			System.exit(1);
		}

		// Passing true lets closing the frame end the process.
		SMARTSMonitorApp app = new SMARTSMonitorApp(cfgFile,true);
	}
}
