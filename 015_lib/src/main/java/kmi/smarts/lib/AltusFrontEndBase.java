/*
 * Keeps a link to a kmi.altus recorder open and turns what arrives over it into module output and
 * runtime params. onCreate reads the settings and starts LinkWorker, which calls getDataConnection
 * and then runLink in a loop. runLink builds a recorder and a packet router, registers the
 * directory, file and DataHandler handlers, and then asks for status and polls the event folder
 * until the link fails or goes quiet. DataHandler passes stream, NAK and status packets to
 * onPacket, which refreshes _lastPacketMs, the timestamp that runLink's loop watches.
 */
package kmi.smarts.lib;

import java.io.File;

import kmi.altus.AltusDirEntry;
import kmi.altus.AltusDirRetriever;
import kmi.altus.AltusFileRetriever;
import kmi.altus.AltusPKR;
import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketHandler;
import kmi.altus.AltusPacketRouter;
import kmi.altus.AltusRecorder;
import kmi.altus.ExtStatusPacket;
import kmi.altus.SDSDataPacket;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
   Base of front ends acquiring from a recorder that speaks the kmi.altus
   protocol. Children open the link in getDataConnection(). <p>
   A worker drives an AltusRecorder over the link: each stream packet
   (STRDATA, STRRQDATA) is published as one SMARTSData of channel
   stream+1, its samples making one second; every StatusSec the extended
   status is asked for and written to the &lt;DigitizerId>.Local* runtime
   params; every DirPollSec the event files of RemoteDir missing from
   LocalDir are fetched (NewFile broadcast for each), and deleted on the
   recorder when DeleteRetrieved is set. When the recorder's reader ends or
   nothing arrives for DataTimeoutSec, the link is opened again. <p>
   Configuration:<br>
   <pre>
    DigitizerId=&lt;ID of the digitizer>  default=dig1
    IOTries, IOTimeoutSec=&lt;command retries, ack timeout s>  default=3, 5
    StatusSec=20  DataTimeoutSec=60  DirPollSec=60 (0 = no file retrieval)
    RemoteDir=\EVENTS  LocalDir=./data/altus/  DeleteRetrieved=false
   </pre>
*/
public abstract class AltusFrontEndBase extends SMARTSModule
   {
   private String            _digitizerId    = null;
   private int               _ioTries        = 3;
   private int               _ioTimeoutSec   = 5;
   private int               _statusSec      = 20;
   private int               _dataTimeoutSec = 60;
   private int               _dirPollSec     = 60;
   private String            _remoteDir      = null;
   private String            _localDir       = null;
   private boolean           _deleteRetrieved = false;
   /**
    * Written by onPacket and read by the runLink loop, which run on different threads, so it is
    * volatile.
    */
   private volatile long     _lastPacketMs   = 0;
   private LinkWorker        _worker         = null;

//- abstract methods -----------------------------------------------------------
/**
   Opens the link to the recorder, closing a previous one first. */
//--------------------------------------------------------------------------------
   protected abstract DataConnection[] getDataConnection() throws Exception;

//- SMARTSModule methods ----------------------------------------------------
   protected void onCreate() throws SMARTSException
      {
      Parameters cfg = getConfig();
      _digitizerId = cfg.getValue(ParamsList.DIGITIZERID, "dig1");
      _ioTries = cfg.getInt("IOTries", 3);
      _ioTimeoutSec = cfg.getInt("IOTimeoutSec", 5);
      _statusSec = cfg.getInt("StatusSec", 20);
      _dataTimeoutSec = cfg.getInt("DataTimeoutSec", 60);
      _dirPollSec = cfg.getInt("DirPollSec", 60);
      _remoteDir = cfg.getValue("RemoteDir", "\\EVENTS");
      _localDir = cfg.getValue("LocalDir", "./data/altus/");
      _deleteRetrieved = cfg.getBoolean("DeleteRetrieved", false);
      _worker = new LinkWorker(this);
      _worker.start();
      // The worker is already running here, so the link may open before this call returns.
      setReadyForShutdown();
      }

   protected void onQuit()
      {
      // Only interrupts the worker; its loop ends on its own checks of isQuit and
      // isShutdownPending.
      if(_worker != null)
         _worker.interrupt();
      }

   public String getCategory()
      {
      return "Digitizer";
      }

//-----------------------------------------------------------------------------
/**
   Drives one link until it fails or the module quits. */
//-----------------------------------------------------------------------------
   private void runLink(DataConnection con)
      {
      AltusRecorder rec = new AltusRecorder(con, _ioTries, _ioTimeoutSec);
      rec.setStationId(_digitizerId);
      // Recorder debug output follows bit 1 of the module's debug mask.
      rec.setDebug(isDebugMask(1));
      AltusPacketRouter router = new AltusPacketRouter(rec, null);
      AltusDirRetriever dirs = new AltusDirRetriever(rec);
      AltusFileRetriever files = new AltusFileRetriever(rec, null);
      router.registerHandler(dirs);
      router.registerHandler(files);
      router.registerHandler(new DataHandler(this));
      // Daemon threads, so a recorder or router left running cannot keep the JVM alive.
      rec.setDaemon(true);
      router.setDaemon(true);
      rec.start();
      router.start();
      // Restarts the watchdog at connect time; otherwise a time left from the previous link could
      // end this one at once.
      _lastPacketMs = System.currentTimeMillis();
      // Both start at zero, so the first pass asks for status and polls the folder at once.
      long nextStatus = 0, nextDir = 0;
      try
         {
         // Any failing test ends the link and LinkWorker reconnects. With DataTimeoutSec=60, a gap
         // of 60000 ms with no packet ends it; the 1000L keeps the product in long arithmetic.
         while(!isQuit() && !isShutdownPending() && rec.isAlive() && con.isConnected()
            && System.currentTimeMillis() - _lastPacketMs < _dataTimeoutSec * 1000L)
            {
            long now = System.currentTimeMillis();
            if(now >= nextStatus)
               {
               // The return value is not used; the Local* params are written when the EXT_STATUS
               // reply reaches onPacket.
               rec.getExtStatus();
               nextStatus = now + _statusSec * 1000L;
               }
            if(_dirPollSec > 0 && now >= nextDir)
               {
               retrieveEvents(rec, dirs, files);
               nextDir = now + _dirPollSec * 1000L;
               }
            // Timing is checked every 500 ms, so status requests and folder polls can start up to
            // that much late.
            Misc.sleep(500);
            }
         }
      catch (Exception ex)
         {
         // An error from status or retrieval ends this link like a timeout does; the teardown
         // below still runs.
         UserMsg.warning(getName() + ": " + ex);
         }
      // The router and recorder threads are stopped before the connection is closed.
      router.interrupt();
      rec.interrupt();
      con.disconnect();
      }

   private void retrieveEvents(AltusRecorder rec, AltusDirRetriever dirs, AltusFileRetriever files) throws Exception
      {
      dirs.getDir(_remoteDir);
      AltusDirEntry[] e = dirs.getEntries();
      new File(_localDir).mkdirs();
      for(int i = 0; e != null && i < e.length && !isQuit(); i++)
         {
         File local = new File(_localDir, e[i].getName());
         // Skips folders and files already held locally at the same size; a local copy of another
         // size is fetched again and overwritten.
         if(!e[i].isFile() || (local.exists() && local.length() == e[i].getSize()))
            continue;
         // Remote paths are joined with a backslash, so the default gives \EVENTS\<name>.
         String remote = _remoteDir + "\\" + e[i].getName();
         files.getFile(remote, local.getPath());
         UserMsg.log(getName() + ": retrieved " + local.getPath());
         Parameters p = new Parameters();
         p.setValue("Argc", "2");
         p.setValue("Argv0", "NewFile");
         p.setValue("Argv1", local.getPath());
         broadcast(p);
         // The recorder copy is deleted only after the fetch and the NewFile broadcast have
         // completed without an exception.
         if(_deleteRetrieved)
            rec.deleteFile(remote);
         }
      }

   /** Samples in a stream packet: 3-byte absolute (top bit set) or 2-byte delta, CRC last. */
   private static int scanCount(SDSDataPacket sds)
      {
      byte[] b = sds.getBuf();
      int n = 0;
      // Counting starts at byte 16 and stops 4 bytes short of the data length. With a data length
      // of 27 the limit is 23: an absolute sample at 16 moves p to 19, deltas at 19 and 21 move it
      // to 23, so n=3.
      for(int p = 16; p < sds.getDataLen() - 4; n++)
         p += (b[p] & 0x80) != 0 ? 3 : 2;
      return n;
      }

   private void onPacket(AltusPacket pkt)
      {
      // Every handled packet, NAK and status included, counts as activity for the data timeout.
      _lastPacketMs = System.currentTimeMillis();
      int type = pkt.getTypeCode();
      if(type == AltusPKR.EXT_STATUS)
         {
         ExtStatusPacket es = new ExtStatusPacket(pkt);
         RuntimeParams.setParam(key(ParamsList.STXTEMPERATURE), "" + es.getTemperature());
         RuntimeParams.setParam(key(ParamsList.STXCLOCKSOURCE), "" + es.getClockSource());
         RuntimeParams.setParam(key(ParamsList.STXGPSSTATUS), "" + es.getGPSStatus());
         RuntimeParams.setParam(key(ParamsList.STXGPSLATITUDE), "" + es.getLatitude());
         RuntimeParams.setParam(key(ParamsList.STXGPSLONGITUDE), "" + es.getLongitude());
         RuntimeParams.setParam(key(ParamsList.STXGPSALTITUDE), "" + es.getAltitude());
         RuntimeParams.setParam(key(ParamsList.STXLASTGPSLOCK), "" + es.getLastGPSLock());
         RuntimeParams.setParam(key(ParamsList.STXFAULTFLAGS), "" + es.getFaultFlags());
         RuntimeParams.setParam(key(ParamsList.STXLASTRAMERROR), "" + es.getLastRAMError());
         return;
         }
      // A NAK is also parsed as a stream packet so that its stream, sequence number and code can
      // be read.
      SDSDataPacket sds = new SDSDataPacket(pkt.getData(), type);
      if(type == AltusPKR.STRNAK)
         {
         UserMsg.warning(getName() + ": stream " + sds.getStreamNo() + " packet " + sds.getDataSeqNo() + " refused, code " + sds.getNakCode());
         return;
         }
      int n = scanCount(sds);
      // Packets without samples, or arriving while the module is disabled, are dropped. The
      // timetag is shifted by get1970To1980MS, and stream 0 becomes channel 1.
      if(n > 0 && isEnabled())
         publishOutput(new SMARTSData(sds.getScans(n), sds.getTimetag() + AltusPacket.get1970To1980MS(), n,
            sds.getStreamNo() + 1, _digitizerId));
      }

   private String key(String tag)
      {
      // Puts the digitizer id in place of the tag's sta token, so front ends with different ids
      // write separate params.
      return ParamsList.tokenize(tag, "sta", _digitizerId);
      }

//--------------------------------------------------------------------------------
   private static class DataHandler implements AltusPacketHandler
      {
      private final AltusFrontEndBase frontEnd;
      private DataHandler( AltusFrontEndBase fe ) { frontEnd = fe; }
      public boolean canHandle( AltusPacket pkt )
         {
         int t = pkt.getTypeCode();
         return t == AltusPKR.STRDATA || t == AltusPKR.STRRQDATA || t == AltusPKR.STRNAK || t == AltusPKR.EXT_STATUS;
         }
      public boolean handle( AltusPacket pkt )
         {
         frontEnd.onPacket(pkt);
         return true;
         }
      }

//--------------------------------------------------------------------------------
   private static class LinkWorker extends Thread
      {
      private final AltusFrontEndBase frontEnd;
      private LinkWorker( AltusFrontEndBase fe )
         {
         frontEnd = fe;
         setName(fe.getName() + "_Link");
         setDaemon(true);
         }
      public void run()
         {
         boolean reported = false;
         while( !frontEnd.isQuit() && !isShutdownPending() )
            {
            // No link is opened while the module is disabled; enabling is checked every 200 ms.
            if( !frontEnd.isEnabled() )
               {
               Misc.sleep( 200 );
               continue;
               }
            DataConnection con;
            try
               {
               // Only the first connection returned is used.
               con = frontEnd.getDataConnection()[0];
               }
            catch (Exception ex)
               {
               // A connect failure is reported once until a connect succeeds, and a new attempt is
               // made every 5 s.
               if( !reported )
                  UserMsg.error( frontEnd.getName() + ": " + ex );
               reported = true;
               Misc.sleep( 5000 );
               continue;
               }
            reported = false;
            UserMsg.log( frontEnd.getName() + ": connected to " + con );
            // Blocks until the link ends; the loop then opens a fresh one.
            frontEnd.runLink( con );
            if( !frontEnd.isQuit() )
               UserMsg.warning( frontEnd.getName() + ": link lost, reconnecting." );
            }
         }
      }
   }
