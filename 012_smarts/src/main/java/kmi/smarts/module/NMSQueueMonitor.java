/*
 * A background thread watches a queue file named by NMSQueueFile and broadcasts each of its lines
 * as a "NewFile" message, then deletes the file. onCreate works out the scan interval and starts
 * the Worker only when the path parameter is present. The Worker waits until the module is enabled
 * or quitting, sleeps ten seconds, sweeps once, then sweeps again after every interval until quit.
 * The _sweepingNow flag is shared between the Worker and onShutdownPending, so readiness for
 * shutdown is only reported when no sweep is in progress.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 *  This module watches a file for the names of waveform files to pass on to
 *  another module. Each line is broadcast as a new file, then the watched
 *  file is deleted.
 *
 *  <H2>Parameters</H2>
 *  <DL>
 *      <DT>NMSQueueFile</DT>
 *      <DD>The complete path of the file to watch</DD>
 *
 *      <DT>ScanFrequency</DT>
 *      <DD>How often the file should be scanned in minutes. Default
 *      is one minute</DD>
 *  </DL>
 */
public class NMSQueueMonitor extends SMARTSModule {
    protected final long _minuteMS = 60 * 1000;
    protected boolean _sweepingNow = false;
    /**
     * Milliseconds between sweeps, taken from ScanFrequency in minutes; for example 0.5 gives
     * 30000.
     */
    protected long _scanFrequency = 0L;

    protected void onCreate() throws SMARTSException {
        String nmsQueueFile = FileUtil.fixPath(
            getConfig().getValue("NMSQueueFile"));
        // Without the parameter no Worker is started, so this module never sweeps.
        if(nmsQueueFile == null) {
            UserMsg.warning(getName() + ": Missing NMSQueueFile parameter.");
            return;
        }

        // The cast truncates any fraction of a millisecond; for example 1.5 minutes gives 90000.
        _scanFrequency = 
            (long)(_minuteMS * getConfig().getDouble("ScanFrequency", 1.0));

        new Worker(this).start();
    }

    /**
     * The module only sends broadcasts and does not handle incoming data.
     */
    protected void onArrival(String source, SMARTSData data) {
        UserMsg.error(getName() + " Unexpected call to onArrival()");
    }

    public String getCategory() { return "Base"; }

    protected void onShutdownPending() {
        // While a sweep is running, readiness is deferred; the sweep checks for a pending shutdown
        // again when it finishes.
        if(_sweepingNow == false) {
            setReadyForShutdown();
        }
    }

    protected static class Worker extends Thread {
        private final NMSQueueMonitor owner;

        protected Worker(NMSQueueMonitor owner) {
            this.owner = owner;
        }

        public void run() {
            // Polls once a second and leaves the loop as soon as the module is enabled or
            // quitting.
            while(owner.isQuit() == false && owner.isEnabled() == false) {
                Misc.sleep(1000);
            }

            // give the downstream modules time to initialize
            Misc.sleep(10000);  
            this.sweep();

            // Quit is only checked after each sleep, so the thread can outlive quit by up to one
            // interval.
            while(owner.isQuit() == false) {
                Misc.sleep(owner._scanFrequency);
                this.sweep();
            }
        }

        private void sweep() {
            // A disabled module skips the sweep without setting _sweepingNow.
            if(owner.isEnabled() == false) {
                return;
            }
            if(SMARTSModule.isShutdownPending() == true) {
                owner.setReadyForShutdown();
                return;
            }
            owner._sweepingNow = true;

            // The path is read again on each sweep, so a changed parameter takes effect on the
            // next sweep.
            String nmsQueueFile = FileUtil.fixPath(
                owner.getConfig().getValue("NMSQueueFile"));
            if(nmsQueueFile != null) {
                if(owner.isDebugMask(2)) {
                    UserMsg.debug(
                        owner.getName() + ": Sweeping " + nmsQueueFile);
                }
                File queueFile = new File(nmsQueueFile);
                boolean fileExists = queueFile.exists();
                if(fileExists == true) {
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new FileReader(nmsQueueFile));
                    } catch(FileNotFoundException ex) {
                        if(owner.isDebugMask(2)) {
                            UserMsg.debug(
                                owner.getName() + ": File not found exception");
                        }
                        // The file can vanish between exists() and the open; it is then treated as
                        // absent and the read loop is skipped.
                        fileExists = false;
                    }
                    while(fileExists == true) {
                        String line;
                        try {
                            line = br.readLine();
                        } catch(IOException ex1) {
                            if(owner.isDebugMask(2)) {
                                UserMsg.debug(
                                    owner.getName() + ": IO exception while reading");
                            }
                            // A read error ends the loop, and the lines after it are not
                            // broadcast.
                            break;
                        }
                        if(line != null) {
                            if(owner.isDebugMask(2)) {
                                UserMsg.debug(owner.getName() + ": line is " + line);
                            }
                            Parameters params = new Parameters();
                            params.setValue("Argc", "2");
                            params.setValue("Argv0", "NewFile");
                            params.setValue("Argv1", line);
                            // Each line goes out unchanged as Argv1, one broadcast per line and in
                            // file order.
                            SMARTSModule.broadcast(params);
                            if(owner.isDebugMask(2)) {
                                UserMsg.debug(
                                    owner.getName() + ": Post new file " + line);
                            }
                        } else {
                            if(owner.isDebugMask(2)) {
                                UserMsg.debug(owner.getName() + ": EOF");
                            }
                            break;
                        }
                    }
                    if(br != null) {
                        try {
                            br.close();
                        } catch(IOException ex) {
                        }
                    }
                    // The file is removed after a read error or a failed open as well, so the next
                    // sweep only reads a file created afterwards.
                    queueFile.delete();
                } 
            } 
            owner._sweepingNow = false;
            // This second check covers a shutdown requested during the sweep, which
            // onShutdownPending could not report as ready.
            if(SMARTSModule.isShutdownPending() == true) {
                owner.setReadyForShutdown();
            }
        }
    }
}
