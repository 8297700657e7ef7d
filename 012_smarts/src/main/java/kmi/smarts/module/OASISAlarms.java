package kmi.smarts.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

//==========================================================================
//						---===  O A S I S A L A R M  ===---
//==========================================================================
//		       
/**
 *    Description: This module controls the OASIS alarm board.
 *                 It listens for "OASIS Trigger" broadcasts and sets the
 *                 relays on the alarm status board to match the current
 *                 trigger level.  An "OASIS AlarmReset" broadcast clears
 *                 the trigger level and silences the audible alarm.
 *
 *                 If the external parameter is defined, then the program named by it
 *                 will be launched whenever the trigger level rises.
 *                 The program will be invoked with a single argument giving
 *                 the alarm level.
 *
 *                 A newly reported level that is not higher than the current
 *                 trigger level is ignored.
 *
 *                 If the module <i>duration</i> parameter (in seconds) is positive,
 *                 the trigger level is reset to zero once that time has passed
 *                 since the last rise of the trigger level.
 *
 *                 The audible alarm is switched on when the trigger level reaches
 *                 the <i>audible</i> level.  Unless <i>pulsed</i> is set to false,
 *                 the audible alarm beeps in short bursts during the first
 *                 9 of every 60 scan cycles.  When <i>pulsed</i> is false, the
 *                 audible alarm sounds continuously until the alarm is reset
 *                 or times out.
 *<p>
 *    Communication with the board is done over the serial port named by
 *    <i>PortName</i> (default = "COM2"). The default baud rate is 9600 bps.
 *<p>
 *     Operating Modules
 *        <ul>
 *            <li><tt>AlarmWorker</tt> thread: Polls the relay state of the alarm
 *                                             device and issues relay state update
 *                                             commands to it; sets audibles.
 *        </ul>
 */
public class OASISAlarms extends SMARTSModule {
//==========================================================================
// The worker
//==========================================================================
  protected AlarmWorker _worker = null;


   /**
    * Relay bits of the alarm board: one lamp bit per level plus the buzzer bit, so a relay byte is
    * one lamp bit, optionally with STATUS_AUDIBLE added.
    */
   static final int STATUS_OFF       = 0x00;
   static final int STATUS_GREEN     = 0x01;
   static final int STATUS_YELLOW    = 0x02;
   static final int STATUS_ORANGE    = 0x04;
   static final int STATUS_RED       = 0x08;
   static final int STATUS_AUDIBLE   = 0x10;
   /**
    * Pulse pattern over a 60-scan cycle: only counts 0 to 8 may beep, and of those only counts
    * where count % 3 < 2, so counts 0,1,3,4,6,7 beep and the other 51 are silent.
    */
   static final int SNOOZE_MAX       = 60;
   static final int SNOOZE_ALERT     =  9;
   /**
    * Indexed by the trigger level clamped to 0..3, so level 0 still lights green, and any level of
    * 3 or more lights red.
    */
   int[] _alarmMasks = {
      STATUS_GREEN,
      STATUS_YELLOW,
      STATUS_ORANGE,
      STATUS_RED
   };

   private           String _comPort = null;
   private           String _portParams = null;
   private                  int  _baudRate   =   9600;
                     /**
                      * Written by onBroadcast and read and cleared by the worker thread.
                      */
                     int    _triggerLevel  = STATUS_OFF;
                     boolean _audible      = false;
                     int    _soundLevel    =   1;
                     int    _alarmDuration =   0;
                     long   _alarmResetTime = 0L;
                     String _externalSoftware = "";
                     int    _snoozeCount   = 0;
                     boolean _pulsedAudible = true;


/**
 *  Interface for <tt>OASISAlarms</tt> to <tt>SMARTSModuleFactory</tt>.<br><br>
 *  Signals that this module is ready for shutdown.
 *
 *  @see kmi.smarts.lib.SMARTSModuleFactory
 *  @see kmi.smarts.lib.SMARTSModule
 */
   protected void onInit() {
      setReadyForShutdown();
   }

   @Override
   protected void onCreate() throws SMARTSException {
      _comPort = getConfig().getValue("PortName", "COM2");
      _baudRate = getConfig().getInt("BaudRate", 9600);
      _portParams = getConfig().getValue("PortParams", "8N1H");
      rereadDynamicParameters();
      // Started once the port settings are read.
      _worker = new AlarmWorker(this);
   }

   /**
    * Called from onCreate and from the worker thread on config changes; port settings are not
    * reread here, so they take effect only at the next creation.
    */
   protected void rereadDynamicParameters() {
        _soundLevel = getConfig().getInt("Audible", 1);
        _alarmDuration = getConfig().getInt("Duration", 0);
        _externalSoftware = getConfig().getValue("External", "");
        _pulsedAudible = getConfig().getBoolean("Pulsed", true);
   }

/**
 *  This class should never receive data packets.
 */
   @Override
   protected void onArrival(final String src, final SMARTSData data) {
      UserMsg.error(getName()+" Unexpected arrival.");
   }

/**
 *  Receive alarm trigger and reset notifications.
 */
   @Override
   protected synchronized void onBroadcast(final Parameters params) {
      if (params.getValue("Argv0", "none").equalsIgnoreCase("OASIS")) {
         if (params.getValue("Argv1", "none").equalsIgnoreCase("Trigger")) {
            int level = Misc.atoi(params.getValue("Argv2", "none"));
            // Only a rise is accepted; a repeat or lower level changes nothing, and does not
            // restart the timeout or the external program.
            if (_triggerLevel < level) {
               _triggerLevel = level;
               if (_externalSoftware.length() > 0) {
                  try {
                     String[] cmd = new String[2];
                     cmd[0] = _externalSoftware;
                     // The program gets the new level as a decimal string, e.g. "2".
                     cmd[1] = ""+_triggerLevel;
                     SystemCall.run(cmd, false);
                  } catch (Exception e) {
                     UserMsg.error(getName()
                                   +": Can't execute external software ("
                                   +_externalSoftware+") : "+e);
                  }
               }
            // Reset countdown
               if (_alarmDuration > 0) {
                  // The timeout runs from the last rise, e.g. Duration 300 at a rise at time T
                  // clears the level at T + 300000 ms.
                  _alarmResetTime = System.currentTimeMillis()
                                    + _alarmDuration * 1000;
               }
               if (_triggerLevel >= _soundLevel) {
                  _audible = true;
                  // Restarting the count makes every audible rise begin with a beep burst at the
                  // next scan.
                  _snoozeCount = 0;
               }
            }
         }
         // A reset clears the level and audible; a later Trigger at any level above zero is then
         // accepted again.
         if (params.getValue("Argv1", "none").equalsIgnoreCase("AlarmReset")) {
            _triggerLevel = STATUS_OFF;
            _audible      = false;
         }
      }
   }

/**  What kind of module am I?
 */
   public String getCategory() {
      return "OASISAlarm";
   }


// --------------------------------------------------------------------------
//                  --- Alarm Worker Thread ---
// --------------------------------------------------------------------------
/**
  *  Worker thread to output updates to the alarm board at 1 second intervals.
  *  The worker thread sends the 0xFE 0xFC and ADDRESS (0) to get the relays
  *  ready. Then it checks current relay state with the 0xFE 0x18 command. If
  *  current state is the state determined by the module state,
  *  then it moves on; otherwise it sets the relays with 0xFE 0x28.
  */
   protected static class AlarmWorker extends Thread {
         static final int CMD_MODE      = 0xFE;
         static final int CMD_DEVICE    = 0xFC;
         static final int CMD_REPORTING = 0x1B;
         static final int CMD_SETRELAYS = 0x28;
         static final int CMD_GETRELAYS = 0x18;
         static final int CMD_COMTEST   = 0x21;
         static final int CMD_RESPONSE  = 0x55;
         static final int DEVICE0       = 0x00;
         static final int ALARM_INIT    = 0;
         static final int ALARM_SCAN    = 1;
         static final int DELAY_OPENLOOP = 100;
         static final int DELAY_SHORT   = 500;
         static final int DELAY_NORMAL  = 1000;
         static final int RECHECK_COUNT = 3;
      private final OASISAlarms owner;


   //--- Creation and initiation ---

   /**
   *    Creates a bound alarm worker for the alarm monitor and starts it.
   */
      public AlarmWorker(final OASISAlarms alarms) {
         owner = alarms;
         // The thread starts as soon as the worker is constructed.
         start();
      }

   //--- Ongoing state check and update loop ---

      public void run() {
         try {
            mainLoop();
         } catch (Exception e) {
            // Any exception ends the worker for good, and the relays are then left as last set.
            UserMsg.error("I/O error in Alarm worker thread");
         }
      }

      private void mainLoop() throws Exception {
         int state = ALARM_INIT;
         int retries = 0;
         int comm;

      //  Create the serial connection with the configured port parameters,
      //  or with "8N1U" if none are configured.
         DataConnection connection = null;
         // Only an empty or unset PortParams falls back to "8N1U".
         if (owner._portParams != null && owner._portParams.length() > 0) {
            connection = new SimpleSerialPort(owner._comPort,
                                              owner._baudRate,
                                              owner._portParams);
         }
         if (connection == null) {
            connection = new SimpleSerialPort(owner._comPort,
                                              owner._baudRate, "8N1U");
         }
         DataConnection conn = connection;
         conn.connect();

         OutputStream outstr = conn.getOutputStream();
         InputStream instr = conn.getInputStream();

      // Worker loop
         while (!owner.isQuit() && !SMARTSModule.isShutdownPending()) {
         // Check for config changes
            if (owner.isConfigChanged()) {
               owner.rereadDynamicParameters();
            }

            switch (state) {
              case ALARM_INIT:
              // Send 0xFE 0xFC 0x00 to get device and set up address
                 outstr.write(CMD_MODE);
                 outstr.write(CMD_DEVICE);
                 outstr.write(DEVICE0);
                 Misc.sleep(DELAY_OPENLOOP);
                 outstr.write(CMD_MODE);
                 outstr.write(CMD_REPORTING);
              // Discard any pending input
                 purge(instr);
              // Send FE 21 to test that the device responds.
                 outstr.write(CMD_MODE);
                 outstr.write(CMD_COMTEST);
              // If no response, retry initialization, else go on to ALARM_SCAN
                 comm = getResult(instr);
                 // Any reply other than 0x55, or none, keeps the state at ALARM_INIT, and
                 // initialization repeats after the 1 s pause.
                 if (comm == CMD_RESPONSE) {
                    // Allows three missed relay reads; the fourth consecutive miss sends the
                    // worker back to ALARM_INIT.
                    retries = RECHECK_COUNT;
                    state = ALARM_SCAN;
                 }
                 break;
              case ALARM_SCAN:
              // Check timeout on trigger state
                 synchronized (owner) {
                 if (owner._triggerLevel > STATUS_OFF
                        && owner._alarmDuration > 0) {
                    // The time is only checked once per scan, so the clear happens up to about one
                    // scan after the deadline.
                    if (System.currentTimeMillis() > owner._alarmResetTime) {
                       owner._triggerLevel = STATUS_OFF;
                       owner._audible      = false;
                    }
                 }
                 }
              // Set the status bits from alarm settings
                 int level = Math.max(STATUS_OFF,
                        Math.min(owner._triggerLevel,
                                 owner._alarmMasks.length - 1));
                 // Example: level 5 clamps to index 3, so alm = 0x08, or 0x18 while the buzzer is
                 // on.
                 int buz = 0, alm = owner._alarmMasks[level];
                 if (owner._pulsedAudible) {
                    if (owner._audible) {
                       if (owner._snoozeCount < SNOOZE_ALERT
                          && owner._snoozeCount % RECHECK_COUNT < 2) {
                          buz = STATUS_AUDIBLE;
                       }
                       // The count also advances on scans that end in a retry, since those
                       // re-enter the loop here.
                       if (++owner._snoozeCount >= SNOOZE_MAX) {
                          owner._snoozeCount = 0;
                       }
                    }
                 } else {
                    if (owner._audible) {
                       buz = STATUS_AUDIBLE;
                    }
                 }
                 // The bits do not overlap, so adding works like a bitwise OR.
                 alm += buz;
              // Read current state
                 outstr.write(CMD_MODE);
                 outstr.write(CMD_GETRELAYS);

                 int got = getResult(instr);
                 // The relays are written only when the reported state differs, so each buzzer
                 // on/off step in pulsed mode causes one write.
                 if (got != alm) {
                    if (got == -1) {
                       if (--retries < 0) {
                          state = ALARM_INIT;
                          // The break leaves the switch and the normal pause follows before
                          // reinitialising.
                          break;
                       }
                       Misc.sleep(DELAY_SHORT);
                       // Skips the 1 s pause and rereads after only 500 ms.
                       continue;
                    }
                 // Program the relays
                    outstr.write(CMD_MODE);
                    outstr.write(CMD_SETRELAYS);
                    outstr.write(alm);
                    // Without the acknowledge byte, retries is not reset and the state is read
                    // again on the next pass.
                    if (getResult(instr) != CMD_RESPONSE) {
                       Misc.sleep(DELAY_SHORT);
                       continue;
                    }
                    retries = RECHECK_COUNT;
                 }
              // ALARM_SCAN falls through to here, which only ends the switch.
              default: // nothing
                 break;
            }
            Misc.sleep(DELAY_NORMAL);
         }
         // Switches all lamps and the buzzer off on a normal quit or shutdown; the exception path
         // skips this.
         outstr.write(CMD_MODE);
         outstr.write(CMD_SETRELAYS);
         outstr.write(STATUS_OFF);
      }

      void purge(final InputStream ins) {
         try {
            int junk = 20;
            // Only empty polls count down, so this returns after 21 polls of 50 ms with no data,
            // while steady input keeps it reading.
            while (junk >= 0) {
               if (ins.available() > 0) {
                  ins.read();
               } else {
                  Misc.sleep(50);
                  junk--;
               }
            }
         } catch (IOException e) {
         }
      }

      int getResult(final InputStream ins) {
         // -1 stands for no reply within about 1.05 s (21 polls of 50 ms) or an I/O error; a real
         // reply is a byte of 0 to 255.
         int result = -1;
         try {
            for (int retry = 20; retry >= 0; retry--) {
               if (ins.available() > 0) {
                  return ins.read();
               } else {
                  Misc.sleep(50);
               }
            }
         } catch (IOException e) {
         }
         return result;
      }
   }
}  // End OASISalarm
