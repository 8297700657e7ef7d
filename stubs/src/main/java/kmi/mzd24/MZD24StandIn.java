/*
 * STAND-IN for an MZD24 digitizer (a device; not rebuilt here). Run on one end of a pty pair
 * (socat), it answers the MZD24Pkt commands MZD24Digitizer sends: discovery, self test, software
 * version, wait PPS, set time, SPS, gain, start/stop data, function test, firmware segments and
 * image write, and the one-second data requests. A data packet holds the second (d0), the sample
 * rate and 3 channels of samples from sine waves (4-byte words, interleaved), all byte-swapped
 * like every MZD24Pkt field. Its clock is the system clock until a time is set.
 *
 *   java kmi.mzd24.MZD24StandIn <port> [serialNo]
 */
package kmi.mzd24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

public class MZD24StandIn {

	private static final int N_CH = 3;
	private static final int[] SPS_CODES = {0, 200, 100, 50, 250, 500};
	private static final int MAX_BACKLOG_SECS = 60;

	private int _serialNo;
	private InputStream _in;
	private OutputStream _out;
	private long _clockOfs = 0;   // ms from the system clock to the unit's
	private int _sps = 100;
	private int _gain = 1;
	private boolean _running = false;
	private boolean _ftPending = false;
	private long _nextSec = 0;    // second of the next data packet
	private MZD24Pkt _lastData = null;
	private byte[] _image = new byte[0];

	public MZD24StandIn(int serialNo, InputStream in, OutputStream out) {
		_serialNo = serialNo;
		_in = in;
		_out = out;
	}

	private long unitMillis() {
		return System.currentTimeMillis() + _clockOfs;
	}

	// Answers packets until the port closes
	public void serve() throws IOException {
		while(true) {
			MZD24Pkt pkt = new MZD24Pkt(_in);
			int sn = pkt.getSerialNo();
			if(sn != _serialNo && sn != 0) {
				continue; // another unit's
			}
			if(!pkt.isValidCRC()) {
				new MZD24Pkt(_serialNo, pkt.getCmd(), MZD24Pkt.FLAGS_NACK).write(_out);
				continue;
			}
			MZD24Pkt resp = answer(pkt);
			if(resp != null) {
				resp.write(_out);
			}
		}
	}

	private MZD24Pkt ack(MZD24Pkt pkt) {
		return new MZD24Pkt(_serialNo, pkt.getCmd(), MZD24Pkt.FLAGS_ACK);
	}

	private MZD24Pkt answer(MZD24Pkt pkt) {
		int cmd = pkt.getCmd();
		switch(cmd) {
		case MZD24Pkt.CMD_ACK_NACK:
			return null;
		case MZD24Pkt.CMD_DISCOVER:
			return ack(pkt);
		case MZD24Pkt.CMD_SET_GAIN:
			_gain = pkt.getDataInt2(2);
			return ack(pkt);
		case MZD24Pkt.CMD_SELF_TEST:
			return new MZD24Pkt(_serialNo, cmd, MZD24Pkt.FLAGS_ACK, 0L);
		case MZD24Pkt.CMD_GET_SW_VER:
			// psvn 0, patch 1, bvn 0: "1.0.0"
			return new MZD24Pkt(_serialNo, cmd, MZD24Pkt.FLAGS_ACK, 0, 1, 0);
		case MZD24Pkt.CMD_WAIT_PPS:
			Misc.sleep(1000 - unitMillis() % 1000);
			return ack(pkt);
		case MZD24Pkt.CMD_SET_LONG_TIME:
			// The time given is the one of the next PPS (the next whole system second)
			long nextEdge = (System.currentTimeMillis() / 1000 + 1) * 1000;
			_clockOfs = 1000L * (pkt.getDataInt(0) & 0xffffffffL) - nextEdge;
			_nextSec = unitMillis() / 1000 + 1;
			return ack(pkt);
		case MZD24Pkt.CMD_SET_SPS:
			int code = pkt.getDataInt2(0);
			if(code < 1 || code >= SPS_CODES.length) {
				return new MZD24Pkt(_serialNo, cmd, MZD24Pkt.FLAGS_NACK);
			}
			_sps = SPS_CODES[code];
			return ack(pkt);
		case MZD24Pkt.CMD_START_DATA:
			_running = true;
			_nextSec = unitMillis() / 1000 + 1;
			return ack(pkt);
		case MZD24Pkt.CMD_STOP_DATA:
			_running = false;
			return ack(pkt);
		case MZD24Pkt.CMD_SCHED_FT:
			_ftPending = true;
			return ack(pkt);
		case MZD24Pkt.CMD_GET_1SEC_CDATA:
			return dataPkt(pkt.getFlags() == MZD24Pkt.FLAGS_NACK);
		case MZD24Pkt.CMD_XFER_SEGMENT:
			storeSegment(pkt);
			return ack(pkt);
		case MZD24Pkt.CMD_WRITE_IMAGE:
			return imageOK(pkt.getDataInt(0)) ? ack(pkt) 
				: new MZD24Pkt(_serialNo, cmd, MZD24Pkt.FLAGS_NACK);
		default:
			return new MZD24Pkt(_serialNo, cmd, MZD24Pkt.FLAGS_NACK);
		}
	}

	/**
	 * The next complete second, or a packet without data when none is ready; a NACK request gets
	 * the last data packet again.
	 */
	private MZD24Pkt dataPkt(boolean resend) {
		if(resend && _lastData != null) {
			return _lastData;
		}
		long now = unitMillis() / 1000;
		if(!_running || _nextSec >= now) {
			return new MZD24Pkt(_serialNo, MZD24Pkt.CMD_GET_1SEC_CDATA, MZD24Pkt.FLAGS_NONE);
		}
		if(now - _nextSec > MAX_BACKLOG_SECS) {
			_nextSec = now - MAX_BACKLOG_SECS; // the unit's buffer holds no more
		}
		byte[] d = new byte[4 + 4 * N_CH * _sps];
		ByteUtil.stuffInt(ByteUtil.swapInt(_sps), d, 0);
		for(int k=0; k<_sps; k++) {
			double t = _nextSec + (double) k / _sps;
			for(int ch=0; ch<N_CH; ch++) {
				// 1, 2 and 3 Hz; a function test adds a step over the first half second
				double v = 100000.0 * _gain * Math.sin(2 * Math.PI * (ch + 1) * t);
				if(_ftPending && k < _sps / 2) {
					v += 50000.0 * _gain;
				}
				ByteUtil.stuffInt(ByteUtil.swapInt((int) v), d, 4 + 4 * (N_CH * k + ch));
			}
		}
		_ftPending = false;
		_lastData = new MZD24Pkt(_serialNo, MZD24Pkt.CMD_GET_1SEC_CDATA, MZD24Pkt.FLAGS_ACK, 
								 (int) _nextSec, d, d.length);
		_nextSec++;
		return _lastData;
	}

	private void storeSegment(MZD24Pkt pkt) {
		int off = pkt.getDataInt(0);
		int n = pkt.getDataLen() - 4;
		if(off + n > _image.length) {
			byte[] img = new byte[off + n];
			System.arraycopy(_image, 0, img, 0, _image.length);
			_image = img;
		}
		System.arraycopy(pkt.getPktBuf(), MZD24Pkt.DATA_OFFS + 4, _image, off, n);
	}

	// The image is len bytes (address and code) followed by their CRC
	private boolean imageOK(int len) {
		if(len < 0 || len + 2 > _image.length) {
			return false;
		}
		CRC16 crc = new CRC16(0xffff);
		crc.update(_image, 0, len);
		int sent = ByteUtil.swap2ByteUnsignedInt(ByteUtil.toInt2(_image, len));
		System.out.println("MZD24StandIn: image of " + len + " bytes, CRC " + 
						   (crc.value() == sent ? "OK" : "bad"));
		return crc.value() == sent;
	}

	public static void main(String[] args) throws IOException {
		int serialNo = (args.length > 1) ? Integer.parseInt(args[1]) : 1001;
		SimpleSerialPort port = new SimpleSerialPort(args[0], 115200, "8N1N");
		port.connect();
		System.out.println("MZD24StandIn: unit " + serialNo + " on " + args[0]);
		try {
			new MZD24StandIn(serialNo, port.getInputStream(), port.getOutputStream()).serve();
		} finally {
			port.disconnect();
		}
	}
}
