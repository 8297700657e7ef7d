package kmi.smarts.lib;

import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Software watchdog for resetting the computer in case we do not finish a
 * certain task within the specified interval of time.
 */
public final class SWWatchdog {
	private static boolean _quit = false;
	private static boolean _enabled = true;
	private static boolean _dumpEnabled = false;
	private static Vector _zoneList = new Vector();
	/**
	 * The constructor starts the thread, so checking begins when this class loads.
	 */
	private static Worker _worker = new Worker();

	/**
	 * Add a WathcdogZone to the software watchdog functionality.
	 *
	 * @param zone the watchdog zone to add
	 */
	public static void addZone(WatchdogZone zone) {
		synchronized (_zoneList) {
			if (!_zoneList.contains(zone)) {
				// Refreshes the hit time so a stale value does not trip the watchdog on the next
				// pass.
				zone.hit();
				_zoneList.addElement(zone);
			}
		}
	}

	/**
	 * Remove a WathcdogZone from the software watchdog functionality.
	 *
	 * @param zone the watchdog zone to remove
	 */
	public static void removeZone(WatchdogZone zone) {
		synchronized (_zoneList) {
			_zoneList.removeElement(zone);
		}
	}

	/**
	 * Quit the software watchdog it is being shutdown.
	 */
	public static void quit() {
		// Takes effect after the current sleep, up to 10 s later.
		_quit = true;
	}

	/**
	 * Enable or disable the software watchdog functionality.
	 *
	 * @param enabled true to enable sw watchdog false to disable
	 */
	public static void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Set whether or not dump will happen on watchdog timeout.
	 *
	 * @param b true to enable dump on watchdog timeout false to disable
	 */
	public static void setDumpEnabled(boolean b) {
		_dumpEnabled = b;
	}

  /**
   * Watchdog thread. Loops and checks if anything has not finnished
   * within the set amount of time. The thread is stopped if the quit method
   * is called.
   */
  private static class Worker extends Thread {

    /**
     * Constructor for the thread.
     */
    public Worker() {
      setName("SWWatchdog.Worker");
      start();
    }

    /**
     * The threads run method.
     */
    public void run() {
      setPriority(Thread.MAX_PRIORITY);

      while (!_quit) {
        // A zone overrun is detected up to about 10 s after its timeout.
        Misc.sleep(10000);

        if (_quit) {
          return;
        }

        long ctime = System.currentTimeMillis();

        // addZone and removeZone block for the whole pass, including the wait before halt.
        synchronized (_zoneList) {
          for (int i = _zoneList.size() - 1; i >= 0; i--) {
            WatchdogZone zone = (WatchdogZone) _zoneList.elementAt(i);

            // Elapsed time must exceed the timeout strictly.
            if ((ctime - zone.getLastHitRTC()) > zone.getTimeoutMS()) {
              if (_enabled) {
                UserMsg.error(Misc.EOL +
                    "System reset by software watchdog. Zone: " +
                    zone.getName());

                // Increment the reset counters...
                SMARTSModule.getPersistentConfig().incIntParam("SWWatchdog." +
                    zone.getName(), 1);

                Misc.sleep(1000);
                if(_dumpEnabled) dumpKillJVM(false);
                // halt skips shutdown hooks and exits with status 1.
                Runtime.getRuntime().halt(1);
              }
              else {
                // The hit time is not reset, so this warning repeats every pass until the zone is
                // hit again.
                UserMsg.warning(Misc.EOL +
                    "Software watchdog disabled - System would have reset. Zone: " +
                    zone.getName());
                // Even here, dumpKillJVM ends by halting the JVM.
                if(_dumpEnabled) dumpKillJVM(true);
              }
            }
          }
        }
      }
    }
		private void dumpKillJVM(boolean notReboot) {
			String cmd = "dumpkilljvm";
			UserMsg.warning("BEGIN FAILURE DATA COLLECTION...");
			if(notReboot) {
				// create exit.cfg to keep process from rebooting where
				// this would normally occur.
				ConfigFile dc = new ConfigFile("exit.cfg");
				dc.setValue("Cause",cmd);
			}
			try {
				// The trailing "&" backgrounds the command so this call returns at once.
				SystemCall.run(cmd+" &", false);
			} catch (Exception e) {
				UserMsg.error("Error calling "+cmd);
			}
			// Masks go to 255 for 30 s, then to 0, not back to their earlier values.
			SMARTSModuleFactory.setAllDebugMasks(255);
			Misc.sleep(30000);
			SMARTSModuleFactory.setAllDebugMasks(0);
			UserMsg.warning("WAITING FOR JVM TO DUMP STACK TRACE AND EXIT...");
			// If the JVM is still running after 120 s, it is halted below.
			Misc.sleep(120000);
			UserMsg.warning(cmd+" FAILED!");
			Misc.sleep(1000);
			Runtime.getRuntime().halt(1);
		}
  }
}
