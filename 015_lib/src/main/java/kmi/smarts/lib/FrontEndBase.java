package kmi.smarts.lib;

import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
   Base template class for front end modules reading a digitizer over a
   serial or TCP link. Children open the link in getDataConnection() and
   implement the receive, transmit and publication loops, each run by its
   own worker thread once the module is enabled. <p>
   Configuration:<br>
   <pre>
    NDigitizerChannels=&lt;number of channels, 1...limit set by setMaxChannels>
      default=1
    DigitizerId=&lt;ID of the digitizer>
      default=dig1
   </pre>
*/
public abstract class FrontEndBase extends SMARTSModule
   {
   private int                   _maxChannels        = Integer.MAX_VALUE;
   private int                   _nDigitizerChannels = 0;
   private String                _digitizerId        = null;
   private Vector                _incomingQueue      = new Vector();
   private Worker[]              _workers            = null;

//- SMARTSModule methods ----------------------------------------------------
/**
   Reads the channel count and digitizer id, publishes the channel count
   and starts the workers, which wait until the module is enabled. */
//---------------------------------------------------------------------------
   protected void onCreate() throws SMARTSException
      {
      _digitizerId = getConfig().getValue(ParamsList.DIGITIZERID, "dig1");
      int n = getConfig().getInt(ParamsList.NDIGITIZERCHANNELS, 1);
      if(n < 1 || n > _maxChannels)
         throw new SMARTSException(getName() + ": " + ParamsList.NDIGITIZERCHANNELS + " must be 1 to " + _maxChannels);
      setNDigitizerChannels(n, true);

      _workers = new Worker[] { new Worker(this, 0), new Worker(this, 1), new Worker(this, 2) };
      for(int i = 0; i < _workers.length; i++)
         _workers[i].start();
      }

//- SMARTSModule methods ----------------------------------------------------
/**
   Wakes the workers; their loops end on isQuit(). */
//---------------------------------------------------------------------------
   protected void onQuit()
      {
      if(_workers != null)
         for(int i = 0; i < _workers.length; i++)
            _workers[i].interrupt();
      }

//- SMARTSModule methods -----------------------------------------------------
   public String getCategory()
      {
      return "Digitizer";
      }

//- final protected public methods --------------------------------------------
/**
   Channel limit checked by onCreate: call before super.onCreate(). */
//-----------------------------------------------------------------------------
   protected void setMaxChannels(int max) { _maxChannels = max; }

   public int getNDigitizerChannels() { return _nDigitizerChannels; }

/**
   @param publish also publish the count as &lt;DigitizerId>.NDigitizerChannels */
//-----------------------------------------------------------------------------
   protected void setNDigitizerChannels(int n, boolean publish)
      {
      _nDigitizerChannels = n;
      if(publish)
         RuntimeParams.setParam(ParamsList.tokenize(ParamsList.STXNDIGITIZERCHANNELS, "sta", _digitizerId), "" + n);
      }

   public String getDigitizerId() { return _digitizerId; }

//- protected final methods ---------------------------------------------------
   protected void      incomingQueuePut(Object obj)
      {
      synchronized(_incomingQueue)
         { _incomingQueue.addElement(obj); _incomingQueue.notify(); }
      }
   protected Object    incomingQueuePop()                { Object obj = _incomingQueue.elementAt(0); _incomingQueue.removeElementAt(0); return obj; }
   protected int       incomingQueueSize()               { return _incomingQueue.size(); }
   protected boolean   waitForIncommingQueueData(int timeoutMS)
      {
      synchronized(_incomingQueue)
         {
         if(_incomingQueue.size() > 0)
            return true;
         try { _incomingQueue.wait(timeoutMS); } catch (InterruptedException ex) {}
         return (_incomingQueue.size() > 0 );
         }
      }

//- abstract methods -----------------------------------------------------------
/**
   Opens the link to the digitizer, closing a previous one first. */
//--------------------------------------------------------------------------------
   protected abstract DataConnection[] getDataConnection() throws Exception;

/**
   Reads the digitizer until quit. Work loop of the receive worker. */
//--------------------------------------------------------------------------------
   protected abstract void digitizerRxLoop() throws Exception;

/**
   Writes to the digitizer until quit. Work loop of the transmit worker. */
//--------------------------------------------------------------------------------
   protected abstract void digitizerTxLoop() throws Exception;

/**
   Publishes what the receive loop queued. Work loop of the publication worker. */
//--------------------------------------------------------------------------------
   protected abstract void translateAndPublishLoop() throws Exception;

//--------------------------------------------------------------------------------
   private static class Worker extends Thread
      {
      private static final String[] NAMES = { "_Rx", "_Tx", "_Pub" };
      private final FrontEndBase frontEnd;
      private final int loop;
      private Worker( FrontEndBase fe, int loop )
         {
         frontEnd = fe;
         this.loop = loop;
         setName(fe.getName() + NAMES[loop]);
         setDaemon(true);
         }
      public void run()
         {
         while( !frontEnd.isQuit() && !isShutdownPending() && !frontEnd.isEnabled() )
            Misc.sleep( 200 );
         if( frontEnd.isQuit() || isShutdownPending() )
            return;
         try
            {
            switch(loop)
               {
               case 0: frontEnd.digitizerRxLoop(); break;
               case 1: frontEnd.digitizerTxLoop(); break;
               default: frontEnd.translateAndPublishLoop();
               }
            }
         catch ( Exception ex )
            {
            UserMsg.error( getName() + ": " + ex );
            }
         }
      }
   }
