/*
 * Reads a serial byte stream from a digitizer one line at a time and decodes each line into one
 * sample per channel, according to the configured mode. Once a second's worth of samples has been
 * collected, it publishes one SMARTSData per channel, stamped with consecutive whole-second times.
 * onCreate opens the link through getDataConnection, which a subclass may override to use another
 * transport. digitizerRxLoop does all reading and publishing, while the other two loops only wait
 * for quit.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;

import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.RS232ModuleAdapter;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
*   Acquires data from a serial port. Data is fed to the subsequent
*   layer where single events are extracted from the stream.
**/

public class DFSFrontEnd extends FrontEndBase
{
    private DataConnection _dfsDataCon = null;
    private String _comPort = null;
    private int _nDigitizerChannels = 0;
    /**
     * Hit once per line processed in digitizerRxLoop, which registers it with the software
     * watchdog.
     */
    private WatchdogZone _wdZone = new WatchdogZone("DFSFrontEnd", 300);
    private int _sps = 100;
    private int _mode = 1;
    protected static final int MAX_CHANNELS = 8;
    /**
     * One row per channel, each holding _sps samples. _sampleIx is the column the next decoded
     * line fills.
     */
    private int[][] _channelData;
    private int _sampleIx;
    RS232ModuleAdapter _rs232Adapter = null;

    /**
    *   Opens the serial connection to the digitizer, closing any
    *   previously opened one first.
    */

    protected DataConnection[] getDataConnection() throws Exception
    {
        // Releases the previous adapter and pauses before reconnecting, so a repeated call does
        // not open the port twice.
        if (_rs232Adapter != null)
        {
            _rs232Adapter.disconnect();
            _rs232Adapter = null;
            Misc.sleep(1000L);
        }
        _rs232Adapter = new RS232ModuleAdapter(getConfig(), "COM3");
        return (_rs232Adapter.connect());
    }

/**
*   Called when the module is created.
*/

    protected void onCreate() throws SMARTSException
    {
        this.setMaxChannels (getHardwareConfig().getInt("NChannels", MAX_CHANNELS));
        super.onCreate();

        _nDigitizerChannels = getConfig().getInt("NDigitizerChannels", 1);
        _sps = getConfig().getInt("SPS", 100);
        _mode = Misc.atoi(getConfig().getValue("Mode", "1"));
        // _sps must be read before this line, because each row's length sets how many samples go
        // into one published second.
        _channelData = new int[MAX_CHANNELS][_sps];
        _sampleIx = 0;

        try
        {
            _dfsDataCon = getDataConnection()[0];
            UserMsg.log(getName() + " connected.");
        }
        catch (Exception exc)
        {
            // Drops any partial connection and rethrows, so module creation fails instead of
            // running without input.
            if (_dfsDataCon != null)
            { _dfsDataCon.disconnect(); _dfsDataCon = null; }
            throw new SMARTSException(exc.getMessage());
        }

        setReadyForShutdown();
    }

    protected void onQuit()
    {
        super.onQuit();
    }


    protected void digitizerRxLoop() throws Exception
    {
        // With no connection, the loop waits here until quit or shutdown instead of returning at
        // once.
        if (_dfsDataCon == null)
        {
            UserMsg.error("DFSFrontEnd: " + getName() + " Input data connection unavailable.");
            while (!isQuit() && !isShutdownPending())
                Misc.sleep(1000L);
            return;
        }
            
        InputStream inputStream = new BufferedInputStream(_dfsDataCon.getInputStream());
        new BufferedOutputStream(_dfsDataCon.getOutputStream());
        Misc.sleep(5000L);

        int expectedLen = 0;

        switch (_mode)
        {
            case 1:
                // Lengths include the two terminator bytes. Mode 1 uses 2 bytes per channel, so 3
                // channels give 8. Mode 2 adds a 5-byte header, so 3 channels give 3*3+5+2=16. Any
                // other mode leaves 0, which no line can match.
                expectedLen = _nDigitizerChannels * 2 + 2;
                break;

            case 2:
                expectedLen = _nDigitizerChannels * 3 + 7;
                break;
        }

        SWWatchdog.addZone(_wdZone);
        long nextStamp = 0L; 
        byte[] lineBuf = new byte[10000];

        while (!isQuit() && !isShutdownPending())
        {
            if (!isEnabled())
            {
                Misc.sleep(200L);
                continue;
            }

            int ix = 0;
            boolean prevByteEOL = false;
            boolean flush = false;
            char cv = 0;

            // Read one line, terminated by "\n\r"
            for (;;)
            {
                while (inputStream.available() <= 0)
                    Misc.sleep(10L);

                cv = (char)inputStream.read();

                switch (cv)
                {
                    case '\n':
                        prevByteEOL = true;
                        break;

                    // A line ends only on '\r' directly after '\n'. Any other '\r' is kept as
                    // data.
                    case '\r':
                        if (prevByteEOL)
                        flush = true;
                        break;

                    default:
                        prevByteEOL = false;
                }

                // Bytes beyond the buffer are counted but not stored, so an overlong line still
                // fails the length check.
                if (ix < lineBuf.length)
                    lineBuf[ix] = (byte)cv;
                ix++;
                
                if (flush)
                    break;
            }

            if (ix == expectedLen)
            {
                switch(_mode)
                {
                    // Channel i is decoded from 2 bytes at offset 2*i and then shifted left 8
                    // bits.
                    case 1:
                        for (int i = 0; i < _nDigitizerChannels; i++)
                                _channelData[i][_sampleIx] = ByteUtil.toIntSE2(lineBuf, i * 2) << 8;
                        break;

                    case 2:
                        // Channel i is decoded from 3 bytes starting at 5+3*i, after the header.
                        for (int i = 0; i < _nDigitizerChannels; i++)
                            _channelData[i][_sampleIx] = ByteUtil.toIntSE(lineBuf, i * 3 + 5, 3);
                            
                        break;
                }
            }
            else
            {
                // A line of the wrong length still takes a sample slot as zeros, so every second
                // keeps exactly _sps samples.
                for(int i = 0; i < _nDigitizerChannels; i++)
                    _channelData[i][_sampleIx] = 0;
            }
            
            _sampleIx++;

            if (flush && _sampleIx >= _sps)
            {
                // The first stamp is the current time cut to a whole second, e.g. 12345678 ms
                // gives 12345000. Each later second adds 1000 regardless of the clock.
                if(nextStamp == 0)
                    nextStamp = (System.currentTimeMillis() / 1000L) * 1000L;
    // this is where the data is time tagged to the first millisecond of the (sec) tag

                for(int i = 1; i <= _nDigitizerChannels; i++)
                {
                    // Channel numbers are 1-based. The row is cloned because the next second
                    // overwrites it.
                    publishOutput(new SMARTSData(_channelData[i-1].clone(), nextStamp, _sps, i, getDigitizerId()));
                }

                nextStamp += 1000L;
                _sampleIx = 0;
            }

            _wdZone.hit();
        }
    }

    protected void translateAndPublishLoop() throws Exception
    {
            // Decoding and publishing happen in digitizerRxLoop, so this loop only waits.
            while(!isQuit() && !isShutdownPending())
                    Misc.sleep(500L);
    }

    public void digitizerTxLoop() throws Exception
    {
            // Sends nothing to the digitizer. Unlike the other loops, it stops on quit only, not
            // on a pending shutdown.
            while(!isQuit())
            {
                    if(!isEnabled())
                        continue;

                    Misc.sleep(500L);
            }
    }
}
