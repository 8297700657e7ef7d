/*
 * An IOWorker thread, started once by onInit, loops: it gets a link from getDataConnection,
 * publishes the link's output stream under _outSync, and runs serve() until the session ends or
 * the module quits. While no link can be made, it retries every 5 seconds. serve() reads packets
 * and dispatches each one through handle(), switching to textMode() on the escape. onArrival runs
 * on the module's data side: it adds each record to an open event and streams it through send(),
 * which shares _out with the worker under _outSync. A failed write clears _out and disconnects the
 * link. The directory listing and the open file are per-session state: OPENDIR and OPENFILE set
 * them, and later GETDIR and GETFILE requests read them block by block.
 */
package kmi.smarts.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import kmi.altus.AltusDirEntry;
import kmi.altus.AltusEmulationPacket;
import kmi.altus.AltusPKC;
import kmi.altus.AltusPKR;
import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketException;
import kmi.altus.ExtStatusPacket;
import kmi.altus.GenericEvent;
import kmi.altus.SDSDataPacket;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
   Base of modules that answer the kmi.altus recorder protocol on a serial
   or TCP link, so that a host (AltusRecorder, AltusFrontEndBase) can use
   this unit as a recorder. <p>
   The data the module subscribes to goes out as stream packets (STRDATA),
   one per channel and record, stream = channel number - 1. TRIGGER ..
   DETRIGGER commands, or the NOTIFY EventStart .. EventEnd broadcasts,
   record an event file (EVnnnnnn.EVT, GenericEvent layout) in EventDir,
   which the host lists (OPENDIR/GETDIR), fetches (OPENFILE/GETFILE) and
   deletes (DELETEFILE). GETPARMS returns the event file header made from
   the configuration, SETPARMS replaces it; EXT_STATUS reports the
   &lt;DigitizerId>.Local* runtime params. The text mode escape (three
   backslashes and CR) gives a "* " prompt per line until "bloc". Other
   commands are acknowledged as failed. <p>
   Configuration:<br>
   <pre>
    SerialNo=&lt;recorder serial number>     default=1
    DigitizerId=&lt;digitizer whose SOH is reported>  default=dig1
    StationId=&lt;station id in the headers> default=STA1
    NChannels, SPS, FullScale=&lt;header values>  default=3, 100, 2.5 (V)
    Compress=&lt;compressed stream packets>  default=true
    EventDir=&lt;folder of the event files>  default=./data/altusevt/
   </pre>
*/
public abstract class AltusEmulatorBase extends SMARTSModule
   {
   /** RockSecondary of the serial emulator's configuration; kept for its subclasses. */
   protected boolean       _rockSecondary = false;
   /** The link is a serial port: a read timeout does not end it. */
   protected boolean       _isSerial      = false;

   /**
    * Lock for _out: the worker, onArrival through send(), and prompt() all write to it or replace
    * it while holding this.
    */
   private final Object    _outSync       = new Object();
   private OutputStream    _out           = null;
   private DataConnection  _con           = null;
   private IOWorker        _worker        = null;
   /**
    * These flags are switched by STRCTRL, by ACQSTART/ACQSTOP and by text mode, and read by
    * onArrival on another thread. Each new connection sets _streaming and _acquiring back to true.
    */
   private volatile boolean _streaming    = true;
   private volatile boolean _acquiring    = true;
   private volatile boolean _textMode     = false;
   private int             _serialNo      = 1;
   private boolean         _compress      = true;
   private String          _eventDir      = null;
   private String          _digitizerId   = null;
   private GenericEvent    _params        = null;
   /**
    * Next sequence number for each stream, indexed by channel number - 1, so 256 entries cover
    * channels 1 to 256.
    */
   private int[]           _seq           = new int[256];
   /**
    * Records gathered for the event in progress, or null when no event is open; it is read and
    * replaced only under this object's monitor.
    */
   private Vector          _event         = null;
   private long            _startMs       = System.currentTimeMillis();
   /**
    * The listing taken at OPENDIR, sorted, and served in blocks by GETDIR until CLOSEDIR.
    */
   private File[]          _dir           = null;
   /**
    * The whole content of the file opened by OPENFILE. _fileBlock is the index of the last
    * 256-byte block sent, and -1 before the first.
    */
   private byte[]          _file          = null;
   private int             _fileBlock     = -1;

//- abstract methods -----------------------------------------------------------
/**
   Opens the link to the host, closing a previous one first (a server
   waits here for the host to connect). */
//--------------------------------------------------------------------------------
   protected abstract DataConnection getDataConnection() throws Exception;

//- SMARTSModule methods ----------------------------------------------------
   protected void onInit()
      {
      // A repeated onInit returns here, so the configuration is read once and only one worker is
      // started.
      if(_worker != null)
         return;
      Parameters cfg = getConfig();
      _serialNo = cfg.getInt("SerialNo", 1);
      _compress = cfg.getBoolean("Compress", true);
      _digitizerId = cfg.getValue(ParamsList.DIGITIZERID, "dig1");
      _eventDir = cfg.getValue("EventDir", "./data/altusevt/");
      // Created up front, so the event writer and the directory listing find the folder.
      new File(_eventDir).mkdirs();
      _params = newEvent(cfg.getInt("NChannels", 3), cfg.getInt("SPS", 100));
      _worker = new IOWorker(this);
      _worker.start();
      setReadyForShutdown();
      }

   protected void onArrival(String src, SMARTSData data)
      {
      // Records with no samples, or with a channel outside 1 to 256, are dropped; this keeps
      // stream = channel - 1 inside _seq.
      if(data.getNSamples() <= 0 || data.getChNumber() < 1 || data.getChNumber() > 256)
         return;
      synchronized(this)
         {
         // Recording does not depend on the streaming flags: an open event gathers records even
         // while nothing is streamed.
         if(_event != null)
            _event.addElement(data);
         }
      if(!_streaming || !_acquiring || _textMode)
         return;
      int stream = data.getChNumber() - 1;
      // The buffer holds 16 bytes, 3 per sample and 4 more; for example, 100 samples give 320
      // bytes.
      SDSDataPacket sds = new SDSDataPacket(16 + 3 * data.getNSamples() + 4);
      sds.setSerialNo(_serialNo);
      sds.setStreamAndSeq(stream, _seq[stream]++);
      sds.setCompression(_compress);
      sds.setDataAndTime(data.getStartTime(), data.getSamples(), data.getNSamples());
      sds.setCRC();
      // The packet header carries sequence 0; the per-stream count travels inside the SDS packet.
      send(AltusPKR.STRDATA, 0, sds.getBuf(), sds.getDataLen());
      }

   protected void onBroadcast(Parameters p)
      {
      // Only NOTIFY broadcasts matter. Argv1 EventStart or EventEnd, in any case, opens or closes
      // an event, and any other value is ignored.
      if(!p.getValue("Argv0", "").equalsIgnoreCase("NOTIFY"))
         return;
      if(p.getValue("Argv1", "").equalsIgnoreCase("EventStart"))
         startEvent();
      else if(p.getValue("Argv1", "").equalsIgnoreCase("EventEnd"))
         endEvent();
      }

   protected void onQuit()
      {
      // Read once into a local, because the worker thread replaces _con for each connection.
      DataConnection con = _con;
      if(con != null)
         con.disconnect();
      }

   public String getCategory()
      {
      return "Interconnect";
      }

//- events --------------------------------------------------------------------
   private GenericEvent newEvent(int nch, int sps)
      {
      GenericEvent g = new GenericEvent();
      g.create(getConfig().getValue("StationId", "STA1"), nch, sps, 150);
      for(int c = 0; c < nch; c++)
         g.setFullScale(c, getConfig().getDouble("FullScale", 2.5));
      return g;
      }

   private synchronized void startEvent()
      {
      // A second start while an event is open keeps the records already gathered.
      if(_event == null)
         _event = new Vector();
      }

/**
   Writes the records gathered since startEvent() as the next EVnnnnnn.EVT. */
//--------------------------------------------------------------------------------
   private synchronized void endEvent()
      {
      // The buffer is taken and cleared first, so records arriving during the write are not added
      // to this event.
      Vector ev = _event;
      _event = null;
      if(ev == null || ev.size() == 0)
         return;
      long start = Long.MAX_VALUE, end = 0;
      // The first record's sample rate is used for all records. For example, a record starting at
      // 1000 ms with 200 samples at 100 sps ends at 3000 ms.
      int nch = 0, sps = ((SMARTSData) ev.elementAt(0)).getSPS();
      for(int i = 0; i < ev.size(); i++)
         {
         SMARTSData d = (SMARTSData) ev.elementAt(i);
         start = Math.min(start, d.getStartTime());
         end = Math.max(end, d.getStartTime() + 1000L * d.getNSamples() / sps);
         nch = Math.max(nch, d.getChNumber());
         }
      // The length is the event span in samples: start 1000, end 3000 and 100 sps give 200 samples
      // per channel. Channels with no records in the event stay at zero.
      int[][] counts = new int[nch][(int)((end - start) * sps / 1000L)];
      for(int i = 0; i < ev.size(); i++)
         {
         SMARTSData d = (SMARTSData) ev.elementAt(i);
         // The offset is measured from the event start: with the event starting at 1000 ms, a
         // record at 2000 ms and 100 sps is written from index 100. Samples past the array end are
         // cut.
         int off = (int)((d.getStartTime() - start) * sps / 1000L);
         for(int k = 0; k < d.getNSamples() && off + k < counts[0].length; k++)
            counts[d.getChNumber() - 1][off + k] = d.getSamples()[k];
         }
      int n = 0;
      // The new number is one above the highest EVnnnnnn.EVT in the folder, so EV000007.EVT
      // present gives EV000008.EVT. An empty or unreadable folder gives EV000001.EVT.
      String[] names = new File(_eventDir).list();
      for(int i = 0; names != null && i < names.length; i++)
         if(names[i].matches("EV\\d{6}\\.EVT"))
            n = Math.max(n, Misc.atoi(names[i].substring(2, 8)));
      String name = "EV" + Misc.itoa(n + 1, 6) + ".EVT";
      GenericEvent g = newEvent(nch, sps);
      g.setTimeSeries(counts, start);
      try
         {
         g.saveToFile(new File(_eventDir, name).getPath());
         UserMsg.log(getName() + ": recorded " + name);
         }
      catch (IOException ex)
         {
         UserMsg.error(getName() + ": " + name + ": " + ex.getMessage());
         }
      }

//- protocol ------------------------------------------------------------------
   private void send(int type, int seq, byte[] data, int len)
      {
      synchronized(_outSync)
         {
         // Does nothing while there is no link, so data arriving between connections is dropped.
         if(_out == null)
            return;
         try
            {
            _out.write(new AltusEmulationPacket((byte)type, (byte)seq, _serialNo, 1, len, data).prepForTx());
            _out.flush();
            }
         catch (IOException ex)
            {
            UserMsg.warning(getName() + ": " + ex.getMessage());
            // _out is cleared before disconnecting, so later sends return at once until the worker
            // opens a new link.
            _out = null;
            _con.disconnect();
            }
         }
      }

   private void ack(int code, boolean ok)
      {
      // The payload is the command code, then 1 for success or 0 for failure.
      send(AltusPKR.ACK, 0, new byte[] { (byte)code, (byte)(ok ? 1 : 0) }, 2);
      }

   /** Recorder file name of a path such as "\EVENTS\EV000001.EVT" or "EV000001.EVT". */
   private File localFile(byte[] d)
      {
      int n = 0;
      // The name ends at the first zero byte, or at the end of the data when there is none.
      while(n < d.length && d[n] != 0)
         n++;
      String s = new String(d, 0, n);
      // Only the last path part is kept, split at either kind of slash; a name with no slash is
      // used whole, because lastIndexOf then gives -1.
      return new File(_eventDir, s.substring(Math.max(s.lastIndexOf('\\'), s.lastIndexOf('/')) + 1));
      }

   private void handle(AltusPacket pkt) throws IOException
      {
      int code = pkt.getTypeCode();
      int seq = pkt.getSeqNo();
      byte[] d = pkt.getData();
      switch(code)
         {
         case AltusPKC.PING:
            send(AltusPKR.PING, seq, null, 0);
            break;
         case AltusPKC.GETPARMS:
            send(AltusPKR.PARMS, seq, _params.getHeader(), _params.getHeader().length);
            break;
         case AltusPKC.SETPARMS:
            // A header of any other length leaves the current header unchanged and is acknowledged
            // as failed.
            boolean ok = d.length == _params.getHeader().length;
            if(ok)
               System.arraycopy(d, 0, _params.getHeader(), 0, d.length);
            ack(code, ok);
            break;
         case AltusPKC.EXT_STATUS:
            ExtStatusPacket es = extStatus();
            send(AltusPKR.EXT_STATUS, seq, es.getData(), es.getDataLen());
            break;
         case AltusPKC.ACQSTART:
         case AltusPKC.ACQSTOP:
            // Start and stop are both acknowledged as successful. Stopping only halts streaming;
            // onArrival still fills an open event.
            _acquiring = (code == AltusPKC.ACQSTART);
            ack(code, true);
            break;
         case AltusPKC.STRCTRL:
            // Empty data, or a zero first byte, turns streaming off.
            _streaming = d.length > 0 && d[0] != 0;
            ack(code, true);
            break;
         case AltusPKC.TRIGGER:
            startEvent();
            ack(code, true);
            break;
         case AltusPKC.DETRIGGER:
            endEvent();
            ack(code, true);
            break;
         case AltusPKC.OPENDIR:
            // listFiles gives null when the folder cannot be read, and the ack then reports
            // failure.
            _dir = new File(_eventDir).listFiles();
            if(_dir != null)
               Arrays.sort(_dir);
            ack(code, _dir != null);
            break;
         case AltusPKC.GETDIR:
            sendDirBlock(seq);
            break;
         case AltusPKC.CLOSEDIR:
            // CLOSEDIR and CLOSEFILE send no reply.
            _dir = null;
            break;
         case AltusPKC.OPENFILE:
            File f = localFile(d);
            // A missing file or a read error leaves _file null and fails the ack; either way the
            // block counter starts again.
            _file = f.isFile() ? readFile(f) : null;
            _fileBlock = -1;
            ack(code, _file != null);
            break;
         case AltusPKC.GETFILE:
            sendFileBlock(seq);
            break;
         case AltusPKC.CLOSEFILE:
            _file = null;
            break;
         case AltusPKC.DELETEFILE:
            // The ack reports whether the delete succeeded.
            ack(code, localFile(d).delete());
            break;
         default:
            ack(code, false);
         }
      }

   private ExtStatusPacket extStatus()
      {
      Parameters rt = RuntimeParams.getParams();
      ExtStatusPacket es = new ExtStatusPacket();
      // Runtime values that are missing default to zero; the last GPS lock defaults to
      // AltusPacket's 1970-to-1980 offset.
      es.setTemperature(rt.getInt(key(ParamsList.STXTEMPERATURE), 0));
      es.setClockSource(rt.getInt(key(ParamsList.STXCLOCKSOURCE), 0));
      es.setGPSStatus(rt.getInt(key(ParamsList.STXGPSSTATUS), 0));
      es.setLatitude(rt.getDouble(key(ParamsList.STXGPSLATITUDE), 0.0));
      es.setLongitude(rt.getDouble(key(ParamsList.STXGPSLONGITUDE), 0.0));
      es.setAltitude(rt.getInt(key(ParamsList.STXGPSALTITUDE), 0));
      es.setLastGPSLock(rt.getLong(key(ParamsList.STXLASTGPSLOCK), AltusPacket.get1970To1980MS()));
      // The last restart is the time this module object was created.
      es.setLastRestart(_startMs);
      return es;
      }

   private String key(String tag)
      {
      return ParamsList.tokenize(tag, "sta", _digitizerId);
      }

   /** Block n of the listing: up to 11 entries; an empty block ends it. */
   private void sendDirBlock(int n)
      {
      // Without an open listing, every block is empty, which ends the host's listing.
      File[] dir = _dir == null ? new File[0] : _dir;
      byte[] b = new byte[11 * AltusDirEntry.DIRENT_SIZE];
      int len = 0;
      // Block n covers entries 11n to 11n + 10. For example, 25 entries give full blocks 0 and 1,
      // 3 entries in block 2, and an empty block 3.
      for(int i = n * 11; i < dir.length && i < (n + 1) * 11; i++)
         {
         AltusDirEntry e = new AltusDirEntry();
         e.setName(dir[i].getName());
         e.setSize(dir[i].length());
         e.setCreationTime(dir[i].lastModified());
         e.setDir(dir[i].isDirectory());
         // The archive bit is set for plain files.
         e.setArchiveBit(dir[i].isFile());
         System.arraycopy(e.getData(), 0, b, len, AltusDirEntry.DIRENT_SIZE);
         len += AltusDirEntry.DIRENT_SIZE;
         }
      send(AltusPKR.DIR, n, b, len);
      }

   /** 256-byte blocks; the packet id wraps, so the next id moves on, the same id repeats. */
   private void sendFileBlock(int seq)
      {
      if(_file == null)
         return;
      // The id is compared modulo 256. After block 5, id 6 moves on to block 6 and id 5 resends
      // block 5, while any other id jumps to that block. Block 256 follows block 255 with id 0.
      if(seq == ((_fileBlock + 1) & 0xff))
         _fileBlock++;
      else if(seq != (_fileBlock & 0xff))
         _fileBlock = seq;
      // Offsets past the end are clamped, so a 600-byte file gives blocks of 256, 256 and 88
      // bytes, and every later request gets an empty block.
      int off = Math.min(_fileBlock * 256, _file.length);
      int len = Math.min(256, _file.length - off);
      byte[] b = new byte[len];
      System.arraycopy(_file, off, b, 0, len);
      send(AltusPKR.FILE, seq, b, len);
      }

   private static byte[] readFile(File f)
      {
      // The whole file is read into memory, with its length cast to int.
      byte[] b = new byte[(int) f.length()];
      try
         {
         FileInputStream in = new FileInputStream(f);
         try { Misc.readFully(in, b, 0, b.length); }
         finally { in.close(); }
         return b;
         }
      catch (IOException ex)
         {
         // Any read error returns null, which OPENFILE reports as failure.
         return null;
         }
      }

/**
   Text mode: a "* " prompt after the escape and after each line, until
   "bloc" returns to packets; "sys res" restarts acquisition and streaming. */
//--------------------------------------------------------------------------------
   private void textMode(InputStream in) throws IOException
      {
      _textMode = true;
      try
         {
         prompt();
         StringBuffer line = new StringBuffer();
         while(!isQuit())
            {
            // End of stream throws, which ends serve() and the session; the finally block still
            // clears _textMode.
            int b = in.read();
            if(b < 0)
               throw new IOException("End of input stream.");
            if(b != '\r')
               {
               // Line feeds are dropped and only CR ends a command, so both CR LF and CR alone
               // work.
               if(b != '\n')
                  line.append((char) b);
               continue;
               }
            String cmd = line.toString().trim();
            line.setLength(0);
            // Commands are trimmed and compared without regard to case. "bloc" returns without a
            // prompt, and any other line just gets a new prompt.
            if(cmd.equalsIgnoreCase("bloc"))
               return;
            if(cmd.equalsIgnoreCase("sys res"))
               _acquiring = _streaming = true;
            prompt();
            }
         }
      finally
         {
         _textMode = false;
         }
      }

   private void prompt() throws IOException
      {
      synchronized(_outSync)
         {
         if(_out != null)
            {
            // The CR LF before the star starts each prompt on a new line.
            _out.write("\r\n* ".getBytes());
            _out.flush();
            }
         }
      }

   private void serve(InputStream in) throws IOException
      {
      while(!isQuit())
         {
         AltusPacket pkt;
         try
            {
            pkt = new AltusEmulationPacket(in);
            }
         catch (AltusPacketException ex)
            {
            // The packet reader signals the text escape only through this exact message text.
            if("Command mode.".equals(ex.getMessage()))
               {
               textMode(in);
               continue;
               }
            // On TCP a packet timeout ends the session and the worker reconnects; on a serial link
            // the timeout is skipped. Other packet errors are skipped as well, and logged only
            // when debug bit 1 is set.
            if(!_isSerial && "Packet timeout.".equals(ex.getMessage()))
               return;
            if(isDebugMask(1))
               UserMsg.debug(getName() + ": " + ex.getMessage());
            continue;
            }
         // An IOException from handle() leaves serve() and ends the session.
         handle(pkt);
         }
      }

//--------------------------------------------------------------------------------
   private static class IOWorker extends Thread
      {
      private final AltusEmulatorBase emu;
      private IOWorker( AltusEmulatorBase e )
         {
         emu = e;
         setName(e.getName() + "_IO");
         // A daemon thread, so it does not keep the JVM alive.
         setDaemon(true);
         }
      public void run()
         {
         // Connection failures are logged once and then retried every 5 seconds; a successful
         // connection resets the flag.
         boolean reported = false;
         while( !emu.isQuit() )
            {
            DataConnection con;
            try
               {
               con = emu.getDataConnection();
               }
            catch (Exception ex)
               {
               if( !reported )
                  UserMsg.error(emu.getName() + ": " + ex);
               reported = true;
               Misc.sleep(5000);
               continue;
               }
            reported = false;
            // _con is set before _out, so a send that fails on the new stream can disconnect this
            // link.
            emu._con = con;
            synchronized(emu._outSync) { emu._out = con.getOutputStream(); }
            // Every new host starts with streaming and acquisition turned on.
            emu._streaming = emu._acquiring = true;
            UserMsg.log(emu.getName() + ": connected " + con);
            try
               {
               emu.serve(con.getInputStream());
               }
            catch (IOException ex)
               {
               UserMsg.log(emu.getName() + ": " + ex.getMessage());
               }
            // Sends made after the session ends stop at the null check until the next connection.
            synchronized(emu._outSync) { emu._out = null; }
            }
         }
      }
   }
