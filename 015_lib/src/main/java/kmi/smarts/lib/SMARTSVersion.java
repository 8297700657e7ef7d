package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;

import kmi.tools.ConfigFile;

/**
 * This class contains the software and hardware versioning info for a SMARTS
 * machine.
 *
 */
public class SMARTSVersion {

    // software versioning info for the jar file
    private static final int _swMajor = 3;
    private static final int _swMinor = 10;
    /**
     * When null, the version string stops at major.minor.
     */
    private static final String _swRev = null;			

    private static final boolean _beta = false;

    // version of the current Rock talk interface, a single version number
    private static final String _rockTalkVersion = "0.40";

    // indicate the latest year in which the software was modified
    private static final String _copyRightYear = "2013";
    // indicate the last modification date of the software
    private static final String _modificationDate = "September 4, 2013";

    // part number
    private static final String _partNumber = "304708";

    /**
     * Starts with the separator, so the file is looked up at the filesystem root, not the working
     * directory.
     */
    private static final String _hwVersionPath =  File.separator 
        + "smartshwversion.cfg";

    /**
     * These stay -1 and the string stays "N/A" only when reading the file throws IOException. A
     * readable file with missing keys gives 0.
     */
    private static int _hwMajor = -1;
    private static int _hwMinor = -1;
    private static int _hwRev	 = -1;

    private static boolean _hwWatchdog = false;

    private static String _hwVersionStr = "N/A";

    static {
        // Runs once at class load, and the getters never reread the file. Any unchecked exception
        // here fails class initialization.
        staticInit();
    }

    private static void staticInit() {
        try {
            ConfigFile file = new ConfigFile(_hwVersionPath);
            file.read();

            _hwMajor = file.getInt("HWMajor", 0);
            _hwMinor = file.getInt("HWMinor", 0);
            _hwRev   = file.getInt("HWRev", 0);

            _hwWatchdog = file.getBoolean("HWWatchdog", false);

            // For example "1.2.0".
            _hwVersionStr = "" + _hwMajor + "." + _hwMinor + "." + _hwRev;
        }
        catch (IOException ex) {
            // The file probably did not exist
        }
    }

    /**
     * Returns the version string showing major, minor and revision values.
     */
    public static String getSWVersionStr() {
        // Built by concatenation, so minor 10 shows as "3.10", not as a decimal.
        String fmtStr = "" + _swMajor + "." + _swMinor;

        if (_swRev != null) {
            fmtStr += "." + _swRev;
        }

        return fmtStr;
    }

    /**
     * Returns the version of the Rock talk interface.
     */
    public static String getRockTalkVersion() {
        return _rockTalkVersion;
    }
        
    /**
     * Gets the major version value for support versions of the software.
     */
    public static int getSWMajor() {
        return _swMajor;
    }

    /**
     * Gets the minor version value for expected feature enhancements.
     */
    public static int getSWMinor() {
        return _swMinor;
    }

    /**
     * Gets the revision value for expected bug fixes between expected feature
     * enhancements.
     */
    public static String getSWRev() {
        // May be null.
        return _swRev;
    }

    /**
     * Gets the version string of the hardware.
     */
    public static String getHWVersionStr() {
        return _hwVersionStr;
    }

    /**
     * Gets the major version value for support versions of the hardware.
     */
    public static int getHWMajor() {
        return _hwMajor;
    }

    /**
     * Gets the minor version value for feature enhancements.
     */
    public static int getHWMinor() {
        return _hwMinor;
    }

    /**
     * Gets the revision value for expected bug fixes between feature
     * enhancements.
     */
    public static int getHWRev() {
        return _hwRev;
    }

    /**
     * Indicates that this machine has a hardware watchdog installed
     */
    public static boolean isHWWatchdog() {
        return _hwWatchdog;
    }

    /**
     * Returns the copyright year of the software.
     */
    public static String getCopyRightYear() {
        return _copyRightYear;
    }

    /**
     * Returns the modification date of the software.
     */
    public static String getModificationDate() {
        return _modificationDate;
    }

    public static String getPartNumber() {
        return _partNumber;
    }
}
