package kmi.trimble;

import kmi.tools.BitField;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Class CopernicusIOManager for the Trimble Copernicus GPS.
 * 
 */
public class CopernicusIOManager extends TSIPIOManager {
    
    /**
     * Counted in received 0x41 packets, not clock time. After this many good ones, the time packet
     * is queued and the periodic request is sent.
     */
    static final int REQUEST_RATE_SECS = 10;

    // time heart beat stuff.
    private int _timeRxCount = 0;
    /**
     * Set by getNextPPSTime and cleared by run. It and _ppsTimePkt are only touched while holding
     * _timeSync.
     */
    private boolean _ppsTimePending = false;
    private Object _timeSync = new Object();
    private TSIPPacket _ppsTimePkt = null;
    
    private String _port = "";   
    
    /**
     * One bit per packet id, so each id is queued only once until the next 0x45 packet.
     */
    private BitField _pktTrack = new BitField(new int[4]);     

    /**
     * Default constructor for CopernicusIOManager.
     * @param port GPS serial device port name.
     * @exception java.lang.Exception if there is a problem opening the serial port.
     */    
    public CopernicusIOManager(String port) throws java.lang.Exception {
        // Serial speed and line settings are passed to TSIPIOManager as given.
        super(port, 38400, "8n1n");
        _port = port;  
        
        // The only periodic request. It must be added before start() so run sees it.
        TSIPPacket pkt1 = new TSIPPacket(0x1F, null);
        addPeriodicReqPkt(pkt1);               
        
        // Starts the run thread last, once _port and the request list are set.
        start();
        
    }    
 
    /**
     * Method to send the initial configuration packets to the GPS.  It will be
     * called from the run method.
     *
     * @return 0 (No Error) or the summed error of the config packet exchanges.
     * @exception java.io.IOException there was a problem talking to the serial port.
     */
    private int sendConfigPkts() throws java.io.IOException {

        // Up to 30 attempts with a 10 s pause after each failure, so a silent receiver keeps this
        // method busy for over 5 minutes.
        int ntries = 30;
        int err = 0;

        // Cleared first so the flag reads false while a reconfiguration is in progress.
        _isGPSConfigured = false;

        for (; ntries-- > 0;) {
            // Reset on each try, so the returned value is the sum from the last attempt only.
            err = 0;

            UserMsg.info("CopernicusIOManager: Sending config pkts to GPS...");

            // Each exchange adds its error to the sum. The 0x8E requests expect a 0x8F reply
            // carrying the same subcode.
            err += sendExpect(new TSIPPacket(0x8E, 
                                new byte[] {0x4A,
                                            0x01, 0x01,
                                            0x00, 0x00, 0x00,
                                            0x00, 0x00, 0x00,
                                            0x00, 0x00, 0x00,
                                            (byte)0x43, (byte)0x96,
                                            0x00, 0x00}), 0x8F, 0x4A);
                                            
            
            err += sendExpect(new TSIPPacket(0x8E, 
                                new byte[] {0x4F,
                                            0x3F,
                                            (byte)0xC9,(byte)0x99,(byte)0x99,(byte)0x99,
                                            (byte)0x99,(byte)0x99,(byte)0x9A}), 0x8F, 0x4F);
                                            
            err += sendExpect(new TSIPPacket(0x35, 
                                new byte[] {0x02, 0x00, 0x01, (byte)0x20}), 0x55);

            if (err == 0) {
                UserMsg.info("CopernicusIOManager: GPS configured.");
                _isGPSConfigured = true;
                break;
            }

            Misc.sleep(1000 * 10);
        }

        if (err != 0)
            UserMsg.error("CopernicusIOManager: Unable to configure the GPS.");

        // Lets late replies arrive, then discards them so run does not read configuration answers
        // as data.
        Misc.sleep(2 * 1000);
        flushIncoming();

        return err;
    }    
     
    // Checks the time of a GPS time packet against the time stream.
    private boolean timePktCheck(TSIPPacket pkt) {
        // run ignores the result and checks isTimeStreamGood afterwards.
        return timeCheck(GPSTimeParser.getSecsSinceEpoch(pkt));

    }     
     
    /**
     * Method to control the GPS.  It should not be called by the user.
     *
     */
    public void run() {

        UserMsg.info("CopernicusIOManager: Managing GPS on port "+_port+"...");

        // make an emptry packet to read into and a time stream check timer.
        TSIPPacket rxpkt = new TSIPPacket();
        long tspktChkTime = 0;

        try {
            Misc.sleep(5*1000);
            sendConfigPkts();
            Misc.sleep(2 * 1000);
            flushIncoming();

            // Started after configuration so setup time is not counted against the 15 s limit.
            tspktChkTime = System.currentTimeMillis();
            for (; !isInterrupted(); ) {

                rxpkt.fill(getInputStream());
                
                if (GPSTimeParser.verify(rxpkt)) {
                    tspktChkTime = System.currentTimeMillis();
                    // Masked to 16 bits so it wraps instead of overflowing. Normally it is reset
                    // at REQUEST_RATE_SECS.
                    _timeRxCount = _timeRxCount+1 & 0x0000FFFF;

                    timePktCheck(rxpkt);

                    // if the time stream isn't good, don't let anyone know.
                    if (!isTimeStreamGood()) {
                        // The 15 s timer was already refreshed, so a bad time stream alone never
                        // triggers reconfiguration.
                        continue;
                    }

                    synchronized (_timeSync) {
                        // If nobody is waiting and nothing is queued, rxpkt stays the same object
                        // as _ppsTimePkt and the next fill overwrites it. A fresh buffer is taken
                        // whenever the packet leaves this thread.
                        _ppsTimePkt = rxpkt;

                        if (_ppsTimePending) {
                            _ppsTimePending = false;
                            _timeSync.notify();
                            rxpkt = new TSIPPacket();
                        }
                        
                        // See if it is time to interrogate the GPS for status
                        // info.
                        if (_timeRxCount >= REQUEST_RATE_SECS) {
                            // The time packet itself is queued every REQUEST_RATE_SECS packets,
                            // ahead of the status reply.
                            queueRxPkt(_ppsTimePkt);
                            rxpkt = new TSIPPacket();
                            sendPeriodicRequest(); 
                            _timeRxCount = 0;
                        }
                    }
                } else {
                    // Ids 0, 0x54, 0x5F and 0x82 are dropped and the buffer is reused.
                    switch (rxpkt.getId()) {
                        case 0 :
                        case 0x54 :
                        case 0x5F :
                        case 0x82 : break;    
                        case 0x45 : // software version
                            queueRxPkt(rxpkt);
                            rxpkt = new TSIPPacket();                        
                        
                            // Clear the tracking bits so each packet id
                            // gets queued once more.
                            _pktTrack.clear();
                            break;
                        // 0x8F packets are always queued.
                        case 0x8F : 
                            queueRxPkt(rxpkt);
                            rxpkt = new TSIPPacket();                        
                            break;
                        // Any other id is queued only the first time it is seen since start or the
                        // last 0x45 packet. Repeats reuse the buffer.
                        default : // queue only the first packet of each id
                            if (!_pktTrack.isSet(rxpkt.getId())) {
                                _pktTrack.setBit(rxpkt.getId());
                                queueRxPkt(rxpkt);
                                rxpkt = new TSIPPacket();                        
                            } 
                            break;    
                     }
                }

                // See if it is time to check the time stream.
                if ((System.currentTimeMillis() - tspktChkTime) > (15 * 1000)) {
                    UserMsg.error("CopernicusIOManager: The GPS time stream is missing. Attempting to reconfigure...");
                    this.sendConfigPkts();
                    Misc.sleep(2 * 1000);
                    flushIncoming();
                    tspktChkTime = System.currentTimeMillis();
                }     
            }
        } catch (java.io.IOException e) {
            // An I/O error ends the thread, so isAlive turns false for callers.
            UserMsg.error(e.getMessage());
        } finally {
            UserMsg.info("CopernicusIOManager: Exit!");
        }
    }    
    
    /**
     * Method to get the next 0x41 GPS time TSIP packet.
     *
     * @param timeout time in milliseconds to wait for the packet.
     * @return The next packet scheduled to occur at the pps,
     * null if it doesn't get one before the timeout.
     * @exception InterruptedException if the thread is interrupted while waiting.
     */
    public TSIPPacket getNextPPSTime(int timeout) throws InterruptedException {
        // Clears the slot first so only a packet arriving during this call is returned; null means
        // the timeout ran out. A timeout of 0 waits without limit, as Object.wait does. Only one
        // caller should wait at a time.
        synchronized (_timeSync) {
             _ppsTimePkt = null;
            _ppsTimePending = true;
            _timeSync.wait(timeout);
            _ppsTimePending = false;
            return _ppsTimePkt;
        }
    }     

    /**
     * Main method for testing CopernicusIOManager.
     * @param args command line args.  First element should be the serial port name.
     */
    public static void main(String[] args) {

        int pktcount = 0;

        try {

            System.out.println("\nRunning CopernicusIOManager Test...\n");
            long endtime = System.currentTimeMillis() + 90 * 1000;

            TSIPIOManager gio = new CopernicusIOManager(args[0]);
            System.out.println(gio.toString());

            for (; gio.isAlive() && System.currentTimeMillis() < endtime;) {

                // wait for the pps packet read to appear.  
                TSIPPacket pkt;
                pkt = gio.getNextPPSTime(1200);
                
                if (pkt != null) {
                    pktcount++;
                    System.out.println("GPS Time: " + GPSTimeParser.getDateStr(pkt));
                }

                for (; gio.isAlive() && System.currentTimeMillis() < endtime;) {
                    // Drains every queued packet before waiting for the next time packet.
                    pkt = gio.getNextPkt(0);
                    if (pkt != null) {
                        pktcount++;
                        System.out.println(pkt.toString());
                    }
                    else
                        break;
                    }
                System.out.println();
                
                }

        } catch (java.lang.Exception e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            System.out.println("\nEnd Test.\n");
        }

        // Exit status is 1 when nothing was received, 0 otherwise.
        if (pktcount < 1)
            System.exit(1);
        else
            System.exit(0);
    }



}
