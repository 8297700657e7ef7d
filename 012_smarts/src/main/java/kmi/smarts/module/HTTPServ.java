/*
 * Serves a small read-only HTTP status site for the station. onCreate reads the hardware and
 * module config and binds a server socket, and onInit then starts one RxWorker accept thread, so
 * onCreate must run first. RxWorker screens each client and hands the connection to its own
 * TxWorker. TxWorker reads one request and answers a GET with the runtime log, the error log or a
 * generated home page, then disconnects. The workers share this module's fields and its lock, and
 * onQuit closes the socket to end the accept loop.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class HTTPServ extends SMARTSModule
{
    // Module members:
    private RxWorker _rxWorker = null;
    /**
     * Bound in onCreate. RxWorker accepts from it through SimpleSocket, and onQuit closes it.
     */
    private ServerSocket _serverSocket = null;
    /**
     * Read once from the hardware config, defaulting to "Unk". It is shown in the home page title
     * and heading.
     */
    private String _smartsId = null;
    /**
     * When this is null the Contact link is left off the home page.
     */
    private String _contactLink = null;
    /**
     * Set at creation from Misc.getMyOutsideIPAddress. Each home page request then overwrites it,
     * under the server lock, with the address picked for that client, and every home page link is
     * built from it.
     */
    private String _localHost = null;
    private boolean _enableFTPLink = false;
    private boolean _enableLogLinks = false;
    private boolean _enableOSTelnetLink = false;
    /**
     * A value of 0 or below leaves the Console link off.
     */
    private int _smartsConsolePort = 0;
    /**
     * Incremented only by getHomePage, so log page requests are not counted.
     */
    private int _hits = 0;
    /**
     * Read only in onCreate and not in rereadDynamicParameters, so a port change takes effect only
     * when the module is created again.
     */
    private int _tcpPort = 0;

    // ------------------------------------------
    // Constructor and SMARTSModule interface
    // ------------------------------------------
    protected void onCreate() throws SMARTSException
    {
        // Set this module to be ready for shut down immediately
        setReadyForShutdown();

        _smartsId = getHardwareConfig().getValue("SMARTSId", "Unk");   
        // Defaults to the standard HTTP port 80.
        _tcpPort = getConfig().getInt("TCPPort", 80);
        // Read configuration parameters
        rereadDynamicParameters();

        // A failed address lookup or bind, such as a port already in use, is rethrown as a
        // SMARTSException carrying only the message, and module creation fails.
        try {
            _localHost = Misc.getMyOutsideIPAddress(null);
            // Queues up to 10 pending connections while RxWorker is between accepts.
            _serverSocket = new ServerSocket(_tcpPort, 10);       
        }catch(Exception e) {
            throw new SMARTSException(e.getMessage());
        }
    }

    protected void onInit()
    {
        // Prevents a second call from starting a second accept thread on the same socket.
        if(_rxWorker == null) {
            _rxWorker = new RxWorker(this, getName());
            _rxWorker.start();
        }
    }

    /**
     * The module takes no data from other modules, so any arrival is only logged as an error.
     */
    protected final void onArrival(String srcName, SMARTSData data)
    {
        UserMsg.error(getName() + " Unexpected call to onArrival()");
    }

    /** Closing the server socket ends the accept thread's wait, and frees the port. */
    protected void onQuit()
    {
        try {
            _serverSocket.close();
        }catch(IOException e) {
        }
    }

    public String getCategory()
    {
        return "Base";
    }

    /**
     * Called from onCreate and by RxWorker before each accepted connection is handled when
     * isConfigChanged is true. A config edit therefore shows up on the next request.
     */
    protected void rereadDynamicParameters()
    {
        // Defaults are FTP and log links on and the OS telnet link off.
        _enableFTPLink = getConfig().getBoolean("EnableFTPLink", true);
        _enableLogLinks = getConfig().getBoolean("EnableLogLinks", true);
        _enableOSTelnetLink = getConfig().getBoolean("EnableOSTelnetLink", false);
        _smartsConsolePort = getConfig().getInt("SMARTSConsolePort", 
            0);
        _contactLink = getConfig().getValue("ContactLink");
    }
       

    // -------------------------
    // HTTP interface
    // -------------------------
    private void txHTMLPage(DataConnection dataCon, String htmlPage)
    {
        // Date formatting
        DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); // HTTP 1.1 specifies GMT
        // Create header
        String lastModifiedDate = sdf.format(new Date(System.currentTimeMillis() - 60000L));
        // Date is the current time and Last-Modified is one minute earlier, so each page looks
        // newly changed.
        String currentDate = sdf.format(new Date());
        // Content-Length must count bytes, not characters. The page is encoded once here, with the
        // platform default charset, and the same bytes are measured and sent.
        byte[] pageBuf = htmlPage.getBytes();
        // The status is always 200. The blank line after Content-Type ends the header block before
        // the body.
        String headerStr = "HTTP/1.1 200 OK\r\nServer: Example ROCK HTTPServ\r\nAllow: GET\r\n" + 
            "Date: " + currentDate + "\r\nLast-Modified: " + lastModifiedDate + "\r\nContent-Length: " +
            pageBuf.length + 
            "\r\nContent-Type: text/html\r\n\r\n";
        // Send it
        try {
            // Header, body and flush go out in that order on one stream, and the flush comes
            // before the caller's disconnect.
            dataCon.getOutputStream().write(headerStr.getBytes());
            // Send the body:
            dataCon.getOutputStream().write(pageBuf);
            // Flush output (dataCon.disconnect() may be called soon):
            dataCon.getOutputStream().flush();
            // Just in case:
            Misc.sleep(500);
        }catch(IOException e) {
            // A write failure is only logged; TxWorker still disconnects in its finally block.
            UserMsg.error(getName() + " "+ e.getMessage());
        }
    }

    /**
     * Wraps a text file's contents in a PRE block under a heading with the given title. Because it
     * is synchronized on the server, it never runs at the same time as getHomePage or another log
     * page build. If the file is missing, the page still has the title and an empty PRE block.
     */
    private synchronized String getPageFromFile(File file,  String pageTitle)
    {
        StringBuffer pageBuilder = new StringBuffer("<HTML>\r\n<HEAD>\r\n" +
            "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" +
            "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n" +
            "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n" +
            "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n" + 
            "<TITLE>");
        pageBuilder.append(pageTitle);
        pageBuilder.append("</TITLE>\r\n</HEAD>\r\n<BODY><H2 align=\"center\">");
        pageBuilder.append(pageTitle);
        pageBuilder.append("</H2>\r\n<PRE>\r\n");
        String endBody = "</PRE>\r\n</BODY>\r\n</HTML>\r\n";
        FileInputStream fileIn = null;
        int numOfBytes;
        int totalBytes = 0;
        byte[] buf = new byte[512];
        try {
            if(file.exists()) {
                fileIn = new FileInputStream(file);
                // Reads in 512-byte chunks until read returns -1 at end of file. Each chunk is
                // decoded with the default charset and appended.
                do {
                    // Read data from a file
                    numOfBytes = fileIn.read(buf);
                    // If no error and got something to transfer
                    if(numOfBytes > 0) {                     
                        if(numOfBytes > 0) {
                            pageBuilder.append(new String(buf, 0, numOfBytes));
                        }
                    }  
                }while(numOfBytes != -1);                      
            }
            pageBuilder.append(endBody);
        }catch(IOException e) {
               UserMsg.error(getName() + " "+ e.getMessage());
        }finally {
            // The stream is closed whether or not reading failed, and a close error is ignored.
            if(fileIn != null) {
                try {
                    fileIn.close();
                }catch(Exception e){}
                fileIn = null;
            }
        }  
        return pageBuilder.toString();
    }

    /**
     * Builds the status page that is served for every GET other than the log paths. It is also
     * called inside synchronized(server) in TxWorker, so the host set just before it stays in
     * place while the links are built. The page asks the browser to refresh every 60 seconds.
     */
    private synchronized String getHomePage()
    {
        _hits++;
        StringBuffer pageBuilder = new StringBuffer("<HTML>\r\n<HEAD>\r\n" +
            "<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n" +
            "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n" +
            "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n" +
            "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n" + 
            "<META http-equiv=\"Refresh\" content=\"60\">\r\n" +
            "<TITLE>");
        pageBuilder.append("Station " + _smartsId);
        pageBuilder.append("</TITLE>\r\n</HEAD>\r\n");
        pageBuilder.append("<BODY bgcolor=\"#E0E0E0\">\r\n");
        pageBuilder.append("<H2 align=\"center\"><font color=blue>Welcome To Station </font><font color=red>" + _smartsId + 
            "</font></H2>\r\n");
        // Server local time in Date.toString form.
        pageBuilder.append("<P align=\"center\"> It's " + new Date().toString() + "</P>\r\n");
        // Add links if any
        if(_enableFTPLink || _smartsConsolePort > 0 || _enableFTPLink || _enableLogLinks || _enableOSTelnetLink ||
           _contactLink != null) {
            // Links are added in a fixed order: logs, FTP, console, OS telnet, contact. Each one
            // except contact points at _localHost.
            StringBuffer buf = new StringBuffer("<P align=\"center\">");
            if(_enableLogLinks) {        
                // These paths match the substrings TxWorker looks for when choosing a log page.
                buf.append("<A HREF=\"http://" + _localHost + "/rtlog\">Runtime-Log</A>&nbsp;&nbsp;");
                buf.append("<A HREF=\"http://" + _localHost + "/errlog\">Error-Log</A>&nbsp;&nbsp;");
            }
            if(_enableFTPLink) {
                buf.append("<A HREF=\"ftp://" + _localHost + "/\">File-Transfer</A>&nbsp;&nbsp;");
            }
            if(_smartsConsolePort > 0) {
                buf.append("<A HREF=\"telnet://" + _localHost + ":" + _smartsConsolePort + "/\">Console</A>&nbsp;&nbsp;");
            }
            if(_enableOSTelnetLink) {
                buf.append("<A HREF=\"telnet://" + _localHost + "/\">Telnet</A>&nbsp;&nbsp;");
            }
            if(_contactLink != null) {
                buf.append("<A HREF=\"http://" + _contactLink + "\">Contact</A>");
            }
            buf.append("</P>\r\n");
            pageBuilder.append(buf.toString());
        }
        pageBuilder.append("<HR>");
        // Info on the system.
        pageBuilder.append("\r\n<H3 align=\"left\"><font color=blue>System Info</font></H3>\r\n");
        pageBuilder.append("<P>\r\n");
        pageBuilder.append("System started on: " + new Date(RuntimeParams.getSystemStartTime()).toString() + "<BR>\r\n");  
        pageBuilder.append("Number of channels: " + getLiveChannels() + "<BR>\r\n");
        pageBuilder.append("Events count: " + 
            getPersistentConfig().getValue("EventCount", "0") + "<BR>\r\n");
        pageBuilder.append("Last trigger data time: " + 
            RuntimeParams.getParams().getValue("LastTriggerTime", "N/A") + "<BR>\r\n");
        pageBuilder.append("Last event RTC: " + 
            RuntimeParams.getParams().getValue("LastEventRTC", "N/A") + "<BR>\r\n");
        // Free heap in KiB by integer division; for example, 5000000 bytes free shows as 4882K.
        pageBuilder.append("Available RAM: " + (Runtime.getRuntime().freeMemory() / 1024) + "K<BR>");
        pageBuilder.append("Software version: ");
        pageBuilder.append(SMARTSVersion.getSWVersionStr());
        pageBuilder.append("<BR>\r\n");     
        // Firmware versions:
        String fwVers = RuntimeParams.getParams().getValue("FirmwareVersions", "");
        // FirmwareVersions is a "~"-separated list, and each entry gets its own line. The empty
        // default gives zero tokens and no lines.
        StringTokenizer st = new StringTokenizer(fwVers, "~");
        int ntoks = st.countTokens();
        for(int n = 0; n < ntoks; n++) {
            pageBuilder.append(st.nextToken());
            pageBuilder.append("<BR>\r\n");
        }
        pageBuilder.append("Hardware version: ");
        pageBuilder.append(SMARTSVersion.getHWVersionStr());
        pageBuilder.append("\r\n</P>\r\n");
        // Data Flow info
        pageBuilder.append("<HR>\r\n");
        // All data flow figures come from DataIntegrator.* runtime parameters and show "N/A" when
        // absent.
        Parameters p = RuntimeParams.getParams();
        pageBuilder.append("<H3 align=\"left\"><font color=blue>Data Flow Stats</font></H3>\r\n<P>\r\n");
        pageBuilder.append("Packet arrivals: " + 
            p.getValue("DataIntegrator.NArrivals", "N/A"));
        pageBuilder.append("<BR>\r\n");
        pageBuilder.append("Incomplete groups: " + 
            p.getValue("DataIntegrator.NIncompleteGroups", "N/A"));
        pageBuilder.append("<BR>\r\n");
        pageBuilder.append("Missing groups: " + 
            p.getValue("DataIntegrator.NMissingGroups", "N/A"));
        pageBuilder.append("<BR>\r\n");
        // Last data gap
        long dataGapRTC = Misc.atol(p.getValue("DataIntegrator.RTCLastDataGap", "-1"));
        String gapStr = "None";
        if(dataGapRTC == -1) {
            gapStr = "N/A";
        }else if(dataGapRTC != 0) {
            gapStr = new Date(dataGapRTC).toString();
        }
        pageBuilder.append("Last data gap: " + gapStr);
        pageBuilder.append("<BR>\r\n");
        pageBuilder.append("Last gap Ch Id: " + 
            p.getValue("DataIntegrator.LastDataGapCh", "N/A"));
        pageBuilder.append("<BR>\r\n");
        pageBuilder.append("Groups queued: " + 
            p.getValue("DataIntegrator.NGroupsQueued", "N/A"));
        pageBuilder.append("\r\n</P>\r\n");
   
        // Copyrights
        pageBuilder.append("<HR>\r\n");
        // Includes this request, because _hits was incremented at the top of the method.
        pageBuilder.append("<P align=\"center\">Page hit count: " + _hits + "</P>\r\n");
        pageBuilder.append("<P align=\"center\">Copyright (C) <A HREF=\"http://www.vendor.example/\">Example Corp</A>, 2000-2013.  All Rights Reserved.</P>\r\n");
        pageBuilder.append("</BODY>\r\n</HTML>\r\n");
        return pageBuilder.toString();
    }
    // ------------------------------------------
    // Private worker classes
    // ------------------------------------------
    private static class RxWorker extends Thread
    {
        /**
         * Gives access to the outer module's state, socket and private methods.
         */
        private final HTTPServ server;

        public RxWorker(HTTPServ p, String threadName) 
        {
            super(threadName);
            server = p;
        }
  
        /**
         * Accept loop. While the module is disabled it polls once a second without accepting. It
         * ends once the server quits: when disabled at the next poll, else when waitForConnection
         * returns null.
         */
        public void run()
        {
            DataConnection dataCon = null;
            String clientIPAddress;
            // Loop until module shut down
            for(;;) {
                // Module disabled - sleep 
                if(server.isEnabled() != true) {
                    // Module is disabled 
                    if(server.isQuit() == true) {
                        // Quit is checked here only while the module is disabled. When it is
                        // enabled, waitForConnection returning null ends the loop.
                        break;
                    }
                    Misc.sleep(1000);
                    continue;
                }
                // Wait for connection
                dataCon = waitForConnection();  
                if(dataCon == null) {
                    break;
                }
                // Settings are reread per connection, before the request is served.
                if(server.isConfigChanged()) {
                    server.rereadDynamicParameters();               
                }
                // Get client address 
                StringTokenizer st = new StringTokenizer(((SimpleSocket)dataCon).getRemoteAddressString());
                if(st.hasMoreTokens() == false) {
                     clientIPAddress = "";
                }else {
                     clientIPAddress = st.nextToken();
                }
                // Localhost is not allowed
                if(clientIPAddress.equals("127.0.0.1")) {
                    if(server.isDebugMask(1)) {
                        UserMsg.debug(getName() + " Rejected HTTP request from: " + clientIPAddress);
                    }
                    // Terminate this user:
                    dataCon.disconnect();
                    dataCon = null;
                    continue;
                }
                // Cannot do HTTP server without local address
                String localHost = Misc.determineIPAddresstoUse(clientIPAddress); 
                if(localHost == null) {
                    if(server.isDebugMask(1)) {
                        UserMsg.debug(getName() + " Rejected HTTP request from: " + clientIPAddress);
                    }
                    // Terminate this user:
                    dataCon.disconnect();
                    dataCon = null;
                    continue;
                }
                // We are now up and running - start new thread for active connection:
                TxWorker txWorker = new TxWorker(server, getName(), dataCon, localHost);
                txWorker.start();
                // Give the new connection a moment before accepting the next one:
                Misc.sleep(100);
                dataCon = null;
            }         
        }

        /**
         * Blocks until a client connects. Accept errors are logged and retried after one second.
         * Returns null only when quit is seen before a connect or right after one; onQuit closes
         * the server socket, which ends a waiting accept.
         */
        private DataConnection waitForConnection()
        {
            DataConnection dataCon = null;
        
            while(server.isQuit() != true) {
            
                try {
                    // Must get a socket - so loop here if error
                    dataCon = new SimpleSocket(server._serverSocket);
                    dataCon.connect();
                
                    // A client accepted while the module is shutting down is closed at once, and
                    // null is returned.
                    if(server.isQuit() == true) {
                        // Server is terminated
                        dataCon.disconnect();
                        dataCon = null;
                    }
                    break;
                
                }catch(Exception e) {
                    // A half-made connection from a failed attempt is discarded before the retry.
                    if(dataCon != null) {
                        dataCon.disconnect();
                        dataCon = null;
                    }
                    // After quit, the closed socket makes the accept fail; that failure is
                    // expected, so it is neither logged nor retried.
                    if(server.isQuit() != true) {
                        UserMsg.error(getName() + " (Rx) " + e.getMessage());
                        Misc.sleep(1000);
                    }
                }
            }
            return dataCon;
        }
    }

    private static class TxWorker extends Thread
    {
        /**
         * Owned by this thread from construction and disconnected at the end of run.
         */
        private DataConnection _dataCon = null;
        private final HTTPServ server;
        /**
         * The address RxWorker picked for this client, copied into the server before the home page
         * is built.
         */
        private final String _localHost;

        public TxWorker(HTTPServ p, String threadName, DataConnection dataCon, String localHost)
        {
            super(threadName);
            server = p;
            _dataCon = dataCon;
            _localHost = localHost;
        }

        public void run()
        {
            UserMsg.log(getName() + " HTTP request from: " + _dataCon.toString());
            // The request is taken from a single read of at most 256 bytes.
            byte[] rxBuf = new byte[256];
            String request;
            String pageToSend;
            try {
                // Only HTTP GET requests are served
                if(_dataCon.getInputStream().read(rxBuf) != -1) {
                    // The first three bytes are compared with "GET" ignoring case. Anything else
                    // is logged as a warning and closed without a response.
                    request = new String(rxBuf, 0, 3);
                    if(request.equalsIgnoreCase("GET")) {
                        // Get log or error file name
                        request = new String(rxBuf, 0, 16);
                        File file = null;
                        // Process request
                        if(request.indexOf("/rtlog") != -1) {
                            // A relative name, resolved against the process working directory.
                            file = new File("SMARTSLog.txt");
                            pageToSend = server.getPageFromFile(file, "Runtime Log");
                        }else if(request.indexOf("/errlog") != -1) {
                            file = new File("SMARTSError.txt");
                            pageToSend = server.getPageFromFile(file, "Error Log");
                        }else {
                            // Send homepage if anything else is requested
                            synchronized(server) {
                                server._localHost = _localHost;
                                pageToSend = server.getHomePage();
                            }
                        }
                        // Every GET gets a 200 response, whatever path it asked for.
                        server.txHTMLPage(_dataCon, pageToSend);                  
                    }else {
                        UserMsg.warning(getName() + " Unknown HTTP request: " + request);
                    }
                }
            }catch(IOException e) {
                UserMsg.error(getName() + " (Tx) " + e.getMessage());
            }finally {
                // Runs on every path, including an unknown request or a read failure.
                _dataCon.disconnect();              
            }
        }
    }
}
