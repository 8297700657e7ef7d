package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import kmi.seismic.SUDSDataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class SUDSArchiver extends kmi.smarts.lib.EvtArchiver
{
    /**
     * Passed to FileBasedTempDataArray as the in-RAM sample limit.
     */
    static final int RAMSAMPLES            = 40000; // max samples to store in RAM


    /**
     * When true, a group holds only fragments from one station.
     */
    private boolean             _separateByDigitizer = false;

    protected String GetExtensionPrefix()
    {
        return ".p";
    }

    protected void onSysTriggerInfo(SMARTSData tstamp)
    {
        // No system trigger info to write for SUDS output
    }

    protected void writeTriggerInfo(BufferedWriter out)
    {
        // No trigger info to write for SUDS output
    }

    protected void onCreate()
    {
        super.onCreate();
        _separateByDigitizer = getConfig().getBoolean("Separate", false);
    }

    protected void onEnable()
    {
        // The thread is started only once; enabling again does not add a second one.
        if (_Thread == null)
        {
            _Thread = new SUDSFormatterThread(this, getName());
            _Thread.start();
        }
    }

    public String getCategory()
    {
        return "Archiver";
    }

    /**
     * The SUDSFormatterThread collects the fragment files written to the temp
     * directory, groups them by nominal start time (and by station when
     * separation by digitizer is configured), and writes each group out as
     * one SUDS file.
     */
    private static class SUDSFormatterThread extends FormatterThread
    {
        String      _moduleName;
        private final SUDSArchiver archiver;

        /**
         * SUDSFormatterThread() sets up a formatter thread for the given Archiver.
         */
        SUDSFormatterThread(SUDSArchiver arch, String moduleName)
        {
            super(arch);
            archiver = arch;
            _moduleName = "";
            _moduleName = moduleName;
            setName(moduleName);
        }


        /**
         * Watches for fragment files, sorts them by station and channel,
         * and combines each group into a single SUDS output file.
         */
        public void run()
        {
            setPriority(getPriority() - 1); // be a bit nice

            // _newFiles starts true so one scan runs at startup even with no new files flagged.
            _terminate = false;
            _newFiles = true;

            cleanupTempFiles();

            // wait until we have some packets flowing
            while (!_terminate &&
                   RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0)<=1)
            {
                // Polls once a second until more than one group has been published or termination
                // is requested.
                Misc.sleep(1000);
            }

            // A further 5 s wait after data starts flowing.
            Misc.sleep(5000);

            // The loop keeps running after termination while _newFiles is set, so pending
            // fragments get one last pass before exit.
            while ((!_terminate) || _newFiles)
            {
                _formattingIsIdle = true;
                Misc.sleep(5000);

                // The stall counter is reset to "0" on every pass after the first.
                if (!_formattingLoopFirstPass)
                    archiver.setTransientParam("FormatterThreadStalls", "0");
                _formattingLoopFirstPass = false;

                //----------------------------------------------
                // Look for file candidates only when new files have been flagged
                //----------------------------------------------

                if (!_newFiles)
                    continue;

                // Separate is read again here so a change applies from the next scan.
                if (archiver.isConfigChanged())
                {
                    archiver.rereadDynamicParameters();

                    archiver._separateByDigitizer = archiver.getConfig().getBoolean("Separate", false);
                }

                // Cleared before scanning, so a flag raised while this pass runs is still seen on
                // the next loop.
                _newFiles = false;
                _formattingIsIdle = false;

                if (archiver.isDebugMask(1))
                    UserMsg.debug(_moduleName + ": Formatting thread looking for files");

                int                 groupSamples      = 0;
                long                groupNomStart     = 0;
                String              groupStation      = "";
                String              groupNetwork      = "";
                int                 groupSampleRate   = 0;

                int groupFileCount = 0;

                // Hold the lock while scanning and formatting the temp directory
                synchronized(this){
                	
                    // Parallel lists: entry i of dataFiles pairs with entry i of hdrFiles and is
                    // component i in the SUDS holder.
                    ArrayList<String> dataFiles = new ArrayList<String>();
                    ArrayList<String> hdrFiles = new ArrayList<String>();
                    ArrayList<FileBasedTempDataArray> tmpFiles = new ArrayList<FileBasedTempDataArray>();

                    File fDirectory = new File(FileUtil.getKMITempDir());
                    File[] files = fDirectory.listFiles();
                    // sort list by Station, Channel
                    // Get the Station and Channel names for each file
                    String sta[]  = new String[files.length];
                    // null and -1 mark files that are not .pdat fragments or whose header lacks
                    // Station= or Chnum=. The sort ignores those files.
                    int chnum[]   = new int[files.length];
                    int tmpchnum[] = new int[files.length];
                    for (int j=0;j<files.length;j++)
                    {
                    	sta[j] = null;
                    	chnum[j] = -1;

                        String  filePathName = files[j].getAbsolutePath();
                        // Handle .pdat or .PdAt files
                        int ipdat = filePathName.toUpperCase().indexOf(".PDAT");
                        // The header name replaces everything from ".pdat" on, so "/t/a.pdat"
                        // becomes "/t/a.phdr". Matching is case-insensitive, and a match at index
                        // 0 is ignored.
                        if (ipdat > 0)
                        {
                            // Check for the correct input header file, and get file info
                            String hdrname = filePathName.substring(0,ipdat) + ".phdr";

                            // A missing header leaves sta[j] null, so the file is left out of
                            // sorting.
                            BufferedReader in = null;
                            try
                            {
                                in = new BufferedReader(new FileReader(hdrname));
                            }
                            catch (FileNotFoundException e)
                            {
                                // header file not found - just get on with life and skip to
                                // the next file
                            }


                            if (in != null)
                            {
                                try
                                {
	                                // read file for info
	                                String strin;
	                                while ((strin = in.readLine()) != null)
	                                {
	
	                                    if (strin.startsWith("Station="))
	                                    {
	                                        // "Station=" is 8 characters and "Chnum=" is 6, so the
	                                        // substrings hold only the values.
	                                        sta[j] = strin.substring(8);
	                                    }
	                                    if (strin.startsWith("Chnum="))
	                                    {
	                                        chnum[j] = Misc.atoi(strin.substring(6));
	                                    }
	                                }
	                                in.close();
                                }
                                catch (IOException e) {}

                            }
                        }
                    }
                    // now sort by station, channel
                    boolean swaptime = true;
                    boolean first = false;
                    int ii = 0;
                    // This sort repeats passes until one makes no swap. Each pass compares every
                    // entry that has a station and channel with the previous such entry. It swaps
                    // the first out-of-order pair and restarts. Entries without header info never
                    // move. Many inversions can mean many passes.
                    while(swaptime)
                    {
                    	swaptime = false;
                    	first = false;
                    	ii = -1;
                    	for (int j=0;j<files.length;j++)
                        {
                    		// do any of these have a value we need to look at
                    		if (sta[j] != null && sta[j].length() > 0 && chnum[j] >= 0)
                    		{
	                    		// The first entry with info becomes the anchor for comparison.
	                    		if (first == false)
	                    		{
	                    			first = true;
	                    			ii = j;
	                    		} else {
	                    			// station alphabetical test
	                    			if (sta[ii].compareTo(sta[j]) > 0)
	                    			{
	                    				swaptime = true;
	                    			}
	                    			// if same station look at channel
	                    			if (sta[ii].equals(sta[j]))
	                    			{
	                    				if (chnum[ii] > chnum[j])
		                    			{
		                    				swaptime = true;
		                    			}
	                    			}
	                    			// files, sta and chnum are swapped together so the three
	                    			// arrays stay aligned.
	                    			if (swaptime == true)
	                    			{
	                    				// swap info
	
	                    				 // save the first set of data
	                    				File tsd = files[ii];
	                        			String tss = sta[ii];
	                        			int tsc = chnum[ii];
	
	                        			files[ii] = files[j];
	                        			sta[ii] = sta[j];
	                        			chnum[ii] = chnum[j];
	
	                        			files[j] = tsd;
	                        			sta[j] = tss;
	                        			chnum[j] = tsc;
	                        			// restart the pass after each swap
	                        			break;
	                    			} else {
	                    				// The anchor moves forward only when the pair is in order.
	                    				ii = j;
	                    			}
	                    		}
                    		}
                        }
                    }

                    // Walks the sorted list and reads every header again in full. Keys that are
                    // absent keep the defaults below.
                    for (int j=0; j<files.length; j++)
                    {
                        String  filePathName = files[j].getAbsolutePath();
                        
                        // Handle .pdat or .PdAt files
                        int ipdat = filePathName.toUpperCase().indexOf(".PDAT");
                        if (ipdat > 0)
                        {
                            if (archiver.isDebugMask(1))
                                UserMsg.debug(_moduleName + ": Verifying " + filePathName );

                            // Check for the correct input header file, and get file info
                            String hdrname = filePathName.substring(0,ipdat) + ".phdr";

                            int sps      = 0;
                            long startTime = 0L;
                            long nomStart = 0L;
                            String smartsName = "";
                            int    samples = 0;
                            String module  = "";
                            String station = "";
                            String network = "";

                            BufferedReader in = null;
                            try
                            {
                                in = new BufferedReader(new FileReader(hdrname));
                            }
                            catch (FileNotFoundException e)
                            {
                                // header file not found - just get on with life and skip to
                                // the next file
                            }


                            if (in != null)
                            {
                                try
                                {
	                                // read file for info
	                                String strin;
	                                while ((strin = in.readLine()) != null)
	                                {
	
	                                    if (strin.startsWith("SPS="))
	                                    {
	                                        sps = Misc.atoi(strin.substring(4));
	                                    }
	                                    if (strin.startsWith("Start="))
	                                    {
	                                        startTime  = Misc.atol(strin.substring(6));
	                                    }
	                                    if (strin.startsWith("NomStart="))
	                                    {
	                                        nomStart  = Misc.atol(strin.substring(9));
	                                    }
	                                    if (strin.startsWith("SMARTS="))
	                                    {
	                                        smartsName = strin.substring(7);
	                                    }
	                                    if (strin.startsWith("Samples="))
	                                    {
	                                        samples   = Misc.atoi(strin.substring(8));
	                                    }
	                                    if (strin.startsWith("Module="))
	                                    {
	                                        module    = strin.substring(7);
	                                    }
	                                    if (strin.startsWith("Station="))
	                                    {
	                                        station   = strin.substring(8);
	                                    }
	                                    if (strin.startsWith("Network="))
	                                    {
	                                        network = strin.substring(8);
	                                    }
	                                }
	                                // A fragment whose Module= names another archiver is skipped.
	                                // A header with no Module= line is accepted. If reading
	                                // throws, the check is bypassed and the values read so far are
	                                // used.
	                                in.close();
	

	                                // Check to make sure that file begun with this Archiver
	                                if ((module.length()>0) && (!module.equals(_moduleName)))
	                                    continue;
                                }
                                catch (IOException e) {}


                                // take first file no matter what
                                if (groupFileCount == 0)
                                {
                                    // The first accepted fragment fixes the group's nominal start,
                                    // station, network, rate and sample count. Only one group is
                                    // built per pass.
                                    groupFileCount++;

                                    groupSamples      = samples;
                                    groupNomStart     = nomStart;
                                    groupStation      = station;
                                    groupNetwork      = network;

                                    groupSampleRate   = sps;

                                    dataFiles.add(filePathName);
                                    hdrFiles.add(hdrname);
                                }
                                else // decide whether this file is a fragment part of the same group of files, to be combined if possible
                                {
                                    // A fragment joins the group only if the group has fewer than
                                    // 61 files and the same nominal start. With Separate set, it
                                    // must also be from the same station. The 61 cap matches the
                                    // 61 characters of revchl, so component index 60 still maps to
                                    // 'z'. Rate and sample count are never compared with the first
                                    // file's.
                                    if ((groupFileCount < 61) &&
                                        (groupNomStart == nomStart) &&
                                        (!archiver._separateByDigitizer ||
                                         (archiver._separateByDigitizer && groupStation.equals(station))))
                                    {
                                        groupFileCount++;

                                        // all fragments in this group have the same nominal start time

                                        dataFiles.add(filePathName);
                                        hdrFiles.add(hdrname);
                                    }
                                }
                            }
                        }
                    }
                    // check that some files were found and collected properly
                    if (dataFiles.size() > 0)
                    {
                        // put the files together in the groups as listed
                        SUDSDataHolder dh = new SUDSDataHolder(groupFileCount);
                        String fileshortname = "";
                        dh.setDataType("2");
                        dh.setDataUnits("d");
                        // set the file status to "generated"
                        dh.setDescriptor("g");
                        // one component type character per component, taken in order
                        String revchl = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
                        //set up each file
                        for (int i=0; i<dataFiles.size();i++)
                        {
                            // The header is read a third time to fill component i. If it is
                            // missing, slot i is left unset while later fragments keep their own
                            // indices.
                            BufferedReader in = null;
                            try
                            {
                                in = new BufferedReader(new FileReader(hdrFiles.get(i)));
                            }
                            catch (FileNotFoundException e)
                            {
                                // header file not found - just get on with life and skip to
                                // the next file
                            }

                            if (in != null)
                            {
                                int sps      = 0;
                                long startTime = 0L;
                                long nomStart = 0L;
                                String smartsName = "";
                                int    samples = 0;
                                String module  = "";
                                String station = "";
                                String network = "";
                                int chanNum   = 0;
                                try
                                {
                                    // read file for info
                                    String strin;
                                    while ((strin = in.readLine()) != null)
                                    {
                                        if (strin.startsWith("SPS="))
                                        {
                                            sps = Misc.atoi(strin.substring(4));
                                        }
                                        if (strin.startsWith("Start="))
                                        {
                                            startTime  = Misc.atol(strin.substring(6));
                                        }
                                        if (strin.startsWith("NomStart="))
                                        {
                                            nomStart  = Misc.atol(strin.substring(9));
                                        }
                                        if (strin.startsWith("SMARTS="))
                                        {
                                            smartsName = strin.substring(7);
                                        }
                                        if (strin.startsWith("Samples="))
                                        {
                                            samples   = Misc.atoi(strin.substring(8));
                                        }
                                        if (strin.startsWith("Module="))
                                        {
                                            module    = strin.substring(7);
                                        }
                                        if (strin.startsWith("Station="))
                                        {
                                            station   = strin.substring(8);
                                        }
                                        if (strin.startsWith("Network="))
                                        {
                                            network = strin.substring(8);
                                        }
                                        if (strin.startsWith("Chnum="))
                                        {
                                        	chanNum = Misc.atoi(strin.substring(6));
                                        }
                                    }
                                    // load file info
                                    in.close();
                                    // Get the parameters
		                            Parameters params = RuntimeParams.getParams();
		                            // get the channel specific parameter items
		                            // get channel fullscale value (volts)
			                        double dFullScale = params.getDouble(
			                            			    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", station), "ch", "" + chanNum),
			                            			    2.5);
			                        // Per-channel keys are built from the station and channel
			                        // number. 8388608.0 is 2^23 and is used when
			                        // FullScaleADCCounts is absent.
			                        double dFullScaleCounts = params.getDouble(
		                                			    					ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", station), "ch", "" + chanNum ),
		                                			    					8388608.0);
			                        double dSensitivity = params.getDouble(
			                                			    				ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", station), "ch", "" + chanNum ),
			                                			    				(double)-32767);
			                        // The group-wide fields below are set again for every
			                        // fragment, so the last readable header's values stand. The
			                        // nominal start is divided by 1000 and truncated to int, so
			                        // 1500999 becomes 1500.
			                        double dUTCOffset = params.getDouble(
			                                			    				ParamsList.tokenize("$sta$.LocalGPSUTCOffset", "sta", station),
			                                			    				0.0);

                                    // add to the SUDS data holder structure
                                    dh.setNetworkName(network);
                                    // use the smarts name here
                                    dh.setStationName(smartsName);
                                    // save nominal time of the trigger
                                    dh.setDataStartTime((int)(nomStart/1000));
                                    // save utc offset of the data source
                                    dh.setUTCOffset((int)Math.round(dUTCOffset));
                                    // add in the pre event time from the runtime parameters
                                    dh.setPreEvent(params.getInt("PreEventSec", -32767));
                                    // save the full range of the A/D in counts
                                    dh.setFullScaleBitRange((int)dFullScaleCounts);

                                    // Add the record for this component
                                    // save sample rate - the index is the "component" number
                                    dh.setSampleRate(i,sps);
                                    // set the component status to "good"
                                    dh.setComponentStatus(i,"g");
                                    // assume no polarity reversal ("n")
                                    dh.setComponentPolarity(i,"n");
                                    // set the component type to use the ascii characters from revchl
                                    dh.setComponentType(i,revchl.substring(i,i+1));
                                    // set the senstype character as accelerometer ("a")
                                    dh.setSensorType(i, "a");
                                    // set the component azimuth value
                                    dh.setComponentAzimuth(i,params.getInt(
                                    										ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Azimuth", "sta", station), "ch", "" + chanNum ),
                                    										-32767));
                                    // set the component latitude for the instrument
                                    dh.setComponentLatitude(i,params.getDouble(
                                    										ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", station),
                                    										-32767.0));
                                    // set the component longitude for the instrument
                                    dh.setComponentLongitude(i,params.getDouble(
                                    										ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", station),
                                    										-32767.0));
                                    // set the component elevation for the instrument
                                    dh.setComponentElevation(i,params.getDouble(
                                    										ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", station),
                                    										-32767.0));
                                    // put in the fullscale voltage
                                    dh.setComponentFullScale(i,dFullScale);
                                    // instrument gain
                                    dh.setComponentGain(i, params.getInt(
                                    										ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", station), "ch", "" + chanNum ),
                                    										1));
                                    // sensor sensitivity
                                    dh.setSensorSensitivity(i, dSensitivity);
                                    // instrument offsets
                                    dh.setOffsetNorth(i,params.getDouble(
                                    										ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth", "sta", station), "ch", "" + chanNum ),
                                    										-32767.0));
                                    dh.setOffsetEast(i,params.getDouble(
                                    										ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetEast", "sta", station), "ch", "" + chanNum ),
                                    										-32767.0));
                                    dh.setOffsetUp(i,params.getDouble(
                                    										ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetUp", "sta", station), "ch", "" + chanNum ),
                                    										-32767.0));
                                }
                                catch (IOException e) {}


                                // If the array cannot be created, da stays null and component i
                                // gets no samples.
                                FileBasedTempDataArray da = null;
								try
								{
									da = new FileBasedTempDataArray(dataFiles.get(i), 
											  					    RAMSAMPLES, 
											  					    samples, 
											  					    true);
								}
								catch (IOException e) {}

                                if (da != null)
                                {
                                    // add to SUDS file object, but keep da around for cleanup later
                                    dh.setSamples(i,da,samples);

                                    // Kept so its temp storage can be released after the output is
                                    // written.
                                    tmpFiles.add(da);
                                }
                            }
                        }

                        // all set up - go ahead and write out to file
                        String pathname = null;
                        //
                        // Get the name of the output directory where this should be placed and
                        // modify as per the data model
                        //
                        String newdir = archiver.modifiedDirectory(archiver._outputDir, archiver._dirLayout, groupNomStart);


                        // make up a filename for the group
                        fileshortname = dh.makeFileName((int)(groupNomStart / 1000),
                                                         groupNetwork,archiver._julianDay);

                        // Write files to a temp file name, and then rename the file when fully written
                        try
                        {
                          try
                          {
                            // Writes under "<name>_suds_working.tmp" and then renames, so the
                            // final name only ever appears on a completely written file.
                            DataOutputStream out =
                                 new DataOutputStream( new FileOutputStream(newdir + getName() + "_suds_" + "working.tmp"));
                            try
                            {
                                dh.write(out);
                                out.flush();
                            }
                            finally
                            {
                                out.close();
                            }
                            if (!new File(newdir + getName() + "_suds_" + "working.tmp").renameTo(new File(newdir + fileshortname)))
                                throw new IOException("Can't rename output file to " + newdir + fileshortname);
                            // If writing throws, pathname stays null when it is handed to
                            // finalFileProcessing.
                            pathname = newdir+fileshortname;
                          }
                          finally
                          {
                            // The temp arrays are released whether or not the write succeeds.
                            for (int i=0; i<tmpFiles.size(); i++)
                            {
                                FileBasedTempDataArray da = tmpFiles.get(i);
                                da.cleanup();
                            }
                            tmpFiles = null;
                            dh.cleanup();
                          }
                        }
                        catch (IOException e){UserMsg.error("*** Can't write output file");}

                        // Copies of the fragment names in the Vector form finalFileProcessing
                        // takes.
                        Vector<String> tmplist1 = new Vector<String>();
                        Vector<String> tmplist2 = new Vector<String>();
                        for (int j=0; j<dataFiles.size(); j++)
                        {
                            tmplist1.add(dataFiles.get(j));
                            tmplist2.add(hdrFiles.get(j));
                        }
                        
                        // hand the output file and its fragments on for final processing
                        finalFileProcessing(pathname, dataFiles, tmplist1, tmplist2);                
                        
                    }
                }
            }
            // Marks the formatter idle once the loop has ended.
            _formattingIsIdle = true;
        }
    }
}
