package kmi.smarts.lib;

import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
   Base template class for auxiliary front end driver modules using an
   external digitizer. Children implement the
   translateAndPublishLoop() and digitizerIOLoop(). <p>
   Subclass and provide an instance of this class
   for each auxiliary front end module.
   <p>
   Required configuration for each instance:<br>
   <pre>
    Class=&lt;AuxFrontEnd instance> -- this includes path info.
    NDigitizerChannels=&lt;number of channels in this front end>
   </pre>
   Optional configuration: <br>
   <pre>
    AuxFrontEndNum=&lt;Explicit front end instance number, 1...n>
      default=order loaded
    DigitizerId=&lt;ID of the digitizer>
      default=dig1
    </pre>
*/
public abstract class AuxFrontEndBase extends SMARTSModule
   {
   /**
    * Shared by all front end instances. onCreate changes the list and the counters only while
    * holding _staticDataSync.
    */
   private static Object         _staticDataSync = new Object();
   private static Vector         _instanceList   = new Vector(); // List of instances

   private static int            _instanceCount  = 0; // Instance count
   private static int            _totalAuxChCount= 0; // Sum of digitizer ch counts

   private boolean               _initialized    = false; // Onetime init flag

   private DigitizerIOWorker     _digitizerIOWorker = null;

   private int                   _auxFrontEndNum      = 0; // 1...ndigitizers
   private int                   _firstChannelNum     = 0; // channel # base is 1
   private int                   _nDigitizerChannels  = 0; // e.g. 4 for 4 channel
   private PublicationWorker     _publicationWorker= null; // Worker for publications
   private String                _digitizerId      = null; // e.g. dig1

   private Vector                _incomingQueue    = new Vector();

//- SMARTSModule methods ----------------------------------------------------
/**
   Registers this instance and adds its digitizer channel count to the
   total of all auxiliary front ends. */
//---------------------------------------------------------------------------
   protected void onCreate() throws SMARTSException
      {
      synchronized (_staticDataSync)
         {
         _instanceList.add(this);  // add to static list
         // Instances are numbered 1, 2, ... in the order onCreate runs, and this becomes the
         // default front end number.
         _instanceCount ++;        // bump instnace count and use as default number
         _auxFrontEndNum = _instanceCount;
         // Defaults to 1 channel when NDigitizerChannels is not configured.
         _nDigitizerChannels = getConfig().getInt("NDigitizerChannels", 1);
         // The channel offsets worked out in onInit depend on this total, so they are only right
         // after every front end has run onCreate.
         _totalAuxChCount += _nDigitizerChannels; // Sum of digitizer channels
         }
      }

//- SMARTSModule methods ----------------------------------------------------
/**
   One-time module init. The channels of all auxiliary front ends follow
   the internal channels; the front end number determines the channel
   start offset for each digitizer. Starts the worker threads. */
//---------------------------------------------------------------------------
   protected void onInit()
      {
      // Guards against a second call, which would otherwise start a second pair of worker threads.
      if(!_initialized)
         {
         _initialized = true;
         
         // An explicit AuxFrontEndNum replaces the load order number. Two front ends given the
         // same number get the same first channel.
         _auxFrontEndNum = getConfig().getInt("AuxFrontEndNum", _auxFrontEndNum);
         _digitizerId = getConfig().getValue("DigitizerId", "dig1");       
         AuxFrontEndBase afe;
         int firstChannel = 0;
         for (int i = 0; i < _instanceList.size(); i++)
            {
            afe = (AuxFrontEndBase) _instanceList.elementAt(i);
            // Only front ends with a lower number add to this one's offset. Another instance whose
            // onInit has not run yet still reports its load order number here.
            if(afe.getAuxFrontEndNum() < _auxFrontEndNum)
               firstChannel += afe.getNDigitizerChannels();
            }
         // Auxiliary channels fill the top of the NChannels range. Example: NChannels=12 and two
         // front ends of 4 channels each give a total of 8. Front end 1 gets 12-8+0+1=5 (channels
         // 5..8) and front end 2 gets 12-8+4+1=9 (channels 9..12), which leaves 1..4 for internal
         // channels.
         _firstChannelNum = RuntimeParams.getIntParam("NChannels") - _totalAuxChCount + firstChannel + 1; // Leaves room for internal channels
         _digitizerIOWorker = new DigitizerIOWorker(this);
         _digitizerIOWorker.setName(getName() + "_DigIO");
         _publicationWorker = new PublicationWorker(this);
         _publicationWorker.setName(getName() + "_Pub");

         // Both threads start now but stay idle until the module is enabled.
         _digitizerIOWorker.start();
         _publicationWorker.start();
         }
      }
      
//- SMARTSModule methods ----------------------------------------------------
/**
   Not expecting to be called. */
//---------------------------------------------------------------------------
   protected void onArrival(String src, SMARTSData data)
      {
      UserMsg.error(getName() + " Unexpected arrival.");
      }

//- SMARTSModule methods -----------------------------------------------------
   public String getCategory() 
      { 
      return "Digitizer"; 
      }

//- final protected public methods --------------------------------------------
/**
   Return [1, ..., n] */
//-----------------------------------------------------------------------------
   public int getAuxFrontEndNum() { return _auxFrontEndNum; }

//- final protected public methods --------------------------------------------
   public int getNDigitizerChannels() { return _nDigitizerChannels; } 
   
//- final protected public methods --------------------------------------------
/**
   Return [1, ..., n] */
//-----------------------------------------------------------------------------
   public int getFirstChannelNum() { return _firstChannelNum; } 

//- final protected public methods --------------------------------------------
   public String getDigitizerId() { return _digitizerId; } 

//- final protected methods -------------------------------------------------
/**
   @param channelNumber e.g. 1
   @return "C" followed by the number, padded to at least 2 digits ("C01")*/
//---------------------------------------------------------------------------
   protected String makeSimpleChannelName( int channelNumber )
      {
      // Example: 7 gives "C07", 12 gives "C12" and 123 gives "C123".
      String s = "" + channelNumber;
      if(s.length() < 2) 
         return "C0" + s;
      else
         return "C" + s;
      }

//- protected final methods ---------------------------------------------------
   protected Vector    getIncomingQueue()                { return _incomingQueue; }
   protected void      incomingQueuePut(Object obj)      { 
         // notify wakes a thread blocked in waitForIncommingQueueData.
         synchronized(_incomingQueue)
            { _incomingQueue.addElement(obj); _incomingQueue.notify(); }
         }
   /**
    * Peeks at the oldest entry without removing it. The queue must not be empty, or
    * Vector.elementAt throws ArrayIndexOutOfBoundsException.
    */
   protected Object    incomingQueueGet()                   { return _incomingQueue.elementAt(0); }
   /**
    * Removes and returns the oldest entry, so the queue is first in, first out. It has the same
    * non-empty precondition as incomingQueueGet.
    */
   protected Object    incomingQueuePop()                { Object obj = _incomingQueue.elementAt(0); _incomingQueue.removeElementAt(0); return obj; }
   protected void      incomingQueueClear()              { _incomingQueue.clear(); }
   protected int       incomingQueueSize()               { return _incomingQueue.size(); }
   protected boolean   waitForIncommingQueueData(int timeoutMS)
      {
      synchronized(_incomingQueue)
         {
         // Returning here when data is already queued means a put made before this call is never
         // missed.
         if(_incomingQueue.size() > 0) 
            return true;
         // A timeout of 0 waits with no limit. Timeout and interrupt both fall through to the size
         // check, so false means the queue is still empty.
         try { _incomingQueue.wait(timeoutMS); } catch (InterruptedException ex) {}
         return (_incomingQueue.size() > 0 );
         }
      }
   
//- abstract methods -----------------------------------------------------------
/**
   Pull incoming digitzer data off serial port then process it, then pack to
   NMF msgs and queue for publication loop to pull. This is the work loop for the
   DigitizerIOWorker worker thread. */
//--------------------------------------------------------------------------------
   protected abstract void digitizerIOLoop() throws Exception;

   
//- abstract methods -----------------------------------------------------------
/**
   Message queue may be empty after this returns, child front end should
   publish any queue data available at this point. This is for the 
   PublicationWorker worker thread. */
//--------------------------------------------------------------------------------
   protected abstract void translateAndPublishLoop()  throws Exception;

//--------------------------------------------------------------------------------
   private static class PublicationWorker extends Thread
      {
      private final AuxFrontEndBase frontEnd;
      private PublicationWorker( AuxFrontEndBase fe ) { frontEnd = fe; }
      public void run()
         {
         // Polls once a second until the module is enabled. If quit is set first, the loop method
         // is still entered.
         while( !frontEnd.isQuit() && !frontEnd.isEnabled() )
            Misc.sleep( 1000 );
         try { frontEnd.translateAndPublishLoop(); }
         catch ( Exception ex ) 
            { 
            UserMsg.error( getName() + ": " + ex );
            ex.printStackTrace();
            }
         // Reached after a normal return from the loop as well as after an exception.
         SMARTSModuleFactory.shutdown();
         }
      }

//--------------------------------------------------------------------------------
   private static class DigitizerIOWorker extends Thread
      {
      private final AuxFrontEndBase frontEnd;
      private DigitizerIOWorker( AuxFrontEndBase fe ) { frontEnd = fe; }
      public void run()
         {
         // Runs one step below the highest priority, above the publication thread, which keeps the
         // default priority.
         setPriority( Thread.MAX_PRIORITY - 1 );
         while( !frontEnd.isQuit() && !frontEnd.isEnabled() )
            Misc.sleep( 1000 );
         try { frontEnd.digitizerIOLoop(); }
         catch (Exception ex) 
            { 
            UserMsg.error( getName() + ": " + ex );
            ex.printStackTrace();
            }
         // As in the publication thread, shutdown follows any exit from the loop.
         SMARTSModuleFactory.shutdown();
         }
      }
   }
