package kmi.trimble;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Class ATGIOManager for the Trimble Acutime Gold GPS.
 * 
 */
public class ATGIOManager extends TSIPIOManager {
    
    /**
     * Counted in received primary timing packets, not clock time. After this many good ones, the
     * timing packet is queued and the periodic requests are sent.
     */
    static final int REPORT_RATE_SECS = 10;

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
     * Default constructor for ATGIOManager.
     * @param port GPS serial device port name.
     * @exception java.lang.Exception if there is a problem opening the serial port.
     */    
    public ATGIOManager(String port) throws java.lang.Exception {
        // Serial speed and line settings are passed to TSIPIOManager as given.
        super(port, 9600, "8o1n");
       _port = port;  
        
        // These requests are resent together by sendPeriodicRequest. They must all be added before
        // start() so run never sees a partial list.
        TSIPPacket pkt1 = new TSIPPacket(0x26, null);
        TSIPPacket pkt2 = new TSIPPacket(0x24, null);
        TSIPPacket pkt3 = new TSIPPacket(0x27, null);
        TSIPPacket pkt4 = new TSIPPacket(0x37, null);
        TSIPPacket pkt5 = new TSIPPacket(0x8E, new byte[] {(byte)0xAC, 0x00});
        TSIPPacket pkt6 = new TSIPPacket(0x1F, null);
        addPeriodicReqPkt(pkt1);        
        addPeriodicReqPkt(pkt2);
        addPeriodicReqPkt(pkt3);
        addPeriodicReqPkt(pkt4);
        addPeriodicReqPkt(pkt5);
        addPeriodicReqPkt(pkt6);        
        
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

        // Every byte starts as 0xFF. Each try only overwrites bytes 0, 1 and 3.
        byte[] data1 = new byte[43];
        for ( int i = 0; i < data1.length; i++)
            data1[i] = (byte)0xFF;

        for (; ntries-- > 0;) {
            // Reset on each try, so the returned value is the sum from the last attempt only.
            err = 0;

            UserMsg.info("ATGIOManager: Sending config pkts to GPS...");

            // receiver configuration fields for the 0xBB packet; the rest stay 0xFF.
            data1[0] = 0x00; data1[1] = 0x00; data1[3] = 0x04;
            
            // Each exchange adds its error to the sum. The 0x8E requests expect a 0x8F reply
            // carrying the same subcode.
            err += sendExpect(new TSIPPacket(0xBB, data1), 0xBB);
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
                                            0x3F, 0x50, 0x62, 0x4D,
                                            (byte)0xD2, (byte)0xF1, (byte)0xA9, (byte)0xFC}), 0x8F, 0x4F);
            err += sendExpect(new TSIPPacket(0x8E, 
                                new byte[] {0x4E, 0x02}), 0x8F, 0x4E);
            err += sendExpect(new TSIPPacket(0x8E, 
                                new byte[] {(byte)0xA5,
                                            (byte)0x80,
                                            0x00, 0x00, 0x00}), 0x8F, 0xA5);
            err += sendExpect(new TSIPPacket(0x8E, 
                                new byte[] {0x4D, 
                                            0x00, 0x00, 0x00, 0x00}), 0x8F, 0x4D);                                            
            err += sendExpect(new TSIPPacket(0x35, 
                                new byte[] {0x02, 0x00, 0x01, 0x00}), 0x55);

            if (err == 0) {
                UserMsg.info("ATGIOManager: GPS configured.");
                _isGPSConfigured = true;
                break;
            }

            // Also reached after the final failed try, which adds 10 s before the error is logged.
            Misc.sleep(1000 * 10);
        }

        if (err != 0)
            UserMsg.error("ATGIOManager: Unable to configure the GPS.");

        // Lets late replies arrive, then discards them so run does not read configuration answers
        // as data.
        Misc.sleep(2 * 1000);
        flushIncoming();

        return err;
    }    
     
    // Checks the time of a primary timing packet against the time stream.
    private boolean timePktCheck(TSIPPacket pkt) {
        // run ignores the result and checks isTimeStreamGood afterwards.
        return timeCheck(PrimaryTimeParser.getSecsSinceEpoch(pkt));

    }     
     
    /**
     * Method to control the GPS.  It should not be called by the user.
     *
     */
    public void run() {

        UserMsg.info("ATGIOManager: Managing GPS on port "+_port+"...");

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

                // rxpkt is reused for the next read unless it was handed off. Any packet kept
                // elsewhere must first be replaced by a new buffer.
                rxpkt.fill(getInputStream());
                
                if (PrimaryTimeParser.verify(rxpkt)) {
                    tspktChkTime = System.currentTimeMillis();
                    // Masked to 16 bits so it wraps instead of overflowing. Normally it is reset
                    // at REPORT_RATE_SECS.
                    _timeRxCount = _timeRxCount+1 & 0x0000FFFF;

                    timePktCheck(rxpkt);

                    // if the time stream isn't good, don't let anyone know.
                    if (!isTimeStreamGood()) {
                        // The 15 s timer was already refreshed, so a bad time stream alone never
                        // triggers reconfiguration.
                        continue;
                    }

                    // if I got here, then a primary timing packet was received.  If the
                    // time sync thread is waiting, wake it up.
                    synchronized (_timeSync) {
                        // The received packet becomes the shared one and a fresh buffer takes the
                        // next fill, so a waiter's packet is never overwritten.
                        _ppsTimePkt = rxpkt;
                        rxpkt = new TSIPPacket();

                        // Only a waiting caller is woken. Otherwise the packet just sits in
                        // _ppsTimePkt, which getNextPPSTime clears before it waits.
                        if (_ppsTimePending) {
                            _ppsTimePending = false;
                            _timeSync.notify();
                        }
                                                
                        // See if it is time to interrogate the GPS for status
                        // info.
                        if (_timeRxCount >= REPORT_RATE_SECS) {
                            // The timing packet itself is queued every REPORT_RATE_SECS packets,
                            // ahead of the status replies.
                            queueRxPkt(_ppsTimePkt);
                            sendPeriodicRequest();
                            _timeRxCount = 0;
                        }
                    }
                } else {                    

                    // Ids 0, 0x54, 0x5F and 0x82 are dropped and the buffer is reused. Any other
                    // id is queued and the buffer replaced.
                    switch (rxpkt.getId()) {
                        case 0 :
                        case 0x54 :
                        case 0x5F :
                        case 0x82 :
                            break;                      
                        default:
                            queueRxPkt(rxpkt);
                            rxpkt = new TSIPPacket();
                            break;    
                     }
                }

                // See if it is time to check the time stream.
                if ((System.currentTimeMillis() - tspktChkTime) > (15 * 1000)) {
                    UserMsg.error("ATGIOManager: The GPS time stream is missing. Attempting to reconfigure...");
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
            UserMsg.info("ATGIOManager: Exit!");
        }
    }    
    
    /**
     * Method to get the next 0x8F-AD TSIP primary timing packet.
     *
     * @param timeout time in milliseconds to wait for the packet.
     * @return The next packet scheduled to occur at the pps,
     * null if it doesn't get one before the timeout.
     * @exception InterruptedException if the thread is interrupted while waiting.
     */
    public TSIPPacket getNextPPSTime(int timeout) throws InterruptedException {
        // Clears the slot first so only a packet arriving during this call is returned; null means
        // the timeout ran out. A timeout of 0 waits without limit, as Object.wait does. The flag
        // and slot are shared, so only one caller should wait at a time.
        synchronized (_timeSync) {
             _ppsTimePkt = null;
            _ppsTimePending = true;
            _timeSync.wait(timeout);
            _ppsTimePending = false;
            return _ppsTimePkt;
        }
    }     

    /**
     * Main method for testing ATGIOManager.
     * @param args command line args.  First element should be the serial port name.
     */
    public static void main(String[] args) {

        int pktcount = 0;

        try {

            System.out.println("\nRunning ATGIOManager Test...\n");
            long endtime = System.currentTimeMillis() + 90 * 1000;

            TSIPIOManager gio = new ATGIOManager(args[0]);
            System.out.println(gio.toString());

            for (; gio.isAlive() && System.currentTimeMillis() < endtime;) {

                // wait for the pps packet read to appear.  
                TSIPPacket pkt;
                // Each wait is a little over one second.
                pkt = gio.getNextPPSTime(1200);
                
                if (pkt != null) {
                    pktcount++;
                    System.out.println("GPS Time: " + PrimaryTimeParser.getDateStr(pkt));
                }

                for (; gio.isAlive() && System.currentTimeMillis() < endtime;) {
                    // Drains every queued packet before waiting for the next timing packet.
                    pkt = gio.getNextPkt(0);
                    if (pkt != null) {
                        pktcount++;
                        System.out.println(pkt.toString());
                    }
                    else
                        break;
                    }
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
