/*
 * Reads measurements from an F200 over a serial connection opened in onCreate and republishes them
 * as one-sample packets. Two loops cooperate through shared fields. The transmit loop first drains
 * stale input, then sets _flushDone and notifies _modeSync. The receive loop waits for that, sends
 * the remote and single-trigger setup commands, and keeps polling each channel, writing scaled
 * values into _channelData and setting _dataAvailable. Once data is available, the transmit loop
 * publishes every channel's latest value once per second, while translateAndPublishLoop only
 * idles.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.RS232ModuleAdapter;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
* Frontend for an F200 connected over a serial line.
* The receive loop polls the device for each channel's measurement; the
* transmit loop publishes the latest values once per second.
*/
public class F200FrontEnd extends FrontEndBase  {
  private DataConnection _f200DataCon = null;
  private Object _modeSync = new Object();
  private boolean _flushDone = false;
  private String _comPort = null;
  private long _baseTime = 0L;
  private byte _packetSequenceNoCounter = 0;
  private int _nDigitizerChannels = 0;
  /**
   * Registered only after the device setup commands in digitizerRxLoop, and hit once per completed
   * polling round.
   */
  private WatchdogZone _wdZone = new WatchdogZone("F200FrontEnd", 300);
  /**
   * Stays false until the receive loop finishes its first polling round; the transmit loop
   * publishes nothing before then.
   */
  private boolean _dataAvailable = false;
  private static final int MAX_CHANNELS = 8;
  /**
   * Indexed by channel number minus one, holding the last parsed value times 1000; a channel keeps
   * its old value until a valid reply replaces it.
   */
  private int[] _channelData;
  
  RS232ModuleAdapter _rs232Adapter = null;
  
  
  /**
   * Disconnects any earlier adapter and waits a second before reconnecting; onCreate uses only the
   * first connection returned.
   */
  protected DataConnection[] getDataConnection() throws Exception {
    if (_rs232Adapter != null) {
      _rs232Adapter.disconnect();
      _rs232Adapter = null;
      Misc.sleep(1000L);
    }
    _rs232Adapter = new RS232ModuleAdapter(getConfig(), "COM2");  // Preset com2
    return _rs232Adapter.connect();
  }

  protected void onCreate() throws SMARTSException {
    super.setMaxChannels(getHardwareConfig().getInt("NChannels", MAX_CHANNELS));
    super.onCreate();
    _nDigitizerChannels = getConfig().getInt("NDigitizerChannels", 1);
    _channelData = new int[MAX_CHANNELS];
    try {
      _f200DataCon = getDataConnection()[0];
      UserMsg.log(getName() + " connected.");
    } catch (Exception e) {
      if (_f200DataCon != null) {
        _f200DataCon.disconnect();
        _f200DataCon = null;
      }
      throw new SMARTSException(e.getMessage());
    }
    setReadyForShutdown();
  }

  protected void onQuit() {
    super.onQuit();
  }

  /**
  *  Put the device in remote, single-trigger mode, then poll each channel
  *  with the measure channel command and store the returned values.
  */
  protected void digitizerRxLoop() throws Exception {
    if (_f200DataCon == null) {
      UserMsg.error("F200FrontEnd: " + getName() +
          " Input data connection unavailable.");
      while (!isQuit() && !isShutdownPending()) {
        Misc.sleep(1000L);
      }
      return;
    }
    // Wait until the transmit loop has flushed pending input
    synchronized (_modeSync) {
      try {
        while (!_flushDone) {
          _modeSync.wait();
        }
      } catch (InterruptedException e) {
        // fall through;
      }
    }
    InputStream input = new BufferedInputStream(_f200DataCon.getInputStream());
    OutputStream output = new BufferedOutputStream(_f200DataCon.getOutputStream());
    // Commands end with a carriage return, and each is followed by a one-second pause before the
    // next is sent.
    output.write("syst:rem\r".getBytes());
    output.flush();
    Misc.sleep(1000L);
    output.write("trig:mode sing\r".getBytes());
    output.flush();
    Misc.sleep(1000L);
    SWWatchdog.addZone(_wdZone);
    _dataAvailable = false;
    for (int i=1; i<=_nDigitizerChannels; i++) {
      RuntimeParams.setParam(getDigitizerId() + ".ch" + i + ".SOH", "true");
    }
    while (!isQuit() && !isShutdownPending()) {
      if (isEnabled()) {
        for (int i=1; i<=_nDigitizerChannels; i++) {
          output.write(("meas:chan? " + i + "\r").getBytes());
          output.flush();
            boolean done = false;
            StringBuffer buffer = new StringBuffer();
            // Reads one character at a time until a carriage return, skipping line feeds and
            // sleeping 100 ms when nothing is waiting; only quit or shutdown ends a wait for a
            // reply that never comes.
            while (!done && !isQuit() && !isShutdownPending()) {
              if (input.available() > 0) {
                char c = (char) input.read();
                switch (c) {
                  case '\r':
                    done = true;
                    break;
                  case '\n':
                    break; // Ignore
                  default:
                    buffer.append(c);
                }
              } else {
                Misc.sleep(100L);
              }
            }
            // Reply is "channel,value,..."; value is stored scaled by 1000
            StringTokenizer tokenizer =
                new StringTokenizer(buffer.toString(), ",");
            int channel;
            int value;
            // Replies without exactly three comma-separated tokens are dropped. For example,
            // "2,1.2345,x" gives channel 2, and if Misc.atod yields 1.2345, the int cast truncates
            // 1234.5 to 1234, stored in _channelData[1].
            if (tokenizer.countTokens() == 3) {
              channel = Misc.atoi(tokenizer.nextToken());
              value = (int) (1000 * Misc.atod(tokenizer.nextToken()));
              // Only channels 1 to MAX_CHANNELS are stored.
              if (channel >= 1 && channel <= MAX_CHANNELS) {
                _channelData[channel - 1] = value;
              }
            }
        }
        // We received data, so indicate normal state to the watchdog.
        _wdZone.hit();
        _dataAvailable = true;
      } else {
        Misc.sleep(200L);
      }
    }
  }

  // Publishing is done by digitizerTxLoop; this loop just idles.
  protected void translateAndPublishLoop() throws Exception {
    while (!isQuit() && !isShutdownPending()) {
      Misc.sleep(500L);
    }
  }

  /**
  *  Wait up to about 15 seconds for the connection to be ready to transmit.
  */
  private synchronized void checkTxReady() throws InterruptedIOException {
    try {
      // 75 retries of 200 ms give roughly 15 seconds; a timeout or an interrupt both surface as
      // InterruptedIOException.
      int retries = 75;
      while (!_f200DataCon.isTxReady()) {
        Thread.sleep(200);
        if (--retries < 0) {
          throw new InterruptedIOException();
        }
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    }
  }
  
  /**
  * Read and discard anything unexpected from the com port.
  */
  private void flushIncoming() {
    byte[] buf = new byte[256];
    // Discards input for at most 5 seconds. When the stream is empty, it waits a second and
    // returns unless more bytes arrived, and any exception just ends the flush.
    long deadline = 5000L + System.currentTimeMillis();
    InputStream inputStream = _f200DataCon.getInputStream();
    try {
      while (true) {
        if (isQuit() || inputStream.available() <= 0) {
          Misc.sleep(1000L);
          if (!isQuit() && inputStream.available() > 0) {
            continue;
          }
          return;
        }
        Thread.yield();
        inputStream.read(buf);
        if (System.currentTimeMillis() > deadline) {
          return;   // Give up after the deadline
        }
      }
    } catch (Exception e) {
      // Fall through
    }
  }
  
  public void digitizerTxLoop() throws Exception {
    long nextPublishTime = 0L;
    if (_f200DataCon == null) {
      while (!isQuit()) {
        Misc.sleep(1000L);
      }
      return;
    }
    // Must precede the notify: without setting _flushDone and notifying, digitizerRxLoop would
    // wait forever and never send its setup commands.
    flushIncoming();
    synchronized (_modeSync) {
      _flushDone = true;
      _modeSync.notify();
    }
    while (!isQuit()) {
      if (isEnabled()) {
        if (_dataAvailable) {
          if (nextPublishTime == 0L) {
            // The first stamp is rounded down to a whole second, e.g. 12345678 ms becomes
            // 12345000.
            nextPublishTime = (System.currentTimeMillis() / 1000) * 1000L;
          }
          if (System.currentTimeMillis() >= nextPublishTime) {
            for (int i=1; i<=_nDigitizerChannels; i++) {
              int[] samples = new int[1];
              samples[0] = _channelData[i-1];
              // Each channel gets a one-element packet stamped with nextPublishTime, not the time
              // of the read.
              publishOutput(new SMARTSData(samples, nextPublishTime, 1, i,
                  getDigitizerId()));
            }
            // Advancing by exactly 1000 keeps stamps on whole seconds; if the loop falls behind,
            // it catches up by one second per 500 ms pass.
            nextPublishTime += 1000L;
          }
        }
        Misc.sleep(500L);
      } else {
        // nextPublishTime is kept while disabled, so on re-enable the missed seconds are published
        // in turn.
        Misc.sleep(5000L);
      }
    }
  } // End digitizerTxLoop
} // End F200FrontEnd
