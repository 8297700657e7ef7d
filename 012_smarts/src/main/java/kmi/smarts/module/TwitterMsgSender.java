package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Formats NOTIFY broadcasts into short text messages, queues them, and lets a background Worker
 * post each one in turn. onInit clears the user, so every queued message is later dropped by
 * doConversation's empty-user check rather than posted.
 */
public class TwitterMsgSender
extends SMARTSModule
{
    /**
     * The Worker constructor starts its thread right away, during field initialization, before
     * onCreate or onInit have run. Its first step is a 60 second sleep.
     */
    private Worker _worker = new Worker(this);
    /**
     * Shared by the broadcast thread, which adds at the end, and the Worker, which reads and
     * removes only element 0. The Vector's per-call locking covers each single access.
     */
    private Vector _inputQueue = new Vector();

    //--"wake me up when there's something to do"--//
    private Object _wakeupSync = new Object();

    //--failure delivery controls--//
    private int _retryCount = 0;
    /**
     * The retry delay doubles after each failed attempt. Once it passes _maxDelayMS it drops back
     * to this base value; it is not capped at the maximum.
     */
    private int _retryDelayMS = 0;
    private int _maxDelayMS = 0;

    //--configuration--//
    private String _user = "";
    private String _password = null;
    private String _url = "";
    private boolean _logMsgs = false;
    private boolean _criticalMsgs = false;

    //--keywords indicating non-generic reasons--//
    private String standardReasons[] = {"Startup", "EventStart", "EventEnd", "Other", "Checkin"};

    //--link to static data items--//
    static boolean _twitterSocketInUse = false;


    /**
     * Extensible initialization. At this point the runtime params
     * are valid.
     */
    protected void onInit() 
    {
        // Must call this now that the method is overridden
        super.onInit();

        //--pull in configuration--//
        _retryCount = getConfig().getInt("RetryCount", 10);
        // The config gives seconds and these fields hold milliseconds, e.g. the defaults 10 s and
        // 14400 s become 10,000 and 14,400,000 ms.
        _retryDelayMS = 1000 * getConfig().getInt("RetryDelaySec", 10);
        _maxDelayMS = 1000 * getConfig().getInt("MaxDelaySec", 14400);
        _user = getConfig().getValue("User", "");
        _logMsgs = getConfig().getBoolean("LogMsgs", false);
        _criticalMsgs = getConfig().getBoolean("CriticalMsgs", false);
        _password = getConfig().getValue("Password");
        _url = getConfig().getValue("TwitterURL");

        //--notice--//
        String sMsg = getName() + ": The Twitter Message Sender is no longer supported.";
        // Configuration is still read above, but the module then disables itself.
        UserMsg.error(sMsg);

        //--stop worker loop--//
        _user = "";
        // With the user empty, doConversation returns true before it builds any request. Each
        // queued message therefore counts as delivered and is removed without being sent.
        _password = null;

        //--flush the message queue--//
        _inputQueue.removeAllElements();
    }


    /** Constructor. */
    protected void onCreate() throws SMARTSException 
    {
        setReadyForShutdown();
    }


    /**
     * Handle external events. This object doesn't care about data arrival.
     */
    protected final void onArrival(String src, SMARTSData sd) 
    {
    }


    /**
     * Handle external events. This object requests notification messages
     * from the SMARTS event broadcasting system.
     */
    protected void onBroadcast(Parameters params) 
    {
        // A missing Argv0 reads as "none", so the broadcast is ignored.
        String sCommand = params.getValue("Argv0", "none");

        //--notification--//
        if (sCommand.equalsIgnoreCase("NOTIFY")) {
            //--format a message--//
            String sMsg = doMsgFormat(params);
            // An empty result means nothing should be sent: LogMsg or CriticalMsg text that is
            // switched off, or a standard cause with no configured text.
            if (sMsg.length() != 0) {
                if (isDebugMask(1)) {
                    UserMsg.debug("TwitterMsgSender queueing " + sMsg);
                }

                //--pass the message to the worker to be sent as a tweet--//
                _inputQueue.addElement(sMsg);
                // The message goes into the queue before notify, so a worker that wakes always
                // finds it.
                _worker.wakeup();
            }
        }
    }


    /**
     * Format the given parameter structure.
     */
    public String doMsgFormat(Parameters params)
    {
        //--note the cause for the message--//
        String sCause = params.getValue("Argv1", "");
        // A missing cause is handled as "Other", which makes the length check below always true.
        if (sCause.length() == 0) sCause = "Other";

        //--pull in some text--//
        String sMsg = "";
        if (sCause.length() != 0) {
            //--treat log messages as a special case--//
            if (sCause.equals("LogMsg")) {
                //--only send it if told to do so--//
                if (_logMsgs) {
                    // LogMsg and CriticalMsg text is returned as given. It skips the "@file" and
                    // ^token^ handling below.
                    sMsg = params.getValue("Argv2", "");
                }
                return(sMsg);
            }
            else if (sCause.equals("CriticalMsg")) {
                //--only send it if told to do so--//
                if (_criticalMsgs) {
                    sMsg = params.getValue("Argv2", "");
                }
                return(sMsg);
            }

            //--look up message for the given cause--//
            else {
                // The config key is the cause name itself. An unknown cause falls back to the
                // "Other" text, but the standard causes listed above fall back to an empty string
                // and are never sent.
                sMsg = getConfig().getValue(sCause);
                if (sMsg == null) {
                    //--not found, use the default--//
                    sMsg = getConfig().getValue("Other", "");

                    //--do not use the default for standard causes--//
                    for (int i=0; i<standardReasons.length; i++) {
                        if (sCause.equalsIgnoreCase(standardReasons[i])) {
                            sMsg = "";
                            break;
                        }
                    }
                }
            }
        }

        if (sMsg.length() != 0) {
            int iDollar;
            int iEndDollar;
            String sKey;

            //--replace message with file contents, if given--//
            if (sMsg.startsWith("@")) {
                try (BufferedReader br =
                        new BufferedReader(new FileReader(sMsg.substring(1)))) {
                    String sStr;
                    String sFile = "";
                    for (;;) {
                        sStr = br.readLine();
                        if (sStr == null) {
                            sMsg = sFile;
                            break;
                        }
                        sFile = sFile + sStr + kmi.tools.Misc.EOL;
                    }
                }
                catch (IOException e) {
                    sMsg += " - unreadable";
                }
            }

            //--special substitution tokens enclosed in circumflex accents--//
            StringBuffer sbMsg = new StringBuffer(sMsg.length() + 100);
            // Each pass replaces the next ^key^ pair and then scans on after the substituted
            // value. Example: "At ^Site^ now" with Site=ABC becomes "At ABC now". A lone ^ ends
            // the loop and stays in the text.
            int iFrom = 0;
            for (;;) {
                iDollar = sMsg.indexOf("^", iFrom);
                if (iDollar < 0) break;

                //--second instance of the token--//
                iEndDollar = sMsg.indexOf("^", iDollar + 1);
                // The search starts after the first caret, so the result is -1 or positive; this
                // test behaves as a check for "not found".
                if (iEndDollar <= 0) break;

                //--isolate the keyword and value--//
                sKey = sMsg.substring(iDollar + 1, iEndDollar);
                sbMsg.setLength(0);

                //--only take left side if there's something to take--//
                if (iDollar > 0) {
                    sbMsg.append(sMsg.substring(0, iDollar));
                }

                sbMsg.append(tokenLookup(sKey, params));
                iFrom = sbMsg.length();
                if (iEndDollar + 1 < sMsg.length()) {
                    sbMsg.append(sMsg.substring(iEndDollar + 1));
                }

                //--and keep going--//
                sMsg = sbMsg.toString();
            }
        }
        return(sMsg);
    }


    /** Attempt to perform a conversation. */
    public boolean doConversation(String sMsg)
    {
        //--all message are sent as post requests--//

        if (_user.length() == 0) {
            UserMsg.error(getName() + ": No specified user.");
            // Returning true tells the Worker the message is handled, so it is removed from the
            // queue and never retried.
            return(true);
        }

        //--no message to send--//
        if (sMsg.length() == 0) return(true);

        //--interpret target URL--//
        try {
            String sAuthEnc;
            URL url = null;
            URLConnection urlConn = null;
            DataOutputStream dos;
            BufferedReader br;
            String sStr;

            // HTTP Basic credentials: "user:password" encoded in Base64.
            sAuthEnc = kmi.tools.Misc.base64(_user + ":" + _password);
            url = new URL(_url);
            urlConn = url.openConnection();

            //--supply the user and password--//
            urlConn.setRequestProperty("Authorization", "Basic " + sAuthEnc);

            //--allow the request body to be written--//
            urlConn.setDoOutput(true);

            //--start writing content to the server--//
            dos = new DataOutputStream(urlConn.getOutputStream());
            // The body is "status=" followed by the raw message bytes, with no URL encoding.
            dos.writeBytes("status=");
            dos.flush();

            //--convert the message to UTF encoding--//
            //--get rid of length specifier, which we don't use for this application--//
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(baos);
            // writeUTF emits a 2-byte length and then modified UTF-8. For example, "Hi" gives 00
            // 02 48 69, and only 48 69 is written. Text that encodes to more than 65535 bytes
            // throws here, which counts as a failed attempt.
            dos2.writeUTF(sMsg);
            byte[] baMsg = baos.toByteArray();
            dos.write(baMsg, 2, baMsg.length - 2);
            dos.close();

            //--read in the response--//
            br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            boolean bId = false;
            boolean bText = false;
            boolean bCreated = false;
            boolean bSource = false;
            boolean bUser = false;
            // Success is judged only by the reply containing all five tags: id, text, created_at,
            // source and user. Each can appear on any line. If any one is missing, the attempt is
            // treated as failed and retried.
            while ((sStr = br.readLine()) != null) {
                //--watch the keywords--//
                if (sStr.indexOf("<id>") >= 0) {
                    bId = true;
                }
                if (sStr.indexOf("<text>") >= 0) {
                    bText = true;
                }
                if (sStr.indexOf("<created_at>") >= 0) {
                    bCreated = true;
                }
                if (sStr.indexOf("<source>") >= 0) {
                    bSource = true;
                }
                if (sStr.indexOf("<user>") >= 0) {
                    bUser = true;
                }

                if (isDebugMask(1)) UserMsg.debug(sStr);
            }

            //--determine if the message was successfully sent--//
            if (bId && bText && bCreated && bSource && bUser) {
                if (isDebugMask(1)) {
                    UserMsg.debug("TwitterMsgSender sent " + sMsg);
                }
                return(true);
            }
            if (isDebugMask(1)) {
                UserMsg.debug("TwitterMsgSender failed to send "
                    + sMsg);
            }
            br.close();
            return(false);
        }
        catch (Exception e) {
            // Any failure here, such as a bad URL, an I/O error or an HTTP error status, returns
            // false, and the Worker retries the message.
            UserMsg.error(getName() + ": " + e.toString());
        }
        return(false);
    }


    /** Lookup a substitution value, using a fixed order of objects. */
    private String tokenLookup(String sToken, Parameters params)
    {
        String sValue = "";

        //--lookup order: runtime params, event notification params,
        //--config, not available--//
        sValue = RuntimeParams.getParams().getValue(sToken, "");
        if (sValue.length() == 0) {
            sValue = params.getValue(sToken, "");
        }
        if (sValue.length() == 0) {
            sValue = getConfig().getValue(sToken, "N/A");
        }

        // SerialNumber is the one token with its own fallback value.
        if (sToken.equals("SerialNumber") && sValue.equals("N/A")) {
            //--placeholder for a missing serial number--//
            sValue = "0000";
        }
        return(sValue);
    }


    /**
     * Action to take if the communications session is
     * suddenly unavailable.
     *
     * Override this method to implement other behavior.
     *
     * @return true to keep the message in the queue for later
     * attempts, false to remove it.
     */
    public boolean onSessionUnavailable()
    {
        //--keep the message and continue trying--//
        return(true);
    }


    /** Action to take when we're giving up on the message. */
    public void onGivingUp(String sEncodedMsg)
    {
        // The default only logs. sEncodedMsg is the text that was just removed from the queue.
        UserMsg.error(getName() + ": Retries exhausted, giving up on conversation.");
    }


    //--internal class to wrap things up--//
    private static class Worker extends Thread {
        /**
         * Each Worker belongs to one TwitterMsgSender and reaches its queue, settings and hooks
         * through this owner.
         */
        private final TwitterMsgSender owner;


        /** Constructor. */
        public Worker(TwitterMsgSender owner)
        {
            this.owner = owner;
            start();
        }


        /** Within-thread code. */
        public void run()
        {
            mainLoop();
        }


        /** Wake the worker and get to work. */
        public void wakeup()
        {
            synchronized(owner._wakeupSync) {
                owner._wakeupSync.notify();
            }
        }


        /** Ask to start a Twitter session for ourselves. */
        private synchronized boolean beginTwitterSession()
        {
            // _twitterSocketInUse is static, so it is shared by every TwitterMsgSender in the
            // process. Only one of them may be in a conversation at a time.
            if (_twitterSocketInUse) return(false);
            _twitterSocketInUse = true;
            return(true);
        }


        /** Need to call this when the Twitter session is over. */
        private synchronized void endTwitterSession()
        {
            _twitterSocketInUse = false;
        }


        /** Keep checking for and sending of messages. */
        private void mainLoop()
        {
            //--initial delay before sending the startup message--//
            kmi.tools.Misc.sleep(60000);

            //--send a startup message--//
            Parameters params = new Parameters();
            params.setValue("Argc", "2");
            params.setValue("Argv0", "NOTIFY");
            params.setValue("Argv1", "Startup");
            // Added directly without calling wakeup(). The loop below checks the queue size before
            // it waits, so the message is still seen. An empty startup text is later removed by
            // doConversation.
            owner._inputQueue.addElement(owner.doMsgFormat(params));

            //--this controls message retries--//
            int iRetries;
            int iDelay;
            while (!owner.isQuit()) {
                //--and sleep until there's work to do--//
                while (!owner.isQuit() && owner._inputQueue.size() < 1) {
                    waitForWakeup();
                }

                //--reset retry controls--//
                iRetries = owner._retryCount;
                iDelay = owner._retryDelayMS;

                //--attempt to communicate until sent or aborted--//
                while (!owner.isQuit() && !attemptConversation()) {
                    // Giving up removes the head message so the next one can be tried.
                    if (--iRetries < 0) {
                        String sRemoved = (String)owner._inputQueue.elementAt(0);
                        owner._inputQueue.removeElementAt(0);

                        //--invoke the giving up method--//
                        owner.onGivingUp(sRemoved);
                        break;
                    }

                    //--wait before retrying--//
                    kmi.tools.Misc.sleep(iDelay);

                    //--lengthen the interval for the next try--//
                    //--keep doubling until a sensible maximum--//
                    iDelay *= 2;
                    // With the defaults, the waits are 10, 20, 40 ... 5120 s across the 10
                    // retries. The reset to 10 s would only take effect after 10,240 s.
                    if (iDelay > owner._maxDelayMS) iDelay = owner._retryDelayMS;
                }
            }
        }


        /** Try to send a message to the receiver. */
        private boolean attemptConversation()
        {
            // Polls every 10 s until the shared session flag is free.
            while (!owner.isQuit() && !beginTwitterSession()) {
                //--ask for level of diligence--//
                if (!owner.onSessionUnavailable()) {
                    //--discard this message and report it as handled--//
                    owner._inputQueue.removeElementAt(0);
                    // Reporting true here stops the retry loop; the message was already discarded.
                    return(true);
                }

                //--wait for the session to become free--//
                kmi.tools.Misc.sleep(10000);
            }

            //--pull off the first message--//
            if (owner.isQuit()) return(false);
            String sMsg = (String)owner._inputQueue.elementAt(0);

            //--interact with the server--//
            boolean bRet = owner.doConversation(sMsg);

            //--give the other pending thing a chance to use the socket--//
            kmi.tools.Misc.sleep(1000);
            // The session flag stays held for one more second after each conversation before it is
            // released.
            endTwitterSession();

            //--if successfully conversed, remove the message from the queue--//
            if (bRet) owner._inputQueue.removeElementAt(0);
            return(bRet);
        }


        /** Wait for work to submit. */
        private void waitForWakeup()
        {
            try {
                synchronized(owner._wakeupSync) {
                    // Waits with no timeout, so only wakeup() or a spurious wake returns. The
                    // caller rechecks the queue and isQuit on every return.
                    owner._wakeupSync.wait();
                }
            }
            catch (Exception e) {
                UserMsg.error(e);
            }
        }
    }

    public String getCategory() {
        return("Telemetry");
    }

}
