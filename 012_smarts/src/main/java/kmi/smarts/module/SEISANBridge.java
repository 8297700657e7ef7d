package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import kmi.filepoll.FilePollMgr;
import kmi.seismic.SEISLOGLateDataStorage;
import kmi.smarts.guilib.SEISANBridgeGUI;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

//-----------------------------------------------------------------------------------------------------
//  SEISANBridge - A SMARTS module that polls for incoming data files, passes new S-Files on to a
//                 SEISAN pick directory and optionally formats any late-arriving data so that it can
//                 be processed by SEISAN.
//
//  Config. file parameters:
//
//     General:
//      ConvertedLateBaseDir : Base dir where late-arriving data (converted to SeisLog format) will be written
//                             (e.g.  "../../reftek/archive/lateseisan")
//      CopyDir       : Directory where files are initially copied to
//                       (e.g.  "../../inputdata/")
//      IncomingDir   : Directory tree where support files are unpacked        (optional)
//                       (default is /sbincoming, e.g. /usr/apps/smarts/seisanbridge/sbincoming)
//      LateDir       : Directory where late-arriving data events appear (optional)
//      PickDir       : Directory where SFiles get copied to                   (optional)
//                       (e.g.  "../../seisan/pick/noa/")
//      PollPeriodSec : Time between file polls, default 20 seconds (optional)
//      SFileBaseDir  : Base SEISAN S-file directory (optional)
//                       (e.g.  "../../seisan/wav")
//      WorkingDir    : Temporary processing directory, default is /sbworking    (optional)
//                       (default is /sbworking, e.g. /usr/apps/smarts/seisanbridge/sbworking)
//
//     File Collection Specific:
//      FileSetSize  : Number of files in a file set (1 or 3)                    (optional)
//                       (default is 1)
//      FileSetTimeoutSec  : Sets how many seconds to wait before booting a single, incomplete set of
//                           files from the incoming directory (default 5 minutes)
//      StabilityPeriodSec : Sets how many seconds to wait before assuming that small data files sizes
//                           have stabilized and are ready to be copied or moved off the incoming area
//
//     Logging & Monitoring:
//      PickLogMaxBytes : SEISANBridge PICK file size before roll over to a backup (default 1000000 bytes)
//-----------------------------------------------------------------------------------------------------

public class SEISANBridge extends SMARTSModule
{
     private FilePollMgr       _filePollMgr     = null;
     private int               _fileSetSize     = 0;
     private int               _pollPeriodMS    = 0;
     private LogFile           _pickLog         = null; // keeps track of picks
     private long              _lastSFileCheckT = 0;
     /**
      * Starts at construction time, so S-files already in the directory at startup are never
      * forwarded.
      */
     private long              _lastSFileFoundT = System.currentTimeMillis();
     private SEISANBridgeGUI   _gui             = null;
     private String            _convertedLateBaseDir = null;
     private String            _copyDir         = null;
     private String            _incomingDir     = null;
     private String            _lateDir         = null;
     private String            _moduleName      = null;
     private String            _pickDir         = null;
     private String            _sFileBaseDir    = null;
     private String            _workingDir      = null;
     private Thread            _lateDataWorker  = null;
     private Thread            _processWorker   = new ProcessWorker();

     //---------------------------------------------------------------------------------------
     // Must override base class onCreate().

     protected void onCreate() throws SMARTSException
     {
          _moduleName   = getName();
          _fileSetSize  = getConfig().getInt("FileSetSize", 1); 

          _gui = new SEISANBridgeGUI(_fileSetSize);
          _gui.show();

          _convertedLateBaseDir = FileUtil.fixPath(getConfig().getValue("ConvertedLateBaseDir"));
          _copyDir          = FileUtil.fixPath(getConfig().getValue("CopyDir"));
          _incomingDir      = FileUtil.fixPath(getConfig().getValue("IncomingDir", File.separator + "sbincoming" + File.separator));
          _lateDir          = FileUtil.fixPath(getConfig().getValue("LateDir"));
          _pickDir          = FileUtil.fixPath(getConfig().getValue("PickDir"));
          // Config is in seconds: the default 20 gives 20000 ms.
          _pollPeriodMS     = 1000 * getConfig().getInt("PollPeriodSec", 20);
          _sFileBaseDir     = FileUtil.fixPath(getConfig().getValue("SFileBaseDir"));
          _workingDir       = FileUtil.fixPath(getConfig().getValue("WorkingDir", File.separator + "sbworking" + File.separator));

          int fileSetTimeoutSec  = getConfig().getInt("FileSetTimeoutSec", 300);
          int stabilityPeriodSec = getConfig().getInt("StabilityPeriodSec", 10);
          int pickLogMaxBytes    = getConfig().getInt("PickLogMaxBytes", 1000000);

          try
          {
               // An IOException is rethrown as SMARTSException, so creation fails without a pick
               // log.
               _pickLog = new LogFile(getName() + "_PickLog.txt");
          }
          catch (IOException ex)
          {
               throw new SMARTSException(ex.getMessage());
          }

          // The second argument is derived from the max size, e.g. the default 1000000 gives 1250.
          _pickLog.setMaxSize(pickLogMaxBytes, pickLogMaxBytes/800);

          setReadyForShutdown();

          // ".evt" is the same suffix the late-data worker looks for.
          _filePollMgr = new FilePollMgr(".evt", _incomingDir, _workingDir, 
                                         _copyDir, _lateDir, _fileSetSize,
                                         stabilityPeriodSec, fileSetTimeoutSec, new MsgHandler());
          if (isDebugMask(1))
               _filePollMgr.debug(true);

          _processWorker.start();

          // Only turn on late data processing if the necessary directory info was supplied.

          if (_lateDir != null && _convertedLateBaseDir != null)
          {
               // Creates the output base tree before the worker first writes to it.
               new File(_convertedLateBaseDir).mkdirs();
               _lateDataWorker = new LateDataWorker();
               _lateDataWorker.start();
          }
          if (_pickDir != null)
               new File(_pickDir).mkdirs();
     }

     //---------------------------------------------------------------------------------------
     // Must override onQuit() to provide module specific cleanup at shutdown.

     protected void onQuit()
     {
          // The late worker exists only when late processing was enabled in onCreate().
          if (_lateDataWorker != null)
               _lateDataWorker.interrupt();
          _processWorker.interrupt();
          if (_pickLog != null)
               _pickLog.close();
     }

     //---------------------------------------------------------------------------------------
     // Override onInit() if module needs to process RuntimeParams from run control.

     protected void onInit()
     {
          int n = 1;

          while (true)
          {
               // Digitizer names are read as dig1.Name, dig2.Name, ... The first missing index
               // ends the scan, so names after a gap are ignored.
               String name = RuntimeParams.getParam("dig"+n+".Name", null);
               if (name == null)
                    break;
               _gui.addButtonToGrid(name);
               n++;
          }

          // Repaints so buttons added above appear at once.
          _gui.paintComponents(_gui.getGraphics());
     }

     //------------------------------------------------------------------------------------------
     // Override onArrival() if module is subscribed and will receive SMARTSData objects from
     // other modules.

     protected void onArrival(String sourceModule, SMARTSData data)
     {
          // This module publishes data but does not expect subscribed data. Anything that arrives
          // is reported and dropped.
          UserMsg.error(getName() + " Unexpected call to onArrival()");
          return;
     }

     //---------------------------------------------------------------------------------------
     // Override onBroadcast() if module is going to respond to any broadcast parameters
     // passed throughout a SMARTS application.

     protected void onBroadcast(Parameters broadcastParams)
     {
          // Commands other than NOTIFY and EvtSOHInfo are ignored. Matching is case-insensitive.
          String cmd = broadcastParams.getValue("Argv0", ""); 

          if (cmd.equalsIgnoreCase("NOTIFY"))
          {
               String level = broadcastParams.getValue("Argv1", "");
               String msg   = broadcastParams.getValue("Argv2", "");

               // Only the CriticalMsg level goes to the error log. Every other level, including an
               // empty one, goes to the SMARTS log.
               if (level.equalsIgnoreCase("CriticalMsg"))
                    _gui.appendErrorLog(msg);
               else
                    _gui.appendSMARTSLog(msg);
          }
          else if (cmd.equalsIgnoreCase("EvtSOHInfo"))
          {
               String msg = broadcastParams.getValue("Argv1", "");
               _gui.addSOHMsg(msg);
          }
     }

     public String getCategory()
     {
          return "Custom";
     }

     //--------------------------------------- Internal Class --------------------------------------
     // Inner class of worker thread that will process all files in the incoming directory. 

     private class ProcessWorker extends Thread
     {
          public void run()
          {
               try
               {
                    // Gives the module 5 s after start before the first poll.
                    Thread.currentThread().sleep(5000); // initial delay before polling starts

                    while(!isQuit() && !isInterrupted())
                    {
                         try
                         {
                              _filePollMgr.process();
                              processSFiles();
                              // An IOException also waits one poll period before the next pass.
                              Thread.currentThread().sleep(_pollPeriodMS);
                         }
                         catch (IOException ex)
                         {
                              UserMsg.error(ex);
                              Thread.currentThread().sleep(_pollPeriodMS);
                         }
                    }
               }
               catch (InterruptedException ex){}
          }
     }
                        
     //------------------------------ Private Class ---------------------------------------------
     // Private class passed to FilePollMgr constructor.  FilePollMgr will call handle() when
     // it needs to log a msg.

     private class MsgHandler implements StringCallback
     {
          public void handle(String msg)
          {
               UserMsg.log(getName() + ": " + msg);
          }
     }

     //---------------------------------------------------------------------------------------
     // Look for any new S-Files in a directory under the S-File base directory.  If a newer
     // S-File is found, it is copied to the specified pick directory and a Pick message is
     // broadcast.  This throttled check is done at most once every 30 seconds.

     private void processSFiles()
     {
          // First, make sure S-File support info has been given.

          if (_pickDir == null || _sFileBaseDir == null)
               return;

          long now = System.currentTimeMillis();
          // At most one scan every 30 s. With the default 20 s poll period, this runs on roughly
          // every other pass. The first call always passes because the last check time starts at
          // 0.
          if (now - _lastSFileCheckT < 30000)
               return;

          _lastSFileCheckT = now;

          //-------------------------------------------------------------------------------------- 
          // Base sub-directory off current date

          Calendar cal = new GregorianCalendar();
          String yr = "" + cal.get(Calendar.YEAR);
          String mo = "" + (1 + cal.get(Calendar.MONTH));
          // Only the current year/month directory is scanned. The month is not zero-padded (March
          // gives "3"), and the base dir must end with a separator for the concatenation to form a
          // path.
          String dirPath = _sFileBaseDir + yr + File.separator + mo;

          // get list of files to check

          File dir = new File(dirPath);
          File[] files = dir.listFiles();
          // listFiles() returns null when the directory is missing or not a directory. The found
          // time stays unchanged, so those files are still picked up later.
          if (files == null)
               return;

          if (isDebugMask(1))
               UserMsg.debug(getName() + ": Current number of SFiles = " + files.length);

          // Blocks the process worker for 5 s on every scan that finds the directory, which also
          // delays the next file poll.
          Misc.sleep(5000);

          // search for files that have not already been processed

          BufferedReader in = null;
          // The threshold only moves forward after the loop. Updating _lastSFileFoundT inside the
          // loop would skip files listed after a newer one.
          long newestT = _lastSFileFoundT;
          StringBuffer id = new StringBuffer();
          StringBuffer guiMsg;

          for (int i=0; i<files.length; i++)
          {
               File file = files[i];

               long t = file.lastModified();
               // Only files changed since the newest one found on an earlier pass and longer than
               // 330 bytes are forwarded. Every file in this pass is compared against the old
               // time, so several new files from one pass are all picked up.
               if (t > _lastSFileFoundT && file.length() > 330)
               {
                    if (t > newestT)
                         newestT = t;

                    // copy file into the pick directory

                    UserMsg.log(getName() + ": Processing new S-File - " + file.getAbsolutePath());
                    try
                    {    
                         // Relies on _pickDir ending with a separator. An existing file of the
                         // same name is handled by FileUtil.copy.
                         String dest = _pickDir + file.getName();
                         FileUtil.copy(file.getAbsolutePath(), dest);

                         in = new BufferedReader(new FileReader(file.getAbsolutePath()));
                         guiMsg = new StringBuffer();
                         guiMsg.append("SFile: " + file.getName() + Misc.EOL + Misc.EOL);

                         id.setLength(0);
                         // Both the GUI text and the broadcast id carry at most the first 100
                         // lines. A shorter file ends the loop early.
                         for (int j=0; j<100; j++)  // only look at first 100 lines
                         {
                              String line = in.readLine();
                              if (line == null)
                                   break;
                              id.append(line);
                              id.append(Misc.EOL);
                              guiMsg.append(line);
                              guiMsg.append(Misc.EOL);
                         }
                         guiMsg.append("----------------------------------------");
                         String msg = guiMsg.toString();
                         _gui.appendPickLog(msg);
                         _pickLog.append(null, msg);

                         Parameters broadcast = new Parameters();
                         // Argc counts the two arguments set below: the NewPick command and the
                         // S-file text.
                         broadcast.setValue("Argc",  "2");
                         broadcast.setValue("Argv0", "NewPick");
                         broadcast.setValue("Argv1", id.toString());
                         SMARTSModule.broadcast(broadcast);
                    }
                    catch (IOException ex)
                    {
                         UserMsg.error(ex);
                    }
                    finally
                    {
                         if (in != null)
                         {
                              try { in.close(); }
                              catch (IOException ex) {}
                         }
                    }
               }
          }

          // remember the newest file time found, not just the end of this list of files

          _lastSFileFoundT = newestT;
     }

     private void handleLateData()
     {
     }

     //------------------------------ Private Class ---------------------------------------------
     // Private class that wraps up worker thread for converting late data into SeisLog format.

     private class LateDataWorker extends Thread
     {

          //  OBJECT MEMBERS

          Hashtable _ldsObjTable;   // table stores SEISLOGLateDataStorage objects

          private LateDataWorker()
          {
               _ldsObjTable = new Hashtable();
          }

          public void run()
          {
               try
               {
                    while(!isQuit() && !isInterrupted())
                    {
                         // The first conversion pass runs 2 minutes after start, then one runs
                         // every 2 minutes.
                         Thread.sleep(120000);
                         processLateFiles();
                    }
                    // Reached only when the loop sees isQuit() or the interrupt flag between
                    // passes. An interrupt during sleep returns through the catch below, which
                    // also closes them.
                    closeAndClearLDSObjs();
               }
               catch (InterruptedException ex)
               {
                    closeAndClearLDSObjs();
                    return;
               }
          }

          private void closeAndClearLDSObjs()
          {
               if (_ldsObjTable.size() <= 0)
                    return;

               Collection values = _ldsObjTable.values();
               Iterator it = values.iterator();

               while (it.hasNext())
               {
                    SEISLOGLateDataStorage ldsObj = (SEISLOGLateDataStorage) it.next();
                    ldsObj.close();
               }
          
               _ldsObjTable.clear();
          }

          private String extractStation(String fname)
          {
               // The station is the text between the first and second dots, e.g. "raw.STA1.evt"
               // gives "STA1". A name with only one dot gives null.
               int b = fname.indexOf('.');
               int e = fname.indexOf('.', b+1);
               if (e < 0)
                    return null;
               return fname.substring(b+1, e);
          }

          private SortedSet getFileList(String dirPath)
          {
               File dir = new File(dirPath);
               String[] fileList = dir.list();

               // Returns null for a missing or empty directory, and also when no name ends in
               // ".evt".
               if (fileList == null || fileList.length <= 0)
                    return null;

               // TreeSet orders names lexicographically, so late files are digested in name order.
               SortedSet fileSet = new TreeSet();

               for (int i=0; i<fileList.length; i++)
               {
                    if (fileList[i].endsWith(".evt"))
                         fileSet.add(fileList[i]);
               }

               if (fileSet.size() > 0)
                    return fileSet;
               else
                    return null;
          }

          private void processLateFiles()
          {
               SortedSet files = getFileList(_lateDir);
               if (files == null)
               {
                    // Closes and drops every storage object once the late directory holds no .evt
                    // files. The next burst then opens fresh ones.
                    closeAndClearLDSObjs();
                    return;
               }

               Iterator it = files.iterator();
               String fname, station, fpath;
               File file;

               while (it.hasNext())
               {
                    fname = (String) it.next();

                    station = extractStation(fname);
                    if (station == null)
                    {
                         UserMsg.error(_moduleName + ": Deleting bad EVT file: " + _lateDir + fname);
                         new File(_lateDir + fname).delete();
                         continue;
                    }

                    // One storage object per station, reused across passes until the table is
                    // cleared.
                    SEISLOGLateDataStorage ldsObj = (SEISLOGLateDataStorage) _ldsObjTable.get(station);
                    if (ldsObj == null)
                    {
                         ldsObj = new SEISLOGLateDataStorage(_convertedLateBaseDir, station, 60);
                         _ldsObjTable.put(station, ldsObj);
                    }
                    if (isDebugMask(1))
                         UserMsg.debug(_moduleName + ": Converting late file for station " + station + " - " + fname);

                    fpath = _lateDir+fname;

                    // The EVT file is deleted whether or not digest() succeeds, so a bad file is
                    // not retried.
                    if (!ldsObj.digest(fpath))
                         UserMsg.error(_moduleName + ": Deleting bad EVT file: " + fpath);

                    file = new File(fpath);
                    file.delete();
               }
          }
     }
}
