package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
   Base of modules that hold a conversation with a modem on a serial port to
   deliver messages. A NOTIFY broadcast is formatted by doMsgFormat() and
   queued; a worker takes the queue in order and, holding the modem (one
   session at a time across all instances), opens the port and runs
   doConversation(). A failed delivery is retried after RetryDelaySec,
   the delay doubling up to MaxDelaySec, at most RetryCount times. <p>
   Configuration:<br>
   <pre>
    PortName=&lt;serial port of the modem>  default=COM1
    BaudRate=9600  PortParams=8N1N
    RetryCount=10  RetryDelaySec=10  MaxDelaySec=14400
   </pre>
*/
public abstract class RS232Com extends SMARTSModule
   {
   /** Pending messages (byte[]), oldest first. */
   protected Vector              _inputQueue     = new Vector();

   private static boolean        _modemInUse     = false; // shared by all instances
   private final Object          _wakeupSync     = new Object();
   private Worker                _worker         = null;
   private int                   _retryCount     = 10;
   private int                   _retryDelayMS   = 10000;
   private int                   _maxDelayMS     = 14400000;
   private InputStream           _in             = null;
   private OutputStream          _out            = null;

//- abstract methods -----------------------------------------------------------
/**
   @return the message for a NOTIFY broadcast; empty for none */
//--------------------------------------------------------------------------------
   protected abstract byte[] doMsgFormat(Parameters data);

/**
   Delivers one message over the open port.
   @return true when done with it (delivered or to be dropped) */
//--------------------------------------------------------------------------------
   protected abstract boolean doConversation(byte[] message);

/**
   The modem is in use by another instance.
   @return true to keep the message and try again later, false to drop it */
//--------------------------------------------------------------------------------
   protected abstract boolean onSessionUnavailable();

/**
   Runs once on the worker before it takes the queue. */
//--------------------------------------------------------------------------------
   protected abstract void threadLoopStartup();

//- SMARTSModule methods ----------------------------------------------------
   protected void onInit()
      {
      if(_worker != null)
         return;
      _retryCount = getConfig().getInt("RetryCount", 10);
      _retryDelayMS = 1000 * getConfig().getInt("RetryDelaySec", 10);
      _maxDelayMS = 1000 * getConfig().getInt("MaxDelaySec", 60 * 60 * 4);
      _worker = new Worker(this);
      _worker.start();
      }

   protected void onBroadcast(Parameters params)
      {
      if(params.getValue("Argv0", "none").equalsIgnoreCase("NOTIFY"))
         {
         byte msg[] = doMsgFormat(params);
         if(msg.length != 0)
            {
            _inputQueue.addElement(msg);
            wakeup();
            }
         }
      }

   public String getCategory()
      {
      return "Telemetry";
      }

//- protected methods ---------------------------------------------------------
/**
   Writes len bytes of buf and a carriage return. */
//-----------------------------------------------------------------------------
   protected void writeModemCommand(byte[] buf, int len) throws IOException
      {
      _out.write(buf, 0, len);
      _out.write('\r');
      _out.flush();
      }

/**
   Clears buf, then reads the replies into it (the last buf.length bytes)
   until the replies hold token, in any case, or timeoutMs has passed.
   @return true when the token came */
//-----------------------------------------------------------------------------
   protected boolean replyContains(String token, int timeoutMs, byte[] buf) throws IOException
      {
      Arrays.fill(buf, (byte) 0);
      String t = token.toUpperCase();
      StringBuffer seen = new StringBuffer();
      int n = 0;
      long end = System.currentTimeMillis() + timeoutMs;
      while(System.currentTimeMillis() < end)
         {
         int avail = _in.available();
         if(avail <= 0)
            {
            Misc.sleep(50);
            continue;
            }
         byte[] b = new byte[avail];
         int got = _in.read(b, 0, avail);
         for(int i = 0; i < got; i++)
            {
            if(n == buf.length)
               System.arraycopy(buf, 1, buf, 0, --n);
            buf[n++] = b[i];
            seen.append((char) b[i]);
            }
         if(seen.toString().toUpperCase().indexOf(t) >= 0)
            return true;
         }
      return false;
      }

/**
   Waits up to timeoutMs for a reply and reads it until the line is quiet
   for 200 ms.
   @return the number of bytes read and dropped */
//-----------------------------------------------------------------------------
   protected int waitForReply(int timeoutMs) throws IOException
      {
      int n = 0;
      long end = System.currentTimeMillis() + timeoutMs;
      long quiet = 0;
      while(System.currentTimeMillis() < end && (n == 0 || System.currentTimeMillis() < quiet))
         {
         int avail = _in.available();
         if(avail > 0)
            {
            n += _in.read(new byte[avail], 0, avail);
            quiet = System.currentTimeMillis() + 200;
            }
         else
            Misc.sleep(50);
         }
      return n;
      }

//-----------------------------------------------------------------------------
   private void wakeup()
      {
      synchronized(_wakeupSync)
         { _wakeupSync.notify(); }
      }

   private static synchronized boolean beginSession()
      {
      if(_modemInUse)
         return false;
      _modemInUse = true;
      return true;
      }

   private static synchronized void endSession()
      {
      _modemInUse = false;
      }

/**
   Delivers the head of the queue, holding the modem.
   @return true when done with the message */
//-----------------------------------------------------------------------------
   private boolean attemptConversation()
      {
      while(!beginSession())
         {
         if(!onSessionUnavailable())
            {
            _inputQueue.removeElementAt(0);
            return true;
            }
         Misc.sleep(10000);
         if(isQuit())
            return false;
         }
      RS232ModuleAdapter port = new RS232ModuleAdapter(getConfig(), "COM1");
      boolean done = false;
      try
         {
         DataConnection con = port.connect()[0];
         _in = con.getInputStream();
         _out = con.getOutputStream();
         done = doConversation((byte[]) _inputQueue.elementAt(0));
         }
      catch (Exception ex)
         {
         UserMsg.error(getName() + ": " + ex.getMessage());
         }
      finally
         {
         port.disconnect();
         endSession();
         }
      if(done)
         _inputQueue.removeElementAt(0);
      return done;
      }

//--------------------------------------------------------------------------------
   private static class Worker extends Thread
      {
      private final RS232Com com;
      private Worker( RS232Com c )
         {
         com = c;
         setName(c.getName() + "_Worker");
         setDaemon(true);
         }
      public void run()
         {
         com.threadLoopStartup();
         while( !com.isQuit() )
            {
            if( com._inputQueue.size() < 1 )
               {
               synchronized( com._wakeupSync )
                  {
                  try { com._wakeupSync.wait( 1000 ); } catch (InterruptedException ex) {}
                  }
               continue;
               }
            int retries = com._retryCount;
            int delay = com._retryDelayMS;
            while( !com.isQuit() && !com.attemptConversation() )
               {
               if( --retries < 0 )
                  {
                  UserMsg.error( com.getName() + ": giving up a message." );
                  com._inputQueue.removeElementAt( 0 );
                  break;
                  }
               Misc.sleep( delay );
               delay *= 2;
               if( delay > com._maxDelayMS )
                  delay = com._maxDelayMS;
               }
            }
         }
      }
   }
