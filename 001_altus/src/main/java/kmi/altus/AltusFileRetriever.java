package kmi.altus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

/**
 * Retrieves files from the data recorder.
 *
 */
public class AltusFileRetriever implements AltusPacketHandler
{
	// recorder designed to retrieve files from
	private AltusRecorder _recorder = null;

	// the current sequence number
	private byte _seqNum = 0;

	// the last received packet
	private AltusPacket _currPacket = null;

	// used to save the output
	private BufferedOutputStream _localFile = null;

	// the time required to retrieve a file
	private long _lastRetrievalDurationMS = -1;

	// number of bytes last retrieved
	private int _lastBytes = 0;

	// handler that is notified whenever bytes are transferred
	private StringCallback _activityCallBack = null;
	

	/** Create a new file retriever */
	public AltusFileRetriever(AltusRecorder recorder,
		StringCallback activityCallBack)
	{
		_recorder = recorder;
		_activityCallBack = activityCallBack;
	}


	/** Returns true if this class knows how to handle the given packet type. */
	public boolean canHandle(AltusPacket pkt)
	{
		// 133 is the file response code
		if (pkt.getTypeCode() == 133)
			return true;

		return false;
	}


	/** The way we handle it is to store it and wake up the
	 ** thread waiting in getFile, which actually processes the packet.
         */
	public boolean handle(AltusPacket pkt)
	{
		notifyPktReceived(pkt);
		return true;
	}


	/** Retrieves a file from the recorder */
	public synchronized int getFile(String remoteFilepath, String localPath)
			throws IOException, InterruptedException
	{
		// Per-call state. The byte count and duration describe the most recent call only.
		_lastBytes = 0;
		if (_recorder.isDebug())
			UserMsg.debug("AltusFileRetriever: Retrieving " + remoteFilepath);

		// set sequence number to 0
		_seqNum = 0;

		// success flag
		boolean success = false;

		// retries
		int tries = _recorder.getIOTries();

		// determine what local name is
		String remoteFilename = AltusRecorder.getFilename(remoteFilepath);
		String tmpLocalPath = null;
		File localFile = new File(localPath);
		File tmpFile = null;
		// The download goes to a "~" temporary first. "logs/" gives "logs/NAME~", creating logs;
		// an existing directory gets NAME~ inside it; otherwise the path itself gets "~".
		if (localPath.endsWith(File.separator)) {
			// local path is a directory
			tmpLocalPath = localPath + remoteFilename + "~";
			localFile.mkdirs();
		}
		else if (localFile.isDirectory()) {
			// local path is a directory
			tmpLocalPath = localPath + File.separator + remoteFilename + "~";
		}
		else {
			// local path is a file, create parent dirs first
			int lastSepIdx = localPath.lastIndexOf(File.separator);
			// The check for > 0 skips mkdirs when the only separator is the leading one.
			if (lastSepIdx > 0) {
				String parentDirs = localPath.substring(0, lastSepIdx);
				(new File(parentDirs)).mkdirs();
			}
			tmpLocalPath = localPath + "~";
		}

		_lastRetrievalDurationMS = -1;
		long startT = System.currentTimeMillis();

		// start retrieving
		try {
			// open the file
			if (!_recorder.openFile(remoteFilepath))
				throw new IOException("Error opening " + remoteFilepath);

			// open the local file
			_localFile = new BufferedOutputStream(
				new FileOutputStream(tmpLocalPath),
				2048);

			while (!Thread.currentThread().isInterrupted() && tries > 0) {
				// set current packet to null
				_currPacket = null;

				// get block
				_recorder.getFileBlock(_seqNum);

				// wait for the response, at most 8 seconds
				int tmout = _recorder.getIOTimeoutSec();
				// The wait is capped at 8 s whatever timeout the recorder reports.
				if (tmout > 8)
					tmout = 8;

				// wait releases the monitor so notifyPktReceived can store the reply.
				wait(tmout * 1000);

				--tries;

				// now check status
				if (_currPacket == null) {
					if (_recorder.isDebug())
						UserMsg.debug("AltusFileRetriever: Missing response, retrying...");
					continue;
				}
				else if (!_currPacket.isOk()) {
					if (_recorder.isDebug())
						UserMsg.debug("AltusFileRetriever: Bad checksum, retrying...");

					continue;
				}
				else if (_currPacket.getSeqNo() != (0xff & _seqNum)) {
					if (_recorder.isDebug())
						UserMsg.debug("AltusFileRetriever: Invalid seq number, retrying...");

					continue;
				}

				// advance number of bytes transferred
				_lastBytes += _currPacket.getDataLen();
				if (_activityCallBack != null)
					_activityCallBack.handle("" + _lastBytes);

				// process file block; a short block is the last one
				storeToLocalFile();
				// The transfer ends only when a block shorter than 256 bytes arrives.
				if(_currPacket.getDataLen() < 256) {
					success = true;
					break;
				}

				// advance sequence number on receipt
				_seqNum++;

				// reset number of remaining tries
				tries = _recorder.getIOTries();
			}

			// Set whenever the loop exits normally, including when tries run out.
			_lastRetrievalDurationMS = System.currentTimeMillis() - startT;

			return _lastBytes;
		} finally {
			try {
				_recorder.closeFile();
			} catch (IOException ignore) {
			}

			if (_localFile != null) {
				// The stream must be closed before the temporary file is deleted or renamed.
				try {
					_localFile.flush();
				} finally {
					try {
						_localFile.close();
					} finally {
						_localFile = null;
					}
				}
			}

			// This throw replaces the return value. Exhausted tries and interruption both end up
			// as IOException here.
			if (!success) {
				(new File(tmpLocalPath)).delete();
				UserMsg.debug("AltusFileRetriever: Error retrieving " + remoteFilepath);
				throw new IOException("Error retrieving " + remoteFilepath);
			}
			else {
				// rename to final
				String finalLocalPath = tmpLocalPath.substring(0, tmpLocalPath.length() - 1);
				tmpFile = new File(finalLocalPath);
				tmpFile.delete();
				if (!(new File(tmpLocalPath)).renameTo(tmpFile))
					throw new IOException("Error renaming " + tmpLocalPath + " to " + finalLocalPath);

				if (_recorder.isDebug())
					UserMsg.debug("AltusFileRetriever: Saved " + remoteFilepath + " as " + tmpFile);
			}
		}
	}


	/** Returns the last duration of time to retrieve 
	 ** a file in milliseconds 
	 */
	public long getLastRetrievalDurationMS()
	{
		return _lastRetrievalDurationMS;
	}


	/** Returns the last transmission rate in bytes per second */
	public int getLastBPS()
	{
		// For example, 1000 bytes in 500 ms gives 2000, and 5000 bytes in 2000 ms gives 2500.
		if (_lastRetrievalDurationMS < 1 || _lastBytes < 1)
			return 0;
		else if (_lastRetrievalDurationMS < 1000)
			return (int) (1000f / _lastRetrievalDurationMS * _lastBytes);
		else
			return (int) (_lastBytes / (_lastRetrievalDurationMS / 1000f));
	}


	/** Notifies the file retriever that a response packet has been received */	
	private synchronized void notifyPktReceived(AltusPacket pkt)
	{
		_currPacket = pkt;
		notify();
	}


	/** Stores the data from packet to the local file system */
	private void storeToLocalFile() throws IOException {

		// packet data starts at offset 9
		byte[] recBuf = _currPacket.getBuf();
		// Packet data starts at offset 9 and is getDataLen() bytes long.
		_localFile.write(recBuf, 9, _currPacket.getDataLen());
	}
}
