package kmi.trimble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

/**
 * Serial link to a TSIP receiver, run as a thread. Received packets enter through queueRxPkt and
 * leave through getNextPkt; subclasses supply getNextPPSTime.
 */
public abstract class TSIPIOManager extends Thread
{
   //=============================================================
   // Constants
   //=============================================================
   static final int GOOD_TIME_THRESHOLD = 10;
   /**
    * Any time earlier than this is taken as not yet valid, and timeCheck restarts its count.
    */
   static final int EPOCH_SECS_JAN1_2010 = 1262332800; // secs since 1970
   /**
    * Number of sends per sendExpect call before it gives up and returns -1.
    */
   static final int IO_TRIES = 5;

   //=============================================================
   // Instance Vars
   //=============================================================
   private Vector _inQueue = new Vector();

   /**
    * Requests are sent one per sendPeriodicRequest call, in round-robin order.
    */
   private Vector _periodicReqQueue = new Vector();
   
   private SimpleSerialPort _sPort = null;
   private InputStream _inStream = null;
   private OutputStream _outStream = null;
   
   protected boolean _isGPSConfigured = false;
   private boolean _isTimeStreamGood = false;
   private int _goodTimeCount = 0;
   
   /**
    * Starts at -1 so the first valid time can never count as a one-second step.
    */
   private long _prevTime = -1;
   
   //**************************************************************
   //  Public API
   //**************************************************************
   /**
    * Constructor
    * @param portName Name of COM port ("COM1", "/dev/ttyS0", etc.)
    * @param baudRate Baud Rate
    * @param parity "None", "odd", "even" or "mark" or "space"
    * @throws Exception If launch fails
    */
   public TSIPIOManager(String portName, int baudRate,String parity)
      throws Exception
   {
      _sPort = new SimpleSerialPort(portName,baudRate,parity);
      _sPort.connect();
      
      _inStream = _sPort.getInputStream();
      _outStream = _sPort.getOutputStream();
      
      // Daemon, so this thread never keeps the JVM from exiting.
      setDaemon(true);
   }
   
   public void cleanup()
   {
      // Interrupt first: readByte checks the interrupt flag after each byte and then throws.
      interrupt();
      _sPort.disconnect();
   }
   
   // Get input stream
   InputStream getInputStream() { return _inStream; }
   
   //**************************************************************
   //  Package API
   //**************************************************************
   void queueRxPkt(TSIPPacket pkt)
   {
      synchronized(_inQueue) {
         // Holds at most 101 packets. When it is full the oldest is dropped, so a slow consumer
         // loses stale packets rather than new ones.
         if (_inQueue.size() > 100) _inQueue.removeElementAt(0);
         _inQueue.addElement(pkt);
         // Wakes one caller waiting in getNextPkt.
         _inQueue.notify();
      }
   }
   
   void addPeriodicReqPkt(TSIPPacket pkt)
   {
      _periodicReqQueue.addElement(pkt);
   }
   
   void clearPeriodicReqQueue()
   {
      _periodicReqQueue.clear();
   }
   
   /**
    * Get next packet in receive queue.  Does not wait if waitMs is not positive
    * @param waitMs Time to wait if no packet present.  0 = no wait
    * @return next packet in queue (or NULL if nothing to return)
    * @throws InterruptedException if wait interrupted
    */
   public TSIPPacket getNextPkt(int waitMs)
      throws InterruptedException
   {
      TSIPPacket pkt = null;
      //--- Check for valid packet
      synchronized(_inQueue) {
         if (waitMs > 0 && _inQueue.size() < 1) {
            // A single wait with no loop, so a timeout or spurious wakeup returns null instead of
            // waiting again.
            _inQueue.wait(waitMs);
         }
         
         if (_inQueue.size() > 0) {
            pkt = (TSIPPacket) _inQueue.elementAt(0);
            _inQueue.removeElementAt(0);
         }
      }
      return pkt;
   }
   
   /**
    * Check time stream for goodness.  Calling frequently will
    * determine if stream is good with time.
    */
   boolean timeCheck(long curTime) {
      // A time before 2010 means the receiver has no valid time yet, so the run starts over.
      if (curTime < EPOCH_SECS_JAN1_2010) {
         _goodTimeCount = 0;
         _isTimeStreamGood = false;
         return _isTimeStreamGood;
      }

      // Only consecutive one-second steps count, and any gap or repeat resets the count. With a
      // threshold of 10, the flag turns true on the step after the count reaches 10.
      if (curTime == _prevTime + 1) {
         if (_goodTimeCount < GOOD_TIME_THRESHOLD) {
            _isTimeStreamGood = false;
            ++_goodTimeCount;     // continue to keep looking
         } else {
            _isTimeStreamGood = true;
         }
      } else {
         _isTimeStreamGood = false;
         _goodTimeCount = 0;
      }
      
      _prevTime = curTime;
      
      return _isTimeStreamGood;
   }

   /**
    * Check for good GPS time signal stream
    * @return TRUE only if time stream appears to be good
    */
   public boolean isTimeStreamGood() 
      { return _isTimeStreamGood && this.isAlive(); } 

   /**
    * Look for message(s) containing good time stuff and return packet
    * with that data.  (Will block until good data received or timeout)
    * @param retries Number of timeout periods to wait
    * @return A packet with good timing data
    * @throws InterruptedException If interrupted while waiting
    */
   public abstract TSIPPacket getNextPPSTime(int retries)
      throws InterruptedException;

   /**
    * Get the number of time retries remaining (used for progress bars, etc.)
    * @return The number of time retries remaining
    */
   public int timeRetriesRemaining() {
      // Reports the full threshold while the thread is not running.
      int retries = GOOD_TIME_THRESHOLD;
      if (this.isAlive()) {
         retries = GOOD_TIME_THRESHOLD - _goodTimeCount;
         if (retries < 0) retries = 0;
      }
      return retries;
   }
   
   /**
    * Number of packets available in input queue
    * @return Number of packets available in input queue
    */
   public int pktsAvailable() { return _inQueue.size(); }
   
   /**
    * Clear all packets waiting in the receive queue
    */
   public void clearRxQueue() { synchronized(_inQueue) {  _inQueue.clear(); }  }
   
   /**
    * True if GPS was already configured.
    */
   public boolean isGPSConfigured() { return _isGPSConfigured && this.isAlive(); }
   
   //**************************************************************
   //  PACKET I/O
   //**************************************************************
   public void send(TSIPPacket pkt) throws IOException
   {
      pkt.send(_outStream);
      // Spaces consecutive sends at least 10 ms apart.
      Misc.sleep(10);
   }

   
   public int sendExpect(TSIPPacket pkt,int expectId) throws IOException 
   {
      // Returns 0 once a packet with expectId is read, or -1 after IO_TRIES sends without one.
      // fill blocks until a whole frame arrives.
      int retries = IO_TRIES;
      TSIPPacket txPkt = new TSIPPacket();
   
      // Discards stale bytes so the packets read next follow this request.
      flushIncoming();
      while (true) {
         pkt.send(_outStream);
         _outStream.flush();
         txPkt.fill(_inStream);
         if (txPkt.getId() == expectId) return 0;
         else if (waitIncoming(300)) txPkt.fill(_inStream);
         if (txPkt.getId() == expectId) return 0;
         if (--retries <= 0) return -1;
      }
   }
   
   /**
    * Same as above, but the first data byte must also equal subCode.
    */
   public int sendExpect(TSIPPacket pkt,int expectId,int subCode)
      throws IOException 
   {
      int retries = IO_TRIES;
      TSIPPacket txPkt = new TSIPPacket();
   
      flushIncoming();
      while (true) {
         pkt.send(_outStream);
         _outStream.flush();
         txPkt.fill(_inStream);
         if (txPkt.getId() == expectId && txPkt.getSubCode() == subCode)
            return 0;
         else if (waitIncoming(300)) txPkt.fill(_inStream);
         if (txPkt.getId() == expectId && txPkt.getSubCode() == subCode)
            return 0;
         if (--retries <= 0) return -1;
      }
   }


   // Cycle to next packet in queue
   public void sendPeriodicRequest() throws IOException
   {
      // Moves the head to the tail, so each call sends the next request in turn.
      if (_periodicReqQueue.size() > 0) {
         TSIPPacket pkt = (TSIPPacket) _periodicReqQueue.elementAt(0);
         _periodicReqQueue.removeElementAt(0);
         _periodicReqQueue.addElement(pkt);
         pkt.send(_outStream);
      }
   }
   
   //**************************************************************
   // STD Overrides
   //**************************************************************
   public String toString() 
   { 
      return "TSIPIOMgr: port=" + _sPort.toString() + ", isAlive=" + this.isAlive() + 
                ", pktsAvailable=" + this.pktsAvailable();
   }

   //**************************************************************
   // Private Methods
   //**************************************************************
   /**
    * Flush incoming characters from GPS
    */
   void flushIncoming() 
   {
      // Drains until the line stays quiet for 50 ms. An IOException ends the flush silently.
      try {
         while(true) {
            while (getInputStream().available() > 0) {
               getInputStream().read();
            }
            Misc.sleep(50);
            if (getInputStream().available() < 1) break;
         }
      } catch(IOException e) { }
   }

   boolean waitIncoming(int waitMs) {
      // Polls every 10 ms, so 300 ms gives 30 polls. A waitMs under 10 gives no polls and returns
      // false.
      int count = waitMs / 10;
      try {
         for (int i = 0; i < count; ++i) {
            Misc.sleep(10);
            if (getInputStream().available() > 0) return true;
         }
      } catch(IOException e) { }
      return false;
   }
}
