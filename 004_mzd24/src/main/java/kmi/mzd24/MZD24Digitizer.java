/*
 * Drives one MZD24 digitizer over a serial input/output stream pair, addressing each request
 * packet by its serial number. Configuration, time and firmware commands go through doTxRx, which
 * resends a packet up to five times until an ACK with a valid CRC comes back. Data polling uses
 * get1SecCData instead, which accepts any CRC-valid reply and counts consecutive failed calls to
 * take the unit offline. The static discover broadcasts on the streams and builds one instance per
 * responding serial number, sorted ascending. Firmware is sent with uploadImage, and writeImage
 * takes a byte length.
 */
package kmi.mzd24;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.Misc;

/**
 * <p>Title: MZD24Digitizer</p>
 * <p>Description: MZD24 Digitizer</p>
 *
 */

public class MZD24Digitizer {

	
	public static final int BOOT_SECS      = 15;
	public static final int TOSS_SECS      = 15;

	public static final int TMO_DISCOVERY  = 2500;
	public static final int TMO_FW_UPLOAD  = 1500;
	public static final int TMO_FW_WRITE   = 45000;
	public static final int TMO_SETUP      = 10000;
	public static final int TMO_DATA_COLLECT = 300;
	public static final int TMO_TX         = 1000;

	public static final int RECONNECT_COUNT = 300;
	public static final int PKT_FAIL_COUNT = 5;    // consecutive failures before going offline

	/**
	 * Attempts per exchange in doTxRx and get1SecCData, and broadcast rounds in discover.
	 */
	private static final int IO_TRIES = 5;
	
	private int _serialNo = 0;
	private OutputStream _out = null;
	private InputStream _in = null;
	
	/**
	 * Stays -1 until setSPS succeeds; it then holds the requested rate, not the device code.
	 */
	private int _sps = -1;

	// Pre-built control packets
	private MZD24Pkt _ackPkt          = null;
	private MZD24Pkt _dataGetAckPkt   = null;
	private MZD24Pkt _dataGetNackPkt  = null;
	/**
	 * get1SecCData sends the Ack packet on each first attempt and switches to the Nack packet
	 * after a failed attempt.
	 */
	private MZD24Pkt _cDataGetAckPkt  = null;
	private MZD24Pkt _cDataGetNackPkt = null;

	/**
	 * Stays -1 until setDigId is called; stamped onto every packet returned by get1SecCData.
	 */
	private int _digId     = -1; // DigitizerOrder parameter
	/**
	 * Counts get1SecCData calls in a row that used up all attempts; any successful read resets it
	 * to zero.
	 */
	private int _failures  = 0;
	private boolean _takenOffline = false;

	/**
	 * Constructor
	 *
	 */
	public MZD24Digitizer(int serialNo, InputStream in, OutputStream out) {
		_serialNo = serialNo;
		_in  = in;
		_out = out;
		_failures     = 0;
		_takenOffline = false;
		// Build commonly used packets once and reuse
		_ackPkt          = new MZD24Pkt(_serialNo, 1, 0x01);
		_dataGetAckPkt   = new MZD24Pkt(_serialNo, 56, 
										1);
		_dataGetNackPkt  = new MZD24Pkt(_serialNo, 56, 
										2);
		_cDataGetAckPkt  = new MZD24Pkt(_serialNo, 58, 
										1);
		_cDataGetNackPkt = new MZD24Pkt(_serialNo, 58, 
										2);
	}

	public void setDigId(int digId) {
		_digId = digId;
	}

	public int getDigId() {
		return _digId;
	}

	public int getSerialNo() {
		return _serialNo;
	}

	/**
	 * Drains input until it stays empty across a 50 ms pause, so late or ignored replies are not
	 * read as the answer to the next request; an IOException ends the flush silently.
	 */
	private static void flushRX(InputStream in) {
		try {
			Misc.sleep(50);
			while(true) {
				while(in.available() > 0) {
					in.read(); // flush old input or ignored packets
				}
				Misc.sleep(50);
				if(in.available() <= 0) {
					return;
				}
			}
		} catch (IOException ioe) {}
	}

	/**
	 * Returns the first reply that is both an ACK and CRC-valid. An IOException on the first
	 * attempt only flushes; the continue jumps to the loop test, so it still uses one attempt.
	 * Later IOExceptions leave resp null and are retried after a flush. Five failed attempts end
	 * in an IOException.
	 */
	private MZD24Pkt doTxRx(MZD24Pkt pkt) throws IOException {
		MZD24Pkt resp = null;
		int tries = IO_TRIES;
		do {
			try {
				resp = null;
				pkt.write(_out);
				resp = new MZD24Pkt(_in);
			} catch (IOException ioe) {
				if(tries == IO_TRIES) { // first time?
					flushRX(_in);
					continue;
				}
			}
			if(resp != null) {
				if(resp.isAck() && resp.isValidCRC()) {
					return resp; // success - we got an ACK, CRC is OK
				}
				if(!resp.isValidCRC())       // display why retrying
					MZD24Debug.debug(this, "CRC Error");
				else if(!resp.isAck()) {
					// SET_TIME NACK with code 0xffeb: time not yet stable
					if(pkt.getCmd() == 11 && 
					   resp.getDataLen() == 2 && 
					   resp.getDataInt2(0) == 0xffeb) {
						throw new IOException("MZD24 Time set stabilization retry");
					}
					MZD24Debug.debug(this, "NACK");
				}
			}
			MZD24Debug.debug(this, "Retrying");
			flushRX(_in);
		} while(--tries > 0);
		
		throw new IOException("MZD24 I/O error, retries exhausted.");
	}

	// Request a data packet; repeated failures take the unit offline
	public MZD24Pkt get1SecCData() throws IOException {
		MZD24Pkt pkt  = _cDataGetAckPkt;
		MZD24Pkt resp = null;
		int tries = IO_TRIES;
		if(_takenOffline) {
			return null; // bail
		}
		do {
			try {
				resp = null;
				pkt.write(_out);
				resp = new MZD24Pkt(_in);
			} catch (IOException ioe) {
				if(tries == IO_TRIES) { // first time?
					flushRX(_in);
					continue;
				}
				MZD24Debug.error(this, ioe.toString());
			}
			if(resp != null) {
				// Unlike doTxRx, ACK status is not checked; any CRC-valid reply is returned as
				// data.
				if(resp.isValidCRC()) {
					_failures = 0;  // reset consecutive failure count
					resp.setDigId(_digId);
					return resp;    // success
				}
				MZD24Debug.debug(this, "CRC Error");
			}
			MZD24Debug.debug(this, "Retrying");
			pkt = _cDataGetNackPkt; // didn't work, send the NACK
			flushRX(_in);
		}
		while(--tries > 0);
		++_failures;
		if(_failures > PKT_FAIL_COUNT) {
			MZD24Debug.info(this, "Unit has been taken offline");
			_takenOffline = true;
		}
		return null;            // error
	}

	public void setSPS(int sps) throws IOException {
		int code = -1;
		// Maps samples per second to device codes, e.g. 250 sps sends code 4; any other rate
		// throws an Error before anything is sent.
		switch(sps) {
		case 50:
			code = 3;
			break;
		case 100:
			code = 2;
			break;
		case 200:
			code = 1;
			break;
		case 250:
			code = 4;
			break;
		case 500:
			code = 5;
			break;
		default:
			throw new Error("MZD24: Invalid SPS requested.");
		}

		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 20, 
						 0x00, code);
		doTxRx(pkt);
		// Recorded only after the device ACKs, so a failed exchange keeps the previous rate.
		_sps = sps;
	}

	public int getSPS() {
		return _sps;
	}

	public void setGains(int gain) throws IOException {
		// The channel argument is fixed at 0x04; the gain itself is sent unmapped once it passes
		// the power-of-two check.
		int channel = 0x04;
		int code = -1;
		switch(gain) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
		case 32:
		case 64:
			break;
		default:
			throw new Error("MZD24: Invalid gain requested.");
		}

		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 21, 
						 0x00, channel, gain);
		doTxRx(pkt);
	}

	public void startData(int vEnable) throws IOException {
		MZD24Pkt pkt = new MZD24Pkt(_serialNo, 
									22, 
									0x00, vEnable);
		doTxRx(pkt);
	}

	public void stopData() throws IOException {
		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 23, 0x00);
		doTxRx(pkt);
	}

	public String getSoftwareVer() throws IOException {
		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 4, 0x00);
		MZD24Pkt resp = doTxRx(pkt);
		StringBuffer sb = new StringBuffer();
		// Reads two-byte values at data offsets 0, 4 and 6 and joins them as patch.bvn.psvn, e.g.
		// 20 at 0, 3 at 4 and 1 at 6 give "3.1.20".
		int psvn  = resp.getDataInt2(0);
		int patch = resp.getDataInt2(4);
		int bvn   = resp.getDataInt2(6);
		sb.append(patch);
		sb.append('.');
		sb.append(bvn);
		sb.append('.');
		sb.append(psvn);
		return sb.toString();
	}

	public void waitPPS() throws IOException {
		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 5, 0x00);
		doTxRx(pkt);
	}

	public int selfTest() throws IOException {
		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 3, 0x00);
		return doTxRx(pkt).getDataInt(0);
	}

	public void scheduleFT(int ftCount) throws IOException {
		MZD24Pkt pkt = 
			new MZD24Pkt(_serialNo, 31, 
						 0x00, 0x00010001, 0x07, ftCount);
		doTxRx(pkt);
	}

	public boolean setSecondsTime(long secs1970) throws IOException {
		try {
			MZD24Pkt pkt = 
				new MZD24Pkt(_serialNo, 11, 0x00, secs1970);
			doTxRx(pkt);
		} catch(IOException ioe) {
			// Only the exact message doTxRx throws for the 0xffeb NACK maps to false; every other
			// I/O error propagates.
			String emsg = ioe.getMessage();
			if(emsg.equals("MZD24 Time set stabilization retry")) {
				// Time not yet stable, caller may retry
				return false;
			}
			throw ioe;
		}
		return true;
	}

	/**
	 * Sends the 4-byte image address at packet offset 0. It then sends the file in chunks of up to
	 * 1000 bytes at offsets starting from 4, and finally a two-byte CRC16 over the address and all
	 * file bytes at the last offset. Returns that offset, which is the file length plus 4, e.g. a
	 * 2500-byte file goes out at 4, 1004 and 2004 and returns 2504.
	 */
	public int uploadImage(String path) throws IOException {

		FileInputStream fis = null;
		byte[] buf = new byte[1000];
		CRC16  crc = new CRC16(0xffff);

		int imgOffset = 0x30000000;
		// The address is byte-swapped before stuffing, and the CRC is seeded with these four bytes
		// as sent.
		ByteUtil.stuffInt(ByteUtil.swapInt(imgOffset), buf, 0);
		crc.update(buf, 0, 4); // address is included in the CRC
		MZD24Pkt pkt = new MZD24Pkt(_serialNo, 62, 0x00, 
									0x00000000, buf, 4); // offset 0
		int offset  = 4;
		int n = 0;

		try {
			doTxRx(pkt);  // first packet with the address

			// The file is opened only after the address packet is sent, so a missing file fails
			// after that packet has already reached the device.
			fis = new FileInputStream(path);
			while(true) {
				MZD24Debug.info(this, "" + offset);
				n = fis.read(buf);
				if(n < 1) {
					break;
				}
				crc.update(buf, 0, n);
				pkt = new MZD24Pkt(_serialNo, 62, 
								   0x00, offset, buf, n);
				doTxRx(pkt);
				offset += n;
			}

			// write the total CRC
			ByteUtil.stuff2ByteInt(ByteUtil.swap2ByteUnsignedInt(crc.value()), 
								   buf, 0);
			pkt = new MZD24Pkt(_serialNo, 62, 
							   0x00, offset, buf, 2);
			doTxRx(pkt);

		} finally {
			// Close the input file
			if(fis != null) {
				fis.close();
			}
		}

		return offset;
	}

	/**
	 * A non-positive length returns without contacting the device.
	 */
	public void writeImage(int len) throws IOException {
		if(len <= 0) {
			return;
		}
		MZD24Pkt pkt = new MZD24Pkt(_serialNo, 64, 
									0x00, len, null, 0);
		doTxRx(pkt);
	}
	
	/**
	 * Each round broadcasts command 2 to serial 0 and then reads replies until a read times out;
	 * every CRC-valid ACK gets its own ACK back and its serial is recorded. A timeout with at
	 * least one serial returns digitizers sorted by serial. An unexpected reply, another I/O error
	 * or plain silence clears the list and retries after 2.5 s and a flush, for up to five rounds.
	 */
	public static MZD24Digitizer[] discover(InputStream in, OutputStream out) 
		throws IOException {

		int tries = IO_TRIES;
		// Shared across all rounds and not reset per broadcast, so at most 99 replies are read in
		// total, after which later rounds skip reading.
		int readsLeft = 100;
		MZD24Pkt pkt = new MZD24Pkt(0x00, 2, 0x00);
		Vector  digVec = new Vector();

		do {
			// Transmit a broadcast message requesting the digitizers's
			// serial number. Each digitizer responds with an ACK and it's
			// serial number.
			try {
				pkt.write(out);
			} catch (IOException e) {
				e.printStackTrace();
			}

			MZD24Pkt resp = null;
			Integer  snInt = null;
			
			// Collect responses
			while(--readsLeft > 0) {
				try {
					resp = new MZD24Pkt(in);
					MZD24Debug.debug(resp.toString());
					if(resp.isAck() && resp.isValidCRC()) {
						// We have a digitizer, send it an ACK and add it
						// to our list
						MZD24Pkt ack = 
							new MZD24Pkt(resp.getSerialNo(), 
										 1, 0x00);
						ack.write(out);
						digVec.add(new Integer(resp.getSerialNo()));
						continue;
					}
					break; // unexpected response, refire broadcast
				} catch (InterruptedIOException iioe) {
					// Silence (time out), bail
					if(digVec.size() > 0) {
						// Sort the list
						Collections.sort(digVec);
						MZD24Digitizer digs[] = 
							new MZD24Digitizer[digVec.size()];
						for(int i=0; i<digVec.size(); i++) {
							snInt = (Integer) digVec.elementAt(i);
							digs[i] = new MZD24Digitizer(snInt.intValue(), 
														 in, out);
						}
						return digs; // SUCCESS, bail
					}
					break; // refire broadcast
				} catch (IOException ioe) {
					// Other I/O malfunction, 
					break;
				}
			}
			// No discoveries, refire broadcast
			digVec.clear();
			Misc.sleep(2500);
			flushRX(in);
		} while(--tries > 0);
		throw new IOException("MZD24 discovery error, retries exhausted.");
	}

}
