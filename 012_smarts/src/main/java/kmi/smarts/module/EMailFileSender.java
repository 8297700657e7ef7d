package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DiskStringQueue;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.SMTPEMailer;
import kmi.tools.UserMsg;

public class EMailFileSender extends SMARTSModule
{
    protected void onCreate()
	throws SMARTSException
    {
	// Spawn an SMTP thread to do the actual work...
	_worker = new SMTPWorker(this);
	_worker.setName(getName());
	_worker.start();
    }
    
    protected void onInit()
    {
	// Make sure we get good values for retries and initial retry delay.
	_nRetries = getConfig().getInt("RetryCount", 10);
	_initialRetryDelaySec = getConfig().getInt("RetryDelaySec", 10);
	_maxRetryDelaySec = getConfig().getInt("MaxDelaySec", 4 * 3600);

	// Create a queue for messages that need to be mailed
	_queue = new DiskStringQueue(getName() + "Queue.dat");

	_uuEncoded = getName() + "Encoded.dat";
	
	String fileExten = getConfig().getValue("FileExtensions", "");
	StringTokenizer fileTok = new StringTokenizer(fileExten, ";");
	int nFileTok = fileTok.countTokens();
				    
	// With no FileExtensions configured, "*" makes every file match.
	if (nFileTok < 1) {
	    _fileExtensions = new String[1];
	    _fileExtensions[0] = "*";
	}
	else {
	    _fileExtensions = new String[nFileTok];
	    for (int i = 0; i < nFileTok; i++)
		_fileExtensions[i] = fileTok.nextToken().toLowerCase();
	}
		
	// "SMARTSId" comes from this module's config, otherwise from the
	// runtime parameters.
	Parameters rootConfig  = RuntimeParams.getParams();
	_smartsID = getConfig().getValue("SMARTSId", "");
	if (_smartsID.length() == 0) {
	    _smartsID = rootConfig.getValue("SMARTSId", "");
	    if (_smartsID.length() == 0)
		_smartsID = "KMI";
	}

	// Get all the e-mail parameters from the INI file.
	_hostName = getConfig().getValue("MailHost", "");
	_clientName = getConfig().getValue("MailClient", "");
	_fromUser = getConfig().getValue("FromUser", "");
	_toUser = getConfig().getValue("ToUser", "");
	_subject = getConfig().getValue("Subject", "File from RockHound");
	_message = getConfig().getValue("Message", "");
	_authentication = getConfig().getValue("Password");
	_smtpPort = getConfig().getInt("Port", 25);

	if (_fromUser.length() == 0) {
	    _fromUser = getHardwareConfig().getValue("SMARTSId", "Unk");
	    String domain = getHardwareConfig().getValue("Domain", "");
	    if (domain.length() != 0)
		_fromUser += "@" + domain;
	}

	boolean useKMIRelay = getConfig().getBoolean("UseKMIRelay", false);
	// The relay setting overrides host, sender, port and authentication read above.
	if (useKMIRelay){
	    _hostName = "relay.example";
	    _fromUser = "noreply@relay.example";
	    _smtpPort = 9925;
	    _authentication = "USER:PASSWORD";
	}
		
	// This is always true off Windows.
	boolean registrationHack = SMARTSModule.getPersistentConfig().getBoolean("RegistrationHack", false) || !Misc.isWindows();
	
	String MACAddress = "[" + JSupport.getMACAddr(registrationHack).toLowerCase() + "]";
	String senderInfo = MACAddress + " " + getHardwareConfig().getValue("SMARTSId", "Unk");
		
	_mailer = new SMTPEMailer(_hostName, _clientName,
				  _fromUser, senderInfo, _smtpPort);
		
	// Authentication is only set up when a password is configured or the relay is used.
	if (_authentication != null) {
	    _mailer.SMTPAuthentication(_authentication);
	}

    }

    public boolean isAgreeableToShutdown() {
	// Only sets the stop flag and always agrees. Shutdown then waits on isReadyForShutdown.
	_worker.stopSending();
	return true;
    }

    public boolean isReadyForShutdown() {
	return _worker.isSendingIdle();
    }

    /**
     * This module takes work only through NEWFILE broadcasts.
     */
    protected final void onArrival(String source, SMARTSData data)
    {
	UserMsg.error(getName()+" Unexpected call to onArrival()");
    }

	private boolean isMatchingExt(String filePath, String[] exts) {
		
		String extTest = filePath.toLowerCase();
		int len = exts.length;
		
		for (int i = 0; i < len; i++) {
			
			if(exts[i].equals("*"))
				return true;			
			// The pattern is "*." plus the lowercased extension, matched against the lowercased
			// path, so "Data.CSV" matches "csv".
			if (wildcardMatch("*." + exts[i], extTest)) {
				return true;
			}
		}

		return false;
	}
	
	// Matches a string against a pattern with '*' and '?' wildcards.
	private boolean wildcardMatch(String pattern, String matchString){
		
		if (pattern == null)
			return true;
		
		// Both strings get a trailing NUL so a match must consume the whole input and end exactly
		// at the pattern's end; nState[zLen] is true only then.
		String zMatchString = matchString + (char)0;
		String zPattern = pattern + (char)0;
		int zLen = zPattern.length();
		boolean state[] = new boolean[zLen+1];
		boolean nState[] = new boolean[zLen+1];
		
		state[0] = true;
		
		for (int i = 0; i < zMatchString.length(); i++) {
			
			char ch = zMatchString.charAt(i);
			nState = new boolean[zLen+1];
			
			// state[j] means the characters read so far can leave the pattern at position j. A '*'
			// sets state[j+1] before the loop reaches j+1, so ascending j lets the star match zero
			// characters; it also keeps j and advances to j+1 on the current character.
			for(int j = 0; j<zLen; j++) {
				char pch = zPattern.charAt(j);
				if (state[j] && pch =='*') 
					state[j+1] = true;
				if (state[j] && pch==ch) 
					nState[j+1] = true;
				if (state[j] && pch =='?') 
					nState[j+1] = true;
				if (state[j] && pch=='*')
					nState[j] = true;
				if (state[j] && pch =='*') 
					nState[j+1] = true;
			}

			state = nState;
		}

		return nState[zLen];
	}

    /**
     * Queue the file received as broadcast and parameterized with
     * "Argv0" = "NEWFILE", "Argv1" = file.
     */
    protected void onBroadcast(Parameters args)
    {
	String command = args.getValue("Argv0", "none");
	if (command.equalsIgnoreCase("NEWFILE")) {
	    String fileName = args.getValue("Argv1");
	    if (fileName == null || !isMatchingExt(fileName, _fileExtensions))
		return;
	    if (isDebugMask(1))
		UserMsg.debug("SMTPSender queueing "+fileName);
	    
	    String encodedFilePath = null;
	    
	    // Re-read on every broadcast because _message is overwritten below with the file contents
	    // and substituted values.
	    _message = getConfig().getValue("Message", "");
	    
	    if (_message.length() > 0) {
	    	
	    	// A message starting with '@' names a file holding the text.
	    	if (_message.startsWith("@")) {
	    		
	    		try{
	    			
	    			BufferedReader br = new BufferedReader(new FileReader(_message.substring(1)));
	    			String msg = "";
	    			String nextLine;
	    			try {
	    			
	    			while (true){
	    				
	    				nextLine = br.readLine();
	    				
	    				if (nextLine == null)
	    					break;
	    				
	    				msg += nextLine;
	    				msg += Misc.EOL;
	    			}
	    			} finally {
	    				br.close();
	    			}
	    			
	    			_message = msg;
	    		}
	    		catch (IOException ioe)
	    		{
	    			// On a read failure the message becomes the "@" reference followed by " -
	    			// unreadable".
	    			_message += " - unreadable";
	    		}
	    	}
	    	
	    	// Replace each token delimited by '^' in the message with
	    	// its configured value.
	    	
			StringBuffer wrkBuf = new StringBuffer(_message.length() + 100);
			// Each pass replaces the next ^key^ pair and goes on after the value. For example,
			// "Unit ^SerialNumber^" becomes "Unit 0000" when no source defines SerialNumber. An
			// unpaired '^' stops the loop and stays in the text.
			int lead = 0, lag = 0, from = 0;
			
			// While there is still an opening token...
			while ((lead = _message.indexOf("^", from)) >= 0) {
			    
				// If there is no ending token, bail.
			    lag = _message.indexOf("^", lead + 1);
			    if (lag <= 0)
			    	break;
			    
			    // Get the token out of the middle.
			    String token = _message.substring(lead + 1, lag);
			    
			    wrkBuf.setLength(0);
			    
			    // Get all the stuff before the token and add it to the buffer.
			    if (lead > 0)
			    	wrkBuf.append(_message.substring(0, lead));
			    
			    // Replace the token and add it to the buffer.
			    wrkBuf.append(tokenLookup(token));
			    from = wrkBuf.length();
			    
			    // Get all the stuff after the token and add it to the buffer.
			    if (lag + 1 < _message.length())
			    	wrkBuf.append(_message.substring(lag + 1));
			    
			    _message = wrkBuf.toString();
			}
			
			// Line breaks become '^' so the message can be queued
			// on one line together with the file name.
			encodedFilePath = strReplace(_message + Misc.EOL, Misc.EOL, "^");
	    }
	    
	    if (encodedFilePath == null){
	    	_queue.put(fileName);
	    }
	    else {
	    	_queue.put(fileName + "^" + encodedFilePath);
	    }
	    
	    // ping the worker bees to make sure they have something to
	    // work on.
	    _worker.wakeup();
	}
    }
    
    String strReplace(String src, String s1, String s2) {
    	
    	int lead = 0, step = s1.length();
    	
    	// Rescans from the start after each replacement, so s2 must not contain s1 and s1 must not
    	// be empty, or this never ends.
    	while(lead>=0) {
    		lead = src.indexOf(s1);
    		//if base string contains s1, replace it
    		if(lead>=0)
    			src = src.substring(0, lead) + s2 + src.substring(lead + step);
    	}
    	return src;
	}

    public String getCategory() {
	return "Telemetry";
    }
    
    // UU-encodes the file into uuFile, preceded by the given text.
    // Returns "" if the file is missing and null on other I/O errors.
    String encode(String filePath, String stuff, String uuFile) {
	BufferedInputStream bis = null;
	BufferedWriter uuEnc = null;
	try {
	    int buffIx = 0;
	    int ch = 0;
	    int nLine = 0;
	    int[] bytes = new int[3];
	    bis
		= new BufferedInputStream(new FileInputStream(filePath));
	    StringBuffer linBuff = new StringBuffer(80);

	    // Strip the directory from the file name.
	    String fileName = FileUtil.fixPath(filePath);
	    for (int i; (i = fileName.indexOf(File.separatorChar)) >= 0; )
		fileName = fileName.substring(i + 1);
		
	    // Write the UUE beginning.
	    uuEnc = new BufferedWriter(new FileWriter(uuFile));
	    uuEnc.write(stuff+"begin 666 " + fileName + Misc.EOL);

	    // convert a byte stream into printable characters
	    for ( ; ; ) {
		
		for (buffIx = 0; buffIx < 3; buffIx++)
		    bytes[buffIx] = 0;
		
		// A short final group is zero-padded, but nLine counts only real bytes. After end of input
		// ch stays -1, so no further reads happen.
		for (buffIx = 0; ch >= 0 && buffIx < 3; ) {
		    ch = bis.read();
		    if (ch == -1)
			break;
		    bytes[buffIx++] = ch;
		    nLine++;
		}
		
		// Each group of three bytes becomes four 6-bit values offset by 32; this one takes the top
		// six bits of the first byte.
		linBuff.append((char)( ((bytes[0] >> 2) & 0x3F) +32));
		// Low two bits of the first byte and high four bits of the second.
		linBuff.append((char)( ((((bytes[0]<<8)+bytes[1]) >>4) & 0x3F) +32));
		linBuff.append((char)( ((((bytes[1]<<8)+bytes[2]) >>6) & 0x3F) +32));
		linBuff.append((char)( (bytes[2] & 0x3F) +32));
		
		// Write a line once 45 bytes are collected or the input ends.
		if (nLine >= 45 || ch == -1) {
		    // The leading character is the byte count plus 32, so a full 45-byte line starts with
		    // 'M' and carries 60 encoded characters.
		    uuEnc.write((char)(nLine + 32)+ 
				linBuff.toString() + Misc.EOL);
		    linBuff.setLength(0);
		    nLine = 0;
		}
		
		if (ch == -1)
		    break;
		
	    }
	    
	    // The "`" line is a zero-length line that closes the data before "end".
	    uuEnc.write("`" + Misc.EOL + "end" + Misc.EOL);
	    bis.close();
	    uuEnc.close();
	    return uuFile;
	} catch(FileNotFoundException e1) {
	    return "";
	} catch(IOException e2) {
	    ;
	} finally {
	    try {
		if (bis != null)
		    bis.close();
	    } catch (IOException e3) {
	    }
	    try {
		if (uuEnc != null)
		    uuEnc.close();
	    } catch (IOException e4) {
	    }
	}
	return null;
    }
  

    private String tokenLookup(String key)
    {
	String value="";
	// Check first in the standard RockHound config parameters.
	Parameters params = RuntimeParams.getParams();
	String retVal = params.getValue(key, "");

	// Runtime parameters take precedence over this module's config. "N/A" is used when neither has
	// the key.
	if (retVal.length() == 0) {
	    // Extract value from the INI file if it wasn't found.
	    retVal = getConfig().getValue(key, "N/A");
	}
	// special handling on serial number
	if (key.equals("SerialNumber")) {
	    if (retVal.equals("N/A"))
		retVal = "0000";
	}

	return retVal;
    }

    /**
     * Drains the disk queue on its own thread, encoding each file once and retrying sends through
     * a RetryMgr.
     */
    private static class SMTPWorker extends Thread {
	protected volatile boolean _terminate;
	protected volatile boolean _sendingIsIdle;
	private boolean _wakeupPending;

	private final EMailFileSender sender;

	private SMTPWorker(final EMailFileSender sender){
	    this.sender = sender;
	    _terminate = false;
	    _sendingIsIdle = true;
	}

	public void run() {
	    boolean firstSleep = true;

	    // Wait for all the other objects(arrival, etc.) to
	    // get their init() and create() functions called.
	    Misc.sleep(10*1000);

	    // The first pass runs without waiting, so entries left in the disk queue by an earlier run
	    // are sent.
	    while (!_terminate) {
		// After the first pass, wait until a broadcast wakes us up.
		if (!firstSleep)
		    waitForWakeup();
		firstSleep = false;

		if (sender.isDebugMask(1))
		    UserMsg.debug("SMTPSender thread awake");

		RetryMgr retryMgr = new RetryMgr(sender._nRetries,
						 sender._initialRetryDelaySec,
						 sender._maxRetryDelaySec,
						 1);
		// Make sure the module hasn't been disabled in the meantime
		if (!sender.isEnabled() || _terminate) {
		    Misc.sleep(1000);
		    if (sender.isDebugMask(1))
			UserMsg.debug("SMTPSender thread completed");
		    continue;
		}
		
		String nextFile = null;
		String currFile;
		String fileName;
		long sysTime0;
		
		while (sender._queue.nQueued() > 0 && !_terminate &&
		       sender.isEnabled()) { 

		    fileName = null;
		    String extraStuff = "";
		    currFile = sender._queue.peek();
		    if (currFile == null) {
			continue;
		    }
		    if (sender._hostName == null) {
			// If we don't have an address, clean out the queue.
			sender._queue.get();
			purgeEncodedData();
			nextFile = null;
			continue;
		    }
		    // Split the files name on the '^' if there is one.
		    StringTokenizer st = new StringTokenizer(currFile, "^");
		    // An entry without '^' has no message text in front of the attachment.
		    if (st.countTokens() <= 1) {
			fileName = currFile;
		    }
		    else {
			fileName = st.nextToken();
			while (st.hasMoreTokens()) {
			    extraStuff += st.nextToken();
			    extraStuff += Misc.EOL;
			}
		    }
		    if (sender.isDebugMask(2))
			UserMsg.debug("SMTPSender sending: "+fileName);
		    
		    retryMgr.reset();
		    
		    // Send that file, or determine an error.
		    while (!_terminate && sender.isEnabled() &&
			   retryMgr.hasRetries()) {
			
			if (_terminate || !sender.isEnabled()) {
			    continue;
			}
			
			_sendingIsIdle = false;
			
			// Encode the next file if we haven't
			// already.  Don't allow the message
			// buffer to be overwritten until we
			// succeed or give up on this message.
			sysTime0 = 0;
			// nextFile stays set across retries of the same entry, so a file is encoded only once.
			// Every path that removes the entry resets it to null.
			if (nextFile == null) {
			    // _sync is static, so only one instance of this module encodes at a time.
			    synchronized(_sync) {
				if (sender.isDebugMask(4)) {
				    sysTime0 = System.currentTimeMillis();
				    UserMsg.debug("SMTPSender begin encoding of: "+fileName);
				}
				nextFile = sender.encode(fileName, extraStuff, sender._uuEncoded);
			    }
			    if (sender.isDebugMask(4)) {
				long elapTime = System.currentTimeMillis() - sysTime0;
				UserMsg.debug("SMTPSender completed encoding: "+
					      elapTime);
			    }
			}
			else {
			    if (sender.isDebugMask(4))
				UserMsg.debug("SMTPSender skipped encoding of: "+
					      fileName);
			}
			
			// Any I/O error other than a missing file is logged and the loop tries again.
			if (nextFile == null) {
			    UserMsg.error(getName() + " E-Mail error for: "+fileName);
			    _sendingIsIdle = true;
			    continue;
			}
			
			try {
			    // This is a reference comparison, so it only recognises the literal "" that encode
			    // returns for a missing file.
			    if (nextFile != "") {
				if (sender.isDebugMask(4))
				    UserMsg.debug("SMTPSender begin send");
				if (sender._mailer.sendMail(sender._toUser, sender._subject, null,
							    nextFile)) {
				    UserMsg.log(getName() + ": File ("+
						fileName+") E-Mailed to " +
						sender._toUser);
				    sender._queue.get();
				    purgeEncodedData();
				    nextFile = null;
				    // We've successfully sent this
				    // message, so break out of this
				    // queue entry.
				    _sendingIsIdle = true;
				    break;
				}
				else {
				    if (sender.isDebugMask(4))
					UserMsg.debug("SMTPSender failed send");
				}
			    }
			    else {
				// If the file is missing, it will be
				// missing on the next try, so ignore it
				// and don't leave unsent queue items
				// for files that no longer exists.
				UserMsg.log("E-mail file is missing and will be ignored: " +
					    fileName);
				sender._queue.get();
				purgeEncodedData();
				nextFile = null;
				_sendingIsIdle = true;
				break;
			    }
			}
			catch (IOException ioe) {
			    // Just let the retry manager retry.
			}
			// I'm ready for shutdown before the retry sleeps.
			_sendingIsIdle = true;
		    }

		    // After the last retry the entry and its encoded file are discarded.
		    if (retryMgr.isExhausted()) {
			// Give up on this file and throw away the
			// encoded data.
			sender._queue.get();
			purgeEncodedData();
			nextFile = null;
			UserMsg.error("E-Mail retries exhausted for file: " + fileName);
		    }

		}
		
		if (sender.isDebugMask(1))
		    UserMsg.debug("SMTPSender thread completed");
		
	    }
	}

	/**
	 * Removes the single encode output shared by all entries of this module.
	 */
	public void purgeEncodedData() {
	    // Delete the encoded UUencoded data file.
	    File sfile = new File(sender._uuEncoded);
	    if (sfile.exists())
		sfile.delete();
	}
	
	public void stopSending() {
	    _terminate = true;
	    synchronized (this) {
		notify();
	    }
	}

	public boolean isSendingIdle() {
	    return _sendingIsIdle;
	}
	
	synchronized public void wakeup()
	{
	    _wakeupPending = true;
	    notify();
	}
	
	synchronized private void waitForWakeup()
	{
	    // Sleep until there is something to do.
	    try {
		while (!_wakeupPending && !_terminate)
		    wait();
	    }
	    catch (InterruptedException ie) {
	    }
	    _wakeupPending = false;
	}
    }

    private String _hostName = "";
    private String _clientName = "";
    private String _fromUser = "";
    private String _toUser = "";
    private String _subject = "";
    private String _message = "";
    private int    _smtpPort = 25; 
    private SMTPEMailer _mailer = null;
    private SMTPWorker _worker = null;
    private String _smartsID = null;
    private String _authentication = null;
    private DiskStringQueue _queue = null;
    private int _maxRetryDelaySec = 14400;
    private int _nRetries = 10;
    private int _initialRetryDelaySec = 10;
    private String[] _fileExtensions = null;
    private static Object _sync = new Object();
    private String _uuEncoded = null;
}
