package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
   Base template class for front ends reading data files. A worker polls a
   folder for files with the extension given by setFileExtension(); each file
   is handed to processFile() and the records it returns are published in
   order. The file is then moved to DoneDir, or deleted when none is set; a
   file that fails to process is renamed with ".bad" added. <p>
   Configuration:<br>
   <pre>
    InputDir=&lt;folder to poll>   default=./evtin/
    PollSec=&lt;poll period, s>     default=10
    DoneDir=&lt;folder for processed files>  default=none (delete)
   </pre>
*/
public abstract class FileFrontEndBase extends SMARTSModule
   {
   private String      _inputDir  = null;
   private String      _doneDir   = null;
   private int         _pollSec   = 10;
   private String      _extension = "";
   private PollWorker  _worker    = null;

//- SMARTSModule methods ----------------------------------------------------
   protected void onCreate() throws SMARTSException
      {
      _inputDir = getConfig().getValue("InputDir", "./evtin/");
      _doneDir = getConfig().getValue("DoneDir", "");
      _pollSec = getConfig().getInt("PollSec", 10);
      new File(_inputDir).mkdirs();
      if(_doneDir.length() > 0)
         new File(_doneDir).mkdirs();
      _worker = new PollWorker(this);
      _worker.start();
      }

//- SMARTSModule methods -----------------------------------------------------
   public String getCategory()
      {
      return "Digitizer";
      }

//- protected methods ---------------------------------------------------------
   protected void setFileExtension(String ext) { _extension = ext; }

/**
   Maps the station id found in a file to the digitizer id whose hardware
   configuration &lt;DigitizerId>.Name names it (dig1, dig2 ...); an id no
   digitizer names is returned unchanged. */
//-----------------------------------------------------------------------------
   protected String digNameToTagName(String stationId)
      {
      int n = getHardwareConfig().getInt(ParamsList.NDIGITIZERS, 1);
      for(int i = 1; i <= n; i++)
         {
         String dig = "dig" + i;
         if(stationId.equals(getHardwareConfig().getValue(ParamsList.tokenize(ParamsList.STXNAME, "sta", dig))))
            return dig;
         }
      return stationId;
      }

/**
   Reads one file.
   @return the SMARTSData records to publish, in order */
//-----------------------------------------------------------------------------
   protected abstract Vector processFile(String fileName) throws IOException;

//-----------------------------------------------------------------------------
   private void pollOnce()
      {
      File[] files = new File(_inputDir).listFiles();
      if(files == null)
         return;
      Arrays.sort(files);
      for(int i = 0; i < files.length && !isQuit(); i++)
         {
         File f = files[i];
         if(!f.isFile() || !f.getName().toLowerCase().endsWith(_extension.toLowerCase()))
            continue;
         try
            {
            Vector records = processFile(f.getPath());
            for(int j = 0; j < records.size(); j++)
               publishOutput((SMARTSData) records.elementAt(j));
            if(_doneDir.length() > 0)
               f.renameTo(new File(_doneDir, f.getName()));
            else
               f.delete();
            }
         catch (IOException ex)
            {
            UserMsg.error(getName() + ": " + f.getPath() + ": " + ex.getMessage());
            f.renameTo(new File(f.getPath() + ".bad"));
            }
         }
      }

//--------------------------------------------------------------------------------
   private static class PollWorker extends Thread
      {
      private final FileFrontEndBase frontEnd;
      private PollWorker( FileFrontEndBase fe )
         {
         frontEnd = fe;
         setName(fe.getName() + "_Poll");
         setDaemon(true);
         }
      public void run()
         {
         while( !frontEnd.isQuit() && !isShutdownPending() )
            {
            if( frontEnd.isEnabled() )
               frontEnd.pollOnce();
            for( int i = 0; i < frontEnd._pollSec * 5 && !frontEnd.isQuit(); i++ )
               Misc.sleep( 200 );
            }
         }
      }
   }
