/*
 * Shows one polled station as a colored button and keeps its round-trip history. doRequest sends a
 * status request over TCP stamped with the request time and stores a valid reply. updateDisplay
 * then checks that reply's echo and timing against the stamp, writes a ping sample with flag bits
 * into a circular buffer, and picks a color. Error, event and warning colors stay until the user
 * clicks, and the click opens a dialog built from the latest reply and a newest-first copy of the
 * history.
 */
package kmi.smarts.smartsmonitor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;

import kmi.guiutil.GUI;
import kmi.smarts.lib.StatusPkt;
import kmi.smarts.lib.StatusPkt_0;

public class MonitorWidget extends JButton
{
    private static Object _sync = new Object();
    private static Color _startupColor = Color.lightGray;
    private static Color _okColor = Color.green;
    private static Color _errColor = Color.red;
    private static Color _warnColor = Color.yellow;
    private static Color _eventColor = Color.magenta;
    private static Color _commColor = new Color(80,160,255);

    private String _stationId = null;

    private String _ipAddr = null;
    private int _port = 0;

    /**
     * Latest accepted reply; it stays set after a failed poll, so updateDisplay has to check its
     * echo against _requestTime.
     */
    private StatusPkt_0 _statusPkt = null;
    private long _requestTime = 0;
    private long _replyTime = 0;
    private InetAddress _inetAddr = null;

    /**
     * Circular buffer whose low 12 bits hold the ping in ms or a sentinel and whose upper bits
     * hold Global flag bits; it starts filled with EMPTY_VAL, which marks where real data ends,
     * and _pingHistoryIndex is the slot written next.
     */
    private short[] _pingHistory = new short[Global.HISTORY_LEN];
    private int _pingHistoryIndex = 0;
    private int _requestCount = 0;
    private int _replyCount = 0;

    /**
     * -1 means no reply has been seen yet, so the first reply only records the counts and sets no
     * flags.
     */
    private int _lastErrorCount = -1;
    private int _lastWarningCount = -1;
    private int _lastLogCount = -1;
    private int _lastEventCount = -1;

    /**
     * While true, changeColorIfAcked leaves the background alone, keeping an alert color until the
     * user clicks the button.
     */
    private boolean _ackRequired = false;
    private JDialog _stationInfoDialog = null;

    public MonitorWidget(String stationId, String ipAddr, int port) throws IOException
    {
        super(stationId);
        _stationId = stationId;
        _ipAddr = ipAddr;
        _port = port;

        for(int i=0; i<_pingHistory.length; ++i) _pingHistory[i] = Global.EMPTY_VAL;

        setToolTipText(ipAddr);
        setBackground(_startupColor);
        setContentAreaFilled(false);
        setBorder(BorderFactory.createRaisedBevelBorder());
        setOpaque(true);

        // Resolving the host here makes an unresolvable entry fail construction with an
        // IOException instead of failing every poll.
        _inetAddr = InetAddress.getByName(_ipAddr);

        addActionListener(new ButtonClickListener());
    }

    public String getIPAddr()
    {
        return _ipAddr;
    }

    public int getPort()
    {
        return _port;
    }

    public synchronized void registerReply(StatusPkt_0 pkt_)
    {
        _replyCount++;
        _replyTime = System.currentTimeMillis();
        _statusPkt = pkt_;
    }

    /**
     * Turns the outcome of the latest doRequest into a history sample and a color, returning 1 for
     * a problem and 0 otherwise so the caller can count problems in each polling round.
     */
    public synchronized int updateDisplay()
    {
        // No reply has been accepted yet: record a timeout and show the no-communication color.
        if(_statusPkt == null) {
            updatePingHistory(Global.TIMEOUT_VAL); //timeout
            changeColorIfAcked(_commColor);
            return 1;
        }

        _stationId = _statusPkt.getStationId();

        long pingTime = _replyTime-_requestTime;
        // doRequest moves _requestTime even when it fails, so a stale packet's echo no longer
        // matches and the round counts as a timeout, as does a reply slower than TIMEOUT_MS.
        if(pingTime<0 || pingTime>Global.TIMEOUT_MS || _statusPkt.getEcho()!=_requestTime) {
            updatePingHistory(Global.TIMEOUT_VAL); //timeout
            changeColorIfAcked(_commColor);
            setText(_stationId+ "  -");
            return 1;
        }

        setText(_stationId+"  "+getPingTimeStr(0xfff&pingTime));

        boolean isErr = false;
        boolean isWarning = isStorageLow();
        boolean isEvent = false;

        // An error is flagged only when the count is nonzero and differs from the last poll.
        // Warnings follow the same rule, logs flag on any change, and events flag only on an
        // increase.
        if(_lastErrorCount>=0 && _statusPkt.getErrorCount()>0 && _statusPkt.getErrorCount()!=_lastErrorCount) {
            pingTime |= Global.ERROR_BIT;
            isErr = true;
        }
        if(_lastWarningCount>=0 && _statusPkt.getWarningCount()>0 && _statusPkt.getWarningCount()!=_lastWarningCount) {
            pingTime |= Global.WARNING_BIT;
            isWarning = true;
        }
        if(_lastLogCount>=0 && _statusPkt.getLogCount()!=_lastLogCount) {
            pingTime |= Global.LOG_BIT;
        }

        if(_lastEventCount>=0 && _statusPkt.getEventCount()>_lastEventCount) {
            pingTime |= Global.EVENT_BIT;
            isEvent = true;
        }

        _lastErrorCount = _statusPkt.getErrorCount();
        _lastWarningCount = _statusPkt.getWarningCount();
        _lastLogCount = _statusPkt.getLogCount();
        _lastEventCount = _statusPkt.getEventCount();

        // Example: a 35 ms ping with a new error is stored as 0x8023, and readers mask with 0xfff
        // to get 35 back.
        updatePingHistory((short) pingTime);

        // Priority is error, then event, then warning, then OK; an event returns 0, so it does not
        // turn the status bar pink.
        if(_statusPkt!=null) {
            //status code bit 2 flags errors, bit 1 flags warnings
            if(isErr || ((_statusPkt.getStatusCode()&2L)!=0)) {
                changeColorIfAcked(_errColor);
                _ackRequired = true;
                return 1;
            }
            else if(isEvent) {
                changeColorIfAcked(_eventColor);
                _ackRequired = true;
                return 0;
            }
            else if(isWarning || ((_statusPkt.getStatusCode()&1L)!=0)) {
                changeColorIfAcked(_warnColor);
                _ackRequired = true;
                return 1;
            }
            else if(_statusPkt.getStatusCode()==0) {
                changeColorIfAcked(_okColor);
                return 0;
            }
            else {
                // A nonzero status code with neither bit 1 nor bit 2 set shows red but does not
                // set _ackRequired.
                changeColorIfAcked(_errColor);
                return 1;
            }
        }

        return 0;
    }

    private boolean isStorageLow()
    {
        if(_statusPkt!=null) {
            // Less than 15% free counts as low; the value 255, which the dialog shows as N/A, is
            // never low.
            return (_statusPkt.getStoragePercentFree()<15);
        }

        return false;
    }

    private boolean isPowerLow()
    {
        if(_statusPkt!=null) {
            return (_statusPkt.getPowerPercentAvail()<40);
        }

        return false;
    }

    private void changeColorIfAcked(Color color)
    {
        if(!_ackRequired) setBackground(color);
    }

    private String getPingTimeStr(long pingTime)
    {
        // Values above TIMEOUT_MS, including the TIMEOUT_VAL and EMPTY_VAL sentinels, print as
        // "-"; zero prints as "<1ms".
        if(pingTime<0 || pingTime>Global.TIMEOUT_MS) return "-";
        return (pingTime<1) ? "<1ms" : ""+pingTime+"ms";
    }

    private synchronized void updatePingHistory(short pingTime)
    {
        _pingHistory[_pingHistoryIndex] = pingTime;
        // Wrapping to 0 keeps the index on the oldest slot, which the next sample overwrites.
        if((_pingHistoryIndex+1)>=_pingHistory.length) _pingHistoryIndex = 0;
        else ++_pingHistoryIndex;
    }

    private synchronized int getLatestPingHistoryIndex()
    {
        return (_pingHistoryIndex==0) ? _pingHistory.length-1 : _pingHistoryIndex-1;
    }

    /**
     * Performs one blocking request and reply exchange. A connect, write or read failure throws
     * IOException to the caller, and a short or malformed reply returns quietly; either way
     * _statusPkt keeps its old value.
     */
    public void doRequest(StatusPkt pkt) throws IOException
    {
        Socket socket = null;
        OutputStream out = null;
        InputStream in = null;

        try {
            ++_requestCount;
            _requestTime = System.currentTimeMillis();

            pkt.setEcho(_requestTime);
            InetSocketAddress inetAddr = new InetSocketAddress(_ipAddr,_port);
            socket = new Socket();
            // The connect waits up to TIMEOUT_MS; each later read blocks for at most 2 s before
            // throwing SocketTimeoutException.
            socket.connect(inetAddr,Global.TIMEOUT_MS);
            socket.setSoTimeout(2000);
            out = socket.getOutputStream();
            in = socket.getInputStream();

            out.write(pkt.getBuf(),0,pkt.getBuf().length); //send request

            StatusPkt_0 reply = new StatusPkt_0();
            byte[] replyBuf = reply.getBuf();
            int nRead = 0;
            while(nRead<replyBuf.length) { //read reply
                int r = in.read(replyBuf,nRead,replyBuf.length-nRead);
                if(r<0) return; //connection closed before the whole reply arrived
                nRead += r;
            }

            if(!reply.testMagic() || reply.getType()!=0) return;

            _replyTime = System.currentTimeMillis();

            ++_replyCount;

            _statusPkt = reply;
        }
        finally {
            if(out!=null) try { out.close(); } catch(IOException e) {}
            if(in!=null) try { in.close(); } catch(IOException e) {}
            if(socket!=null) try { socket.close(); } catch(IOException e) {}
        }
    }

    /**
     * Copies the history newest first into a new array and stops after the first EMPTY_VAL it
     * copies; the slots after that stay 0. Example: after three samples the index is 3, the first
     * loop copies slots 2, 1 and 0, and the second starts at the last slot, finds EMPTY_VAL and
     * stops.
     */
    private short[] getHistorySnapshot()
    {
        short[] history = new short[Global.HISTORY_LEN];
        int k = 0;

        synchronized(this) {
            boolean hasEnd = false;

            int hi = _pingHistoryIndex;

            for(int i=getLatestPingHistoryIndex(); i>=0 && !hasEnd; --i) {
                history[k++] = _pingHistory[i];
                if(_pingHistory[i]==Global.EMPTY_VAL) hasEnd = true;
            }

            //when hi is 0 the first loop already covered the whole buffer
            for(int i=_pingHistory.length-1; !hasEnd && hi>0 && i>=hi; --i) {
                history[k++] = _pingHistory[i];
                if(_pingHistory[i]==Global.EMPTY_VAL) hasEnd = true;
            }
        }

        return history;
    }

    /**
     * A click acknowledges a latched alert, showing grey until the next updateDisplay, and opens a
     * details dialog for the latest reply.
     */
    private class ButtonClickListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if(_ackRequired) {
                _ackRequired = false;
                setBackground(_startupColor);
            }

            if(_statusPkt==null) {
                GUI.info(_ipAddr+"\nNo contact - Status unknown.");
                return;
            }

            long secondsSinceContact = (System.currentTimeMillis()-_replyTime)/1000L;
            float lossPercent = 0;
            // Loss is counted in hundredths of a percent and truncated: 10 sent and 9 received
            // gives 1000, then 10.0%.
            if(_requestCount>0) lossPercent = 10000.0f*(1.0f-(float)_replyCount/_requestCount);
            lossPercent = ((int) lossPercent)/100.0f; //truncate to 2 places

            String title = "Station: "+_stationId+" @ "+_ipAddr;

            StringBuffer text = new StringBuffer();
            text.append("<TABLE><TR><TD><P>");
            text.append("<B>Status code:</B> "+_statusPkt.getStatusCode());
            text.append("<BR><B>Errors:</B> "+_statusPkt.getErrorCount());
            text.append("&nbsp;&nbsp;&nbsp;&nbsp;<B>Warnings:</B> "+_statusPkt.getWarningCount());
            text.append("&nbsp;&nbsp;&nbsp;&nbsp;<B>Logs:</B> "+_statusPkt.getLogCount());
            text.append("&nbsp;&nbsp;&nbsp;&nbsp;<B>Events:</B> "+_statusPkt.getEventCount());
            if(_statusPkt.getStoragePercentFree()!=255) {
                text.append("<BR><B>Storage free:</B> "+_statusPkt.getStoragePercentFree());
                text.append("%");
                if(isStorageLow()) text.append("<B><FONT color=\"#D00000\"> LOW</FONT></B>");
            }
            else text.append("<BR><B>Storage free:</B> N/A");
            text.append("<BR><B>Power available:</B> "+_statusPkt.getPowerPercentAvail());
            text.append("%");
            if(isPowerLow()) text.append("<B><FONT color=\"#D00000\"> LOW</FONT></B>");

            // Date reads these RTC values as milliseconds since the epoch.
            text.append("<BR><B>RTC:</B> "+(new Date(_statusPkt.getSMARTSRTC())).toString());
            text.append("<BR><B>Start time:</B> "+(new Date(_statusPkt.getStartupRTC())).toString());
            text.append("</P></TD>");
            text.append("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            text.append("<TD><P>");
            text.append("<B>Seconds since contact:</B> "+secondsSinceContact);
            // Masking off the flag bits of the latest sample means a timeout sample prints "-".
            text.append("<BR><B>Ping time:</B> "+getPingTimeStr(0xfff&_pingHistory[MonitorWidget.this.getLatestPingHistoryIndex()]));
            text.append("<BR><B>Packets sent:</B> "+_requestCount);
            text.append("<BR><B>Packets received:</B> "+_replyCount);
            text.append("<BR><B>Loss:</B> "+lossPercent);
            text.append("%");
            text.append("<BR><B>Startup count:</B> "+_statusPkt.getNStartups());
            text.append("</P></TD></TR></TABLE>");

            // Closing any dialog this widget opened earlier means each widget shows at most one
            // dialog.
            if(_stationInfoDialog!=null) {
                _stationInfoDialog.setVisible(false);
                _stationInfoDialog.dispose();
            }

            _stationInfoDialog = new StationInfoDialog(title,_statusPkt.getSMARTSRTC(),text.toString(),
                    "Run Log Tail:\n"+_statusPkt.getRunLogTail(),
                    "Error Log Tail:\n"+_statusPkt.getErrorLogTail(),
                    getHistorySnapshot());
            GUI.centerComponent(_stationInfoDialog,null);
            _stationInfoDialog.setVisible(true);
        }
    }
}
