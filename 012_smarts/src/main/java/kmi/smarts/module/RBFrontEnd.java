package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.orb.OrbAfterMsg;
import kmi.orb.OrbClientsMsg;
import kmi.orb.OrbCloseMsg;
import kmi.orb.OrbCommand;
import kmi.orb.OrbGetMsg;
import kmi.orb.OrbIdMsg;
import kmi.orb.OrbMessage;
import kmi.orb.OrbMsgStatus;
import kmi.orb.OrbOpenMsg;
import kmi.orb.OrbPingMsg;
import kmi.orb.OrbRejectMsg;
import kmi.orb.OrbRupMsg;
import kmi.orb.OrbSeekMsg;
import kmi.orb.OrbSelectMsg;
import kmi.orb.OrbSourcesMsg;
import kmi.orb.OrbStatMsg;
import kmi.orb.OrbTellMsg;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class RBFrontEnd extends FrontEndBase {
	public static int MaxChannels = 256;

	private String						_orbServer = null;
	private int							_orbPort = -1;
	private String[]					_channelChoices = null;
	private boolean[]					_channelHasReported = null;
	private DataAligner[]				_aligner = null;
	private boolean						_flushOnConnect = true;
	private boolean						_remoteWrites = false;
	private boolean						_republishSOH = false;
	private boolean						_fillFirstTimeHoles = false;

	private SimpleSocket				_ss = null;
	private int							_nextPosition = -1;
	private int							_positionAtLastOpen = -1;
	private int							_zeroFillRate = 1;

	// extract specific data
	private long						_extractTime = -1;
	private long						_extractionReport = 0;
	private  boolean					_extractionShutdown = false;
	private DIExtendWorker				_diExtendWorker = null;
	private long						_lastDIExtend = -1;
	private boolean						_waitingFirstData = true;
	private boolean						_holdReleased = false;



	/**
	 * Shared by every instance: each onCreate adds one hold, and each instance releases one when
	 * its seek completes, when it has nothing to seek, or when its connect deadline passes.
	 * TX_REAP will not start until the count is zero, so all instances begin reaping together.
	 */
	private static int					_publicationHold = 0;
	private static Object				_multiSync = new Object();

	private static final int			TX_OPEN = 0;
	private static final int			TX_WAIT_OPEN = 1;
	private static final int			TX_SELECT = 2;
	private static final int			TX_WAIT_SELECT = 3;
	private static final int			TX_SEEK = 4;
	private static final int			TX_WAIT_SEEK = 5;
	private static final int			TX_REAP = 6;
	private static final int			TX_REAPING = 7;
	private int							_txState = TX_OPEN;
	/**
	 * This is counted in TX loop passes of about one second each. Roughly 300 seconds without a
	 * data packet forces a disconnect and a fresh open.
	 */
	private static final int			REAPER_TIMEOUT = 5 * 60;
	
	long						_orbConnectTimeout = 60000 * 3;	 	// 3 minutes until timeout
	long						_maximumPacketAge = 1000 * 10;		// max time offset from latest packet
	int							_nSelections = 0;
	int							_reaperTimeout = 0;

	//------------------------------------------------------------------

	protected void	onCreate() throws SMARTSException {

		setMaxChannels(MaxChannels);
		super.onCreate();

		Parameters hw = getHardwareConfig();
		_orbServer = hw.getValue(getDigitizerId() + ".RBServer");
		_orbPort = hw.getInt(getDigitizerId() + ".Port", 9600);
		_zeroFillRate = getConfig().getInt("ZeroFillRate", 1);
		_flushOnConnect = getConfig().getBoolean("FlushOnConnect", true);
		_extractTime = getConfig().getLong("ExtractPreEvent", -1);
		_remoteWrites = getConfig().getBoolean("RemoteWrites", false);
		_republishSOH = getConfig().getBoolean("Republish", false);
		RuntimeParams.setParam("Republish", "" + _republishSOH);

		getConfig().getValue("Channels", "");


		
		_maximumPacketAge = getConfig().getLong("MaximumAge", 180) * 1000;

		int count = 0;
		StringBuffer stationHasSOH = null;
		String stationStub = null;
		int mc = getConfig().getInt("NDigitizerChannels", 1);
		for (int c = 0; c < mc; c++) {
			String xx = hw.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Source", "sta", getDigitizerId()), "ch", "" + (c + 1)));
			if (xx != null) {
				stationStub = xx;
				count++;
			}
		}
		_nSelections = mc;
		
		// The SOH source is made from the first two "_" tokens plus "/pf/st", for example
		// "AB_CD_EF" becomes "AB_CD/pf/st". It is only built when there are at least three tokens.
		if ((_republishSOH) && (stationStub != null)) {
			StringTokenizer tokster = new StringTokenizer(stationStub, "_");
			if (tokster.countTokens() >= 3) {
				String sohName = tokster.nextToken() + "_" + tokster.nextToken() + "/pf/st";
				stationHasSOH = new StringBuffer(sohName);
				_nSelections++;
			}
		}
		
		// channel choices
		_channelChoices = new String[_nSelections];
		_channelHasReported = new boolean[_nSelections];
		this._aligner = new DataAligner[_nSelections];
		for (int i = 0; i < count; i++) {
			_channelChoices[i] = null;
			_channelHasReported[i] = false;
		}

		for (int c = 0; c < mc; c++) {
			String xx = hw.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Source", "sta", getDigitizerId()), "ch", "" + (c + 1)));
			if (xx != null) _channelChoices[c] = xx;
		}
		if ((_republishSOH) && (stationHasSOH != null) ) {
			_channelChoices[mc] = stationHasSOH.toString();
		}

		_lastDIExtend = -1;
		_waitingFirstData = true;
		
		// Each instance holds back reaping until its own seek finishes.
		synchronized (_multiSync) {
			_publicationHold++;
			_holdReleased = false;
		}
		setNDigitizerChannels(count, false);
		setReadyForShutdown();
	}


	//------------------------------------------------------------------
	/**
	 *	Starts the DIEXTEND worker when running in extraction mode.
	 */

	public void	onInit() {

		if (_extractTime > 0) {
			_lastDIExtend  = System.currentTimeMillis();
			_diExtendWorker = new DIExtendWorker(this);
			_diExtendWorker.setName(getName());
			_diExtendWorker.start();
		}

	}


	
	//------------------------------------------------------------------

	protected DataConnection[]	getDataConnection() throws Exception {

		return null;

	}

	//------------------------------------------------------------------

	private void	releasePublicationHold() {
		synchronized (_multiSync) {
			if (!_holdReleased) {
				_holdReleased = true;
				_publicationHold--;
			}
		}
	}



	//------------------------------------------------------------------
	/**
	 *	Reads one message from the ring buffer socket, reconnecting if
	 *	the socket has dropped.  Returns null if nothing is available.
	 */


	private OrbMessage	GetOrbMessage() {

		if (_ss == null) {
			Misc.sleep(2000);
			return null;
		}


		synchronized(_ss) {

			if (!_ss.isConnected()) {
				UserMsg.info(this.getName() + ": Connecting...");
				_ss.disconnect();
				Misc.sleep(2000);
				try {
					_ss.connect();
					_txState = TX_OPEN;
				}
				catch (Exception ex) {
					_txState = TX_OPEN;
				}
				return null;
			}

			// see if the socket is ready
			try {
				// A message needs at least the four sync bytes and a four-byte id, so nothing is
				// read until more than 8 bytes are waiting.
				if (_ss.getInputStream().available() <= 8) return null;
			}
			catch (IOException e) {
				return null;
			}

			// States 0 to 3 match the sync bytes "orbm"; states 4 to 7 build the message id from
			// the next four bytes, most significant first. For example, bytes 00 00 00 03 give id
			// 3.
			int state = 0;
			int value = 0;
			int typ = -1;


			try {
				while (true) {

					int b = _ss.getInputStream().read();
					if (b < 0) {
						_ss.quit();
						return null;
					}

					switch (state) {
						// header, pre-sync
					case 0:
						if (b == 'o') state = 1;
						else state = 0;
						break;
					case 1:
						if (b == 'r') state = 2;
						else state = 0;
						break;
					case 2:
						if (b == 'b') state = 3;
						else state = 0;
						break;
					case 3:
						if (b == 'm') {
							state = 4;
							value = 0;
						}
						else state = 0;
						break;

						// read four bytes of data packet id here...
					case 4:
					case 5:
					case 6:
					case 7:
						value = (value << 8) + (b & 0xFF);
						if (++state < 8) break;


						// we have n int
						OrbMsgStatus status = new OrbMsgStatus(_ss, value);
						// If the status is not OK, it is returned in place of a typed message.
						if (!status.isOK()) return status;

						// dispatch on the message id with a straight switch case
						// instead of a comparison chain.

						switch (value) {
						case OrbCommand.ORBGET:			return new OrbGetMsg(_ss, value);
						// Data packet. It is queued for translateAndPublishLoop, and it resets the
						// reaper timeout counter. Extraction progress is logged at most once every
						// 30 seconds.
						case OrbCommand.ORBREAP:			
						{
							OrbGetMsg getter = new OrbGetMsg(_ss, value);
							// see if it is our diextend request
							if ((_extractTime > 0) && (System.currentTimeMillis() > _extractionReport)) {
								UserMsg.info(this.getName() + ": Extracted through " + kmi.orb.OrbGetMsg.stringTime((long)(getter.packetTime() * 1000)));
								_extractionReport = System.currentTimeMillis() + 30000;
							}
							incomingQueuePut(getter);
							_waitingFirstData = false;
							_reaperTimeout = 0;
							return getter;
						}
						case OrbCommand.ORBSTAT:			return new OrbStatMsg(_ss, value);
						case OrbCommand.ORBCLIENTS:			return new OrbClientsMsg(_ss, value);
						case OrbCommand.ORBSOURCES:			return new OrbSourcesMsg(_ss, value);
						// A seek reply ends TX_WAIT_SEEK and releases this instance's publication
						// hold exactly once.
						case OrbCommand.ORBSEEK:
						{
							if (_txState == TX_WAIT_SEEK) {
								synchronized (_multiSync) {
									releasePublicationHold();
								}
								_txState = TX_REAP;
							}
							return new OrbSeekMsg(_ss, value);
						}
						case OrbCommand.ORBTELL:			return new OrbTellMsg(_ss, value);
						case OrbCommand.ORBSELECT:			if (_txState == TX_WAIT_SELECT) _txState = TX_SEEK; return new OrbSelectMsg(_ss, value);
						case OrbCommand.ORBREJECT:		return new OrbRejectMsg(_ss, value);
						case OrbCommand.ORBCLOSE:		return new OrbCloseMsg(_ss, value);
						// An "after" (time seek) reply also ends TX_WAIT_SEEK, the same way a
						// position seek reply does.
						case OrbCommand.ORBAFTER:
						{
							if (_txState == TX_WAIT_SEEK) {
								synchronized (_multiSync) {
									releasePublicationHold();
								}
								_txState = TX_REAP;
							}
							return new OrbAfterMsg(_ss, value);
						}
						case OrbCommand.ORBPING:		return new OrbPingMsg(_ss, value);
						case OrbCommand.ORBOPEN:		
						{
							OrbOpenMsg m = new OrbOpenMsg(_ss, value);
							_positionAtLastOpen = m.latestPacket();
							if (_txState == TX_WAIT_OPEN) _txState = TX_SELECT;
							return m;
						}
						case OrbCommand.ORBID:		return new OrbIdMsg(_ss, value);
						case OrbCommand.ORBRUP:		return new OrbRupMsg(_ss, value);
						default: {
							UserMsg.warning(this.getName() + ": Unknown RBMessage: " + Misc.toHex(value, 8));
							// An unknown id sends the parser back to hunting for sync bytes. The
							// loop keeps reading rather than returning.
							state = 0;
							break;
						}
						}
					}

				}
			}
			catch (Exception ex) {
				_ss.quit();
				return null;
			}

		}
	}

	
	//------------------------------------------------------------------
	/**
	 *	This loop implements the RBserver connect and handles RB messages.
	 */

	protected void	digitizerRxLoop() throws Exception {

		/*
		 * Hang out until the ORB server data and the
		 * socket object itself get instantiated.
		 */
		// The idle sleep doubles from 10 ms while it is below 500, so it tops out at 640 ms. Any
		// message resets it to 10.
		int timeout = 10;

		try {
			while ((_orbServer == null) || (_orbPort < 0)) Misc.sleep(1000);

			// on an extract request... hang out for a bit before doing anything
			// this allows the producer to ingest more data first.
			// so, kick in a 10 second initial timeout
			if (_extractTime > 0) {
				// In extraction mode, the producer gets 10 seconds to ingest data before the
				// connection is made.
				Misc.sleep(1000 * 10);
			}

			_ss = new SimpleSocket(_orbServer, _orbPort);

			// hack: see if we've had a timeout on the connect process
			long packets = 0;
			// If no message at all arrives before this deadline, the hold is released so the other
			// instances can still start reaping. Setting packets to 1 and the deadline to
			// Long.MAX_VALUE makes this happen only once.
			long orbConnectionStart = System.currentTimeMillis() + _orbConnectTimeout;


			// exit op: this.quit() by the admin command
			while (!isQuit() && !isShutdownPending()) {

				OrbMessage message = null;
				synchronized (_ss) {
					message = GetOrbMessage();
					if (message != null) {
						packets++;
						// log everything except data packets
						if (message.messageID() != OrbCommand.ORBREAP) {
							StringTokenizer tok = new StringTokenizer(message.toString(), "\r\n");
							while (tok.hasMoreTokens()) {
								UserMsg.log(getName() + ": " + tok.nextToken());
							}
						}
					}
				}

				if (message == null) {
					Misc.sleep(timeout);
					if (timeout < 500) timeout *= 2;
					// hack - if we've not received a single ORB type packet by
					// _orbConnectTimeout milliseconds, kick in the data
					if ((packets == 0) && (System.currentTimeMillis() > orbConnectionStart)) {
						synchronized (_multiSync) {
							releasePublicationHold();
							orbConnectionStart = Long.MAX_VALUE;
							packets = 1;
						}
					}
				}
				else {
					timeout = 10;
				}

				// extraction shutdown call
				if (_extractionShutdown) Misc.sleep(500);
			}
		}
		finally {
			if (_ss != null) _ss.disconnect();
			UserMsg.info(this.getName() + ": Disconnected.");
		}
	}


	//------------------------------------------------------------------
	/**
	 *	Drives the open / select / seek / reap request sequence.
	 */

	protected void	digitizerTxLoop() throws Exception {


		/*
		 *	Hang out until the ORB server data and the socket obj get
		 *	instantiated.
		 */

		int local_txState = -1;
		long waitTime = -1;

		while ((_orbServer == null) || (_orbPort < 0) || (_ss == null)) Misc.sleep(1000);
		Parameters params = RuntimeParams.getParams();

		while (!isQuit() && !isShutdownPending()) {

			// have we dropped off the net somehow?
			if ((_ss == null) || !_ss.isConnected()) {
				Misc.sleep(1000);
				continue;
			}

			synchronized (_ss) {

				if (local_txState != _txState) {
					local_txState = _txState;
				}


			// skip the requests if the connection dropped in the meantime
			if (_ss.isConnected()) {

			switch (_txState) {
				// open the connection
				case TX_OPEN: {
					// Open request layout: sync, id 20, "mbro", station id padded to 24 bytes,
					// module name padded to 128 bytes, an int timeout, then one mode byte, 'r' or
					// 'w'. The reply must arrive within 30 seconds, or the link is dropped and
					// opened again.
					String localStaId = params.getValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", this.getDigitizerId()), "");
					String module = "reaping";
					String timeout = "0";
					String mode = "r";
					if (this._remoteWrites) mode = "w";
					ssSend("orbm");
					ssSend(OrbCommand.ORBOPEN);
					ssSend("mbro");
					ssSend(localStaId, 24);
					ssSend(module, 128);
					ssSend(Misc.atoi(timeout));
					ssSend(mode.substring(0, 1));
					_txState = TX_WAIT_OPEN;
					waitTime = System.currentTimeMillis() + (1000 * 30);
					break;
				}

				case TX_WAIT_OPEN: {
					if (System.currentTimeMillis() > waitTime) {
						_ss.disconnect();
						_txState = TX_OPEN;
					}
					break;
				}

				case TX_SELECT: {
					// build the selection string
					byte [] terminator = new byte[1];
					terminator[0] = 0;

					// Sources are joined with "|". The sent length counts the trailing zero byte,
					// so "A|B" is sent with length 4.
					String selections = "";
					for (int c = 0; c < _nSelections; c++) {
						if (_channelChoices[c] == null) continue;
						if (selections.length() > 0) selections += "|";
						selections += _channelChoices[c];
					}
					ssSend("orbm");
					ssSend(OrbCommand.ORBSELECT);
					ssSend(selections.length() + 1);
					ssSend(selections);
					ssSend(terminator);
					_txState = TX_WAIT_SELECT;
					break;
				}

				case TX_SEEK: {
					// -1 means no packet has been reaped yet. With FlushOnConnect the position
					// becomes -14; otherwise extraction seeks by time, or the hold is released and
					// reaping starts directly.
					if (_nextPosition == -1) {
						if (_flushOnConnect) _nextPosition = -14;

						if (_extractTime > 0) {
							ssSend("orbm");
							ssSend(OrbCommand.ORBAFTER);
							// This seeks one second before the extract time, sent in seconds as a
							// double. For example, an extract time of 5000 ms is sent as 4.0.
							long effectiveTime = _extractTime - 1000;
							double realignedTime = (effectiveTime / 1000.0);
							ssSend(realignedTime);
							_txState = TX_WAIT_SEEK;
							UserMsg.info(this.getName() + ": Seeking start point in extraction ring buffer - See other command window for status...");
							break;
						}
					}

					if (_nextPosition != -1) { // set by reap
						ssSend("orbm");
						ssSend(OrbCommand.ORBSEEK);
						ssSend(_nextPosition);
						_txState = TX_WAIT_SEEK;
					}
					else {
						synchronized (_multiSync) {
							releasePublicationHold();
						}
						_txState = TX_REAP;
					}
					break;
				}

				case TX_REAP: {
					// launch the reaper
					if (_publicationHold > 0) break;
					UserMsg.info(this.getName() + ": Start reaping...");
					ssSend("orbm");
					ssSend(OrbCommand.ORBREAP);
					ssSend(0);
					ssSend(0);
					ssSend(-1);
					ssSend(-1);
					_txState = TX_REAPING;
					_reaperTimeout = 0;
					break;
				}

				case TX_REAPING:
				default:
					break;

			}

			}

			// check reaper timeout
			if ((_txState == TX_REAPING) && (_reaperTimeout++ > REAPER_TIMEOUT)) {
				_ss.disconnect();
				_txState = TX_OPEN;
				_nextPosition = -1;
				_reaperTimeout = 0;
			}

			}

			Misc.sleep(1000);
		}
	}



	//------------------------------------------------------------------

	protected void	ssSend(byte[] bytes) {
		// Writes are dropped while the socket is absent or closed. A write error drops the connection.
		if ((_ss == null) || !_ss.isConnected()) return;
		try {
			_ss.getOutputStream().write(bytes);
		} catch (IOException e) {
			_ss.disconnect();
		}
	}

	protected void ssSend(String str) {
		ssSend(str.getBytes());
	}
	
	/**
	 * Writes str, then zero bytes up to padTo; a longer str is neither truncated nor padded. For
	 * example, "AB" padded to 24 sends 2 bytes and 22 zeros. The count uses characters, so it
	 * matches bytes only for single-byte text.
	 */
	protected void ssSend(String str, int padTo) {
		ssSend(str);
		byte [] b = new byte[1];
		b[0] = 0;
		int lim = padTo - str.length();
		for (int i = 0; i < lim; i++) {
			ssSend(b);
		}
	}

	protected void ssSend(int i) {
		byte [] bytes = new byte[4];
		ByteUtil.stuffInt(i, bytes, 0);
		ssSend(bytes);
	}

	protected void ssSendShort(int i) {
		byte [] bytes = new byte[2];
		ByteUtil.stuff2ByteInt(i, bytes, 0);
		ssSend(bytes);
	}
	
	protected void ssSend(double d) {
		byte [] bytes = new byte[8];
		ByteUtil.stuffDouble(d, bytes, 0);
		ssSend(bytes);
	}


	//------------------------------------------------------------------
	
	private void	publishStatusInfo() {
		Parameters params = new Parameters();
		if (params.size() <= 0) return;
		SMARTSData sd = new SMARTSData(params);
		sd.setDigitizerId(getDigitizerId());
		publishOutput(sd);
	}



	//------------------------------------------------------------------
	/**
	 *	Translates reaped packets into channel data and hands them to
	 *	the per-channel aligners.
	 */

	protected void	translateAndPublishLoop() throws Exception {


		// exit op: this.quit() by the admin command
		while (!isQuit() && !isShutdownPending()) {

			// nap while there's no data that was delivered in RX loop
			waitForIncommingQueueData(2000);

			while (incomingQueueSize() > 0) {
				OrbGetMsg orbGet = (OrbGetMsg) incomingQueuePop();

				// Remembering the position after the last packet lets TX_SEEK resume from there
				// after a reconnect.
				_nextPosition = orbGet.packetID() + 1;

				StringTokenizer tok = new StringTokenizer(orbGet.packetSource(), "/");

				int lim = tok.countTokens();

				// This is regular reaped data
				String source = tok.nextToken();
				String type = tok.nextToken();

				
				// This accepts a two-part source, or a three-part source whose type is gen or
				// genc. A channel matches on either the first token or the whole source string.
				if ((lim == 2) || ((lim == 3) && ((type.trim().equalsIgnoreCase("gen") || type.trim().equalsIgnoreCase("genc"))))) {
					// redirect the stream to the correct channel #.
					int chNumber = -1;
					type = type.trim();
					for (int i = 0; i < this._channelChoices.length; i++) {
						if (source.equals(_channelChoices[i])) {
							chNumber = i;
							break;
						}
						// for reaped packets, will need this code
						if (orbGet.packetSource().trim().equals(_channelChoices[i])) {
							chNumber = i;
							break;
						}
					}

					// src code in ch we want?
					if (chNumber >= 0) {
						SMARTSData sd = new SMARTSData();
						sd.setDigitizerId(this.getDigitizerId());
						sd.setChNumber(chNumber + 1);
						sd.setStartTime((long) ((orbGet.packetTime()) * 1000));

						boolean publish = false;
						
						if (type.equalsIgnoreCase("genc")) {
							GencPacket p = new GencPacket(orbGet.packetData());
							loadPacketSamples(sd, (int)p.getSampleRate(), p.getSamples());
							// update the SPS for this channel if required
							if (!this._channelHasReported[chNumber]) {
								String paramKey = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", this.getDigitizerId()), "ch", "" + (chNumber + 1));
								RuntimeParams.getParams().setValue(paramKey, "" + (int)p.getSampleRate());
							}
							publish = true;
						}
						else if (type.equalsIgnoreCase("gen")) {
							GenPacket p = new GenPacket(orbGet.packetData());
							loadPacketSamples(sd, (int)p.getSampleRate(), p.getSamples());
							// update the SPS for this channel if required
							if (!this._channelHasReported[chNumber]) {
								String paramKey = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", this.getDigitizerId()), "ch", "" + (chNumber + 1));
								RuntimeParams.getParams().setValue(paramKey, "" + (int)p.getSampleRate());
							}
							publish = true;
						}
						else {
							UserMsg.error(this.getName() + ": Unrecognized data format: " + type);
						}

						// The channel counts as reported even when its format is unrecognized, so
						// it gets no zero fill later.
						this._channelHasReported[chNumber] = true;
						if (publish) {

							if (_aligner[chNumber] == null) {
								_aligner[chNumber] = new DataAligner(_maximumPacketAge);
							}

							_aligner[chNumber].push(sd);
						}
						else {
							continue;
						}
					}
					else {
						if (isDebugMask(1)) {
							UserMsg.error(this.getName() + ": Unrecognized reaped channel: " + source);
						}
					}
				}
				// "/pf/st"
				else if (lim == 3) {
					
					String flag = tok.nextToken();
					if (type.equals("pf")) {
						if (flag.equals("st")) {
							if (this._republishSOH) {
								// This is a self broadcast - decode and parse - look for ".Local*"	
								StringTokenizer lines = new StringTokenizer(new String(orbGet.packetData()), "\r\n");
 								// Each SOH line is "key value". Keys containing ".Local" after
 								// their first character, or ending in ".Name" or ".SOH", are
 								// stored under the digitizer id prefix.
 								while (lines.hasMoreTokens()) {
 									StringTokenizer guts = new StringTokenizer(lines.nextToken());
 									if (guts.countTokens() != 2) continue;
									String key = guts.nextToken();
									if ((key.indexOf(".Local") > 0) || key.endsWith(".Name") || key.endsWith(".SOH")) {
 										String value = guts.nextToken();
 										RuntimeParams.setParam(this.getDigitizerId() + "." + key, value);  
 									}
 								}
							}
						}
						else if (flag.equals("dlcm")) {
							UserMsg.log("RB Command: " + new String(orbGet.packetData()));
						}
						else if (flag.equals("dlcmr")) {
							UserMsg.log("RB Command response: " + new String(orbGet.packetData()));
						}
						else {
							UserMsg.error(this.getName() + ": Invalid source string: " + orbGet.packetSource());
						}
					}
					else {
						UserMsg.error(this.getName() + ": Invalid source string: " + orbGet.packetSource());
					}
				}
				else {
					UserMsg.error(this.getName() + ": Invalid source string: " + orbGet.packetSource());
				}
			}
		}
	}


	//------------------------------------------------------------------
	/**
	 *	Trying to maintain all the samples can be kinda clock intensive.
	 *	It saves some time to bypass the whole arraycopy thing and just set
	 *	the sample array to the data's array object when the sps count is
	 *	the same in both infant data and outgoing data.
	 */

	void	loadPacketSamples(SMARTSData sd, int sampleRate, int[] samples) {
		sd.setSPS(sampleRate);
		if (sampleRate == samples.length) {
			sd.setSamples(samples);
		}
		else {
			int[] samps = new int[sampleRate];
			int lim = Math.min(sampleRate, samples.length);
			if (lim >= 1) {
				int last = samples[lim - 1];
				for (int i = 0; i < sampleRate; i++) samps[i] = last;
			}
			for (int i = 0; i < lim; i++)  samps[i] = samples[i];
			sd.setSamples(samps);
		}
	}

	//------------------------------------------------------------------

	protected void	onBroadcast(final Parameters p) {
		String argv = p.getValue("Argv0", "");
		if (argv.equalsIgnoreCase("SNSCAL")) {
			if (_ss != null) {
				
				if (this._remoteWrites) {
					String argv1 = p.getValue("Argv1", "0");

					Parameters params = RuntimeParams.getParams();
					StringBuffer path = new StringBuffer(32);
					path.append(params.getValue("NetworkId", "UNK"));
					path.append('_');
					path.append(getHardwareConfig().getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
					path.append("/pf/dlcm");
					String string = path.toString();
					
					String command = "command snscal " + argv1;
					
					// Write packet layout: id 1, then -1, a 2-byte payload length including the
					// zero terminator, a 2-byte source name length, the packet time in seconds,
					// the source name, and the zero-terminated command. For example, "command
					// snscal 5" (16 chars) gives a length of 17.
					synchronized (_ss) {
					ssSend("orbm");
					ssSend(OrbCommand.ORBPUT);
					ssSend(-1);
					// 2 bytes for nbytes
					ssSendShort(command.length() + 1);
					// 2 bytes for srcname length
					ssSendShort(string.length());
					// packet time and source
					double packetTime = Calendar.getInstance().getTime().getTime() / 1000.0;
					ssSend(packetTime);
					ssSend(string);					
					ssSend(command, command.length() + 1);
					}
				}
				else {
					UserMsg.error(this.getName() + ": Remote writes not enabled");
				}
			}		
			else {
				UserMsg.error(this.getName() + ": RB socket is not open");
			}
		}
		else if (argv.equalsIgnoreCase("NOISETEST")) {
			if (_ss != null) {
				if (this._remoteWrites) {
					final int noiseDuration = p.getInt("Argv1", 3600);
					// This runs on its own thread because it sleeps for the test duration (3600
					// seconds by default) between the "on" and "off" commands.
					new Thread(new Runnable() {
						public void run() {
							// send the snoise on
							
							Parameters params = RuntimeParams.getParams();
							StringBuffer path = new StringBuffer(32);
							path.append(params.getValue("NetworkId", "UNK"));
							path.append('_');
							path.append(getHardwareConfig().getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
							path.append("/pf/dlcm");
							String string = path.toString();
							
							String command = "command rockdspcmd -1 scr,psc,16,00";
							synchronized (_ss) {
							
							ssSend("orbm");
							ssSend(OrbCommand.ORBPUT);
							ssSend(-1);
							// 2 bytes for nbytes
							ssSendShort(command.length() + 1);
							// 2 bytes for srcname length
							ssSendShort(string.length());
							// packet time and source
							double packetTime = Calendar.getInstance().getTime().getTime() / 1000.0;
							ssSend(packetTime);
							ssSend(string);					
							ssSend(command, command.length() + 1);

							}
							// wait for duration seconds
							Misc.sleep(noiseDuration * 1000);
							
							command = "command rockdspcmd -1 scr,psc,16,0f";
							synchronized (_ss) {
							ssSend("orbm");
							ssSend(OrbCommand.ORBPUT);
							ssSend(-1);
							// 2 bytes for nbytes
							ssSendShort(command.length() + 1);
							// 2 bytes for srcname length
							ssSendShort(string.length());
							// packet time and source
							double packetTime = Calendar.getInstance().getTime().getTime() / 1000.0;
							ssSend(packetTime);
							ssSend(string);					
							ssSend(command, command.length() + 1);
							}
						}
					}).start();
				}
				else {
					UserMsg.error(this.getName() + ": Remote writes not enabled");
				}
			}		
			else {
				UserMsg.error(this.getName() + ": RB socket is not open");
			}
		}

		if (_extractTime > 0) {
			// The flag makes the RX loop pause 500 ms on each pass.
			if (argv.equalsIgnoreCase("NEWFILE")) _extractionShutdown = true;
		}

		if (p.getValue("Argv0", "none").equalsIgnoreCase("PreEvent")) {
			if (p.getValue("Argv1", "").equalsIgnoreCase("Published")) {

				// If no data has arrived at all, every channel gets one zero block of
				// _zeroFillRate samples with start time 0. Otherwise the zero fill for silent
				// channels waits for the next published block.
				if (_waitingFirstData) {
					// No channels have reported - tell the people!
					UserMsg.info("No channels on " + this.getDigitizerId() + " have reported");

					for (int chNumber = 0; chNumber < this.getNDigitizerChannels(); chNumber++) {
						SMARTSData sd = new SMARTSData();
						sd.setDigitizerId(this.getDigitizerId());
						sd.setChNumber(chNumber + 1);
						sd.setStartTime(0);
						sd.setSPS(_zeroFillRate);
						//
						int []samples = new int[_zeroFillRate];
						for (int i = 0; i < _zeroFillRate; i++) samples[i] = 0;
						sd.setSamples(samples);
						// push it out on the world
						publishOutput(sd);
					}
				}
				else {
					// setting this flag defers the hole-fill operation
					// to the next time samples come out.
	
					for (int i = 0; i < this.getNDigitizerChannels(); i++) {
						if ((_channelChoices[i] != null) && ! _channelHasReported[i]) UserMsg.info(_channelChoices[i] + " (" + this.getDigitizerId() + ".ch" + (i + 1) + ") has not reported");
					}
					_fillFirstTimeHoles = true;
				}
			}
		}
	}




	//------------------------------------------------------------------
	/**
	 *	Collates the packets of one channel into whole-second blocks
	 *	and publishes them.
	 */

	private class DataAligner {

		private SDTimeComparator  _sdTCompare = new SDTimeComparator();
		long	_maxLatency;
		long	_currentPublicationSecond;
		double  _currentPublicationSample; // floatist
		long	_latestDataTime;    // latest packet start time
		long    _firstSampleTime;    // time of first colated sample for current seconds
		int[] _samples = null;
		int		_sampleCount = 0;

		Vector		_data;

		public DataAligner(long maxLatency)  {
			super();
			_maxLatency = maxLatency;
			_currentPublicationSecond = 0;
			_currentPublicationSample = 0;
			_latestDataTime = 0;
			_data = new Vector();
		}

		public void push(SMARTSData sd) {


			_data.add(sd);

			// update the latest data time
			long t = sd.getStartTime();
			if (t > _latestDataTime) _latestDataTime = t;

			// sort the collated array based on time
			Collections.sort(_data, _sdTCompare);

			// Set the current publication center if not already set
			SMARTSData sx = (SMARTSData) _data.elementAt(0);
			if (_currentPublicationSecond == 0) {
				_currentPublicationSample = sx.getNominalStartTime();
				_currentPublicationSecond = (long)(_currentPublicationSample / 1000);
			}

			while(_data.size() >= 1) {


				// pick the first arriving samples off the stack of collated data
				sx = (SMARTSData) _data.elementAt(0);
				int samplesInX = sx.getNSamples();
				long startTimeX = sx.getStartTime();
				double pubSize = 1000.0 / sx.getSPS();

				///
				/// At this point, check to see if we can publish
				///
				boolean stopProcessing = true;

				// if the latency limit is exceeded
				if (_currentPublicationSample + _maxLatency < _latestDataTime) {
					stopProcessing = false;
				}
				// If the current publication time is 
				// within the margin of what will publish
				else if (_currentPublicationSample - startTimeX <= pubSize) {
					stopProcessing = false;
				}

				if (stopProcessing) break;

				// pop the samples we read into the packing array
				for (int i = 0; i < samplesInX; i++) {

					// skip samples older than the current publication time
					if (sx.getSampleTime(i) < _currentPublicationSample) {
						continue;
					}


					if (_samples == null) {
						// create the sample collation array based on the data sps
						_samples = new int[Math.min(sx.getSPS() * 2, 4000)];
						_firstSampleTime = sx.getSampleTime(i);
						pubSize = 1000.0 / sx.getSPS();
						_sampleCount = 0;
					}

					_samples[_sampleCount++] = sx.getSamples()[i];
					_currentPublicationSample += pubSize;

					// once we hit the next whole second xaction
					if ((long)(_currentPublicationSample / 1000) > _currentPublicationSecond) {

						if (_sampleCount > 0) {
							sd = new SMARTSData();
							sd.setSamples(_samples, _sampleCount);
							sd.setSPS(sx.getSPS());
							sd.setStartTime(_firstSampleTime);
							sd.setDigitizerId(sx.getDigitizerId());
							sd.setChNumber(sx.getChNumber());
							// push it out on the world
							publishOutput(sd);
							RuntimeParams.setParam(getDigitizerId() + ".LastRBArrival", "" + _firstSampleTime);

							_samples = null;
							

							// The deferred first-time fill happens once, stamped with this block's
							// nominal start time.
							if (_fillFirstTimeHoles) {
								for (int i1 = 0; i1 < getNDigitizerChannels(); i1++) {
									if ((_channelChoices[i1] != null) && ! _channelHasReported[i1]) {
										SMARTSData sd1 = new SMARTSData();
										sd1.setDigitizerId(getDigitizerId());
										sd1.setChNumber(i1 + 1);
										sd1.setStartTime(sd.getNominalStartTime());
										sd1.setSPS(_zeroFillRate);
										//
										int []samples = new int[_zeroFillRate];
										for (int j1 = 0; j1 < _zeroFillRate; j1++) samples[j1] = 0;
										sd1.setSamples(samples);
										// push it out on the world
										publishOutput(sd1);
									}
								}
								_fillFirstTimeHoles = false;
							}


						}

						// set the outer second to the second we're just extracted
						_currentPublicationSecond++;

						// Check the disk usage every 5 seconds
						if ((_currentPublicationSecond % 5) == 0) {
							String storeLocation = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));
							if (!storeLocation.endsWith(File.separator)) storeLocation += File.separator;
							long dTotal = JSupport.getDiskKBTotal(storeLocation);
							long dFree = JSupport.getDiskKBAvailable(storeLocation);
							// Percent used, for example 1000 KB total with 250 KB free gives 75.
							long dutilized = ((dTotal - dFree) * 100) / dTotal;

							RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", getDigitizerId()), "" + dutilized);
						}
					}
				}
				// empty the collated data array element since it's had all of it's samples popped
				_data.removeElementAt(0);
			}
		}

		/**
		 * SDTimeComparator
		 */
		private class SDTimeComparator implements Comparator {
			// compare(Object o1, Object o2) - returns a negative integer, zero,
			// or a positive integer as the first argument is less than, equal
			// to, or greater than the second

			public int compare(Object arg0, Object arg1) {
				SMARTSData sd_a = (SMARTSData) arg0;
				SMARTSData sd_b = (SMARTSData) arg1;
				// force ints from longs
				return (int)(sd_a.getStartTime() - sd_b.getStartTime());
			}
		}
	}

	//------------------------------------------------------------------
	/**
	 *  Used by extraction mode - broadcasts a DIEXTEND request every
	 *  30 seconds.
	 */

	private static class DIExtendWorker extends Thread {
		private final RBFrontEnd frontEnd;

		private DIExtendWorker(RBFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}


		public void 	run() {

			while (!frontEnd.isQuit() && !frontEnd.isEnabled()) Misc.sleep(1000);
			int timeout = 0;
			while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
				if (System.currentTimeMillis() > frontEnd._lastDIExtend + 30000) {
					if (frontEnd._waitingFirstData) {
						UserMsg.log(this.getName() + ": Waiting for ring buffer data (" + timeout++ + ")...");
					}
					Parameters params = new Parameters();
					params.setValue("Argc", "1");
					params.setValue("Argv0", "DIEXTEND");
					SMARTSModule.broadcast(params);
					frontEnd._lastDIExtend = System.currentTimeMillis();
				}
				Misc.sleep(1000);

			}
		}
	}
}
