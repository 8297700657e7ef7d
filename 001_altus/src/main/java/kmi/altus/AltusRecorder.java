package kmi.altus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.ReentrantLock;
import kmi.tools.UserMsg;

public class AltusRecorder extends Thread
{
    private AltusPacket     _lastAckPacket = null;
    private boolean         _debug = true;

    /**
     * Suspend handshake. _rxSuspend is the request from the command side, and _rxIsSuspend is the
     * reader's report that it has parked. Only setBinaryMode clears both, which is what lets the
     * reader resume.
     */
    private boolean         _rxIsSuspend = false;
    private boolean         _rxSuspend = false;
    private boolean         _textMode = false;
    private char            _evtDriveLetter;
    private DataConnection  _dataCon = null;

    private InputStream     _in = null;
    /**
     * Used both as the pause after every send and as the poll interval in waitForAck.
     */
    private int             _comMinReplyMS = 80;
    /**
     * 0 makes every waitForAck fail immediately.
     */
    private int             _ioTimeoutSec = 0;
    /**
     * Bounds both sendAndWait and sendTextCommand attempts. 0 or less means those commands are
     * never sent.
     */
    private int             _ioTries = 0;
    private int             _temperature = 0;
    private OutputStream    _out = null;
    private ReentrantLock   _ownership = new ReentrantLock();
    private String          _stationId = "";
    /**
     * FIFO of data packets. The reader appends at the end and getPacket takes from the front.
     */
    private Vector          _incomingPktQueue = new Vector();


    /**
     * A class to communicate with a recorder. 
     * @param dataCon   Connection to a duplex data stream
     * @param ioTries   Number of times to retry an io operation such as syncTime()
     * @param ioTimeoutSec  Time out period in seconds
     */
    public AltusRecorder(DataConnection dataCon, int ioTries, int ioTimeoutSec)
    {
        _dataCon = dataCon;
        _ioTries = ioTries;
        _ioTimeoutSec = ioTimeoutSec;

        // Streams captured here are replaced by connect().
        _in = _dataCon.getInputStream();
        _out = _dataCon.getOutputStream();
    }

    /**
     * Returns the most current data packet read from the recorder. It is 
     * removed from the internal buffer and once returned, it is then ones 
     * responsibility to further process or dump it.
     * @return  An AltusPacket or null if nothing is available
     */
    public AltusPacket getPacket()
    {
        AltusPacket pkt = null;
        // Returns the oldest queued packet, or null when the queue is empty.
        if (_incomingPktQueue.size() > 0)
        {
            pkt = (AltusPacket) _incomingPktQueue.elementAt(0);
            _incomingPktQueue.removeElementAt(0);
        }
        return pkt;
    }

    /**
     * Returns number of retries for get/set params and other io type
     * commands.
     * @return  Integer>=0
     */
    public int getIOTries()
    {
        return _ioTries;
    }

    /**
     * Returns the timeout in seconds to wait for minimal confirmation 
     * from the recorder before retrying for io commands such as 
     * setparams().
     * @return  Integer>=0
     */
    public int getIOTimeoutSec()
    {
        return _ioTimeoutSec;
    }

    /**
     * Thread loop to read all incoming packet and store data packets
     * in an internal vector. The packet can then be obtained using
     * AltusRecorder.getPacket().
     */
    public void run()
    {
        AltusPacket pkt;

        try
        {
            if (_debug)
                UserMsg.debug("AltusRecorder: " + getStationId() + " Begin thread.");

            // Forces binary mode first so that packet parsing starts from a known recorder state.
            setBinaryMode();
            System.err.println("Returned from setting binary mode");

            while (!isInterrupted())
            {
                // The reader parks here during text mode so that it does not consume the text
                // replies and prompts that getTextPrompt reads from the same input stream.
                waitIfRXSuspend();
                if (isInterrupted())
                    break;

                // A new packet is made per read because queued packets are kept by reference.
                pkt = new AltusPacket();
                try
                {
                    pkt.fill(_in);
                }
                catch (AltusPacketException e)
                {
                    if (_debug)
                        UserMsg.error("AltusRecorder: " + getStationId() + " Bad pkt.");
                    if (isInterrupted())
                        break;
                    continue;
                }
                if (isInterrupted())
                    break;

                if (_debug)
                    UserMsg.debug("AltusRecorder: " + getStationId() + " Received Response " 
                            + pkt.getTypeCode());

                // Type code 128 is the recorder's acknowledgement. Any such packet is stored and
                // satisfies waitForAck, including one where data[10] is zero (logged as a failed
                // ack for the command code in data[9]). So a true result from sendAndWait does not
                // mean the command succeeded.
                if (pkt.getTypeCode() == 128)
                {
                    // This packet indicates we received the commanded packet at the recorder
                    _lastAckPacket = pkt;
                    byte[] data = _lastAckPacket.getBuf();
                    if (_debug && data[10] == 0)
                        UserMsg.debug("AltusRecorder: " + getStationId() 
                                + " Failed Ack for " + data[9]);
                }
                else // This packet has data in it
                {
                    _incomingPktQueue.addElement(pkt);
                }
            }
        }
        catch (Exception e)
        {
            if (!isInterrupted() && _debug)
                UserMsg.debug("AltusRecorder: " + getStationId() + " " + e.getMessage());
        }
        if (_debug)
            UserMsg.debug("AltusRecorder: " + getStationId() + " End thread.");
    }


    /**
     * Sends a get status command.
     * @exception IOException
     */
    public final void getStatus()
            throws IOException
    {
        // Sent without waiting for an ack. The reply comes back as a data packet through
        // getPacket.
        byte[] data = new byte[1];
        data[0] = (byte) 1; // maxblocks cmd
        send(new AltusPacket((byte) 3, (byte)0, 1, 0, data.length, data));
    }

    /**
     * Sends a get extended status command.
     * @exception IOException
     */
    public final void getExtStatus()
            throws IOException
    {
        byte[] data = new byte[1];
        data[0] = (byte) 1; // maxblocks cmd
        send(new AltusPacket((byte) 30, (byte)0, 1, 0, data.length, data));
    }

    /**
     * Sends a get parameters command.
     * @exception IOException
     */
    public final void getParams()
            throws IOException
    {
        byte[] data = new byte[1];
        data[0] = (byte) 1; // maxblocks cmd
        send(new AltusPacket((byte) 1, (byte)0, 1, 0, data.length, data));
    }

    /**
     * Sends a set parameters command.
     * @param data  Byte array containing the binary ALTUS parameter data 
     *          including the embedded 1 byte length and 2 byte 16-bit 
     *          checksum.
     * @exception IOException
     */
    public final synchronized void setParams(byte[] data)
            throws IOException
    {
        // Acquisition is stopped around the parameter write, with 2 s settling on each side. The
        // synchronized method keeps other synchronized commands from running in between.
        acqStop();
        Misc.sleep(2000);
        sendAndWait(new AltusPacket((byte) 2, (byte)0, 1, 0, data.length, data));
        Misc.sleep(2000);
        acqStart();
    }

    /**
     * Sends a set time command. This command temporarely stops
     * acq, sets the time, issues a sys res, then sets binary mode and 
     * returns. The recorder will be left in acq stop mode.
     * @param daylightSavings 
     *          true   Sets the time to be 1 hour forward to account for 
     *              daylight savings
     *          false  The time is set as is with no adjustment for daylight
     *              savings
     * @exception IOException
     */
    public final synchronized void syncTime(boolean daylightSavings)
            throws IOException
    {
        int         sec, idx, rawOffset;
        // 315532800000 ms is 3652 days of 86,400,000 ms each, the span between the two epochs
        // named in the comment below.
        final long  cutOffGPSMilli = 315532800000l; 
        byte[]      data = new byte[4];

        acqStop();
        Misc.sleep(2000);

        // Convert from Java millisec rel. to 01/01/1970 to sec from 01/01/1980
        // take into account different time zones

        rawOffset = Calendar.getInstance().getTimeZone().getRawOffset();
        sec = (int)((System.currentTimeMillis() + rawOffset - cutOffGPSMilli)/1000);
        if (daylightSavings)
            sec += 3600;

        // Big-endian packing with the most significant byte first. For example, sec = 0x12345678
        // gives data = 12 34 56 78.
        for (idx=3; idx>=0; idx--)
        {
            data[idx] = (byte) (0xff & sec);
            sec = sec >> 8;
        }

        sendAndWait(new AltusPacket((byte) 26, (byte)0, 1, 0, 
                    data.length, data));
        Misc.sleep(2000);

        // The "sys res" must go out in text mode. The 5 s pause and the second CR come before
        // returning to binary mode, which also lets the reader run again. Acquisition is not
        // restarted.
        setTextMode();

        sendTextCommand("sys res");
        write((int) '\r');

        Misc.sleep(5000);

        write((int) '\r');

        setBinaryMode();
    }

    /**
     * Sends a set time command. This command temporarely stops
     * acq, sets the time, issues a sys res, then sets binary mode and 
     * returns. The recorder will be left in acq stop mode.
     * @param milli
     * @exception IOException
     */
    public final synchronized void syncGPSTime(long milli)
            throws IOException
    {
        byte[]          data = new byte[4];

        acqStop();
        Misc.sleep(2000);

        // Seconds of milli plus the local clock. Neither the zone offset nor the cutoff
        // subtraction used in syncTime is applied here. The packing below is the same big-endian
        // layout.
        int sec = (int)((milli + System.currentTimeMillis())/1000);

        for (int idx=3; idx>=0; idx--)
        {
            data[idx] = (byte) (0xff & sec);
            sec = sec >> 8;
        }

        sendAndWait(new AltusPacket((byte) 26, (byte)0, 1, 0, 
                    data.length, data));
        Misc.sleep(2000);

        setTextMode();

        sendTextCommand("sys res");
        write((int) '\r');

        Misc.sleep(5000);

        write((int) '\r');

        setBinaryMode();
    }

    /**
     * Sends a factory test command and waits for its acknowledgement.
     * @exception IOException
     */
    public final void doFT()
            throws IOException
    {
        sendAndWait(new AltusPacket((byte) 21, (byte)0, 1, 0, 0, null));
    }


    /**
     * Triggers the instrument, sleeps for the requested seconds, then
     * de-triggers it. It blocks for the duration of the test and is coded 
     * as a synchronized method to prevent other code from breaking in the 
     * middle of the test.
     * 
     * @param seconds   Number of seconds to leave the trigger in the ground 
     *                  position which causes noise test.
     * @exception IOException
     */
    public final synchronized void doNoiseTest(int seconds)
            throws IOException
    {
        // Blocks the caller for the whole test. Trigger and de-trigger always run in this order,
        // with nothing else interleaved from synchronized methods.
        long ms = seconds*1000;
        trigger();
        Misc.sleep((int)ms);
        deTrigger();
    }

    /**
     * Sends an text srt command to the recorder.
     * @exception IOException
     */
    public final void doSRT()
            throws IOException
    {
        sendTextCommand("aq srt");
    }

    /**
     * Sends an acquisition stop command. This causes the recorder to stop 
     * acquisiton.
     * @exception IOException
     */
    public final void acqStop()
            throws IOException
    {
        sendAndWait(new AltusPacket((byte) 11, (byte)0, 1, 0, 0, null));
    }

    /**
     * Sends an acquisition start command. This causes the recorder to resume
     * acquisiton.
     * @exception IOException
     */
    public final void acqStart()
            throws IOException
    {
        sendAndWait(new AltusPacket((byte) 10, (byte)0, 1, 0, 0, null));
    }

    /**
     * Sends the trigger command twice, waiting for an acknowledgement each time.
     * @exception IOException
     */
    public final synchronized void trigger()
            throws IOException
    {
        // Each of the two sends is awaited separately, with a yield between them.
        sendAndWait(new AltusPacket((byte) 24, (byte)0, 1, 0, 0, null));
        Thread.yield();
        sendAndWait(new AltusPacket((byte) 24, (byte)0, 1, 0, 0, null));
    }

    /**
     * Sends the de-trigger command twice, waiting for an acknowledgement each time.
     * @exception IOException
     */
    public final synchronized void deTrigger()
            throws IOException
    {
        sendAndWait(new AltusPacket((byte) 25, (byte)0, 1, 0, 0, null));
        Thread.yield();
        sendAndWait(new AltusPacket((byte) 25, (byte)0, 1, 0, 0, null));
    }

    /**
     * Sends a reset alarm command
     * @return True if the command was acknowledged.
     * @exception IOException
     */
    public final boolean resetAlarm()
            throws IOException
    {
        return sendAndWait(new AltusPacket((byte) 23, (byte)0, 1, 0, 0, null));
    }

    /**
     * Sends a delete file command
     * @param filename  File to be deleted. Null terminated on the recorder 
     *                  side. Valid chars are from the look up table for 6 
     *                  bit file name chars.
     * @return  True if the command was acknowledged, otherwise false.
     * @exception IOException
     */
    public final synchronized boolean deleteFile(String filename)
            throws IOException
    {
        // Encodes with the platform default charset and appends a zero terminator. For example,
        // "AB" becomes 'A','B',0, and "" becomes a single 0 byte. A null name throws.
        byte[] fn = filename.getBytes();
        byte[] data = new byte[fn.length+1];
        System.arraycopy(fn, 0, data, 0, fn.length);
        data[data.length-1] = 0;

        return sendAndWait(new AltusPacket((byte) 6, (byte)0, 1, 0, 
                    data.length, data));
    }

    /**
     * Sends an open file command
     * @param filename  File to be opened. Null terminated on the recorder 
     *                  side. Valid chars are from the look up table for 6 
     *                  bit file name chars.
     * @return  True if the command was acknowledged, otherwise false.
     * @exception IOException
     */
    public final synchronized boolean openFile(String filename)
            throws IOException
    {
        byte[] fn = filename.getBytes();
        byte[] data = new byte[fn.length+1];
        System.arraycopy(fn, 0, data, 0, fn.length);
        data[data.length-1] = 0;
        return sendAndWait(new AltusPacket((byte) 14, (byte)0, 1, 0, 
                    data.length, data));
    }

    /**
     * Sends a get file block command. The packet ID is set to the 
     * number of the block requested modulus 256. The length of the block 
     * is nominally 256 bytes.
     * @param blockNum  The number of the requested block to retrieve. One 
     *                  block is 256 bytes. 
     * @exception IOException
     */
    public final void getFileBlock(int blockNum)
            throws IOException
    {
        byte[] data = new byte[1];
        data[0] = (byte) 1;
        // The packet id wraps every 256 blocks. For example, blocks 44 and 300 both use id 44.
        send(new AltusPacket((byte) 5, (byte) (0xff & (blockNum % 256)), 
                    1, 0, data.length, data));
    }

    /**
     * Sends a close file command.
     * @exception IOException
     */
    public final void closeFile()
            throws IOException
    {
        send(new AltusPacket((byte) 15, (byte)0, 1, 0, 0, null));
    }

    /**
     * Sends an open directory command.
     * @param dirname  Directory to be opened. Null terminated on the recorder 
     *                  side. Valid chars are from the look up table for 6 
     *                  bit file name chars.
     * @return  True if the command was acknowledged, otherwise false.
     * @exception IOException
     */
    public final synchronized boolean openDir(String dirname)
            throws IOException
    {
        byte[] fn = dirname.getBytes();
        byte[] data = new byte[fn.length+1];
        System.arraycopy(fn, 0, data, 0, fn.length);
        data[data.length-1] = 0;
        return sendAndWait(new AltusPacket((byte) 12, (byte)0, 1, 0, 
                    data.length, data));
    }

    /**
     * Sends a get directory block command. The data length is nomically 
     * 256 bytes. The data contains either internal/periodic/essential 
     * directory entries which are keywords or they contain information about 
     * event files such as starting or ending dates. Ultimately, the data in 
     * the returned packet needs to be interpreted and converted into what 
     * ever is required such as the name of an available remote file.
     * @param blockNum  The number of the directory block to be retrieved. 
     *                  One block is nominally 256 bytes. 
     * @exception IOException
     */
    public final void getDirBlock(int blockNum)
            throws IOException
    {
        byte[] data = new byte[1];
        data[0] = (byte) 1;
        send(new AltusPacket((byte) 4, 
                    (byte) (0xff & (blockNum % 256)), 
                    1, 0, data.length, data));
    }

    /**
     * Sends a close directory command.
     * @exception IOException
     */
    public final void closeDir()
            throws IOException
    {
        send(new AltusPacket((byte) 13, (byte)0, 1, 0, 0, null));
    }

    /**
     * When in text mode, issues a sequence of sys bloc commands to set 
     * the recorder into binary mode.
     * @exception IOException
     */
    public final synchronized void setBinaryMode()
            throws IOException
    {
        System.err.println("Setting binary mode");
        int sleepMS = 500;
        // Sends 'q' CR three times and then "bloc" CR twice, with 500 ms between each, about 2 s
        // in total. The flags are cleared afterwards, which releases a parked reader.
        byte[] escCmd = { 'q', (byte) '\r' };
        byte[] blocCmd = { 'b', 'l', 'o', 'c', (byte) '\r' };
        write(escCmd);
        Misc.sleep(sleepMS);
        write(escCmd);
        Misc.sleep(sleepMS);
        write(escCmd);
        Misc.sleep(sleepMS);
        write(blocCmd);
        Misc.sleep(sleepMS);
        write(blocCmd);
        _textMode = false;
        _rxIsSuspend = false;
        _rxSuspend = false;
        if (_debug)
            UserMsg.debug("AltusRecorder: Binary mode.");
    }

    /**
     * Waits for the read thread to retrieve any incoming data, then issues
     * a command to place the recorder into text mode.
     * @exception IOException
     */
    public final synchronized void setTextMode()
            throws IOException
    {
        // Only the first call after binary mode parks the reader and sends the escape. Repeated
        // calls while already in text mode only log.
        if (!_textMode)
        {
            _textMode = true;
            waitForRXSuspend();
            // The Java literal is four backslashes; sendTextCommand appends the carriage return.
            sendTextCommand("\\\\\\\\");
        }
        if (_debug)
            UserMsg.debug("AltusRecorder: Text mode.");


    }

    /**
     * Waits for a prompt after sending the text command cmd. It will retry the 
     * sending a number of times equal to the variable maxTries.
     * @param cmd   Text command to send, there is no need for a carriage return
     *          since it will be literally appended to the bytes of cmd.
     * @exception IOException
     */
    public final synchronized void sendTextCommand(String cmd)
            throws IOException
    {
        boolean gotPrompt = false;
        // Each attempt resends the whole command and waits in getTextPrompt, so a silent recorder
        // costs about 2.5 s or more per try. With _ioTries <= 0 nothing is sent.
        int maxTries = _ioTries;

        if (_debug)
            UserMsg.debug("AltusRecorder: " + getStationId() + " Text Cmd: " + cmd);

        while (maxTries>0 && !gotPrompt)
        {
            write(cmd.getBytes());
            write((int) '\r');
            if (isInterrupted())
                break;
            if (getTextPrompt())
                gotPrompt = true;
            --maxTries;
        }

        if (!gotPrompt && !isInterrupted())
            UserMsg.error("AltusRecorder: " + getStationId() + " No prompt after text command: " + cmd);
    }

    /**
     * Waits for the read thread to retrieve any incoming data, then issues
     * a command to format the remote drive. It then exits text mode.
     * @exception IOException
     */
    public final synchronized void formatDrive(String drive)
            throws IOException
    {
        // Each step's reply is discarded by flushIncoming rather than checked. The 1 s pauses give
        // the recorder time to answer before the next input.
        acqStop();
        Misc.sleep(1000);
        setTextMode();
        flushIncoming();
        write((new String("format " + drive + "\r")).getBytes());
        Misc.sleep(1000);
        flushIncoming();
        write((int) 'y');
        Misc.sleep(1000);
        flushIncoming();
        write("destroy\r".getBytes());
        Misc.sleep(1000);
        flushIncoming();
        setBinaryMode();
    }

    /**
     * Waits for the read thread to puase, then enters text mode and clears 
     * the event led. Then it exits text mode and resumes the read thread.
     * @exception IOException
     */
    public final synchronized void clearEventLED()
            throws IOException
    {
        setTextMode();
        sendTextCommand("clear event_led");
        setBinaryMode();
    }

    /**
     * Get the string that identifies this recorders serial number,
     * nick name, or other label.
     * @return String name
     */
    public final String getStationId()
    {
        return _stationId;
    }

    /**
     * Set the string that identifies this recorders serial number,
     * nick name, or other label.
     * @param name String name
     */
    public final void setStationId(String name)
    {
        _stationId = name;
    }

    /**
     * get the letter of the drive which identifies the debug or remote 
     * drive where down loaded files will be based
     * @return the char of the remote/test drive
     */
    public final char getEvtDrive()
    {
        return _evtDriveLetter;
    }

    /**
     * set the letter of the drive which identifies the debug or remote 
     * drive where down loaded files will be based
     */
    public final void setEvtDrive(char driveLetter)
    {
        _evtDriveLetter = driveLetter;
    }

    /**
     * Get the instance of the data connection used to connect to the recorder.
     * @return  An instance of DataConnection
     */
    public DataConnection getDataConnection()
    {
        return _dataCon;
    }

    /**
     * Attempts to open a connection to a recorder using the previously 
     * entered connection parameters. It will throw an exception if the 
     * attempt fail for any reason. The caller can retry the connection by
     * calling this method again at a later time.
     * @exception Exception
     */
    public void connect()
            throws Exception
    {
        _dataCon.connect();
        _in = _dataCon.getInputStream();
        _out = _dataCon.getOutputStream();
    }

    /**
     * Flags the RX thread to suspend, sends a pause command to the recorder,
     * then waits for the RX thread to acknowledge that it has suspended.
     * @exception IOException
     */
    private void waitForRXSuspend()
            throws IOException
    {
        // Works only while run() is active and reaches waitIfRXSuspend. Otherwise this loop polls
        // every 500 ms until this thread object is interrupted. Returns at once if a suspend is
        // already requested. _rxIsSuspend stays true until setBinaryMode clears it.
        if (_rxSuspend)
            return;
        _rxSuspend = true;
        send(new AltusPacket((byte) 8, (byte)0, 1, 0, 0, null));
        while (!_rxIsSuspend && !isInterrupted())
            Misc.sleep(500);
    }

    private void rxResume()
    {
        _rxSuspend = false;
    }

    /**
     * Called by the RX thread; blocks while a suspend is requested and
     * reports that it has suspended.
     */
    private void waitIfRXSuspend()
    {
        // Sets the report on every pass while parked. It does not reset it on leaving.
        while (_rxSuspend && !isInterrupted())
        {
            _rxIsSuspend = true;
            Misc.sleep(500);
        }
    }

    /**
     * Output data on to the serial stream. Std exceptions are thrown.
     * @param data An array of bytes to be flushed to the output stream.
     * @exception IOException
     */
    private void write(byte data[]) 
            throws IOException 
    {
        _out.write(data);
        _out.flush();
    }

    /**
     * Output an integer to the serial stream. Std exceptions are thrown.
     * @param val The integer in the lower 8 bits to be outputed.
     * @exception IOException
     */
    private void write(int val) throws IOException 
    {
        _out.write(val);
        _out.flush();
    }

    /**
     * Called in text mode, wait to receive a prompt from the recorder that it 
     * is now ready to accept the next command.
     * @return 
     *      true    if the prompt was received
     *      false   otherwise
     * @exception IOException   On bad things with the serial stream.
     */
    private boolean getTextPrompt()
            throws IOException
    {
        byte ch;
        int busyCount = 0;

        // Waits up to 5 x 500 ms = 2.5 s for the first byte, then scans for '*' or '>' followed by
        // a space. If the marker is the last byte available, the space is not read, and another
        // wait of up to 2.5 s follows.
        while (busyCount < 5 && _in.available() <= 0) 
        {
            Misc.sleep(500);
            ++busyCount;
        }
        while (_in.available() > 0) 
        {
            do 
            {
                Thread.yield();
                ch = (byte) _in.read();
            } 
            while (ch != '*' && ch != '>' && _in.available() > 0);

            if (_in.available() > 0) 
            {
                Thread.yield();
                // check to see if next byte is a space
                ch = (byte) _in.read();
                if (ch == ' ')
                    return true;
            }

            busyCount = 0;
            while (busyCount < 5 && _in.available() <= 0) 
            {
                Misc.sleep(500);
                ++busyCount;
            }
        }
        return false;

    }

    /**
     * Sends a packet over the serial stream. 
     * Exceptions are thrown on error.
     * @param    pkt    A packet to send
     * @exception  IOException  On stream error
     */
    private synchronized void send(AltusPacket pkt) 
            throws IOException 
    {
        if (_debug)
            UserMsg.debug("AltusRecorder: " + getStationId() + " Sending Command " + pkt.getTypeCode());

        // Flushed at once, so the delay below is measured from when the packet left this side.
        write(pkt.prepForTx());

        // This allows enough time for the recorder to internally broadcast
        // the last sent command. We assume that the packet we just sent 
        // will not have its reply stomped on by next command.
        Misc.sleep(_comMinReplyMS); 
    }

    /**
     * Sends the packet pkt and then it waits to see if the packet was received
     * by the recorder. If it did not receive the packet it retries the send.
     * @param    pkt    A packet to send.
     * @return 
     *   true if an ACK packet was received.
     *   false if no ACK packet arrived within the retries.
     * @exception  IOException  On bad things with the stream.
     */
    private synchronized boolean sendAndWait(AltusPacket pkt) 
            throws IOException 
    {
        // With _ioTries <= 0 nothing is sent and false is returned.
        int trys = _ioTries;
        boolean gotAck;

        while (trys > 0 && !isInterrupted()) 
        {
            // Cleared before every send so that an ack left over from an earlier command is not
            // counted for this one. Any ack arriving after this point is accepted, whatever
            // command it belongs to.
            _lastAckPacket = null;
            send(pkt); // now wait for return packet for a max of _ioTimeoutSec sec
            gotAck = waitForAck();
            if (gotAck)
                return true;
            --trys;
        }
        if (_debug)
            UserMsg.debug("AltusRecorder: " + getStationId() + " Missing Ack for " + pkt.getTypeCode());

        return false;
    }

    /**
     * Waits up till the timeout for the _lastAckPacket to have somthing in it.
     */
    private boolean waitForAck() 
    {
        // Polls every _comMinReplyMS. For example, 5 s at 80 ms gives 5000/80 = 62 polls, about
        // 4.96 s. A timeout of 0 gives no polls, and the result is false at once.
        int totalWaitMS = _ioTimeoutSec * 1000;
        int INTERVAL_MSEC = _comMinReplyMS;
        int maxWaitCount = totalWaitMS / INTERVAL_MSEC;
        int waitCount = 0; // number of intervals waited so far

        // Stops early and reports no ack if the data connection drops.
        while (waitCount < maxWaitCount && !isInterrupted() && _dataCon.isConnected()) 
        {
            if (_lastAckPacket != null)
                return true;
            Misc.sleep(INTERVAL_MSEC);
            ++waitCount;
        }
        return false;
    }

    /**
     * Dump any incoming bytes from the serial stream.
     * @exception  IOException  On stream error
     */
    private void flushIncoming()
            throws IOException
    {
        // Discards input until 500 ms pass with nothing available. Each read takes up to 256
        // bytes.
        byte[] bytes = new byte[256];

        while (true) 
        {
            while (_in.available() > 0 && !isInterrupted()) 
            {
                Thread.yield();
                _in.read(bytes);
            }
            Misc.sleep(500);
            if (_in.available() > 0 && !isInterrupted()) 
                continue;
            break;
        }
    }

    /**
     * @param t The temperature in degrees C * 10.
     */
    public void setTemperature(int t)
    {
        _temperature = t;
    }

    /**
     * Get the internal temperature as set by the last useful read of the status/param packet
     * @return The int temperature in degrees C * 10.
     */
    public int getTemperature()
    {
        return _temperature;
    }

    /**
     * Turn on the debug statements sent to UserMsg
     * @param p true or false
     */
    public void setDebug(boolean p)
    {
        _debug = p;
    }

    /**
     * Get the state of the internal debug flag
     */
    public boolean isDebug()
    {
        return _debug;
    }

    /**
     * Takes a full path name and returns the file part.
     * @return String   
     */
    public static String getFilename(String name)
    {
        int li, len;

        // strip of the path
        li = name.lastIndexOf("\\");
        len = name.length();
        if (li >= 0 && li < len)
            name = name.substring(li+1);

        return name;
    }
}
