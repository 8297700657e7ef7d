/*
 * Routes MZD24 messages to UserMsg at the debug, error, log and info levels. Each message is
 * prefixed with "MZD24: ", or with "MZD24 (n): " when a digitizer is passed, where n is the low 24
 * bits of its serial number. Only debug output is gated, by bit 0 of a static mask that setDebug
 * replaces; the other levels always print.
 */
package kmi.mzd24;

import kmi.tools.UserMsg;

// Prefixes printouts with "MZD24:" or "MZD24 (xx):" where xx is the
// MZD24Digitizer's serial number.

public class MZD24Debug {
	
	/**
	 * Shared by every caller in the JVM; zero suppresses all debug output.
	 */
	private static int _debug = 0;

	static void setDebug(int debug) {
		_debug = debug;
	}

	static boolean isDebugMask(int mask) {
		return ((_debug & mask) != 0);
	}
	
	static void debug(String txt) {
		if(isDebugMask(1)) {
			UserMsg.debug("MZD24: " + txt);
		}
	}

	static void debug(MZD24Digitizer digitizer, String txt) {
		if(isDebugMask(1)) {
			// Masking keeps the low 24 bits, so serial 0x12345678 prints as 3430008 (0x345678).
			UserMsg.debug("MZD24 (" + (digitizer.getSerialNo() & 0xffffff) 
					+ "): " + txt);
		}
	}
	
	static void error(String txt) {
		UserMsg.error("MZD24: " + txt);
	}
	
	static void error(MZD24Digitizer digitizer, String txt) {
		UserMsg.error("MZD24 (" + (digitizer.getSerialNo() & 0xffffff) 
				+ "): " + txt);
	}
	
	static void log(String txt) {
		UserMsg.log("MZD24: " + txt);
	}
	
	static void log(MZD24Digitizer digitizer, String txt) {
		UserMsg.log("MZD24 (" + (digitizer.getSerialNo() & 0xffffff) 
				+ "): " + txt);
	}
	
	static void info(String txt) {
		UserMsg.info("MZD24: " + txt);
	}
	
	static void info(MZD24Digitizer digitizer, String txt) {
		UserMsg.info("MZD24 (" + (digitizer.getSerialNo() & 0xffffff) 
				+ "): " + txt);
	}
}
