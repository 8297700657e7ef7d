package kmi.altus;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.UserMsg;

/**
 * Retrieves directories from the data recorder.
 *
 */
public class AltusDirRetriever implements AltusPacketHandler
{
	// the packet currently being handled
	private AltusPacket _currPacket = null;

	// the recorder
	private AltusRecorder _recorder = null;

	// the current sequence number
	private byte _seqNum = 0;

	// time the last directory scan completed
	private long _lastCheckT = 0;

	// for storing directory entry information
	private Vector _dirEntryList = null;


	/** Create a new dirretriever */
	public AltusDirRetriever(AltusRecorder recorder) {
		_recorder = recorder;
	}


	/** Returns true if this class knows how to handle the given packet type. */
	public boolean canHandle(AltusPacket pkt) {
		// 132 is the directory response code
		if (pkt.getTypeCode() == 132)
			return true;

		return false;
	}


	/** The way we handle it is to store it and wake up the
	 ** thread waiting in getDir, which actually processes the packet.
         */
	public boolean handle(AltusPacket pkt) {
		// Always reports the packet as consumed.
		notifyPktReceived(pkt);
		return true;
	}


	/** Retrieve the file names and properties of directories from the recorder
	 ** and store in list.
         */
	public synchronized void getDir(String dirname)
			throws IOException, InterruptedException
	{
		if (_recorder.isDebug())
			UserMsg.debug("AltusDirRetriever: Scanning - " + dirname);

		// clear the vector
		_dirEntryList = new Vector();

		// reset sequence number
		_seqNum = 0;

		// start retrieving
		int tries = _recorder.getIOTries();
		try {
			// open directory
			_recorder.openDir(dirname);

			// read in the directory data
			while (!Thread.currentThread().isInterrupted() && tries > 0) {
				// init for later comparison
				_currPacket = null;

				// get next block
				_recorder.getDirBlock(_seqNum);
				// wait releases the monitor so notifyPktReceived can store the reply. Because
				// getDirBlock is sent while holding the lock, a fast reply blocks until this wait
				// starts and cannot be lost.
				wait(_recorder.getIOTimeoutSec() * 1000);
				// tries counts consecutive failures only. It is reset after each accepted block.
				--tries;

				// now check status
				if (_currPacket == null) {
					if (_recorder.isDebug())
						UserMsg.debug("AltusDirRetriever: Missing response, retrying...");

					// A retry re-requests the same sequence number.
					continue;
				}
				else if (!_currPacket.isOk()) {
					if (_recorder.isDebug())
						UserMsg.debug("AltusDirRetriever: Bad checksum, retrying...");
					
					continue;
				}
				else if (_currPacket.getSeqNo() != (0xff & _seqNum)) { 
					if (_recorder.isDebug())
						UserMsg.debug("AltusDirRetriever: Invalid seq number, retrying...");

					continue;
				}
									
				// get dir information and store it in the vector
				appendDirEntryList();

				// stop when done dir
				if(_currPacket.getDataLen() < AltusDirEntry.DIRENT_SIZE) {
					// A block holding less than one full entry ends the listing. _lastCheckT is
					// updated only by a completed scan.
					_lastCheckT = System.currentTimeMillis();
					break;
				}

				// advance sequence number on receipt
				_seqNum++;
				tries = _recorder.getIOTries();
			}
		} finally {
			// close
			try {
				// When interrupted, the directory is left open. Close errors are ignored.
				if(!Thread.currentThread().isInterrupted())
					_recorder.closeDir();
			} catch (IOException ioE) {
			}
		}
	}


	/** Returns an array of AltusDirEntry objects containing 
         ** information about the last scanned directory.
	 */
	public AltusDirEntry[] getEntries() {
		// Null before the first scan. After a scan that ran out of tries or was interrupted, this
		// holds whatever entries arrived, since getDir does not throw then.
		if (_dirEntryList == null)
			return null;

		return (AltusDirEntry[]) _dirEntryList.toArray(new AltusDirEntry[0]);
	}



	/** Notifies the dir retriever that a response packet has been received */	
	private synchronized void notifyPktReceived(AltusPacket pkt) {
		_currPacket = pkt;
		notify();
	}


	/** Gets the directory information from the received packet */
	private void appendDirEntryList()
	{
		byte[] recBuf = _currPacket.getBuf();
		int i;
		// Integer division drops a trailing partial entry. For example, 50 data bytes give 2
		// entries.
		int n = _currPacket.getDataLen() / AltusDirEntry.DIRENT_SIZE;
		for(i=0; i<n; i++) {
			// make a new dirEntry; packet data starts at offset 9
			AltusDirEntry d = new AltusDirEntry(recBuf,
				9 + i*AltusDirEntry.DIRENT_SIZE);

			// add it to the list
			_dirEntryList.addElement(d);

			// diagnostics
			if (_recorder.isDebug())
				UserMsg.debug("DirEntry: " + d.getName() + " " +
					d.getSize() + " " + d.getAttribute());
		}
	}
}
