/*
 * Handles an orbget request by finding the requested packet in the server's ring buffer and
 * returning it to the client. The 4-byte packet code is read from the socket when the object is
 * built. process translates that code through the thread's decodePacketCode and then, holding the
 * ring buffer's lock, scans records from an offset found by getSeekByPktCode. A record whose code
 * matches and that passes the select/reject filters is sent back as "orbm", type 2, 0, then the
 * raw record. Failures are reported to the client as type 2 errors.
 */
package kmi.orb;

import java.io.IOException;

import kmi.tools.ByteUtil;
import kmi.tools.RingBufferFile;

/** 
 * Do the work of getting back packets specified by orbget.
 */
public class OrbGetCmd extends OrbCommand {
	/**
	 * This field initializer runs right after super(thr), so the request's packet code is taken
	 * off the socket before process is ever called.
	 */
	byte buf[] = getSSBytes(4);
	int _pktCode;
	int _latestMatch;
	
	/** Constructs OrbGetCmd object */
	public OrbGetCmd(OrbThread thr) throws IOException {
		super(thr);
	}

	/** 
	* Processes the command (orbget), doing the work of finding and getting
	*  back the packet specified
	*/
	public void process() {
		// Report an error if not open
		if(_thr.isOpen()) {
			int pc = ByteUtil.toInt4(buf, 0);
			_pktCode = _thr.decodePacketCode(pc);
			RingBufferFile rb = _server.getRingBuffer();
			
			synchronized(rb) {
				int first = 	_thr.decodePacketCode(-14);
				int last = 		_thr.decodePacketCode(-13);
				long oldest = 	rb.getOldestDataOffset();
				long ofs = _server.getSeekByPktCode(oldest, _pktCode, last);
				_latestMatch = -1;
				
				// Code -15 blocks on the ring buffer's monitor until notified, then re-decodes the
				// code and uses it as the upper bound.
				if(pc == -15) {	// special
					try {
						rb.wait();
						_pktCode = _thr.decodePacketCode(pc);
						first = _pktCode;
					} catch(InterruptedException e) {
						return;
					}
				}
				// When the bound from -14 exceeds the bound from -13, a code below the lower bound
				// is raised to it, and one above the upper bound is not found. Otherwise the range
				// wraps.
				if(first > last) {	// normal case
					if(_pktCode < last) _pktCode = last;
					if(_pktCode > first) {
						_thr.errorMsg(2, "ID Not Found");
						return;
					}
				}
				else {				// wrapping case
					if(_pktCode < last) {
						if(_pktCode > last -_thr.getPacketCount()) {
							_pktCode = last;	// special
						}
					}
					if(_pktCode > first) {
						if(_pktCode < last) {
							_thr.errorMsg(2, "ID Not Found");
							return;
						}
					}
				}
				
				while(true) {
					byte rec[] = null;
					try {
						rec = rb.readRecord(ofs);
					}
					catch(IOException e) {
						_thr.errorMsg(2, "RB I/O Error");
						return;
					}
					if(rec ==  null) {
						_thr.errorMsg(2, "ID not found");
						return;
					}
					// Each record starts with its 4-byte packet code.
					int curPktCode = ByteUtil.toInt4(rec, 0);
					if(_pktCode == curPktCode) {
						if(packetMatch(rec)) {
							_thr.countPacket(rec, 0);
							_thr.ssSend("orbm");
							_thr.ssSend(2);		// orbget return
							_thr.ssSend(0);
							_thr.ssSend(rec);
							_thr.setPacketCode(_pktCode);
							cmdMessage("orbget");
							return;
						}
						try {
							// now increment ofs etc..., adjust pktCode
							if(pc == -15) {	
								try	{
									rb.wait();
								}
								catch(InterruptedException e)
								{
									Thread.currentThread().interrupt();
									return;
								}
							}
						
							// For -14 and -12 a filtered-out record sends the search to the last
							// filtered match seen. With none, it goes to the next code the thread
							// decodes after the start of the modulo block, and the search re-seeks
							// from the current offset. Other codes step to the next record and ask
							// the thread for the following code via -11.
							if((pc == -14) || (pc == -12))
							{
								if(_latestMatch == -1)
								{
									_thr.setPacketCode(_server.startOfModulo(_pktCode));
									_pktCode = _thr.decodePacketCode(-12);
								}
								else
								{
									_thr.setPacketCode(_latestMatch);
									_pktCode = _latestMatch;
								}
								if(_pktCode < last)
								{
									_thr.errorMsg(2, "ID not found");
									return;
								}
								ofs = _server.getSeekByPktCode(ofs, _pktCode, last);
								_latestMatch = -1;
							}
							else
							{
								ofs = rb.getNextRecordOffset(ofs);
								_thr.setPacketCode(_pktCode);
								_pktCode = _thr.decodePacketCode(-11);
							}
						}
						catch(IOException e)
						{
							_thr.errorMsg(2, "RB I/O Error");
							return;
						}
						if(ofs != -1)
							continue;	// try again
						_thr.errorMsg(2, "ID not found");	// have to do something
					}
					else
					{
						if(packetMatch(rec))
							_latestMatch = ByteUtil.toInt4(rec, 0);
						try
						{
							ofs = rb.getNextRecordOffset(ofs);
							byte veryTest[] = rb.sneakPeek(ofs , 4);

							// A null peek means no record follows yet; for -15 the thread waits
							// for the buffer to be notified instead of giving up.
							if((veryTest == null)&&(pc == -15))
							{
								try
								{
									rb.wait();
								}
								catch(InterruptedException e)
								{
									Thread.currentThread().interrupt();
									return;
								}
							}
						}
						catch(IOException e)
						{
							_thr.errorMsg(2, "RB I/O Error");
							return;
						}
						if(ofs != -1)
							continue;
						_thr.errorMsg(2, "ID not found");
					}
					
					break;
				}
			}	// end sync
		}
		else {
			_thr.errorMsg(2, "Not open");
		}
	}
	
	/**
	 * The source name starts at byte 16 with the 2-byte length at offset 6, the same header layout
	 * OrbGetMsg reads. An empty select string accepts every record, and an empty reject string
	 * rejects none. A matching error leaves ok false or rejected false.
	 */
	boolean packetMatch(byte rec[]) {
		String s = new String(rec, 16, ByteUtil.toInt2(rec, 6));
		boolean ok = false, rejected = false;
		
		// Stage 1 (Select)
		if(!_thr.getSelectString().equals("")) {
			try {
				ok = _thr.getSelRegExp().match(s);
			}
			catch(Throwable e) {}
		}
		else ok = true;
		
		if(!_thr.getRejectString().equals("")) {
			try {
				rejected = _thr.getRejRegExp().match(s);
			}
			catch(Throwable e) {}
		}
		
		return (ok&&!rejected);
	}
}
