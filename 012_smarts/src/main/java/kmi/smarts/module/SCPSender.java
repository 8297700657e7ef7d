package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DiskStringQueue;
import kmi.tools.FileUtil;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.SCPCom;
import kmi.tools.UserMsg;

/**
*  A SMARTS module to scp telemetry files to remote servers.
*  <p>
*  It then listens for message broadcasts to which files are appended
*  by other modules, then the module will automatically transfer these files via
*  SCP to a remote server.
*  <p>
*  Configuration:
*  <ul>
*  <li>RetryCount - How many times to retry a failed transfer session (default: 10)</li>
*  <li>RetryDelaySec - Initial delay between retries in sec (default: 10)</li>
*  <li>MaxDelaySec - Max delay between retries in sec (default is 4 hours)</li>
*  <li>FileExtensions - A semicolon delimited list of file extensions (w/o '.') of the file names that will be transfered.
*      Use '*' to indicate ALL files or omit this field.</li>
*  <li>Host - The name or address of the host where files are to be copied.</li>
*  <li>User - Login account name on the server (default: anonymous)</li>
*  <li>Password - Account password (default: empty)</li>
*  <li>BaseDir - Path relative to default directory on server where file should be copied.</li>
*  <li>Prefix- A prefix string that will be prepended to local filenames created on the server.</li>
*  <li>Permissions - An octal number specifying permissions to be given to files created on the server.</li>
*  <li>SMARTSId - A mnemonic string describing a feature of this SMARTS instance (e.g. instrument or site name).</li>
*  </ul>
*
*  <p>
*  Example .ini file:
*  <pre>
*  #
*  # Sample .ini file for a SMARTS SCPSender module
* 
*  Module
*  {
*     Id = SCPSender
* 
*     # Parameters for the SCPSender module
* 
*     # How often to retry a failed transfer
*     RetryCount = 10
* 
*     # Initial, maximum delay between retry attempts
*     RetryDelaySec = 10
*     MaxDelaySec = 14400
* 
*     # The remote host to transfer the files to
*     Host = &lt;host&gt;
*     User = &lt;user&gt;
*     Password = &lt;password&gt;
* 
*     # The remote directory relative to the default one where the files will be copied (must exist)
*     BaseDir = smarts
* 
*     # The file permission to apply (unix only)
*     Permissions = 0644
* 
* 
*     # Semicolon separated list of extensions for files that will be transfered
*     FileExtensions = xml;txt
* 
*     RequiredMessagePattern = NEWFILE
*  }
*  </pre>
*/

public class 
SCPSender extends SMARTSModule
{
   private final long _MSG_FREQ = 600000;  // 10 minutes


   private SCPWorker _worker = null;
   private String _baseDir   = null;
   private String _prefix = null;
   private String _host = null;
   private String _pass = null;
   private String _user = null;
   private String _perm = null;
   private String _smartsID = null;
   private DiskStringQueue _queue = null;
   private int _maxRetryDelaySec = 14400; // 4 hrs
   private int _nRetries = 10;
   private int _initialRetryDelaySec = 10;
   private String[] _fileExtensions = null;

   private long _lastErrMsgTime = System.currentTimeMillis() - _MSG_FREQ;

   private LogFile _logFile = null;

   protected void onCreate() throws SMARTSException
   {
        // Log file info:
        long nMaxMegs = getConfig().getInt("MaxLogBytes", 100*1024);

        // A MaxLogBytes of zero or less means no activity log file is created, and scpLog then
        // does nothing.
        if (nMaxMegs > 0)
        {
            try
            {
                _logFile = new LogFile(getName() + "Log.txt");
                _logFile.setMaxSize(nMaxMegs, 100);  // Limit activity log size
            }
            catch(IOException e)
            {
                UserMsg.error(getName() + ": " + e.getMessage()); // but log creation errs not fatal
            }
        }

      _worker = new SCPWorker(this);
      _worker.setName(getName());
      _worker.start();
   }

   protected void onInit()
   {
      _nRetries = getConfig().getInt("RetryCount", 10);
      _initialRetryDelaySec = getConfig().getInt("RetryDelaySec", 10);
      _maxRetryDelaySec = getConfig().getInt("MaxDelaySec", 14400);

      _host = getConfig().getValue("Host");
      _user = getConfig().getValue("User", "anonymous");
      _pass = getConfig().getValue("Password", "");
      _baseDir = getConfig().getValue("BaseDir");
      _prefix = getConfig().getValue("Prefix");
      _perm = getConfig().getValue("Permissions", "0644");

      // Queue to hold the files to be forwarded:
      _queue = new DiskStringQueue(getName() + "Queue.dat");
      

      String extensions = getConfig().getValue("FileExtensions", "");

      StringTokenizer tokenString = new StringTokenizer(extensions, ";");

      int nExt = tokenString.countTokens();
      // StringTokenizer skips empty tokens, so "xml;;txt" gives two extensions. An empty or
      // missing list becomes the single entry "*", which sends every file.
      if (nExt >= 1)
      {
         _fileExtensions = new String[nExt];

         for (int i=0; i < nExt; i++)
            _fileExtensions[i] = tokenString.nextToken().toLowerCase();
      }
      else
      {
         _fileExtensions = new String[1];
         _fileExtensions[0] = "*";
      }


      Parameters smartsParams = RuntimeParams.getParams();

      // The SMARTSId lookup falls back from this module's config to the runtime parameters, and
      // then to "KMI".
      _smartsID = getConfig().getValue("SMARTSId", "");
      if (_smartsID.length() == 0)
      {
         _smartsID = smartsParams.getValue("SMARTSId", "");
      }

        if (_smartsID.length() == 0)
          _smartsID = "KMI";
   }
      

   public boolean 
   isAgreeableToShutdown()
   {
      // This only sets the stop flag. A transfer already running finishes first, and the loops
      // exit at their next check.
      _worker.stopSending();
      return true;
   }

   public boolean
   isReadyForShutdown()
   {
      return _worker.isSendingIdle();
   }

   protected final void
   onArrival(String src, SMARTSData item)
   {
      UserMsg.error(getName() + " Unexpected call to onArrival()");
   }


   private boolean
   isMatchingExt(String filename, String[] exts)
   {
        filename = filename.toLowerCase();
        for (int i=0; i<exts.length; i++)
        {
            if (exts[i].equals("*"))
               return true;
            // Example: the extension "xml" becomes the pattern "*.xml", which matches "data.xml"
            // but not "data.xml.bak". Both sides are lowercased, so the test ignores case.
            if (wildcardMatch("*." + exts[i], filename))
                return true;
        }
        return false;
   }


   private boolean
   wildcardMatch(String pPattern, String pText)
   {
      // Wildcard matches filenames using '*' and '?' symbols.  Uses a dumb
      // kind of regex matching algorithm.

      // Assumes no '\0' chars in pPattern or pText

      if (pPattern == null)
         return true;

      // Terminator on strings so we only need one loop in wildcardMatch algorithm:
      pText    = pText + '\0';
      // The appended '\0' terminators must pair up as the last step, so a match is reported only
      // when the whole text and the whole pattern are used up together.
      pPattern = pPattern + '\0';
      int nPlen = pPattern.length();

      // state: pattern positions reachable before the current char,
      // match: pattern positions reachable after consuming it
      boolean[] match = new boolean[nPlen + 1];
      boolean[] state = new boolean[nPlen + 1];

      state[0] = true;

      for (int i=0; i<pText.length(); i++)
      {
         char ch = pText.charAt(i);
         // A fresh array for every char keeps positions reached by an earlier char from leaking
         // into this one.
         match = new boolean[nPlen + 1];

         for (int j=0; j<nPlen; j++)
         {
            char ch1 = pPattern.charAt(j);

            // The inner loop walks j upward, so setting state[j+1] here is seen later in the same
            // pass. This lets a run of '*' match nothing before the current char is tried.
            if (state[j] && (ch1=='*'))
               state[j+1] = true;  // '*' may match nothing

            if (state[j] && (ch1==ch))
               match[j+1] = true; // find matches

            if (state[j] && (ch1=='?'))
               match[j+1] = true;

            if (state[j] && (ch1=='*'))
               match[j] = true;  // '*' consumes this char and stays

            if (state[j] && (ch1=='*'))
               match[j+1] = true;  // '*' consumes this char and ends
         }

         state = match;
      }

      return match[nPlen];
   }


   protected void
   onBroadcast(Parameters message)
   {
      String mesType = message.getValue("Argv0", "none");

      if (mesType.equalsIgnoreCase("NEWFILE"))
      {
         String filename = message.getValue("Argv1");

         if (filename != null)
         {
            if (isMatchingExt(filename, _fileExtensions))
              _queue.put(filename);  // Queue a file
         }

         // The worker is woken on every NEWFILE, even when nothing was queued, so files already
         // waiting are retried.
         _worker.wakeup();
      }
   }


   public String 
   getCategory()
   {
      return "Telemetry";
   }


  private boolean
  scpFile(String filePath, String baseDir, String server, String user, String pass, String perm)
  {
      final int CONNECT_TIMEOUT_MSEC = 30000;

      if (isDebugMask(1))
         UserMsg.debug("SCPFile: "+filePath + ", "+ baseDir + ", " + server + ", " + user);


      // A file that no longer exists counts as sent and is dropped from the queue, so it can never
      // stall the entries behind it.
      File fil = new File(filePath);

      if (!fil.exists())
      {
        UserMsg.log("SCP file is missing and will be ignored: " + filePath);
        Misc.sleep(2000);
        return true;
      }

      // Extract just the filename from the specified path:
      filePath = FileUtil.fixPath(filePath);
      int sep = filePath.lastIndexOf(File.separator);
      String basename = null;

      // A path with no separator, or one only at index 0, leaves basename null. It is then
      // reported as malformed and counts as a failed attempt.
      if (sep > 0 && sep < filePath.length())
        basename = filePath.substring(sep+1);

      // Prefix the file if necessary (from config file):
      if (_prefix != null && basename != null)
        basename = _prefix + basename;

      String errMsg = null;

      if (basename != null)
      {
         // Only results 1 to 3 are failures. Any other return value counts as success.
         switch(SCPCom.put(CONNECT_TIMEOUT_MSEC, server, 22, user, pass, filePath, baseDir, basename, perm))
         {
         case 1:
            errMsg = "Failed to connect";
            break;

         case 2:
            errMsg = "Failed to authenticate";
            break;

         case 3:
            errMsg = "Failed transfer";
            break;

         default:
            break;
       }
     }
     else
     {
       errMsg = "Malformed filename: " + filePath;
     }

      if (errMsg != null)
      {
        UserMsg.error(getName() + " " + errMsg + ".");
        return false;
      }

      scpLog("SCP succeeded for: " + filePath);
      return true;
   }


   private void
   scpLog(String msg)
   {
      if (_logFile != null)
      {
         _logFile.append(null, msg);
         _logFile.flush();
      }
   }


   private static class SCPWorker extends Thread
   {
      private final SCPSender sender;
      protected volatile boolean _terminate;
      protected volatile boolean _sendingIsIdle;
      private boolean _wakeupPending;

      private SCPWorker(SCPSender sender)
      {
         this.sender = sender;
         _terminate = false;
         _sendingIsIdle = true;
      }

       public void
      run()
      {
         // Non-zero on the first pass so files already queued are sent without waiting
         int nScpAttempts  = 1;

         Misc.sleep(10*1000);

         while (!_terminate)
         {
            if (nScpAttempts == 0)
               waitForWakeup();

            nScpAttempts = 0;

            if (sender.isDebugMask(1))
               UserMsg.debug("SCPSender thread awake");

            // NOTE: Files get forwarded in FIFO order.

            RetryMgr retryHandler = new RetryMgr(sender._nRetries, sender._initialRetryDelaySec, sender._maxRetryDelaySec, 1);

            if (!sender.isEnabled() || _terminate)
            {
              Misc.sleep(1000);
            }
            else
            {
              while(sender._queue.hasData() && !_terminate && sender.isEnabled())
              {
                 // The entry is only peeked here. It stays at the head of the queue until it is
                 // sent or its retries run out, which keeps files in FIFO order.
                 String filePath = sender._queue.peek();

                 if (filePath == null)
                 {
                    sender._queue.get();
                    continue;
                 }

                 // Gracefully handle missing SCP info:
                 if (sender._host == null)
                 {
                    sender._queue.get();
                    continue;
                 }

                 // The retry budget restarts for each file, so one file's failures do not reduce
                 // the attempts left for the next one.
                 retryHandler.reset();

                 while (!_terminate && sender.isEnabled() && retryHandler.hasRetries())
                 {
                    if (_terminate || !sender.isEnabled())
                       continue;

                    // Change to dynamic parameters any time
                    // before the next File or Retry is sent
                    if (sender.isConfigChanged())
                       rereadDynamicParameters();

                    // The idle flag is false only while scpFile runs. isReadyForShutdown therefore
                    // reports ready between transfers and between retries.
                    _sendingIsIdle = false;

                    if (sender.scpFile(filePath, sender._baseDir, sender._host, sender._user, sender._pass, sender._perm))
                    {
                       sender._queue.get();    // Pop file from queue
                       _sendingIsIdle = true;
                       break;                  // xfer succeeded
                    }

                    _sendingIsIdle = true;
                 }

                 // After its retries run out the file is popped and reported, so a file that keeps
                 // failing cannot block the queue for good.
                 if (retryHandler.isExhausted())
                 {
                    sender._queue.get();
                    UserMsg.error("SCP retries exhausted for file: " + filePath);
                 }
              }
            }

            if (sender.isDebugMask(1))
               UserMsg.debug("SCPSender thread completed");
         }
      }  // run()


      // Called just before the next file and between retries:
      protected void
      rereadDynamicParameters()
      {
         sender._host = sender.getConfig().getValue("Host");
         sender._user = sender.getConfig().getValue("User", "anonymous");
         sender._pass = sender.getConfig().getValue("Password", "");
         sender._baseDir   = sender.getConfig().getValue("BaseDir");
         sender._perm = sender.getConfig().getValue("Permissions", "0644");
      }

      public void
      stopSending()
      {
         _terminate = true;
         wakeup();
      }

      public boolean
      isSendingIdle()
      {
         return _sendingIsIdle;
      }

      public synchronized void
      wakeup()
      {
         _wakeupPending = true;
         notify();
      }

      private synchronized void
      waitForWakeup()
      {
         try { while (!_wakeupPending) wait(); } catch (InterruptedException e) { }
         _wakeupPending = false;
      }
   }
}
