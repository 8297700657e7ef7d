package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.RingBufferFile;
import kmi.tools.UserMsg;

/**
 Searches the ring buffer for messages posted later than a given time.
 <pre>
 Request
 time: double8 -- 8 bytes, represents epoch seconds (absolute UTC time)

 Success Response
 status: int4 -- 0 (for error, see Error Response below)
 data: int4 -- first packet id whose packet-time is later than given 'time'
 </pre>

 @see kmi.orb.OrbMsgStatus
 */
public class OrbAfterCmd extends OrbCommand {
    /**
     * Holds the 8-byte request time; process() decodes it before the search loop reuses this field
     * for ring-buffer records, so the decode must stay first.
     */
    byte[] buf = getSSBytes(8);

    int _pktCode;

    /**
     Instantiates a new OrbAfterCmd object.
     @param thread associate OrbThread object
     @throws IOException if socket error
     */
    public OrbAfterCmd(OrbThread thread) throws IOException {
        super(thread);
    }

    /**
     * Every failure replies through errorMsg with command 12 and returns without sending the
     * success header.
     */
    public void process() {

        if (!_thr.isOpen()) {
            _thr.errorMsg(12, "Not open");

            return;
        }

        RingBufferFile rb = _server.getRingBuffer();
        long saveRBPointer;
        long p = 0;
        int packetCode = -1;
        long nextMsg = 0;

        /*
         Get time from buffer
        */
        double timeRef = Double.longBitsToDouble(ByteUtil.toLong(buf, 0, 8));

        /*
         Locking RB so packet id's will not change
        */
        synchronized (rb) {
            /*
             Make note of where we start searching
            */
            saveRBPointer = rb.getOldestDataOffset();

            /*
             Get estimate to where we should start
            */
            p = _server.getSeekByTime(saveRBPointer, timeRef);

            // Walks forward from the estimate under the ring-buffer lock, so offsets and packet
            // ids cannot shift mid-search. A packet whose time equals the request time is passed
            // over; only a strictly later one ends the search.
            for (;;) {
                try {
                    buf = null; // So it doesn't keep same object
                    buf = rb.readRecord(p);
                } catch (IOException ex) {
                    _thr.errorMsg(12, "RB I/O Error");

                    return;
                }

                if (buf != null) {
                    // Record layout as read here: int4 packet id at byte 0, double8 epoch seconds
                    // at byte 8.
                    double packetTime = Double.longBitsToDouble(ByteUtil.toLong(buf, 8, 8));
                    /*
                     Is it greater than reference?
                    */
                    if (packetTime > timeRef) {
                        /*
                         Found the spot
                        */
                        packetCode = ByteUtil.toInt4(buf, 0);
                        /*
                         Set OrbThread
                        */
                        _thr.setRBPointer(p);
                        // The thread's read position and packet code are set to the found record
                        // before the reply is sent.
                        _thr.setPacketCode(packetCode);

                        /*
                         Leave error code as 0
                        */
                        _thr.ssSend("orbm");
                        // Success reply: "orbm", command 12, status 0, then the packet id.
                        _thr.ssSend(12);
                        _thr.ssSend(0);

                        /*
                         Send packet code
                        */
                        _thr.ssSend(packetCode);

                        /*
                         Display log message
                        */
                        cmdMessage("orbafter");

                        return;
                    }

                    /*
                     Periodically, display an info message
                    */
                    if (System.currentTimeMillis() > nextMsg) {
                        String o = OrbMessage.stringTime((long) (packetTime * 1000.));
                        UserMsg.info("Seeking, current position now " + o);
                        nextMsg = System.currentTimeMillis() + 30 * 1000;
                    }

                    /*
                     Otherwise, keep looking
                    */
                    try {
                        p = rb.getNextRecordOffset(p);
                    } catch (IOException ex) {
                        _thr.errorMsg(12, "RB I/O Error");

                        return;
                    }

                    // A negative offset means no record follows p, which gives the same reply as a
                    // null record.
                    if (p < 0) {
                        _thr.errorMsg(12, "Nothing this late");

                        return;
                    }
                } else {
                    /*
                     Nothing at all this late
                    */
                    _thr.errorMsg(12, "Nothing this late");

                    return;
                }
            }
        }
    }
}
