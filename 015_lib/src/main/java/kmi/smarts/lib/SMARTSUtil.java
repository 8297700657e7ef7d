package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * SMARTSUtil is a collection of static utility methods that are useful in
 * writing SMARTS 3D sensors.
 */
public class SMARTSUtil {

	/**
	 * Calculate ADC counts equivalent to the specified percentage full scale
	 * for the specified A/D channel. Returns percentage of full scale
	 * appropriate for the A/D model in the hardware.cfg file.
	 * @param   percent     The percentage of full scale of the A/D converter
	 * @param   chName      The A/D channel name from hardware.cfg.
	 * @return  ADC count corresponding to the specified percentage
	 */
	public static int percentToADCCounts(double percent, String chName) {
		int fullCounts;
		// may differ for different model A/Ds so... get from hardware.cfg.
		int defaultCounts = 8388608;
		// Bounds are inclusive, so 0 and 100 are accepted. Anything outside throws Error, which a
		// catch of Exception will not stop.
		if (percent > 100 || percent < 0) {
			throw new Error("Invalid scale percentage.");
		}
		String fullScaleName = chName + ".FullScaleADCCounts";

		// examine ADC parameters for specific value first, use default if missing
		fullCounts = SMARTSModule.getHardwareConfig().getInt(fullScaleName,-1);
		// -1 is the not-found marker, so a configured value of -1 also falls back to the default.
		if (fullCounts == -1) {
			fullCounts = defaultCounts;
			UserMsg.warning(fullScaleName + " missing in hardware.cfg, using default, " + defaultCounts);
		}
		// The cast truncates toward zero. With the default, 50% gives 4194304 and 100% gives
		// 8388608.
		return (int) (percent / 100.0 * fullCounts);
	}
	
  /**
	 *  Check if channel enabled
	 *  @param prefix Prefix string that precedes the channel information in the
	 *  hardware.cfg file.
	 *  @param chNum Channel number
	 *
	 */
	public static boolean isChEnabled(String prefix, int chNum) {
		// Builds "dig1.ch3.Enabled" for prefix "dig1" and channel 3, or "ch3.Enabled" when prefix
		// is null. A missing key counts as enabled.
		StringBuffer chIdScaleAccess = new StringBuffer(16);
		if (prefix != null) {
			chIdScaleAccess.append(prefix);
			chIdScaleAccess.append('.');
		}
		chIdScaleAccess.append("ch");
		chIdScaleAccess.append(chNum);
		chIdScaleAccess.append(".Enabled");
		return SMARTSModule.getHardwareConfig().getBoolean(chIdScaleAccess.toString(), true);
	}

	/**
	 * Return a list of channels in the form "Name:Number[,Name:Number]" or *
	 * @param list string "*" or list in format "Name:CH[,Name:CH]"
	 * @param names array of valid names to be filled
	 * @param chans array of valid chan numbers to be filled
	 */
	public static int GetChanList(String list, String names[], int chans[]) {
		String n;
		int chan = 0, count = 0;
		StringTokenizer st1;

		// Accepted channel numbers are 1..chans.length. names must be at least as long as chans. A
		// slot is free while chans[i] is 0, so both arrays must start cleared.
		int max = chans.length;
		// "*" returns 0 and leaves both arrays untouched. A null list throws here.
		if (list.equals("*")) {
			return count;
		}

		// Entries are split on commas and spaces, so "A:1, B:2" gives two entries. An entry that
		// does not split into exactly two parts on ':' is skipped.
		st1 = new StringTokenizer(list, ", ");
		st1.countTokens();

		while (st1.hasMoreTokens()) {
			StringTokenizer st2 = new StringTokenizer(st1.nextToken(), ":");
			if(st2.countTokens()==2) {
				n = st2.nextToken();
				chan = Misc.atoi(st2.nextToken());
				// Out-of-range channels are dropped silently.
				if (chan >= 1 && chan <= max) {
					// A repeated name:channel pair stops the scan before a free slot, so it is not
					// added twice. When every slot is used, the entry is dropped.
					for (int i = 0; i < max; i++) {
						if (names[i] != null && names[i].equals(n) && chans[i] == chan) {
							break; // rock and chan combo already in list
						}
						if (chans[i] == 0) {
							names[i] = n;
							chans[i] = chan;
							count++;
							break;
						}
					}
				}
			}
		}
		// Counts only entries added by this call, not ones already in the arrays.
		return count;
	}
	
  /**
   * Extract channel ID e.g. C06 from CSV format arrays
   * extracted from site cfg (dig[0].ch[0...n].[IdRC]=C[nn])
   * @param sta station name (dign)
   * @param chNo channel number used to look up the configured ID
   * @param chIndex zero-based index used to build the default channel ID
   * @return the configured ID, or letter C followed by chIndex offset by one and zero-padded, e.g. C05 is chIndex=4
   */
  public static String GetChID(String sta, int chNo, int chIndex) {
    // Looks up e.g. "dig1.ch2.Id" for sta "dig1" and chNo 2.
    String q = RuntimeParams.getParams().getValue(ParamsList.tokenize(
        ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", sta), "ch", chNo+""));
    if (q == null) {
      // Pads to at least two digits: chIndex 4 gives "C05". chIndex 99 gives "C100", which is
      // never truncated.
      q = (chIndex+1)+"";
      while (q.length() < 2) {
        q = "0" + q;
      }
      q = "C" + q;
    }
    return q;
  }

  /**
   * Determine if running on Q330 using the presence of Q330 in the site
   * configuration file.
   *
   * @return True if a Q330 otherwise false
   */
  public static boolean iAmAQ330() {
    return RuntimeParams.getParams().getBoolean("Q330", false);
  }

  /**
   * Determine if running on Altus using the presence of Altus in the site
   * configuration file.
   *
   * @return True if an Altus otherwise false
   */
  public static boolean iAmAnAltus() {
    return RuntimeParams.getParams().getBoolean("Altus", false);
  }

  /**
   * Determine if running on Rock using the presence of Rock in the site
   * configuration file.
   *
   * @return True if a Rock otherwise false
   */
  public static boolean iAmARock() {
    return RuntimeParams.getParams().getBoolean("Rock", false);
  }

  /**
   * Determine if running on TSA using the presence of TSA in the site
   * configuration file.
   *
   * @return True if a TSA otherwise false
   */
  public static boolean iAmATSA() {
    return RuntimeParams.getParams().getBoolean("TSA", false);
  }

  /**
   * Determine if running on TSA with iCOBI
   * @return True if a TSA/iCOBI otherwise false
   */
  public static boolean iAmAniCOBI() {
    if (iAmATSA()) {
      // TSATYPE is compared case-sensitively and only read when the TSA flag is set.
      return RuntimeParams.getParams().getValue("TSATYPE", "").equals("iCOBI");
    }
    return false;
  }
  
  /**
   * Determine if running on TSA with iDAS
   * @return True if a TSA/iDAS otherwise false
   */
  public static boolean iAmAniDAS() {
    if (iAmATSA()) {
      return RuntimeParams.getParams().getValue("TSATYPE", "").equals("iDAS");
    }
    return false;
  }

  /**
   * Determine if running on FireFly
   * @return True if a FireFly otherwise false
   */
  public static boolean iAmAFireFly() {
    return RuntimeParams.getParams().getBoolean("FireFly", false);
  }

  /**
   * True if either flag is set in the site configuration.
   */
  public static boolean iAmARockOrTSA() {
    return iAmARock() || iAmATSA();
  }
}
