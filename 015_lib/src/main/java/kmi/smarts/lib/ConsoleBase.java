package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/*
   Base for telnet-style console modules: serves one TCP console connection
   at a time, reads command lines (or batch file lines) and passes them to
   onCommand(); handles local echo and telnet ECHO negotiation.
*/

public abstract class ConsoleBase extends SMARTSModule
   {
   // data
   protected RxWorker       _rxWorker        = null;                                  // client socket
   /**
    * Replaced by a fresh, inactive BatchProcessor each time a client connects.
    */
   protected BatchProcessor _batch           = new BatchProcessor();                  // batch stream support
   /**
    * Counts successful opens of the batch file, including each reopen by KMILOOP. It is reported
    * on every KMILOOP.
    */
   protected int            _batchLoops      = 0;                                     // Batch file count
   protected int            _tcpPort         = 0;                                     // TCPServ port
   private   boolean        _echo            = true;                                  // Local Echo mode
   /**
    * When true, telnet DO ECHO and DONT ECHO from the client switch _echo.
    */
   private   boolean        _autoEcho        = true;                                  // Negoiated IAC IDs control _echo mode
   protected Vector         _clientList      = null;                                  // RxWorker list for cleanup and management
   private   TCPServiceProvider _serviceProvider = new ServiceStarter();              // Starts service on connect
   private   TCPServer      _tcpServer       = null;                                  // The server
   
   // Telnet values and valid commands
   protected static final byte IAC_CMD    = (byte) 255;    // signed
   protected static final int  IAC_CMD_RAW= 0xff;          // Unsigned.

   protected static final byte IAC_WILL   = (byte) 251;    // Voluntary CMD
   protected static final int  IAC_WILL_RAW=0xfb;          // Unsigned.
   protected static final byte IAC_WONT   = (byte) 252;    // Voluntary CMD
   protected static final int  IAC_WONT_RAW=0xfc;          // Unsigned.
   protected static final byte IAC_DO     = (byte) 253;    // Until ACK CMD
   protected static final int  IAC_DO_RAW =0xfd;          // Unsigned.
   protected static final byte IAC_DONT   = (byte) 254;    // Wont ACK CMD
   protected static final int  IAC_DONT_RAW   = 0xfe;      // Unsigned.
   
   // Telnet IDs
   protected static final byte IAC_BINARY       = (byte) 0; // Binary vs Network ascii
   protected static final byte IAC_ECHO         = (byte) 1;
   protected static final byte IAC_SUPRGOAHEAD  = (byte) 3;
   protected static final byte IAC_STATUS       = (byte) 5;
   protected static final byte IAC_TIMEMARK     = (byte) 6;
   protected static final byte IAC_TERMTYPE     = (byte) 24;
   protected static final byte IAC_WINSIZE      = (byte) 31;
   protected static final byte IAC_TERMSPD      = (byte) 32;
   protected static final byte IAC_RMTFLOW      = (byte) 33;
   protected static final byte IAC_LINEMODE     = (byte) 34;
   protected static final byte IAC_ENVVARS      = (byte) 36;

   /**
      Reads the echo and port configuration and starts the TCP server
      for console connections. */
   protected void onCreate() throws SMARTSException
      {
      _echo = getConfig().getBoolean("Echo", true);
      _autoEcho = getConfig().getBoolean("AutoEcho", true);
      // Uses 9900 when TCPPort is not configured.
      _tcpPort   = getConfig().getInt("TCPPort", 9900 );
      // Client list: most recently connected user is always first in list.
      _clientList = new Vector();
      _tcpServer = new TCPServer(_serviceProvider, _tcpPort);
      
      // The server runs on its own thread so onCreate returns at once.
      new Thread(_tcpServer).start(); // Setup
      }

/**
   Nothing to initialize here. */
   protected void onInit() { }

/**
   This is called when a connection to the console is established. */
   protected abstract void onConnect();

/**
   Invoked when a particular console connection is terminated. */
   protected abstract void onDisconnect();

/**
   Fully parsed input string from the client connection */
   protected abstract void onCommand( String command );

/**
   Current echo state. */
   protected boolean   getEcho()              { return _echo; }

/**
   Sets the echo state. */
   protected void      setEcho(boolean state) { _echo = state; }

/**
   Current auto echo state. */
   protected boolean   getAutoEcho()              { return _autoEcho; }

/**
   In this state, telnet DO/DONT ECHO commands from the client switch
   the echo state. <p>
   Sets the auto echo state. */
   protected void      setAutoEcho(boolean state) { _autoEcho = state; }

   protected boolean batchOpen( String filename )
      {
      // Reset first because a successful open adds one, so a fresh batch reports 1 at its first
      // KMILOOP.
      _batchLoops = 0;
      return _batch.open( filename );
      }

   protected boolean batchActive()
      {
      return _batch.active();
      }

/**
   @return "Console". */
   public String getCategory() { return "Console"; }

//------------------------------------------------------------------------------
// Class BatchProcessor
//------------------------------------------------------------------------------
// Handles list of file commands. Lines starting with ";" or "#" are comments;
// a blank line ends the batch. "KMILOOP" restarts the batch file.
//------------------------------------------------------------------------------
   class BatchProcessor
      {
      BufferedReader       _reader           = null;                                 // Handle for batch processing
      String               _filename         = null;                                 // Batch file name
      boolean              _active           = false;                                // Active flag
      public void BatchProcessor() { _reader = null; _filename = null; _active = false; }
      public boolean open( String filename )
         {
         try { _reader = new BufferedReader( new FileReader( filename ) ); _filename = filename; _active = true; _batchLoops++; return true; }
         catch (IOException ex) { _reader = null; _filename = null; _active = false; }
         return false;
         }
      public boolean active() { return _active; }
      // returns null at end of file
      public String command()
         {
         String s;
         while(_active)
            {
            if(_reader != null)
               {
               try
                  {
                  s = _reader.readLine();
                  // End of file or a blank line closes the file and ends the batch. The loop then
                  // exits with null.
                  if(s == null || s.length() <= 0)
                     {
                     _reader.close(); _reader = null; _filename = null; _active = false;
                     continue;
                     }
                  // Comment lines are skipped by looping on to the next line.
                  if( !s.startsWith(";") && !s.startsWith("#") )
                     {
                     // KMILOOP reports the loop count to the client and reopens the same file from
                     // the top. If the reopen fails, the batch is inactive and the KMILOOP line
                     // itself is returned.
                     if(s.startsWith("KMILOOP"))
                        {
                        if(_rxWorker != null)
                           _rxWorker.tx(
                           "KMILOOP: " + _batchLoops + "\r\n"
                           ); 
                        _reader.close();
                        if(open( _filename )) continue;
                        }
                     return s;
                     }
                  }
               catch (IOException ex) { _reader = null; _filename = null; _active = false; }
               }
            }
         return null;
         }
      }

/**
   Starts a new server connection once the tcp socket has
   connected. At this point, only one user is supported at any
   one time. If a second connection is attemped, the first is
   terminated. */
    class ServiceStarter implements TCPServiceProvider
      {
      public void provideService( SimpleSocket  s )
         {

         // If someone already connected, logoff that person.
         if(_clientList.size() > 0)
            {
            // Only one console at a time: an earlier connection is dropped before the new one
            // starts. Its disconnect removes it from the list, its worker is awaited so its cleanup
            // ends first, and any exception is ignored so the new connection still goes ahead.
            UserMsg.log(getName() + " Logoff forced by new console connection");
            try { RxWorker old = (RxWorker)_clientList.get(0); old.disconnect(); old.join(); } catch (Exception ex) {}
            }

         // This worker will be the new console connection
         _rxWorker = new RxWorker(ConsoleBase.this, getName(), s);
         // Add the worker to the list
         _clientList.add(_rxWorker);
         // Start the worker thread so TCPServer can take other connections
         _rxWorker.start();
         }
      }

//------------------------------------------------------------------------------
// Class RxWorker
//------------------------------------------------------------------------------
// Handles batch and console input. Read/write shares one thread. Thread exits
// at EOF or if the connection is no longer connected.
//------------------------------------------------------------------------------
   protected static class RxWorker extends Thread
      {
      private final ConsoleBase   console;
      private StringBuffer        _rxBuf         = null;                             // Incoming line buffer
      private InputStream         _inStream      = null;                             // for the raw incoming console data
      private int                 _lastChar      = 0;                                // Last character received.
      private boolean             _loggedIn      = false;                            // Logged in already?
      protected DataConnection    _dataCon       = null;                             // created by TCPServer
      public RxWorker( ConsoleBase console, String consoleName, DataConnection dataCon )
         {
         super( consoleName );
         this.console     = console;
         _rxBuf           = new StringBuffer();
         _inStream        = null;
         _lastChar        = 0;
         _loggedIn        = false;
         _dataCon         = null;

         _dataCon = dataCon;
         _loggedIn = false;
         }

      public DataConnection connection() { return _dataCon; }

      public void loggedIn( boolean state ) { _loggedIn = state; }
      public boolean loggedIn() { return _loggedIn; }
      public void close() { if(_inStream != null) try { _inStream.close(); _inStream = null; } catch(IOException ex) {} }

      public void run()
         {
         String line = null;
         // A connection made while quitting or disabled ends here, before onConnect and outside
         // the try, so onDisconnect is not called.
         if (console.isQuit() || !console.isEnabled()) { disconnect(); return; }

         try
            {
            _lastChar = 0;
            _inStream = _dataCon.getInputStream();
            UserMsg.log(getName() + " Connected: " + _dataCon.toString());

            // Activate the console after logon.
            console.onConnect();
            // Every connection starts with no batch active.
            if (console._batch._reader != null) try { console._batch._reader.close(); } catch (IOException ex) {}
            console._batch = console.new BatchProcessor();
            while (!console.isQuit() && _dataCon.isConnected()) 
               {
               // getLine is the block-read for incoming data
               line = console._batch.command();
               // Batch lines are only run once logged in. A batch line before login becomes null
               // and ends the connection below.
               if (line != null)
                  {
                  if (_loggedIn)
                     {
                     // Batch lines were not typed, so they are echoed here when echo is on.
                     if (console._echo)
                        tx(line + "\r\n");
                     }
                  else
                     line = null;
                  }
               else
                  {
                  // With no active batch, this blocks on the socket for a typed line.
                  line = getLine(false);
                  }
               // null means end of stream, disconnection or quit, and the finally block cleans up.
               if (line == null) return;

               console.onCommand( line );
               }
            }
         catch (Exception ex)
            {
            // Errors after a quit or a local disconnect are expected and not logged.
            if(!console.isQuit() && _dataCon.isConnected()) // remote
               UserMsg.log(getName() + ": " + ex.getMessage());
            }
         finally
            {
            disconnect();
            UserMsg.log(getName() + " Disconnected.");
            // Deactivate the console; usually stops loops and aborts running ops
            console.onDisconnect();
            }
         }

/**
   Terminates the client connection and client worker thread. The worker
   thread exits (dies cleanly). */
       public void disconnect()
         {
         // Closing the input stream first unblocks a pending read in run(). This may be called
         // twice, from ServiceStarter and from the finally block of run, and close skips a stream
         // already set to null.
         close();
         interrupt();
         if(_dataCon != null)
            _dataCon.disconnect();
         console._clientList.remove(this);
         }

      public void errorMsg( String s ) { tx("\r\nERROR\r\n" + s + "\r\n"); }
      public void prompt()
         {
         // With echo on, the CR of the last line was already echoed as CRLF, so only the prompt is
         // sent. With echo off, a CRLF goes first.
         byte[] prompt           = {'>', ' '};
         byte[] promptCRLFPrompt = {'\r', '\n', '>', ' '};
         if(console._echo)
            tx(prompt);
         else
            tx(promptCRLFPrompt);
         }

/**
   Outgoing string data to client. */
      public void tx( String s )   { tx(s.getBytes()); }
/**
   Raw outgoing data to client. */
      public void tx( byte[] txBuf )
         {
         // Output is dropped when quitting or disconnected, and a write error disconnects the
         // client.
         if(!console.isQuit() && _dataCon.isConnected())
            {
            try
               { _dataCon.getOutputStream().write(txBuf); _dataCon.getOutputStream().flush(); }
            catch (IOException ex)
               { if(console.isDebugMask(1)) UserMsg.error(getName() + ": " + ex.getMessage()); disconnect(); }
            }
         }

      // Skips incoming data. May not work right away (incomng data may arrive late, e.g. serial).
      public void flushIncoming()   { try { rxFlushIncoming(); } catch (IOException ex)    {} }
      /**
       * available() counts only bytes already received, so data arriving later is not skipped.
       */
      public void rxFlushIncoming() throws IOException
         { int a = _inStream.available(); while(a > 0) { _inStream.read(); a--; } }
      /**
       * An I/O error is reported as true, that is, as input waiting.
       */
      public boolean isIncoming() { try { return rxIsIncoming(); } catch (IOException ex) { return true; } }
      public boolean rxIsIncoming() throws IOException
         { return _inStream.available() > 0; }
      public int rxInputCheck()
         {
         // Does not block: returns one byte, or -1 when the stream is closed, nothing is waiting,
         // or the read fails.
         if( _inStream != null && isIncoming() )
            {
            try { return _inStream.read(); }
            catch(IOException ex) { }
            }
         return -1;
         }

/**
   Returns null to indicate disconnection or exit */
      public String getLine( boolean abortOnCTRLC ) throws IOException
         {
         // The buffer is shared across calls and cleared each time.
         _rxBuf.setLength(0);
         if( _inStream == null )
            return null;

         boolean wasPrintable = false;
         int     chRx = 0;

         // Stops after a CR or LF, and the terminator is not put in the buffer.
         while( !console.isQuit() && _dataCon.isConnected() && chRx != '\r' && chRx != '\n' )
            {
            chRx = _inStream.read();
            if (chRx == -1) return null;

            // LF following the CR that ended the previous line is skipped
            if (chRx == '\n' && _lastChar == '\r')
               {
               // Reset so the loop test does not treat the skipped LF as a line end.
               chRx = 0;
               continue;
               }

            if (chRx == '\u001b')  // Escape, arrow, other ANSI  Drop it.
               {
                  // Drops the next two bytes, which covers three-byte sequences such as arrow
                  // keys. Longer sequences leave their remaining bytes in the input.
                  _inStream.read(); _inStream.read();
               continue;
               }
            
            // A telnet command is read as three bytes: IAC, verb and option. Only DO and DONT for
            // ECHO change state, and all others are discarded.
            if( console._autoEcho && chRx == IAC_CMD_RAW )
               {
               int verb = _inStream.read();
               int id   = _inStream.read();

               if(verb == IAC_DO_RAW  && id == IAC_ECHO) console._echo = true;   // Ack of do!
               if(verb == IAC_DONT_RAW && id == IAC_ECHO) console._echo = false; // ack of dont!
               continue;
               }

            if (abortOnCTRLC && chRx == 3)
               throw new IOException("User aborted with CTRL-C");

            // Only printable ASCII is stored.
            if (chRx >= 32 && chRx <= 126)                          // ASCII printables.
               {
               _rxBuf.append( (char)(0xff&chRx) );
               wasPrintable = true;
               }
            else if (chRx == 8)
               {
               // Backspace removes the last character. Echo sends BS and SP here and BS again
               // below, which erases the character on the client screen.
               if (_rxBuf.length() > 0)
                  {
                  _rxBuf.setLength(_rxBuf.length() - 1);
                  if (console._echo && _loggedIn)
                     {
                     _dataCon.getOutputStream().write(chRx); // BS
                     _dataCon.getOutputStream().write(32);   // SP
                     _dataCon.getOutputStream().flush();
                     }
                  }
               // Set even on an empty buffer, so a lone BS is still echoed below.
               wasPrintable = true;
               // Any other control character is removed from the buffer
               }

            if (console._echo && _loggedIn)
               {
               if(wasPrintable || chRx == '\r' || chRx == '\n')
                  {
                  wasPrintable = false;
                  _dataCon.getOutputStream().write(chRx);
                  // A CR is echoed as CR LF.
                  if (chRx == '\r') _dataCon.getOutputStream().write('\n');
                  _dataCon.getOutputStream().flush();
                  }
               }
            }
         if (chRx != '\r' && chRx != '\n') return null;
         // Kept across calls so an LF that follows a CR-terminated line is skipped at the start of
         // the next call.
         _lastChar = chRx;
         return _rxBuf.toString();
         }
      }
   }
