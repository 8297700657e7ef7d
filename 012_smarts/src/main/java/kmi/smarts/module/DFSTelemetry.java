/*
 * Forwards up to three seismic channels to a serial line as fixed-size packets, paced at a
 * configured output rate. onCreate reads the settings and channel list, then starts the worker
 * thread. onArrival checks each matching packet's sample rate, gathers packets with the same
 * nominal start time into a DataGroup, and queues finished groups in _dataVector. The worker takes
 * groups oldest first, decimates each channel by the shared divisor and writes one packet per
 * output sample. The two threads share _dataVector, _badParams and _lastValue; a configuration
 * error found in onArrival sets _badParams, which stops both queuing and the worker loop.
 */
package kmi.smarts.module;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;
import kmi.tools.UserMsg;

/**
 * Sends up to three channels as DFS telemetry packets over a serial port.
 *
 */
public class DFSTelemetry extends SMARTSModule
{
	protected DFSWorker _worker = new DFSWorker(this);
	private static final int DELAY_IDLEWAIT = 5000;
	/**
	 * Added to _minLatency to cap the queue: with the defaults, 30 + 180 lets the queue grow to
	 * 211 groups before packets with new start times are dropped.
	 */
	private static final int MAX_DRUMLATENCY = 180;

	private String _comPort = null;
	private String _portParams = null;
	private int _baudRate = 19200;
	private int _outputRate = 100;
	private int _nDFSChannels = 0;
	private int _msInterval = 0;
	private int _dfsDivisor = 0;
	/**
	 * Queue length above which the worker shortens its send interval; it is also part of the queue
	 * cap in onArrival.
	 */
	private int _minLatency = 30;
	private boolean _badParams = false;
	private long _currentTime = 0;
	private DataGroup _group = null;
	/**
	 * Queue of completed DataGroups, appended by onArrival and removed from the front by the
	 * worker; Vector synchronises each single call between the two threads.
	 */
	private Vector _dataVector = null;
	private boolean _timePackets = false;

	protected String[] _digitizerNames;
	protected int[] _channelNumbers;
	/**
	 * Last 16-bit value sent for each packet slot, repeated when a group has no sample for that
	 * slot.
	 */
	protected int[] _lastValue;
	protected boolean _spsValidated[];

	protected void onInit()
	{
		setReadyForShutdown();
	}

	protected void onCreate() throws SMARTSException
	{
		_comPort = getConfig().getValue("PortName", "COM2");
		_baudRate = getConfig().getInt("BaudRate", 19200);
		_portParams = getConfig().getValue("PortParams", "8N1H");
		_outputRate = getConfig().getInt("OutputRate", 100);
		_minLatency = getConfig().getInt("MinLatency", 30);
		_timePackets = getConfig().getBoolean("TimePackets", false);

		// Milliseconds between output packets, e.g. 1000 / 100 = 10 ms at the default rate;
		// integer division truncates, so a rate of 300 gives 3 ms.
		_msInterval = 1000 / _outputRate;
		_dataVector = new Vector();
		_digitizerNames = new String[18];
		_channelNumbers = new int[18];
		// The index of a channel in this list becomes its slot in DataGroup and its position in
		// each packet.
		_nDFSChannels =
			SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"), _digitizerNames, _channelNumbers);
		if (_nDFSChannels <= 0 || _nDFSChannels > 3)
		{
			UserMsg.error("DFSTelemetry: Invalid channel list (must be 1-3 channels)");
			_badParams = true;
		}
		else
		{
			_spsValidated = new boolean[_nDFSChannels];
			_lastValue = new int[3];
			for (int i = 0; i < _nDFSChannels; i++)
			{
				_spsValidated[i] = false;
				_lastValue[i] = 0;
			}
		}
		if (!_badParams)
			_worker.start();
	}

	protected void onArrival(String source, SMARTSData data)
	{
		if (_badParams)
			return;
		if (data.getNSamples() <= 0)
			return; // ignore empty packets
		String digitizer = data.getDigitizerId();
		int channel = data.getChNumber();
		for (int i = 0; i < _nDFSChannels; i++)
		{
			if (channel == _channelNumbers[i] && digitizer.equals(_digitizerNames[i]))
			{
				// Each channel's rate is checked once, on its first packet, and must be a whole
				// multiple of the output rate. For example, 200 SPS at an output rate of 100 gives
				// divisor 2, while 250 SPS fails. Every channel must give the same divisor.
				if (!_spsValidated[i])
				{
					int divisor = data.getSPS() / _outputRate;
					if (divisor * _outputRate != data.getSPS())
					{
						UserMsg.error(
							"DFSTelemetry: DFS Output rate and SPS of "
								+ digitizer
								+ ":"
								+ channel
								+ " are incompatible");
						_badParams = true;
						return;
					}
					else if (_dfsDivisor <= 0)
						_dfsDivisor = divisor;
					else if (divisor != _dfsDivisor)
					{
						UserMsg.error("DFSTelemetry: Sample rates not consistent on monitored channels");
						_badParams = true;
						return;
					}
					_spsValidated[i] = true;
				}

				// Conditional group processing:
				//   1. If time matches current group, insert data in it.
				//   2. Else, if current list not too long, put current in and
				//      start new group.
				//   3. Else, ignore data.
				if (data.getNominalStartTime() == _currentTime)
				{
					_group.setData(i, data);
				}
				else if (_dataVector.size() <= _minLatency + MAX_DRUMLATENCY)
				{
					// The previous group is queued only when a packet with a new start time
					// arrives, so the newest group waits until then; on the first packet _group is
					// still null. When the queue is over the cap, the packet is dropped and
					// _currentTime stays unchanged.
					if (_group != null)
						_dataVector.addElement(_group);
					_currentTime = data.getNominalStartTime();
					_group = new DataGroup(_currentTime);
					_group.setData(i, data);
				}
			}
		}
	}

	protected static class DFSWorker extends Thread
	{
		static final int DFS_INIT = 0;
		static final int DFS_POLL = 1;

		private final DFSTelemetry telemetry;

		public DFSWorker(final DFSTelemetry telemetry)
		{
			this.telemetry = telemetry;
		}

		public void run()
		{
			// Each pass through mainLoop opens the port again, so after an exception is reported,
			// sending resumes on a fresh connection.
			while (!telemetry.isQuit() && !telemetry._badParams)
			{
				try
				{
					mainLoop();
				}
				catch (Exception e)
				{
					UserMsg.error("I/O error in DFS worker thread: " + e.toString());
				}
			}
		}

		private void mainLoop() throws Exception
		{
			int i, j;
			long now, nextTime;
			long holdoff, unused;

			DataConnection ioDev = null;
			if (null != telemetry._portParams && 0 < telemetry._portParams.length())
				ioDev = new SimpleSerialPort(telemetry._comPort, telemetry._baudRate, telemetry._portParams);
			// A null or empty parameter string falls back to "8N1U".
			if (null == ioDev)
				ioDev = new SimpleSerialPort(telemetry._comPort, telemetry._baudRate, "8N1U");
			ioDev.connect();
			try
			{
				final OutputStream ioOut = ioDev.getOutputStream();

				now = System.currentTimeMillis();
				nextTime = now;
				holdoff = unused = 0;
				while (!telemetry.isQuit() && !telemetry._badParams)
				{
					// Fetch a data group.  Wait for 500msecs if none is available
					int dataLength = 0;
					DataGroup dg = null;
					if (0 < (dataLength = telemetry._dataVector.size()))
					{
						dg = (DataGroup) telemetry._dataVector.remove(0);
						holdoff = 0;
						// Backlog above _minLatency shortens every interval by a third of the
						// excess, capped at a third of _msInterval. For example, 60 queued against
						// 30 gives 10, which is capped to 3 at 10 ms, so packets go out every 7
						// ms.
						if (dataLength > telemetry._minLatency)
						{
							holdoff = (dataLength - telemetry._minLatency) / 3;
							if (holdoff > telemetry._msInterval / 3)
								holdoff = telemetry._msInterval / 3;
						}
					}
					else
					{
						// With nothing queued, the worker waits and then resets nextTime, so
						// pacing restarts from now instead of bursting to catch up.
						Misc.sleep(500);
						nextTime = System.currentTimeMillis();
						continue;
					}
					byte[] dfsstring = new byte[10];
					int indx;
					now = System.currentTimeMillis();
					// Drop channels that carry no sample array
					for (i = 0; i < 3; i++)
						if (dg._data[i] != null)
							if (null == dg._data[i].getSamples())
								dg._data[i] = null;

					// Now loop through the data
					for (i = 0; i < telemetry._outputRate * telemetry._dfsDivisor; i += telemetry._dfsDivisor)
					{
						// The loop visits sample indexes 0 up to output rate times divisor,
						// stepping by the divisor; for example, 200 SPS with divisor 2 reads
						// samples 0, 2, ..., 198. nextTime accumulates, so when sending falls
						// behind there is no sleep and packets go out back to back.
						now = System.currentTimeMillis();
						if (nextTime > now)
							Misc.sleep(nextTime - now);

						// Timing packet, if needed
						if (0 == i && telemetry._timePackets && dg._data[0] != null)
						{
							// Sent once per group, ahead of its first data packet: 0x0D, then year
							// minus 1900, month made one-based, day, hour, minute and second in
							// GMT, then 0xCA.
							Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							cal.setTime(new Date(dg._data[0].getNominalStartTime()));
							indx = 0;
							dfsstring[indx++] = (byte) 0x0D;
							dfsstring[indx++] = (byte) (cal.get(Calendar.YEAR) - 1900);
							dfsstring[indx++] = (byte) (cal.get(Calendar.MONTH) + 1);
							dfsstring[indx++] = (byte) cal.get(Calendar.DAY_OF_MONTH);
							dfsstring[indx++] = (byte) cal.get(Calendar.HOUR_OF_DAY);
							dfsstring[indx++] = (byte) cal.get(Calendar.MINUTE);
							dfsstring[indx++] = (byte) cal.get(Calendar.SECOND);
							dfsstring[indx++] = (byte) 0xCA;
							for (j = 0; j < indx; j++)
								ioOut.write((dfsstring[j] & 0xFF));
						}

						// Data packet
						indx = 0;
						// Each data packet is 8 bytes: 0x0D, then three big-endian 16-bit values
						// for slots 0 to 2, then 0x0A.
						dfsstring[indx++] = (byte) 0x0D;
						for (j = 0; j < 3; j++)
						{
							int twoBytes;
							// A slot with no packet, or an index past that packet's sample count,
							// repeats the slot's last value, which starts at 0.
							if ((null != dg._data[j]) && (i < dg._data[j].getNSamples()))
							{
								// Keep the upper 16 bits of the 24-bit sample
								twoBytes = (dg._data[j].getSamples()[i] >> 8);
								// The arithmetic shift keeps the sign: 0x123456 becomes 0x1234,
								// which is sent as 0x12 and then 0x34.
								telemetry._lastValue[j] = twoBytes;
							}
							else
								twoBytes = telemetry._lastValue[j];
							dfsstring[indx++] = (byte) ((twoBytes >> 8) & 0xFF);
							dfsstring[indx++] = (byte) (twoBytes & 0xFF);
						}
						dfsstring[indx++] = (byte) 0x0A; // '\n'

						// Send this message
						for (j = 0; j < indx; j++)
							ioOut.write((dfsstring[j] & 0xFF));

						// Prepare for the next nominal message (adjust using "holdoff")
						nextTime += telemetry._msInterval - holdoff;
					}
				}
			}
			finally
			{
				// Runs on every exit from the send loop, including exceptions, before run starts
				// another pass.
				ioDev.disconnect();
			}
		}
	}

	// Holds one data packet per channel for a common start time
	protected class DataGroup
	{
		long _startTime;
		/**
		 * Indexed by the channel's slot; null means no packet with this start time arrived for
		 * that slot.
		 */
		SMARTSData[] _data = new SMARTSData[3];

		public DataGroup(long st)
		{
			_startTime = st;
			_data[0] = _data[1] = _data[2] = null;
		}

		public void setData(int channelNbr, SMARTSData data)
		{
			// Builds a new SMARTSData from the packet's getters, taking getStartTime as its start
			// time.
			_data[channelNbr] = new SMARTSData(
				data.getSamples(),
				data.getStartTime(),
				data.getSPS(),
				data.getChNumber(),
				data.getDigitizerId());
		}
	}

	public String getCategory()
	{
		return "Telemetry";
	}
}
