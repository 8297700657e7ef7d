package kmi.smarts.module;

import java.io.IOException;

import kmi.smarts.lib.RS232Com;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
A SMARTS module to send text messages to a pager. It is meant to 
send a text message, typically produced by a Notify module in response to
some event. It can also produce messages for logging and for reporting critical
conditions to the user. This module uses a serial port that is attached to a
modem.
<p><b>Configuration Parameters</b></p>
<UL>
<LI>ModemSetupCmd -- command string sent to the modem.</LI>
<LI>ModemDialCmd -- command string sent to the modem.</LI>
<LI>ModemHangupCmd -- command string sent to the modem.</LI>
<LI>PhoneNumber -- phone number to dial.</LI>
<LI>PagerID -- ID sent when the paging service asks for the pager ID.</LI>
<LI>Other -- message for notification of an unspecified event.</LI>
<LI>Startup -- message to use on a module startup event.</LI>
<LI>EventStart -- message to use on an event start event.</LI>
<LI>EventEnd -- message to use on an event end event.</LI>
<LI>ConnectWait - maximum wait (secs) to dial. If this is exceeded, failure results.</LI>
<LI>LogMsgs - log a text message. True to log messages. Default is messages not logged.</LI>
<LI>CriticalMsgs - send critical msgs. True to send messages. Default is messages not sent.</LI>
</UL>

The following tokens may be used in the parameters listed above:

<UL>
<LI>Status -- text supplied in the event arrived on data line -- handy for Watchdog.</LI>
<LI>StartTime -- time at which the event started.</LI>
<LI>EndTime -- time at which the event terminated.</LI>
<LI>EndedBy -- note who ended the event.</LI>
<LI>StartedBy -- note who started the event.</LI>
<LI>LastEventType -- event category of the last event.</LI>
<LI>ModuleName -- name of the module that notified.</LI>
<LI>SiteName -- drawn from cfg or if not present, notification parameters.</LI>
<LI>StationName -- drawn from cfg or if not present, notification parameters.</LI>
<LI>LocalTime -- time message sent based on clock inside SMARTS box.</LI>
<LI>GPSTime -- time message sent based on GPS time - available optionally only.</LI>
<LI>TimeDrift -- time difference in ms between LocalTime and GPSTime. Available optionally
only. May be + or -</LI>
<LI>TimeSource -- source used to define GPSTime. One of [GPSXYPhase, PPMAutoTune, PPMAutoTuneAbort, ClockEdgeEvent].</LI>
<LI>TimeSyncLatency -- if avail, amount of microseconds that the computer clock is offset from disciplined clock</LI>
<LI>RuntimeBase -- RBV from RuntimeParams</LI>
<LI>RuntimeStartTime -- StartTime from RuntimeParams</LI>
<LI>OSVersion -- Version of the operating system being used (e.g., JAVA_VERSION)</LI>
<LI>LastLog -- last record from SMARTS log file.</LI>
<LI>TimeInModuleName -- time last seen in seconds after ModuleName. Special Watchdog value.</LI>
<LI>FormatFailure -- SMARTS confguration error if watchdog does not supply proper MsgFormat.</LI>
<LI>VersionInfo -- Version string from RuntimeParams</LI>
<LI>BuildTime -- Build time string from RuntimeParams</LI>
<LI>Version -- SMARTS version string from RuntimeParams</LI>
<LI>SerialNumber -- SMARTS serial number -- will just be 0000 until someone enters it.</LI>
</UL>
<p>Module Profiles: <b>None</b></p>
*/
public class AlphaNumericPager extends RS232Com {
    /**
     * Shared reply buffer for every replyContains call. The ID= check after CONNECT reads whatever
     * the CONNECT wait left in it.
     */
    private byte[] _incoming = new byte[1024];

    private String _modemSetupCmd = null;
    private String _modemDialCmd = null;
    private String _modemHangupCmd = null;
    private String _phNumber = null;
    private String _pagerID = null;
    private int _connectWait;
    private boolean _logMsgs = false;
    private boolean _criticalMsgs = false;
    /**
     * Reasons that get no page when their own config key is missing, instead of falling back to
     * the Other message.
     */
    private String[] standardReasons = {
        "Startup",
        "EventStart",
        "EventEnd",
        "Other",
        "Checkin"
    };

    /**
     * ConnectWait is in seconds, default 30. An empty PhoneNumber makes doConversation drop every
     * message without dialing.
     */
    protected void onCreate() throws SMARTSException {
        _modemSetupCmd = getConfig().getValue("ModemSetupCmd", "AT&FE0&C1S0=1&W");
        _modemDialCmd = getConfig().getValue("ModemDialCmd", "ATDT");
        _modemHangupCmd = getConfig().getValue("ModemHangupCmd", "ATH0");
        _phNumber = getConfig().getValue("PhoneNumber", "");

        _pagerID = getConfig().getValue("PagerID", "");

        _connectWait = getConfig().getInt("ConnectWait", 30);

        _logMsgs = getConfig().getBoolean("LogMsgs", false);
        _criticalMsgs = getConfig().getBoolean("CriticalMsgs", false);

        setReadyForShutdown();
    }

    protected boolean onSessionUnavailable() {
        return true;
    }

    /**
     * Waits 60 s, then queues a Startup notice built like a NOTIFY event with Argv1 = Startup.
     * With no Startup key configured, the text is empty and no page is sent.
     */
    protected void threadLoopStartup() {
        Misc.sleep(60 * 1000);
        Parameters data = new Parameters();
        data.setValue("Argc", "2");
        data.setValue("Argv0", "NOTIFY");
        data.setValue("Argv1", "Startup");
        _inputQueue.addElement(doMsgFormat(data));
    }

    /**
     * Maps the reason in Argv1 to page text; a missing reason counts as Other. LogMsg and
     * CriticalMsg return Argv2 unexpanded, and only when their flag is on; otherwise they return
     * empty bytes. Any other reason uses the config value of that name, then Other. An empty
     * result means no call is made.
     */
    protected byte[] doMsgFormat(Parameters data) {
        int replace;
        String reason = data.getValue("Argv1", "");
        if (reason.length() == 0) {
            reason = "Other";
        }
        String io = "";
        if (reason.length() != 0) {
            // always need a return value so this won't be null
            if (reason.equals("LogMsg")) {
                if (_logMsgs) {
                    io = data.getValue("Argv2", "");
                }
                return (io.getBytes());
            } else if (reason.equals("CriticalMsg")) {
                if (_criticalMsgs) {
                    io = data.getValue("Argv2", "");
                }
                return (io.getBytes());
            } else {
                // Null here means no config key matches this reason.
                io = getConfig().getValue(reason);
                if (io == null) {
                    io = getConfig().getValue("Other", "");
                    // hack to disable standard reasons
                    for (int i = 0; i < standardReasons.length; i++) {
                        if (reason.equalsIgnoreCase(standardReasons[i])) 
                        {
                            io = "";
                            break;
                        }
                    }
                }
            }
        }

        if (io.length() != 0) {
            // replace each ^Token^ with its looked-up value
            int start = 0;
            while ((replace = io.indexOf("^", start)) >= 0) {
                StringBuffer sb = new StringBuffer();
                int e = io.indexOf("^", replace + 1);
                // No closing caret, so the rest of the text is kept as it stands.
                if (e <= 0) {
                    break;
                }

                String key = io.substring(replace + 1, e);

                String lead = "";
                if (replace > 0) {
                    lead = io.substring(0, replace);
                }

                sb.append(lead);

                sb.append(tokenLookup(key, data));
                start = sb.length();

                if (e + 1 < io.length()) {
                    sb.append(io.substring(e + 1));
                }

                io = sb.toString();
            }
        }

        return (io.getBytes());
    }

    /**
     * Runs one call: setup, dial, then answer ID= with M, PAGER ID with the pager ID, ENTER with
     * the message, and MORE PAGES? with N. Returns true without dialing when there is no number or
     * the message is empty. Returns false when any step times out or an IOException occurs.
     */
    protected boolean doConversation(byte[] message) {
        boolean ok = true;

        if (_phNumber.length() == 0) {
            UserMsg.error(getName() + ": No phone number to dial.");
            return (true);
        } else if (message.length == 0) {
            return (true);
        }

        boolean connected = false;

        String dial = _modemDialCmd + _phNumber;

        try {
            // Up to five setup attempts, each waiting 2 s for OK. connected means the modem
            // answered. It gates the hangup in finally, not the phone link.
            for (int i = 0; i < 5; i++) {
                byte[] outgoing = _modemSetupCmd.getBytes();
                writeModemCommand(outgoing, outgoing.length);
                if (replyContains("OK", 2000, _incoming)) {
                    connected = true;
                    break;
                }
            }

            if (!connected) {
                UserMsg.error(getName() + ": Modem not ready.");
                return (false);
            }

            if (isDebugMask(1)) {
                UserMsg.debug(getName() + ": Modem ready, attempting dialout.");
            }

            // Hangs up and waits 2 s so the dial starts from an idle line.
            byte[] outgoing = _modemHangupCmd.getBytes();
            writeModemCommand(outgoing, outgoing.length);
            Misc.sleep(2000);

            outgoing = dial.getBytes();
            writeModemCommand(outgoing, outgoing.length);

            // Timeout in ms; the default ConnectWait of 30 gives 30000.
            if (replyContains("CONNECT", _connectWait * 1000, _incoming)) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Modem connected.");
                }
            } else {
                UserMsg.warning(getName() + ": Unable to connect to " + _phNumber);
                return (false);
            }

            // wait for ID 10 secs
            // was observed to occasionally show up
            // with CONNECT (so we had no time to reply)

            if (new String(_incoming).toUpperCase().indexOf("ID=") >= 0) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Got ID request with connect.");
                }
            } else if (replyContains("ID=", 10000, _incoming)) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Got ID request.");
                }
            } else {
                UserMsg.error(getName() + ": Unable to get ID");
                return (false);
            }

            // flashes split second with service marks
            replyContains("SSS", 1000, _incoming);

            // request menu
            byte[] send = "M".getBytes();
            writeModemCommand(send, send.length);

            if (replyContains("PAGER ID", 10000, _incoming)) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Got Service ID request.");
                }
                // flashes split second with service marks
                replyContains("SSS", 1000, _incoming);

                send = _pagerID.getBytes();
                writeModemCommand(send, send.length);
            } else {
                UserMsg.error(getName() + ": Unable to get Service ID");
                return (false);
            }

            // req message, need time
            if (replyContains("ENTER ", 2000, _incoming)) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Got message request.");
                }
                // flashes split second with service marks
                replyContains("SSS", 1000, _incoming);

                send = message;
                writeModemCommand(send, send.length);
            } else {
                UserMsg.error(getName() + ": Unable to get message request");
                return (false);
            }

            // time to send more pages
            if (replyContains("MORE PAGES?", 10000, _incoming)) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Got message OK.");
                }
                // N declines further pages so the service can end the call.
                send = "N".getBytes();
                writeModemCommand(send, send.length);

                // obligatory service marks
                replyContains("SSS", 1000, _incoming);
            } else {
                UserMsg.error(getName() + ": Unable to get message OK");
                return (false);
            }

            // Reached only when every prompt was matched in order.
            publishOutput(new SMARTSData("I sent the page"));
            UserMsg.log(getName() + ": Pager message sent.");
        } catch (IOException e) {
            ok = false;
            UserMsg.error(e);
        } finally {
            // Hangup is sent twice with a 2 s wait between. Errors here are only logged, so the
            // result set above is kept.
            if (connected) {
                if (isDebugMask(1)) {
                    UserMsg.debug(getName() + ": Hanging up.");
                }

                // try to hangup
                byte[] outgoing = _modemHangupCmd.getBytes();

                try {
                    writeModemCommand(outgoing, outgoing.length);
                    waitForReply(2000);
                    writeModemCommand(outgoing, outgoing.length);
                } catch (IOException e2) {
                    UserMsg.error(e2);
                }
            }
        }

        return (ok);
    }

    /**
     * Lookup order: RuntimeParams, then event data, then config, then "N/A". An empty value at one
     * level falls through to the next. SerialNumber found nowhere yields "0000" instead of "N/A".
     */
    private String tokenLookup(String key, Parameters data) {
        // these are unique and unconflicting
        String replace = "";

        replace = RuntimeParams.getParams().getValue(key, "");
        // these are unique already and unconflicting
        if (replace.length() == 0) {
            replace = data.getValue(key, "");
        }

        // These values can be overriden by cfg.
        if (replace.length() == 0) {
            replace = getConfig().getValue(key, "N/A");
        }
        if (key.equals("SerialNumber") && replace.equals("N/A")) {
            replace = "0000";
        }

        return (replace);
    }
}
