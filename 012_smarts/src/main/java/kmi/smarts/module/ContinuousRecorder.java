package kmi.smarts.module;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
*
*   ContinuousRecorder: Groups the arriving data slices into files
*
**/

public class ContinuousRecorder extends SMARTSModule
{
    private int _fileDurationParam = 0;
    private int _fileDurationSec = 0;    
    private int _nArrivals = 0;
    private int _nChSubscribedTo = 0;
    private int _nChannels = 0;
    private int _tossedData = 0;
    private boolean _ignoringAtStartup = false;
    private int _FileBegins = 0;
    private long _extractTime = 0L;   
    private SMARTSData[] _chData = null;
    private String[] _chIDs = null;
    private boolean _dataInitiallyLinedUp = false;
    private long _oldStartTime = 0L;
    private long _oldEndTime = 0L;
    private long _newStartTime = 0L;
    private long _newEndTime = 0L;
    private boolean _powerCycledMode = false;
    private boolean _firstSlice = true;  
    private boolean _oneShot = false; 
    private boolean _requestCRFlush = false;
    private long _lastSpaceWarnMs = 0L;

    /**
    *   Called when the module is created.
    **/

    protected void onCreate() throws SMARTSException
    {
    }

    /**
     * Reads the toss and alignment settings; with resetFileBegins all three are forced to 0 so
     * recording starts at once. FileBegins wins over ExtractTime, because its block zeroes
     * _extractTime before the ExtractTime block is checked.
     */
    protected void determineDataLineup(boolean resetFileBegins)
    {
        _tossedData = getConfig().getInt("TossFirstData", 0);
        _FileBegins = getConfig().getInt("FileBegins", 0);
        _extractTime = getConfig().getLong("ExtractTime", 0L);        
        
        if(resetFileBegins)
        {
            _tossedData = 0;
            _FileBegins = 0;
            _extractTime = 0L;
        }  
        _ignoringAtStartup = false;
        
        // With TossFirstData set, the first "file" is that many slices long and is discarded.
        if (_tossedData == 0)
            _fileDurationSec = _fileDurationParam;
        else
        {
            _fileDurationSec = _tossedData;
            _ignoringAtStartup = true;
        }   
        // Toss while File begins
        if (_FileBegins != 0)
        {
            // Seconds to milliseconds so it can be compared with nominal start times, e.g. 900
            // becomes 900000.
            _FileBegins *= 1000;
            _extractTime = 0;	
            _ignoringAtStartup = true;
            //ignore everything before this second
        }
        // Toss while extracting a single event from the continuous data stream
        if (_extractTime != 0)
        {
            _FileBegins = 0;		    //disable the file begins
            _ignoringAtStartup = true;
            //ignore everything before this second
        }
    }

    /**
    *    Called when the module is initialized.
    */

    protected void onInit()
    {
        _nChannels = getLiveChannels();
        _fileDurationParam = getConfig().getInt("FileDurationSec", 900);
        _nChSubscribedTo = getConfig().getInt("NChSubscribedTo", _nChannels);
        _powerCycledMode = getHardwareConfig().getBoolean("PowerCycledMode", false);  
        _oneShot = getConfig().getBoolean("OneShot", false);
        
        if(_powerCycledMode)
        {
            _oldStartTime = getConfig().getLong("OldStartTime", 0L);
            _oldEndTime = getConfig().getLong("OldEndTime", 0L);
            // The saved span is cleared once read, so it applies to this start only.
            setTransientParam("OldStartTime", "");
            setTransientParam("OldEndTime", "");
        }

        // AgeDelay is configured in minutes; 5 becomes 300000 ms.
        long ageDelayMs = getConfig().getLong("AgeDelay", 0L) * 1000L * 60L;
        RuntimeParams.getParams().setValue("AgeDelay", "" + ageDelayMs);
        
        boolean resetLineup = false;

        // Resuming after a power cycle: the slice count carries on from the saved span, e.g. 10000
        // to 15000 ms gives 6. Toss and alignment are turned off so the open file continues.
        // _oldEndTime stays set for the duplicate and gap checks in onArrival.
        if(_powerCycledMode && _oldStartTime > 0 && _oldEndTime > _oldStartTime)
        {
            _nArrivals = (int)((_oldEndTime - _oldStartTime) / 1000L) + 1;
            _newStartTime = _oldStartTime;
            _newEndTime = _oldEndTime;
            _FileBegins = 0;
            _tossedData = 0;
            _extractTime = 0;
            resetLineup = true;            
        }
        
        determineDataLineup(resetLineup);

        _chData = new SMARTSData[_nChSubscribedTo];
        _chIDs = new String[_nChSubscribedTo];
        clearChData();
        _dataInitiallyLinedUp = false;

        setReadyForShutdown();
    }

    /**
    *    Called before the module is removed.
    */

    protected void onQuit()
    {
        // In power-cycled mode an open file is not closed here. Its span is saved so the next
        // start can continue it.
        if(_powerCycledMode && _newStartTime > 0 && _newEndTime > 0)
        {
            setTransientParam("OldStartTime", "" + _newStartTime);        
            setTransientParam("OldEndTime", "" + _newEndTime);        
        }
        else
        		publishEOF();
    }

    /**
     * Called when the module is about to be shut down
     */

    protected void onShutdownPending(){}  

    /**
    *    Called when a command is sent to this module via the Broadcast  command
    *    @param   params  List of parameters or arguments supplied on the command line.
    */

    protected void onBroadcast(Parameters params)
    {
        String cmd = params.getValue("Argv0", "none");
        // Only honoured while a file is being recorded. The EOF is sent at the end of the next
        // complete slice set.
        if (cmd.equalsIgnoreCase("CRFLUSH") && _dataInitiallyLinedUp && !_ignoringAtStartup && !isQuit())
            _requestCRFlush = true;
    }

/**
*   Called South-Bound when the very first element from the front end arrives.
*/

    protected void onFirstArrival(String name, SMARTSData data)
    {    
        // Channel count is recomputed from the runtime parameters, replacing NChSubscribedTo from
        // onInit, and the holding arrays are rebuilt to match.
        _nChannels = RuntimeParams.getParams().getInt("NChannels", 1) -
            Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));
        _nChSubscribedTo = _nChannels;
        _chData = new SMARTSData[_nChSubscribedTo];
        _chIDs = new String[_nChSubscribedTo];
        clearChData();
        SMARTSData mark = new SMARTSData();
        SDManipulator.setContinuousMarker(mark);
        publishOutput(mark);
    }

/**
*   Called South-bound from the framework to process incoming data.
*
*   @param  name     Arrival key; not used here.
*   @param  data     The data from the front end.
*/

    protected final void onArrival(String name, SMARTSData data)
    {
        if(isQuit())
            return;

        // Slots are handed out to unique IDs in order of first arrival. Once all slots are taken,
        // unknown IDs are dropped. After a one-shot EOF the count is 0, so every arrival is
        // dropped.
        synchronized(this)
        {
            int chIx = -1;

            for (int i = 0; i < _nChSubscribedTo; i++)
            {
                if (_chIDs[i] == null)
                {
                    _chIDs[i] = data.getUniqId();
                    chIx = i;
                    break;
                }
                else
                    if (_chIDs[i].equals(data.getUniqId()))
                    {
                        chIx = i;
                        break;
                    }
             }

         if (chIx < 0)
             return;

        // A newer slice for the same channel replaces one not yet consumed.
        _chData[chIx] = data;

        if(isChDataReady())  // All channels arrived?
        {
            // Disk space is checked only when a new file would start. Below the cushion, the whole
            // slice set is discarded.
            if (_nArrivals == 0)
            {
                long freeKB = JSupport.getDiskKBAvailable (FileUtil.fixPath (RuntimeParams.getParams().getValue("DataDir", "")));
                long kbCushion = RuntimeParams.getParams().getInt("DataCushion", 0);

                if (freeKB < kbCushion)
                {
                    if ((System.currentTimeMillis() - _lastSpaceWarnMs) >= 1800000L)     // Every 0.5h
                    {
                        _lastSpaceWarnMs = System.currentTimeMillis();
                        UserMsg.error ("No space left for new events");
                    }
                    clearChData();
                    return;
                }
            }

          if(_ignoringAtStartup) 
          {
            if (_tossedData == 0 && _FileBegins != 0)
            {
                // When the file length equals the alignment period, recording starts at once,
                // already offset into the period. E.g. 900 s and start 1000000 ms: 1000 % 900 =
                // 100, so the first file holds 800 slices and later ones start on 900 s
                // boundaries.
                if (_fileDurationSec == (_FileBegins / 1000))
                {
                    _nArrivals = (int)((_chData[0].getNominalStartTime() / 1000L) % _fileDurationSec);
                    _ignoringAtStartup = false;
                }
                else
                {
                    _nArrivals = 0;

                    // Otherwise wait for a start time that is an exact multiple of the FileBegins
                    // period.
                    if ((_chData[0].getNominalStartTime() % _FileBegins) == 0L) // Match?
                    {
                        if(isDebugMask(1))
                            UserMsg.debug(getName() + " Aligned at time " + _chData[0].getNominalStartTime());
                        _ignoringAtStartup = false;
                    } 
                    else if (isDebugMask(1) && !_firstSlice && (_chData[0].getNominalStartTime() % _FileBegins) <= 30L)
                        UserMsg.debug(getName() + " Ignoring at time " + _chData[0].getNominalStartTime());
                }
            }

            // Count restarts from 0 at the first slice at or after ExtractTime.
            if (_tossedData == 0 && _extractTime != 0L)
            {
                _nArrivals = 0;

                if (_chData[0].getNominalStartTime() >= _extractTime)
                {
                    UserMsg.log(getName() + " Aligned at time " + _chData[0].getNominalStartTime());
                    _ignoringAtStartup = false;
                }
            }
        }     // Endif for "if (_ignoringAtStartup)" 

        if(!_ignoringAtStartup)
        {
            if(_oldEndTime > 0)
            {
                // A gap of more than 1 s after the saved end closes the resumed file and reapplies
                // the configured lineup.
                if (_chData[0].getNominalStartTime() - _oldEndTime > 1000)
                {
                    publishEOF();
                    _nArrivals = 0;
                    _firstSlice = false;
                    determineDataLineup(false);
                                    
                    if(_ignoringAtStartup)  // ExtractTime in the future? Ignoringatstartup-try again
                    {
                        clearChData();
                        _oldEndTime = 0;
                        return;
                    }
                }
                
                // Slices at or before the saved end were recorded before the restart. The first
                // newer one clears _oldEndTime and ends these checks.
                if(_chData[0].getNominalStartTime() <= _oldEndTime) // Already seen?
                {
                    clearChData();
                    return;
                }
                else
                    _oldEndTime = 0;
            }

            storeChData();

            // Tracks the span of the open file for onQuit.
            if(_newStartTime == 0)
                _newStartTime = _chData[0].getNominalStartTime();
            _newEndTime = _chData[0].getNominalStartTime();
        }   // Endif for "if (!_ignoringAtStartup)" 
        {
        clearChData();
        // Reached the limit of data belonging to the current file?
        if (++_nArrivals >= _fileDurationSec)
        {
            if (!_ignoringAtStartup) // Stop file
            {
				publishEOF();
                _firstSlice = false;

                // Alignment modes go back to waiting for the next boundary after each file.
                if(_FileBegins != 0)        // Toss while File begins logic
                    _ignoringAtStartup = true;

                if(_extractTime != 0)      //  Toss-while-extract logic
                    _ignoringAtStartup = true;
            }
            else            // Start file
            {
                // Toss period over: switch to the normal file length.
                _fileDurationSec = _fileDurationParam;

                _tossedData = 0;

                if(_FileBegins == 0 && _extractTime == 0)                          // Toss-while logic turned off?
                    _ignoringAtStartup = false;
            } 

            _nArrivals = 0;
        }
      }

      if(_requestCRFlush)
      {
            // EOF only if the current file holds data.
            if(_nArrivals > 0)
            {
                publishEOF();
                _firstSlice = false;
                _nArrivals = 0;
            }
            _requestCRFlush = false;
      }
      }         // Endif for "if (isChDataReady())"
    }       // Synchronized
    }

    /**
     * Publish EOF marker for module downstream
     * synchronized because this method is called from onQuit() as well as from onArrival()
     */

    private synchronized void publishEOF()
    {
        SMARTSData mark = new SMARTSData();
        SDManipulator.setEOFMarker(mark);
        publishOutput(mark);
        // Resetting the span keeps onQuit from saving a closed file.
        _newStartTime = 0; 
        _newEndTime = 0; 
        // One-shot: a zero count makes onArrival drop all later data.
        if(_oneShot)
            _nChSubscribedTo = 0;
        if(isDebugMask(1))
            UserMsg.debug(getName() + " EOF marker sent.");
    }

    /**
    *   Initializes the holding array for the onArrival() data fragments.
    */

    private void clearChData()
    {
        // Uses the array length, which can differ from _nChSubscribedTo in one-shot mode.
        for (int chi = 0; chi < _chData.length; chi++)
            _chData[chi] = null;
    }

    /**
    *   Inspects the holding array. If all channels have arrived for that
    *   second, returns true.
    *
    *   @return true if all channels have arrived.
    */

    private boolean isChDataReady()
    {
        // Until the first full set, every channel must share channel 0's start time. After that,
        // presence alone is enough.
        for (int chi = 0; chi < _chData.length; chi++)
        {
            if (_chData[chi] == null)       // Not there yet?
                return(false);

            if (!_dataInitiallyLinedUp)
                if (_chData[0].getNominalStartTime() != _chData[chi].getNominalStartTime())
                    return(false);
            }
            _dataInitiallyLinedUp = true;
            return(true);
    }

    /**
    *   Stores the arrived channel data for the time unit.
    */

    private void storeChData()
    {
        for (int chi = 0; chi < _chData.length; chi++)
            publishOutput(_chData[chi]);
    }

    public String getCategory()
    {
        return("Recorder");
    }
}
