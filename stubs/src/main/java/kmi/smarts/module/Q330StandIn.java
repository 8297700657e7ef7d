/*
 * STAND-IN for a Q330 digitizer with an LBB test box on its inputs, as the station sees them
 * through the Q330 front end (devices; not rebuilt here). A station module for Q330TestGUI
 * (module Q330Test, stations/q330test). Each second it publishes, as digitizer DigitizerId:
 * channels 1-6 at 100 and at 1000 sps and the mass positions on channels 7-12 (Ids vm1..vm6,
 * set at start) at 1 sps, in counts (2^23 = 20 V, 2.5 V with the preamps on; clipped there),
 * with about 0.7 count of noise. It takes these broadcasts:
 *   q330ssc <bits>             the switch control bits, which set the LBB's switches (below)
 *   q330preampconfig on|off    preamps (start: off); also sets the runtime parameter Q330Preamps 1|0
 *   SNSCAL <waveform> <duration s> <bits> <settle s> <amplitude>   a step calibration (negative
 *                              with waveform bit 64) of 5 V / 2^amplitude, from the third second on:
 *                              zero for settle + 5 s, the step for the duration, zero for 5 s
 *                              (a unit waits for its next minute first)
 *   q330rqfixed, q330rqfixpkt  sets <DigitizerId>.LocalSeismoTemp1/2 and LocalSeismoSer1/2
 *                              (SensorTempA/B, SensorSerA/B of the layout block)
 *   q330scsetup, q330savetoeeprom, q330resync, q330reboot: logged only.
 * The LBB, as far as Q330TestGUI's tests use it: A2 (bit 2) powers it (LBBPower=false: never);
 * powered, all six inputs get the low reference 2.048 V, the high one 16.875 V with CE-B (128),
 * negative with A3 (4), and during a calibration the calibrator's signal times 2 x 16.875/2.048.
 * Mass positions read 18 open, 0 with B2 (32) grounding them, +-84 with B3 (64) (- with A3).
 * Level changes take effect on whole seconds, as 4.5 ms ramps centred 4.5 ms after the second
 * (the digitizer's filter).
 */
package kmi.smarts.module;

import java.util.Random;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class Q330StandIn extends SMARTSModule {

	private static final double LOW_REF = 2.048;
	private static final double HIGH_REF = 16.875;

	private String _dig = null;
	private boolean _lbbPower = true;
	private int _bits = 0;
	private double _fullScale = 20.0;
	private long _calStart = 0;
	private long _stepOn = 0;
	private long _stepOff = 0;
	private long _calEnd = 0;
	private double _step = 0.;
	private Random _random = new Random();
	private Thread _worker = null;

	protected void onCreate() throws SMARTSException {
		setReadyForShutdown();
		_dig = getConfig().getValue("DigitizerId", "dig1");
		_lbbPower = getConfig().getBoolean("LBBPower", true);
		RuntimeParams.getParams().setValue("Q330Preamps", "0");
		for (int i = 1; i <= 6; i++)
			RuntimeParams.getParams().setValue(_dig + ".ch" + (i + 6) + ".Id", "vm" + i);
	}

	protected void onInit() {
		if (_worker != null)
			return;
		_worker = new Thread(getName()) {
			public void run() {
				double last = 0.;
				long sec = System.currentTimeMillis() / 1000;
				while (!isQuit() && !isShutdownPending()) {
					if (System.currentTimeMillis() / 1000 <= sec) {
						Misc.sleep(50);
						continue;
					}
					sec++;
					double volts = level(sec);
					for (int ch = 1; ch <= 12; ch++) {
						int sps = ch > 6 ? 1 : 100;
						publishOutput(new SMARTSData(ch > 6 ? massPosition() : samples(sps, last, volts),
								sec * 1000L, sps, ch, _dig));
						if (ch <= 6)
							publishOutput(new SMARTSData(samples(1000, last, volts), sec * 1000L, 1000, ch, _dig));
					}
					last = volts;
				}
			}
		};
		_worker.start();
	}

	/** The LBB is powered: LBBPower and switch A2. */
	private boolean powered() {
		return _lbbPower && (_bits & 2) != 0;
	}

	/** The volts on the six inputs during second sec. */
	private synchronized double level(long sec) {
		if (!powered())
			return 0.;
		if (sec >= _calStart && sec < _calEnd)
			return sec >= _stepOn && sec < _stepOff ? _step : 0.;
		double v = (_bits & 128) != 0 ? HIGH_REF : LOW_REF;
		return (_bits & 4) != 0 ? -v : v;
	}

	/** One second of counts going from volts last to volts now. */
	private synchronized int[] samples(int sps, double last, double now) {
		int[] s = new int[sps];
		for (int k = 0; k < sps; k++) {
			double x = Math.max(0., Math.min(1., (k * 1000. / sps - 2.25) / 4.5));
			double c = (last + (now - last) * x) / _fullScale * 8388608. + 0.7 * _random.nextGaussian();
			s[k] = (int) Math.round(Math.max(-8388607., Math.min(8388607., c)));
		}
		return s;
	}

	private synchronized int[] massPosition() {
		int v = 18;
		if (powered() && (_bits & 64) != 0)
			v = (_bits & 4) != 0 ? -84 : 84;
		else if (powered() && (_bits & 32) != 0)
			v = 0;
		return new int[] { v + (int) Math.round(0.7 * _random.nextGaussian()) };
	}

	protected synchronized void onBroadcast(Parameters p) {
		String cmd = p.getValue("Argv0", "");
		if (cmd.equalsIgnoreCase("q330ssc")) {
			_bits = Misc.atoi(p.getValue("Argv1", "0"));
		} else if (cmd.equalsIgnoreCase("q330preampconfig")) {
			boolean on = p.getValue("Argv1", "").equalsIgnoreCase("on");
			_fullScale = on ? 2.5 : 20.0;
			RuntimeParams.getParams().setValue("Q330Preamps", on ? "1" : "0");
		} else if (cmd.equalsIgnoreCase("SNSCAL")) {
			_calStart = System.currentTimeMillis() / 1000 + 3;
			_stepOn = _calStart + Misc.atoi(p.getValue("Argv4", "0")) + 5;
			_stepOff = _stepOn + Misc.atoi(p.getValue("Argv2", "0"));
			_calEnd = _stepOff + 5;
			_step = 5.0 / (1 << Misc.atoi(p.getValue("Argv5", "0"))) * 2. * HIGH_REF / LOW_REF;
			if ((Misc.atoi(p.getValue("Argv1", "0")) & 64) != 0)
				_step = -_step;
		} else if (cmd.equalsIgnoreCase("q330rqfixed") || cmd.equalsIgnoreCase("q330rqfixpkt")) {
			Parameters rp = RuntimeParams.getParams();
			rp.setValue(_dig + ".LocalSeismoTemp1", getConfig().getValue("SensorTempA", "24.5"));
			rp.setValue(_dig + ".LocalSeismoTemp2", getConfig().getValue("SensorTempB", "24.0"));
			rp.setValue(_dig + ".LocalSeismoSer1", getConfig().getValue("SensorSerA", "00A1B2C3D4E5F607"));
			rp.setValue(_dig + ".LocalSeismoSer2", getConfig().getValue("SensorSerB", "00A1B2C3D4E5F608"));
		} else if (cmd.toLowerCase().startsWith("q330")) {
			UserMsg.info(getName() + ": " + cmd + " acknowledged");
		}
	}

	public String getCategory() {
		return "TestDataSource";
	}
}
