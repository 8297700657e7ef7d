/*
 * Collects the string keys and numeric levels shared across the library, plus one helper that
 * fills in placeholders. Plain keys such as "SiteId" are used as they stand. Templated keys hold
 * $name$ markers ($sta$, $ch$, $bd$, $mz$, $mod$) that callers replace through tokenize, one
 * marker per call. A per-channel key therefore needs two calls, one for "sta" and one for "ch".
 * Each template holds each marker once, so the order of those calls does not matter, as long as
 * neither value itself contains a marker. All members are static, so the class holds no state.
 */
package kmi.smarts.lib;

import kmi.tools.StrUtil;

/**
 * Only static constants and a static method are declared, so callers use the members through the
 * class name and never need an instance.
 */
public class ParamsList {
	
	// Debug messages/digitizer
	public static final String PRODUCTID = "ROCK";
	public static final String PRODUCTIDLC = "rock";
	public static final String PACKAGEID = "smarts";
	// Static parameters
	public static final String DIGITIZERID = "DigitizerId";			// ID
	public static final String SMARTSID = "SMARTSId";			// ID
	public static final String SITEID = "SiteId";			// Location ID
	public static final String COMMENT = "Comment";			// Station comment 
	public static final String SMARTSSN = "SerialNumber";		// Serial #
	public static final String NETWORKID = "NetworkId";			// standard network id
	public static final String PREEVENT = "PreEventSec";			// Pre-event length (seconds)
	public static final String POSTEVENT = "PostEventSec";		// Post-event length (seconds)
	public static final String MINRUNTIME = "MinRunTimeSec";		// Min Recording time (seconds)
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String ELEVATION = "Elevation";
	/**
	 * The station-level templates STXNPHYSICALCHANNELS and STXNDIGITIZERCHANNELS end in the same
	 * names as the count keys here, but they are different strings because of their "$sta$."
	 * prefix.
	 */
	public static final String NCHANNELS = "NChannels";
	public static final String NDIGITIZERS = "NDigitizers";
	public static final String NDIGITIZERCHANNELS = "NDigitizerChannels";
	public static final String NPHYSICALCHANNELS = "NPhysicalChannels";
	public static final String NOFFLINECHANNELS = "NOfflineChannels";
	public static final String NOFFLINEDIGITIZERS = "NOfflineDigitizers";
	public static final String NOPTIONALOFFLINECHANNELS = "NOptionalOfflineChannels";
	public static final String NOPTIONALOFFLINEDIGITIZERS = "NOptionalOfflineDigitizers";
	public static final String NMODEMMODULES = "NModemModules";
	public static final String GLOBALMODEMMODULE = "GlobalModemModule";
	public static final String SPS = "SPS";
	public static final String SEISMOMETERFUNCTIONS = "SeismometerFunctions";
	public static final String SEISMOMETERLOCKFUNC = "SeismometerLockFunctions";
	public static final String SEISMOMETERMASSCTRFUNC = "SeismometerMassCtrFunctions";
	public static final String EVTFORMATTINGSTATUS = "EVTFormattingStatus";
	public static final String EVENTRECORDERRETRIEVING = "EventRecorderRetrieving";
	/**
	 * USERCODE1 to USERCODE4 differ only by their trailing digit, four keys in all.
	 */
	public static final String USERCODE1 = "UserCode1";
	public static final String USERCODE2 = "UserCode2";
	public static final String USERCODE3 = "UserCode3";
	public static final String USERCODE4 = "UserCode4";
	
	
	// Specific binary STX params loading into Datum
	public static final String STXNAME = "$sta$.Name";	// Original name
	/**
	 * Every key from here to STXHUMIDITY starts with "$sta$.", so it stays a template until
	 * tokenize(key, "sta", id) fills in the station part. For example, station id "A1" turns
	 * STXTEMPERATURE into "A1.LocalTemperature".
	 */
	public static final String STXTEMPERATURE = "$sta$.LocalTemperature";
	public static final String STXFAULTFLAGS = "$sta$.LocalFaultFlags";
	public static final String STXLASTRAMERROR = "$sta$.LocalLastRAMError";
	public static final String STXLASTGPSLOCK = "$sta$.LocalLastGPSLock";
	/**
	 * Keys ending in 2, such as LocalLastGPSLock2, are distinct strings from their partners
	 * without the digit, so each pair names two separate parameters.
	 */
	public static final String STXLASTGPSLOCK2 = "$sta$.LocalLastGPSLock2";
	public static final String STXGPSLOCKCHANGED = "$sta$.LocalGPSLockChanged";
	public static final String STXLASTGPSTURNON = "$sta$.LocalLastGPSTurnOn";
	public static final String STXLASTGPSTURNON2 = "$sta$.LocalLastGPSTurnOn2";
	public static final String STXLASTGPSUPDATE = "$sta$.LocalLastGPSUpdate";
	public static final String STXLASTGPSUPDATE2 = "$sta$.LocalLastGPSUpdate2";
	public static final String STXGPSUPDATECOUNT = "$sta$.LocalGPSUpdateCount";
	public static final String STXCLOCKSOURCE = "$sta$.LocalClockSource";
	public static final String STXGPSSTATUS = "$sta$.LocalGPSStatus";
	public static final String STXGPSDECODED = "$sta$.LocalGPSDecoded";
	public static final String STXGPSALMANAC = "$sta$.LocalGPSAlmanac";
	public static final String STXGPSANTENNA = "$sta$.LocalGPSAntenna";
	public static final String STXGPSANTCURRENT = "$sta$.LocalGPSAntCurrent";
	public static final String STXGPSSATELLITESINVIEW = "$sta$.LocalGPSSatellitesInView";
	public static final String STXGPSSATELLITESREPORTING = "$sta$.LocalGPSSatellitesReporting";
	public static final String STXGPSSATELLITENUMBER = "$sta$.LocalGPSSatelliteNumber";
	public static final String STXGPSSATELLITESNR = "$sta$.LocalGPSSatelliteSNR";
	public static final String STXGPSLOCKEDSINCE = "$sta$.LocalGPSLockedSince";
	public static final String STXGPSLATITUDE = "$sta$.LocalGPSLatitude";
	public static final String STXGPSLONGITUDE = "$sta$.LocalGPSLongitude";
	public static final String STXGPSALTITUDE = "$sta$.LocalGPSAltitude";
	public static final String STXGPSUTCOFFSET = "$sta$.LocalGPSUTCOffset";
	public static final String STXGPSUTCOFFSETMS = "$sta$.LocalGPSUTCOffsetMS";
	public static final String STXGPSTZSTRING = "$sta$.LocalGPSTZString";
	public static final String STXCLOCKQUALITY = "$sta$.LocalClockQuality";
	public static final String STXCLOCKDRIFT = "$sta$.LocalClockDrift";
	public static final String STXCLOCKVCO = "$sta$.LocalClockVCO";
	public static final String STXCLOCKFEVCO = "$sta$.LocalClockFEVCO";
	public static final String STXTIMINGTYPE = "$sta$.LocalTimingType";
	public static final String STXGPSPOWER = "$sta$.LocalGPSPower";
	public static final String STXSYSTEMTIME = "$sta$.LocalSystemTime";
	public static final String STXSERIALNUMBER = "$sta$.LocalSerialNumber";
	public static final String STXESERIALNUMBER = "$sta$.LocalESerialNumber";
	public static final String STXSTATIONID = "$sta$.LocalStationID";
	public static final String STXDIGTYPE = "$sta$.LocalDigitizerType";
	public static final String STXEVENTCOUNT = "$sta$.LocalEventCount";
	public static final String STXALARMSTATE = "$sta$.LocalAlarmState";
	public static final String STXALARM1STATE = "$sta$.LocalAlarm1State";
	public static final String STXALARM2STATE = "$sta$.LocalAlarm2State";
	public static final String STXALARM3STATE = "$sta$.LocalAlarm3State";
	public static final String STXSOHSTATE = "$sta$.LocalSOHState";
	public static final String STXRECORDERRORS = "$sta$.LocalRecordingErrors";
	public static final String STXTRIGGERSTATUS = "$sta$.LocalTriggerStatus";
	public static final String STXLASTRESTART = "$sta$.LocalLastRestart";
	public static final String STXDRIVEAFREE = "$sta$.LocalDriveABytesFree";
	public static final String STXDRIVEBFREE = "$sta$.LocalDriveBBytesFree";
	public static final String STXBATTERY = "$sta$.LocalBattery";
	public static final String STXBATTERYSTATUS = "$sta$.LocalBattStatus";
	public static final String STXVOLTAGE = "$sta$.LocalVoltage";
	public static final String STXVOLTAGESTATUS = "$sta$.LocalVoltStatus";
	public static final String STXTCXODAC = "$sta$.LocalTcxoDAC";
	public static final String STXTCXODRIFT = "$sta$.LocalTcxoDrift";
	public static final String STXHUMIDITY = "$sta$.LocalHumidity";
	/**
	 * HUMIDITY_YELLOW and HUMIDITY_RED are numeric levels, not keys; yellow (60.0) sits below red
	 * (70.0), so a humidity reading of 65.0 lies between the two levels.
	 */
	public static final double HUMIDITY_YELLOW = 60.0;
	public static final double HUMIDITY_RED = 70.0;
	
	// Input stx params
	public static final String STXFIRSTDRIFTCHANNEL = "$sta$.FirstDriftChannel";
	public static final String STXNPHYSICALCHANNELS = "$sta$.NPhysicalChannels";
	public static final String STXNDIGITIZERCHANNELS = "$sta$.NDigitizerChannels";
	public static final String STXLOADAVERAGE = "$sta$.LocalLoadAverage";
	public static final String STXMEMUSED = "$sta$.LocalMemoryUsed";
	public static final String STXSTORAGEPERCENTUSED = "$sta$.LocalStoragePercentUsed";
	public static final String STXUSERSTATUS = "$sta$.LocalUserStatus";
	public static final String STXTIMESINCEDATAARRIVAL = "$sta$.LocalTimeSinceDataArrival";
	public static final String STXSEISMOTEMP1 = "$sta$.LocalSeismoTemp1";
	public static final String STXSEISMOTEMP2 = "$sta$.LocalSeismoTemp2";
	public static final String STXSEISMOSER1 = "$sta$.LocalSeismoSer1";
	public static final String STXSEISMOSER2 = "$sta$.LocalSeismoSer2";
	public static final String STXVSC = "$sta$.LocalSCVoltage";
	/**
	 * These three keys drop the "Local" prefix that many other station keys carry, so key text
	 * must be copied exactly rather than built from a pattern.
	 */
	public static final String STXPOWERCYCLECOUNT = "$sta$.PowerCycleCount";
	public static final String STXREGISTRATIONSPACING = "$sta$.RegistrationSpacing";
	public static final String STXREGISTRATIONREFERENCE = "$sta$.RegistrationReference";
	
	// RockLite specific
	public static final String STXROCKBATTERY = "$sta$.LocalRockBattery";
	public static final String STXROCKDCVOLTS = "$sta$.LocalRockDCVolts";
	public static final String STXROCKCURRENT = "$sta$.LocalRockCurrent";
	public static final String STXSCVOLTS = "$sta$.LocalSCVolts";

	// bdx params
	public static final String STXBDXADCSKEW = "$sta$.bd$bd$.LocalADCSkew";
	public static final String STXBDXSOHVOLTS = "$sta$.bd$bd$.LocalSOHVolts";
	public static final String STXBDXMASSPOS = "$sta$.bd$bd$.LocalMassPos";
	
	// mzx params
	public static final String STXMZXUNITSN = "$sta$.mz$mz$.LocalUnitSN";
	
	// chx params
	public static final String STXCHXID = "$sta$.ch$ch$.Id";
	/**
	 * Per-channel templates need both "sta" and "ch" filled in: tokenize(tokenize(STXCHXGAIN,
	 * "sta", "A1"), "ch", "3") gives "A1.ch3.Gain".
	 */
	public static final String STXCHXSOH = "$sta$.ch$ch$.SOH";
	public static final String STXCHXFULLSCALEADC = "$sta$.ch$ch$.FullScaleADCCounts";
	public static final String STXCHXNETWORKCODE = "$sta$.ch$ch$.NetworkCode";
	public static final String STXCHXSTATIONCODE = "$sta$.ch$ch$.StationCode";
	public static final String STXCHXLOCATIONCODE = "$sta$.ch$ch$.LocationCode";
	public static final String STXCHXCALIB = "$sta$.ch$ch$.Calib";
	public static final String STXCHXCALPER = "$sta$.ch$ch$.Calper";
	public static final String STXCHXSEGTYPE = "$sta$.ch$ch$.SegType";
	public static final String STXCHXSENSORSN = "$sta$.ch$ch$.SensorSN";
	public static final String STXCHXSENSORTYPE = "$sta$.ch$ch$.SensorType";
	public static final String STXCHXSENSITIVITY = "$sta$.ch$ch$.Sensitivity";
	public static final String STXCHXTRIGGERVOTES = "$sta$.ch$ch$.TriggerVotes";
	public static final String STXCHXDETRIGGERVOTES = "$sta$.ch$ch$.DetriggerVotes";
	public static final String STXCHXFULLSCALE = "$sta$.ch$ch$.FullScale";
	public static final String STXCHXGAIN = "$sta$.ch$ch$.Gain";
	public static final String STXCHXEPIGAIN = "$sta$.ch$ch$.EpiGain";
	public static final String STXCHXEPIRANGE = "$sta$.ch$ch$.EpiRange";
	public static final String STXCHXEPICALCOIL = "$sta$.ch$ch$.EpiCalCoil";
	/**
	 * OffsetNorth, OffsetEast and OffsetUp form one set of three components per channel.
	 */
	public static final String STXCHXOFFSETN = "$sta$.ch$ch$.OffsetNorth";
	public static final String STXCHXOFFSETE = "$sta$.ch$ch$.OffsetEast";
	public static final String STXCHXOFFSETUP = "$sta$.ch$ch$.OffsetUp";
	public static final String STXCHXAZIMUTH = "$sta$.ch$ch$.Azimuth";
	public static final String STXCHXALTITUDE = "$sta$.ch$ch$.Altitude";
	public static final String STXCHXNATFREQ = "$sta$.ch$ch$.NaturalFreq";
	public static final String STXCHXDAMPING = "$sta$.ch$ch$.Damping";
	public static final String STXCHXTRIGGER = "$sta$.ch$ch$.Trigger";
	public static final String STXCHXTRIGFILTER = "$sta$.ch$ch$.TriggerFilter";
	public static final String STXCHXSOURCE = "$sta$.ch$ch$.Source";
	public static final String STXCHXSPS = "$sta$.ch$ch$.SPS";
	public static final String STXCHXINTERSTORYOFFSET = "$sta$.ch$ch$.InterStoryOffset";
	public static final String STXCHXDRIFTPAIR = "$sta$.ch$ch$.DriftPair";
	public static final String STXCHXALTDRIFTLEVEL = "$sta$.ch$ch$.AltDriftLevel";
	
	// mod params
	public static final String MODTRIGGER = "$mod$.Type";
	public static final String MODTRIGGERTHRESHOLD = "$mod$.TriggerThreshold";
	public static final String MODDETRIGGERTHRESHOLD = "$mod$.DetriggerThreshold";
	public static final String MODDETRIGGERPERCENT = "$mod$.DetriggerPercent";
	public static final String MODLTALENGTH = "$mod$.LTALength";
	public static final String MODSTALENGTH = "$mod$.STALength";
	public static final String MODTRIGGERRATIO = "$mod$.TriggerRatio";
	public static final String MODALARMLEVEL = "$mod$.AlarmThreshold";
	public static final String MODTRIGFILTER = "$mod$.TriggerFilter";
	
	/**
	 * Tokenize string
	 * @param s String to alter
	 * @param key key to replace
	 * @param value to replace key with
	 * @return altered string if match, otherwise s
	 */
	static public String tokenize(String s, String key, String value) {
		// The replacement is read back from buf afterwards, so s is first copied into a mutable
		// StringBuffer for StrUtil.stringBufferReplace to work on.
		StringBuffer buf = new StringBuffer(s);
		// Start index 0 makes the search cover the whole string from its first character.
		int index = 0;
		// The dollar markers are added here, so callers pass the bare name such as "ch". Passing
		// "$ch$" would search for "$$ch$$" and find nothing in these templates.
		String token = "$" + key + "$";
		// When the helper reports a match the edited text is returned; otherwise the original s
		// comes back as is, e.g. tokenize("SiteId", "sta", "A1") returns "SiteId".
		if( StrUtil.stringBufferReplace(buf,index,token,value) ) {
			return buf.toString();
		} else {
			return s;
		}
	}
	/**
	 * The remaining constants mix keys and file names: WORKING_FILE holds a file name with an
	 * extension rather than a parameter key.
	 */
	public static final String DIR_LAYOUT = "DirLayout";
	public static final String WORKING_FILE = "working.tmp";
	public static final String UEM = "rhmail";
	public static final String PEM = "k4b494e45m4d455452i494353";
	/**
	 * FORCEDSPRECONFIG and LASTCHANORGINFO are plain keys without markers.
	 */
	public static final String FORCEDSPRECONFIG = "ForceDSPReconfig";
	public static final String LASTCHANORGINFO = "LastChanOrgInfo";
}
