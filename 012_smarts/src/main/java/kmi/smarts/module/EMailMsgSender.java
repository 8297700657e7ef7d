package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SMTPEMailer;
import kmi.tools.UserMsg;

/**
  * SMARTSModule to send e-mail to sysadmins in response to local SMARTS events.
  *
 */
public class EMailMsgSender extends SMARTSModule
{
	/**
	 * The worker thread starts here, during field initialization, before _inputQueue, _wakeupSync
	 * and onInit are set up. It first touches them after its one-minute startup sleep.
	 */
	private Worker	_worker = new Worker(this);		// worker thread
	private Vector	_inputQueue = new Vector();		// vector of pending messages

	private Object	_wakeupSync = new Object();

	private int 	_retryCount = 0;
	private int		_retryDelayMS = 0;
	private int 	_maxDelayMS = 0;

	private String _hostName = "";
	private String _clientName = "";
	private String _fromUser = "";
	private String _toUser = "";
	private String _subject = "";

	private int _smtpPort = 25;

	private boolean _logMsgs = false;
	private boolean _criticalMsgs = false;

	private String _authentication = null;

	private SMTPEMailer _mailer = null;

	private String standardReasons[] = { "Startup", "EventStart", "EventEnd", "Other", "Checkin" };

	/**
	 * Static so every instance shares one flag, and only one mail session runs at a time across
	 * all senders.
	 */
	static boolean _mailSocketInUse = false;	// shared by all instances : this must be static!

/**
  * SMARTS module root initialization.
  *
  */
	protected void onInit()
	{	super.onInit();
		_retryCount = getConfig().getInt("RetryCount", 10);
		// Config values are in seconds and are stored as milliseconds. The default MaxDelaySec of
		// 14400 (four hours) becomes 14,400,000 ms.
		_retryDelayMS = 1000 * (getConfig().getInt("RetryDelaySec", 10));
		_maxDelayMS = 1000 * (getConfig().getInt("MaxDelaySec", 60 * 60 * 4));

		_hostName = getConfig().getValue("MailHost", "");
		_clientName = getConfig().getValue("MailClient", "");
		_fromUser = getConfig().getValue("FromUser", "");
		_toUser = getConfig().getValue("ToUser", "");
		_subject = getConfig().getValue("Subject", "Message from RockHound");
		_logMsgs = getConfig().getBoolean("LogMsgs", false);
		_criticalMsgs = getConfig().getBoolean("CriticalMsgs", false);
		// There is no default here. A null value means SMTPAuthentication is never called.
		_authentication = getConfig().getValue("Password");
		_smtpPort = getConfig().getInt("Port", 25);

		// With no FromUser, the sender becomes SMARTSId@Domain, or SMARTSId alone when Domain is
		// empty, or "Unk" when SMARTSId is missing.
		if (_fromUser.length() == 0)
		{	_fromUser = getHardwareConfig().getValue("SMARTSId", "Unk");
			String dom = getHardwareConfig().getValue("Domain", "");
			if (dom.length() != 0) _fromUser = _fromUser + '@' + dom;
		}

		// This runs after the values above, so the relay replaces any configured host, sender,
		// port and password.
		if (getConfig().getBoolean("UseKMIRelay", false))
		{	_hostName = "relay.example";
			_fromUser = "noreply@relay.example";
			_smtpPort = 9925;
			_authentication = "RELAY_AUTH_PLACEHOLDER";	 // override host auth when relaying
		}

		final boolean useMac1 = SMARTSModule.getPersistentConfig().getBoolean("RegistrationHack", false) || !Misc.isWindows();
						// non-Windows hosts or RegistrationHack select the alternate MAC address lookup
		String sndrId = "[" + JSupport.getMACAddr(useMac1).toLowerCase() + "] " + getHardwareConfig().getValue("SMARTSId", "Unk");


		_mailer = new SMTPEMailer(_hostName, _clientName, _fromUser, sndrId, _smtpPort);

		if (_authentication != null)
			_mailer.SMTPAuthentication(_authentication);

		_worker.setName(getName());
		// Anything queued before init is discarded.
		_inputQueue.removeAllElements();
	}

/**
  * Root creation done, determine and complete create.
  *
  */
	protected void onCreate() throws SMARTSException
	{	setReadyForShutdown();
	}

/**
  * Incoming data is ignored by this module.
  *
  */
	protected final void onArrival(String src, SMARTSData arrivingData)
	{
	}

/**
  * A broadcast notification has arrived.  If a "NOTIFY" then queue up an outgoing message.
  *
  */
	protected void onBroadcast(Parameters params)
	{	if (params.getValue("Argv0", "none").equalsIgnoreCase("NOTIFY"))
		{	byte msg[] = doMsgFormat(params);
			// An empty format means the notification is suppressed, so nothing is queued and the
			// worker is not woken.
			if (msg.length != 0)
			{	_inputQueue.addElement(msg);
				_worker.wakeup();
			}
		}
	}

/**
  * Format an outgoing message depending on module config and broadcast
  * notification parameters.
  *
  */
	public byte[] doMsgFormat(Parameters params)
	{	// Get the REASON FOR EMAIL NOTIFICATION from the COMMAND LINE
		String response = "";

		// A missing Argv1 becomes "Other", so the length test below always passes.
		String reason = params.getValue("Argv1", "");
		if (reason.length() == 0)
			reason = "Other";

		response = "";

		if (reason.length() != 0)
		{	if (reason.equals("LogMsg"))		// message text comes from Argv2, only if LogMsgs is enabled
			{	if (_logMsgs) response = params.getValue("Argv2", "");
				// The Argv2 text is returned as is, with no file lookup or token substitution. It
				// is empty when LogMsgs is off, which drops the message in onBroadcast.
				return response.getBytes();
			}
			else
			if (reason.equals("CriticalMsg"))	// same as above, gated by CriticalMsgs
			{	if (_criticalMsgs) response = params.getValue("Argv2", "");
				return response.getBytes();
			}

			// The reason names a config key whose value is the message template. Null means that
			// key is not configured.
			response = getConfig().getValue(reason);

			if (response == null)
			{	// Unknown reason - always send message to OTHER if it exists
				response = getConfig().getValue("Other", "");

				// A standard reason with no template of its own sends nothing. Any other
				// unconfigured reason falls back to the "Other" template.
				for (int i = 0; i < standardReasons.length; ++i)
				{	// The unknown reason is a STANDARD REASON, so suppress this notification
					if (reason.equalsIgnoreCase(standardReasons[i]))
					{	response = "";
						break;
					}
				}
			}
		}

		if (response.length() != 0)
		{	// A response starting with '@' names a file to read the message content from
			// Each file line is followed by Misc.EOL, including the last line. If the file cannot
			// be read, the text sent is "@path - unreadable".
			if (response.startsWith("@"))
			{	try (BufferedReader br = new BufferedReader(new FileReader(response.substring(1))))
				{	String content = "";
					for (;;)
					{	String str = br.readLine();
						if (str == null) break;
						content = content + str + Misc.EOL;
					}
					response = content;
				}
				catch (IOException e)
				{	response += " - unreadable";
				}
			}

			// Search for each token of the response string and convert it to its parametrically-substituted value
			// We use a string buffer so we don't have chicken-little allocations
			StringBuffer buf = new StringBuffer(response.length()+100);

			int tokenStartPos = -1;
			int scanPos = 0;
			// Each pass replaces the next ^Name^ and goes on after the substituted value, so a
			// value containing '^' is not scanned again. For example, "Unit ^SerialNumber^
			// up" with no value found becomes "Unit 0000 up".
			while ((tokenStartPos = response.indexOf("^", scanPos)) >= 0)
			{	// Found a token -- what's the token name?
				int tokenEndPos = response.indexOf("^", tokenStartPos + 1);
				// A lone '^' with no closing '^' ends substitution, and the rest of the text is
				// sent unchanged.
				if (tokenEndPos <= 0) break;	// no trailing '^' character

				// Found a complete token name (ex: "^Token^" or "^XXX^")
				String tokenName = response.substring(tokenStartPos + 1, tokenEndPos);
				buf.setLength(0);		// leave capacity, set length to zero

				// Copy up to the first token
				if (tokenStartPos > 0)
					buf.append(response.substring(0, tokenStartPos));

				// Write the translated token to our output buffer
				buf.append(tokenLookup(tokenName, params));
				scanPos = buf.length();

				// Copy anything following the token
				if (tokenEndPos+1 < response.length())
					buf.append(response.substring(tokenEndPos+1));

        		// Loop to find any more tokens
				response = buf.toString();
			}
		}

		// Encoded with the platform default charset.
		return response.getBytes();
	}

	// Attempt to send the outgoing telemetry message.  At this level, try once.
	public boolean doConversation(byte bytes[])
	{	boolean success = false;

		// Returning true on a config error counts the message as done, so the worker removes it
		// instead of retrying.
		if (_hostName.length() == 0)
		{	UserMsg.error(getName()+": No specified mail host.");
			return true;
		}

		if (_fromUser.length() == 0)
		{	UserMsg.error(getName()+": No specified FROM user.");
			return true;
		}

		if (_toUser.length() == 0)
		{	UserMsg.error(getName()+": No specified TO user.");
			return true;
		}

		if (bytes.length == 0)
		{	// an empty message is treated as delivered
			return true;
		}

		try
		{	success = _mailer.sendMail(_toUser, _subject, new String(bytes), null);
			// False makes the worker retry this message after a delay.
			if (!success) return false;
			publishOutput(new SMARTSData("I sent the e-mail"));
			UserMsg.log(getName()+": Message E-Mailed to "+_toUser);
		}
		catch (IOException e)
		{	UserMsg.error(getName()+": "+e);
			return false;
		}

		return true;
	}

	// Find the parametric replacement for the given token name.
	private String tokenLookup(String tokenName, Parameters params)
	{	String response = "";

		// find a parametric value for the token: runtime params first, then broadcast params, then config
		response = RuntimeParams.getParams().getValue(tokenName, "");
		// An empty value is treated as not found. Lookup order is runtime, broadcast, then config,
		// and "N/A" is the final default.
		if (response.length() == 0)
			response = params.getValue(tokenName, "");
		if (response.length() == 0)
			response = getConfig().getValue(tokenName, "N/A");

		if (tokenName.equals("SerialNumber"))
		{	// default serial number when none was found
			// This also applies when a source literally holds "N/A".
			if (response.equals("N/A"))
				response = "0000";
		}

		return response;
	}

	// Session unavailable for the pending message.  We want to attempt a redelivery.
	public boolean onSessionUnavailable()
	{	return true;			// stay alive and try again later
	}

	// Failed to deliver a message.  For now we'll just toss it.
	public void onGivingUp(byte[] bytes)
	{	UserMsg.error(getName()+": Retries exhausted, giving up on conversation.");
	}

  	/**
  	  * Identify this module's "section" for the purpose of setting priority.
  	  *
  	  */
	public String getCategory()
	{	return "Telemetry";
	}

/**
  * Worker thread for this module.
  *
  */
	private static class Worker extends Thread
	{
		private final EMailMsgSender sender;

		// public methods
		public Worker(EMailMsgSender sender)
		{	this.sender = sender;
		 	// The thread runs as soon as the object is constructed.
		 	start();
		}

		public void run()
		{	mainLoop();
		}

		// Arrival thread will wake this worker when data comes available.
		public void wakeup()
		{	synchronized (sender._wakeupSync)
			{	sender._wakeupSync.notify();
			}
		}

		// our methods
		private synchronized boolean beginMailSession()
		{	if (_mailSocketInUse)
				return false;
			else
			{	_mailSocketInUse = true;
				return true;
			}
		}

		private synchronized void endMailSession()
		{	_mailSocketInUse = false;
		}

		private void mainLoop()
		{
			// Queue a Startup notification after waiting one minute
			Misc.sleep(60000);
			Parameters nu = new Parameters();
			nu.setValue("Argc", "2");
			nu.setValue("Argv0", "NOTIFY");
			nu.setValue("Argv1", "Startup");
			// The Startup message is queued even when its format is empty. doConversation then
			// treats it as delivered.
			sender._inputQueue.addElement(sender.doMsgFormat(nu));

			// The usual loop
			while (!sender.isQuit())
			{	// Check for messages on the input queue and process them
				// The worker waits only while the queue is empty. Each message stays at the head
				// until delivered or given up.
				while (!sender.isQuit())
				{	if (sender._inputQueue.size() < 1) waitForWakeup();
					else break;
				}

				// Found one to process -- we'll try to deliver it until completion or until a fatal retry count
				int retries = sender._retryCount;
				int delay = sender._retryDelayMS;

				while (!sender.isQuit() && !attemptConversation())
				{	// failed to deliver the message
					if (--retries < 0)	// Sorry, dude.  We have to give up.
					{	byte[] ignored = (byte []) sender._inputQueue.elementAt(0);
						sender._inputQueue.removeElementAt(0);

						sender.onGivingUp(ignored);
						break;
					}

					Misc.sleep(delay);

					// double the delay between each attempt, restarting once it exceeds the maximum
	                delay *= 2;
					if (delay > sender._maxDelayMS)
						delay = sender._retryDelayMS;
				}
			}
		}

		// Attempt to deliver the pending message.
		// Returns true if caller is safe to attempt next message immediately.
		private boolean attemptConversation()
		{	// Must acquire session before attempting the Dialog
			// The worker polls every 10 s while another instance holds the mail session.
			while (!sender.isQuit())
			{	if (beginMailSession())
					break;

				if (sender.onSessionUnavailable() == false)
				{	// Chuck the pending i/o request and return -- try the next one
					sender._inputQueue.removeElementAt(0);
					return true;
				}

				Misc.sleep(10000);	// wait a while, then try again
			}

			if (sender.isQuit())
			{
				// On quit, false keeps the message queued. The outer loops then exit on isQuit.
				return false;
			}

			// The head is only read here. It is removed below once doConversation returns true.
			byte[] bytes = (byte[]) sender._inputQueue.elementAt(0);

			// Attempt the conversation while holding the mail session.
			boolean tryNext = sender.doConversation(bytes);

			// Allow this session to settle a bit before releasing it
			Misc.sleep(1000);

			endMailSession();

			// Only a true result removes the message. False leaves it at the head for the retry
			// loop.
			if (tryNext)	// if we delivered successfully, we're done with this message, so flush it from the queue
				sender._inputQueue.removeElementAt(0);
			return tryNext;
		}

		// Pause until the next arrival request.
		private void waitForWakeup()
		{	try
			{	synchronized (sender._wakeupSync)
				{	sender._wakeupSync.wait();
				}
			}
			catch (Exception e)
			{	UserMsg.error(getName() + ": " + e);
			}
		}	// waitForWakeup()
	}	// class Worker
}
