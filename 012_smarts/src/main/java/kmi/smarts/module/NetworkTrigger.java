/*
 * Links this unit with peer units so that a trigger on one is passed to the others. For each peer,
 * a CTWorker holds two threads: a ReadWorker that connects out to the peer's trigger port and
 * reads "Triggered=n" or "SNSCAL=x" lines, and a WriteWorker on the connection the peer opened to
 * this unit's TCPServer, which writes this unit's triggers. ArrivalThread drains arrivals queued
 * by onArrival into arrivalHandler, which sets the trigger flags and wakes the writers;
 * onBroadcast handles KBTRI, SNSCAL and NWDEFER in the same way. MasterThread builds the workers
 * from configured and discovered hosts, and turns peer triggers into NWTRI broadcasts. All threads
 * share state through fields of the module instance.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/*****************************************************************************

   Network Trigger passes the triggers of this unit on to the other units
   in the network and broadcasts the triggers it receives from them

   Broadcast commands that drive its operation are:

     KBTRI   - Keyboard trigger
     SNSCAL  - Start cal procedure
     NWDEFER - Disable network triggering for a number of seconds

*****************************************************************************/

public class NetworkTrigger extends SMARTSModule
{
    /**
     * When true, onInit starts a DiscoveryThread; the value is read from "Discovery" in onCreate.
     */
    private boolean              _discovery            = true;
    /**
     * When true, WriteWorkers send neither triggers nor SNSCAL requests, but ReadWorkers still
     * receive from peers.
     */
    private boolean              _slave                = false;

    /**
     * UDP port the discovery socket binds to and also sends its announcements to, so every unit
     * must use the same value.
     */
    private int                  _discoveryPort        = 9010;
// this is the triggerport that this mod listens on as well as what client thread uses when connecting to others
// this needs to be configured to be the same on all units
    private int                  _triggerPort          = 9011;

    /**
     * Seconds value parsed from a peer's "Triggered=" line and sent as Argv1 of the next NWTRI
     * broadcast; it is reset to 1 after each broadcast.
     */
    private int                  _externalTriggerTime  = 1;
    /**
     * -1 means no KBTRI is pending; a KBTRI broadcast sets it, and arrivalHandler hands it to
     * every worker and then resets it.
     */
    private int                  _kbTriggerSecs        = -1;
    /**
     * Absolute millisecond time before which keyboard triggers are not sent; each SNSCAL that is
     * sent moves it KBTRI_HOLDOFF_TIME ahead.
     */
    private long                 _kbTriggerHoldoff     = 0;

    private MasterThread         _master               = null;
    private DiscoveryThread      _discThread           = null;
    private ArrivalThread        _arrivalThread        = null;
    private TCPServer            _tcpServer            = null;

    /**
     * Arrivals queued by onArrival and taken from the head by ArrivalThread.
     */
    private java.util.Vector     _dataVector           = new java.util.Vector();

    /**
     * Set by a ReadWorker when a peer reports a trigger, and cleared by MasterThread when it
     * broadcasts NWTRI.
     */
    private boolean              _externalTrigger      = false;
    private boolean              _keyboardTrigger      = false;
    /**
     * True only for a trigger that did not come from the network, so a trigger received from peers
     * is not sent back out.
     */
    private boolean              _localTrigger         = false;
    /**
     * Tells MasterThread to rebuild all workers; set when parameters are reread and when discovery
     * finds a new host.
     */
    private boolean              _reconfigure          = false;
    /**
     * Non-null while a SNSCAL request is waiting to go to peers; arrivalHandler clears it on the
     * next arrival.
     */
    private String               _snscalType           = null;
    /**
     * Set by a ReadWorker just before it rebroadcasts a peer's SNSCAL, so onBroadcast does not
     * forward that request back to the peers.
     */
    private boolean              _recursiveSNSCAL      = false;

    /**
     * Configured peer hosts, to which MasterThread later adds discovered hosts; _excluded removes
     * hosts from this list when workers are built.
     */
    private java.util.Vector     _included             = null;
    private java.util.Vector     _excluded             = null;
    private java.util.Vector     _discovered           = new java.util.Vector();
    private java.util.Vector     _workers              = null;

    private String               _moduleName           = null;
    private String               _broadcast            = null;
    /**
     * Absolute millisecond time until which WriteWorkers send nothing; 0 means no deferral.
     */
    private long                 _nwDefer              = 0;

    private static long          TIME_BUFFER           = 1000;
    private static long          KBTRI_HOLDOFF_TIME    = 60000; // 1 min

    /**
     * Receives each inbound connection on the trigger port and gives it to the CTWorker whose host
     * matches.
     */
    private TCPServiceProvider   _serviceProvider      = new ServiceStarter();



    /**
     * Ports and the discovery switch are read only here; rereadDynamicParameters sets
     * _reconfigure, so MasterThread builds the workers on its first pass.
     */
    protected void onCreate() throws SMARTSException
    {
      setReadyForShutdown();
      _moduleName   = getName();

      _discovery    = getConfig().getBoolean("Discovery", true);
      _discoveryPort= getConfig().getInt("DPort", 9010);
      _triggerPort  = getConfig().getInt("TPort", 9011);


      rereadDynamicParameters();
    }

    /**
     * Each thread is created only while its field is still null, so calling this again starts no
     * duplicates. The TCPServer listens on _triggerPort for peers' write connections, and NWDefer
     * is published as 0.
     */
    protected void onInit()
    {
      if (_master == null)
      {
        _master = new MasterThread(this);
        _master.start();
      }

      if (_discovery && _discThread == null)
      {
        _discThread = new DiscoveryThread(this);
        _discThread.start();
      }

      if (_arrivalThread == null)
      {
        _arrivalThread = new ArrivalThread(this);
        _arrivalThread.start();
      }

      if (_tcpServer == null)
      {
        _tcpServer = new TCPServer(_serviceProvider, _triggerPort);
        new Thread(_tcpServer).start();
      }
      RuntimeParams.getParams().setValue("NWDefer", "0");
    }

    protected void rereadDynamicParameters()
    {
      _slave      = getConfig().getBoolean("Slave", false);

      _included   = new java.util.Vector();
      _excluded   = new java.util.Vector();
      _discovered = new java.util.Vector();

      for (int i = 1; i <= 4; i++)
      {
        String key = "Include" + i;

        String s = this.getConfig().getValue(key);
        if (s != null)
        {
          java.util.StringTokenizer st = new java.util.StringTokenizer(s);

          while (st.hasMoreTokens())
          {
            _included.add(st.nextToken());
          }
        }

        key = "Exclude" + i;

        s = this.getConfig().getValue(key);
        if (s != null)
        {
          java.util.StringTokenizer st = new java.util.StringTokenizer(s);

          while (st.hasMoreTokens())
          {
            _excluded.add(st.nextToken());
          }
        }
      }

      // The vote count, 1 by default, is published as a runtime parameter under the same key.
      String key = "NetworkTriggerVotes";
      int votes  = getConfig().getInt(key, 1);

      RuntimeParams.setParam(key, "" + votes);

      _broadcast  = getConfig().getValue("Broadcast");

      _reconfigure= true;
    }

    /**
     * Only queues the data, because arrivalHandler may block while it waits for writers.
     */
    protected void onArrival(String src, SMARTSData data)
    {
      _dataVector.add(data);
    }

    /**
     * Called only from ArrivalThread. It returns at once if no workers exist yet. Otherwise it
     * polls every 500 ms until every worker's writer is waiting, so the shared flags are not
     * changed while a writer is in the middle of a send, and then sets the flags and wakes the
     * writers.
     */
    void arrivalHandler(SMARTSData data)
    {
      while (true)
      {
        if (_workers == null) return;

        boolean sleeping = true;

        for (int i = 0; i < _workers.size(); i++)
        {
          CTWorker worker = (CTWorker)_workers.get(i);

          if (!worker.sleeping())
          {
            sleeping = false;
            break;
          }
        }

        // A worker with no writer counts as sleeping, so peers that have not connected in never
        // hold up this loop.
        if (sleeping) break;

        Misc.sleep(500);
      }

      boolean trig=  SDManipulator.isTriggered(data);
      boolean nwtri= SDManipulator.isNwTriggered(data);
      boolean kbtri= SDManipulator.isKbTriggered(data);

      // For example, trig true and nwtri true give false: a trigger that arrived from the network
      // is not treated as local.
      _localTrigger   = trig && !nwtri;
      _keyboardTrigger= kbtri;
      // Cleared so that a SNSCAL already sent is not sent again when the writers wake for this
      // trigger.
      _snscalType     = null;

      if (isDebugMask(1)) UserMsg.debug(_moduleName + ": NWTrigger from Voter: " + trig + " " + nwtri + " " + kbtri);

      // Writers are woken only when PerformSRT is 0 and there is a keyboard or local trigger.
      if (RuntimeParams.getParams().getInt("PerformSRT", 0) == 0 &&
          ( (_keyboardTrigger || _localTrigger) &&
            (_workers != null) ) )
      {
        for (int i = 0; i < _workers.size(); i++)
        {
          CTWorker worker = (CTWorker)_workers.get(i);
          worker.wake(_kbTriggerSecs);
        }
        // Reset after handing it out, so a later plain trigger carries -1 instead of the old KBTRI
        // seconds.
        _kbTriggerSecs = -1;
      }
    }

    /**
     * Argv0 selects the command and Argv1 holds its argument.
     */
    protected void onBroadcast(Parameters parms)
    {
      String s = parms.getValue("Argv0", "");

      if (s.equalsIgnoreCase("KBTRI"))
      {
        // Defaults to 1 when Argv1 is absent; the value is held until the next arrival wakes the
        // writers.
        _kbTriggerSecs = parms.getInt("Argv1", 1);
        if (isDebugMask(1)) UserMsg.debug(_moduleName + ": Received KBTRI broadcast: " + _kbTriggerSecs);
      }

      if (s.equalsIgnoreCase("SNSCAL"))
      {
        // Skipped when the SNSCAL came from a peer through a ReadWorker, which stops requests
        // bouncing between units.
        if (!_recursiveSNSCAL)
        {
          _snscalType = parms.getValue("Argv1", "0");

          if (RuntimeParams.getParams().getInt("PerformSRT", 0) == 0)
          {
            // The trigger flags are cleared so the woken writers send only the SNSCAL line.
            _localTrigger   = false;
            _keyboardTrigger= false;

            if (_workers != null)
            {
              for (int i = 0; i < _workers.size(); i++)
              {
                CTWorker worker = (CTWorker)_workers.get(i);
                worker.wake();
              }
            }
          }
        }
        _recursiveSNSCAL = false;
      }

      if (s.equalsIgnoreCase("NWDEFER"))
      {
        // For example, Argv1 "30" gives now + 30000 ms; zero or a negative value ends any
        // deferral.
        int time = Misc.atoi(parms.getValue("Argv1", "0"));
        if (time > 0)
        {
          _nwDefer = System.currentTimeMillis() + time*1000;
        }
        else
        {
          _nwDefer = 0;
        }
        // The absolute end time, or 0, is published for other modules.
        RuntimeParams.getParams().setValue("NWDefer", "" + _nwDefer);
      }
    }

    public String getCategory()
    {
      return "Interconnect";
    }



    // Nested classes
    private static class DiscoveryThread extends Thread
    {
        /**
         * SHORT_TIME is the receive window after each of the five announcements, so one burst
         * lasts up to about 50 s; LONG_TIME is the quiet wait between bursts.
         */
        final int       SHORT_TIME    = 10000;
        final int       LONG_TIME     = 30000;
        /**
         * Compared with the first four bytes of each received datagram.
         */
        final int       MAGIC_SIG     = 0x4b4d493a;

        DatagramSocket  udpSocket;
        String          _localHost    = "unknown";
        private NetworkTrigger outer;

        private DiscoveryThread(NetworkTrigger outer)   { this.outer = outer; }


        public void run()
        {
          try
          {
            // If the lookup fails, _localHost stays "unknown", which has no dot, and the check
            // below ends the thread.
            _localHost = Misc.getMyInsideIPAddress(true);
          }
          catch (Exception e) { }

          int    lastDot     = _localHost.lastIndexOf(".");

          // Without a usable local address there is nothing to announce
          if (lastDot <= 0) return;

          String broadcast   = _localHost.substring(0, lastDot) + ".255";

          if (outer._broadcast != null)
            broadcast = outer._broadcast;

          try
          {
            // The socket both sends and receives on the discovery port; if binding fails, this
            // thread ends and no hosts are discovered.
            udpSocket = new DatagramSocket(outer._discoveryPort);
          }
          catch (IOException e)
          {
            UserMsg.error(outer._moduleName + ": " + e.toString());
            return;
          }

          while (true)
          {
            boolean discovery = false;

            // Five announce-and-listen rounds; any round that finds a new host causes one
            // reconfiguration after the burst.
            for (int i = 0; i < 5; i++)
            {
              try
              {
                String  announce = "KMI:" + _localHost;
                DatagramPacket p = new DatagramPacket(announce.getBytes(), announce.length());

                p.setAddress(InetAddress.getByName(broadcast));
                p.setPort(outer._discoveryPort);
                udpSocket.send(p);
              }
              catch (IOException e)
              {
                UserMsg.error(outer._moduleName + ": " + e.toString());
              }

              if (waitForNewUnitReport(SHORT_TIME))
              {
                discovery = true;
                if (outer.isDebugMask(4)) UserMsg.debug(outer._moduleName + ": NWT reconfig requested");
              }
            }

            // Set once after the burst, not after each find, so several new hosts lead to a single
            // rebuild.
            if (discovery) outer._reconfigure = true;

            if (outer.isDebugMask(4))
            {
              UserMsg.debug(outer._moduleName + ": Broadcast myself as " + _localHost);

              for (int i = 0; i < outer._discovered.size(); i++)
                UserMsg.debug(outer._moduleName + ":  Know about " + (String)outer._discovered.get(i));
            }

            // Datagrams that bring no new host end a receive early, so the loop repeats until the
            // deadline. Each receive still uses the full LONG_TIME timeout, so the wait can run
            // past the deadline; a new host stops it at once and starts the next burst.
            long timeToWait = System.currentTimeMillis() + LONG_TIME;

            while (timeToWait > System.currentTimeMillis())
            {
              if (waitForNewUnitReport(LONG_TIME))
              {
                outer._reconfigure = true;
                break;
              }
            }
          }
        }

        /**
         * Returns true only for a datagram from another address that passes testMagic and whose
         * host is in neither _included nor _discovered; that host is then added to _discovered. A
         * timeout raises an IOException, which gives false.
         */
        boolean waitForNewUnitReport(int timeout)
        {
          byte[]  b_rpt    = new byte[512];

          try
          {
            DatagramPacket p = new DatagramPacket(b_rpt, b_rpt.length);

            udpSocket.setSoTimeout(timeout);
            udpSocket.receive(p);

            String sourceHost = p.getAddress().getHostAddress();

            // Broadcasts also reach this unit's own socket, so packets from its own address are
            // ignored.
            if (!_localHost.equals(sourceHost) &&
                testMagic(p))
            {
              boolean newUnit = true;

              for (int i = 0; i < outer._included.size(); i++)
              {
                if (sourceHost.equals((String)outer._included.get(i)))
                {
                  newUnit = false;
                  break;
                }
              }

              if (newUnit)
              {
                for (int i = 0; i < outer._discovered.size(); i++)
                {
                  if (sourceHost.equals((String)outer._discovered.get(i)))
                  {
                    newUnit = false;
                    break;
                  }
                }

                if (newUnit)
                {
                  // The count includes the host being added.
                  String msg = "Network Trigger discovery: " + sourceHost + " for a total of " + (outer._discovered.size()+1) + " units";

                  UserMsg.log(msg);
                  if (outer.isDebugMask(2)) UserMsg.debug(msg);

                  outer._discovered.add(sourceHost);
                  return true;
                }
              }
            }

            return false;
          }
          catch (IOException e)
          {
            return false;
          }
        }

        /**
         * A datagram shorter than four bytes cannot carry the signature and is rejected.
         */
        public boolean testMagic(DatagramPacket report)
        {
          if (report.getLength() >= 4)
          {
            return ( MAGIC_SIG == ByteUtil.toInt4(report.getData(), 0) );
          }

          return false;
        }

    }

    private static class MasterThread extends Thread
    {
        private NetworkTrigger outer;

        private MasterThread(NetworkTrigger outer)  { this.outer = outer; }


        /**
         * Runs once a second: it rereads parameters if the configuration changed, rebuilds the
         * workers when asked, and forwards any trigger received from a peer.
         */
        public void run()
        {
          outer._externalTrigger = false;

          while (true)
          {
            if (outer.isConfigChanged())
            {
              outer.rereadDynamicParameters();
            }

            if (outer._reconfigure)
            {
              // Old workers are stopped, and the 3 s pause gives their threads time to close
              // connections before new workers reconnect.
              if (outer._workers != null)
              {
                for (int i = 0; i < outer._workers.size(); i++)
                {
                  CTWorker worker = (CTWorker)outer._workers.get(i);
                  worker.stop();
                }
                Misc.sleep(3000);
              }

              outer._workers = new Vector();

              // Merges discovered hosts into _included; here unique is true when the host is
              // already listed, and only unlisted hosts are added.
              for (int i = 0; i < outer._discovered.size(); i++)
              {
                String host = (String)outer._discovered.get(i);
                boolean unique = false;

                for (int j = 0; j < outer._included.size(); j++)
                {
                  if (host.equals((String)outer._included.get(j)))
                  {
                    unique = true;
                    break;
                  }
                }

                if (!unique) outer._included.add((String)outer._discovered.get(i));
              }

              // For example, Include1 "a b" with Exclude1 "b" gives one worker, for host a.
              for (int i = 0; i < outer._included.size(); i++)
              {
                String host = (String)outer._included.get(i);
                boolean ignore = false;

                for (int j = 0; j < outer._excluded.size(); j++)
                {
                  if (host.equals((String)outer._excluded.get(j)))
                  {
                    ignore = true;
                    break;
                  }
                }

                if (!ignore)
                {
                  // The CTWorker constructor starts its ReadWorker at once; a WriteWorker appears
                  // only when that peer connects in.
                  outer._workers.add(new CTWorker(outer, host));
                }
              }

              outer._reconfigure = false;
            }

            // The flag is cleared before broadcasting, so a trigger that arrives during the
            // broadcast is handled on the next pass.
            if (outer._externalTrigger)
            {
              outer._externalTrigger = false;
              Parameters parms = new Parameters();

              parms.setValue("Argc", "2");
              parms.setValue("Argv0", "NWTRI");
              parms.setValue("Argv1", "" + outer._externalTriggerTime);
              outer._externalTriggerTime = 1;
              SMARTSModule.broadcast(parms);
            }

            Misc.sleep(1000);
          }
        }
    }

    /**
     * Uses an exact string comparison between the remote address and each worker's host, so
     * configured hosts must be written exactly as the remote address string. Connections from
     * unknown hosts are closed; with no workers yet, the method returns without touching the
     * socket.
     */
    class ServiceStarter implements TCPServiceProvider
    {
      public void provideService(SimpleSocket s)
      {
        if (_workers == null) return;

        boolean matched = false;

        for (int i = 0; i < _workers.size(); i++)
        {
          if (s.getRemoteAddressString().equals(((CTWorker)_workers.get(i)).host()))
          {
            ((CTWorker)_workers.get(i)).startWriteWorker(s);
            matched = true;
            break;
          }
        }

        if (!matched) s.disconnect(); 
      }
    };

    /**
     * One per peer host. Its ReadWorker receives from the peer over an outbound connection, and
     * its WriteWorker sends to the peer over the connection the peer opened to this unit.
     */
    private static class CTWorker
    {
      private String      _host;
      private boolean     _running;
      private ReadWorker  _readWorker;
      private WriteWorker _writeWorker;
      private WriteWorker _oldWriteWorker;
      private NetworkTrigger outer;

      CTWorker(NetworkTrigger outer, String host)
      {
        _host       = null;
        _running    = true;
        _writeWorker= null;
        _oldWriteWorker= null;
        this.outer  = outer;

        this._host  = host;
        _readWorker = new ReadWorker(this);
        _readWorker.start(); 
      }

      /**
       * Clearing _running ends both worker loops, and the interrupt wakes the writer from its wait
       * so it sees the change.
       */
      void stop()
      {
        _running = false;
        _readWorker.interrupt();
        if (_writeWorker != null) _writeWorker.interrupt();
      }

      /**
       * The seconds are stored before the wake, so the writer's next pass uses them.
       */
      void wake(int kbTriggerSecs)
      {
        if (_writeWorker != null)
        {
          _writeWorker.kbTriggerSecs(kbTriggerSecs);
          _writeWorker.wake();
        }
      }

      void wake()
      {
        if (_writeWorker != null) _writeWorker.wake();
      }

      /**
       * With no writer this reports true, so arrivalHandler does not wait for peers that are not
       * connected.
       */
      boolean sleeping()
      {
        if (_writeWorker != null) return _writeWorker.sleeping();
        return true;
      }

      String host()
      {
        return _host;
      }

      /**
       * Runs when a peer connects again: the current writer is aborted, and after a 2 s pause a
       * new writer is started on the new socket.
       */
      void startWriteWorker(SimpleSocket s)
      {
        if (_writeWorker != null)
        {
          _oldWriteWorker = _writeWorker;
          _oldWriteWorker.abort();
          Misc.sleep(2000);
        }
        _writeWorker = new WriteWorker(this, s);
        _writeWorker.start();
      }

      private static class WriteWorker extends Thread
      {
        private SimpleSocket  _outputCon;
        private boolean       _writeAbort;
        private boolean       _sleeping;
        private Object        _sync;
        private int           _wwKbTriggerSecs;
        private CTWorker      worker;

        WriteWorker(CTWorker worker, SimpleSocket s)
        {
          this.worker     = worker;
          _writeAbort     = false;
          _sleeping       = false;
          _sync           = new Object();
          _wwKbTriggerSecs= -1;

          this._outputCon = s;
        }

        public void abort()
        {
          _writeAbort = true;
          wake();
        }

        public void wake()
        {
          synchronized(_sync)
          {
            _sleeping = false;
            _sync.notify();
          }
        }

        public boolean sleeping()
        {
          return _sleeping;
        }

        public void kbTriggerSecs(int ck)
        {
          _wwKbTriggerSecs = ck;
        }

        /**
         * The first pass runs as soon as the thread starts; after that, each wake runs one pass. A
         * pass reads the shared flags once, writes at most one trigger line and one SNSCAL line,
         * and then waits on _sync.
         */
        public void run()
        {
          while (worker._running && !_writeAbort)
          {
            try
            {
              // Sending is allowed when there is no deferral or the deferral time has passed.
              if (worker.outer._nwDefer == 0 || worker.outer._nwDefer < System.currentTimeMillis())
              {
                if (worker.outer._keyboardTrigger || worker.outer._localTrigger)
                {
                  if (!worker.outer._slave)
                  {
                    // A local trigger always sends "Triggered=1". A keyboard trigger sends the
                    // KBTRI seconds instead; for example, KBTRI with Argv1 5 gives "Triggered=5",
                    // and -1 is sent if no KBTRI came first.
                    if (!worker.outer._keyboardTrigger)
                    {
                      if (worker.outer.isDebugMask(2))
                      {
                        UserMsg.debug(worker.outer._moduleName + ": Sent Network Trigger Request to " + worker._host +
                                      " at rtc " + System.currentTimeMillis());
                        UserMsg.debug(worker.outer._moduleName + ": Trigger type " + 
                                      worker.outer._keyboardTrigger + "," + worker.outer._localTrigger + "," + _wwKbTriggerSecs);
                      }
                      _outputCon.getOutputStream().write("Triggered=1\n".getBytes());
                    }
                    else
                    {
                      // Keyboard triggers are skipped until the holdoff set by the last SNSCAL has
                      // passed.
                      if (worker.outer._kbTriggerHoldoff < System.currentTimeMillis())
                      {
                        if (worker.outer.isDebugMask(2))
                        {
                          UserMsg.debug(worker.outer._moduleName + ": Sent Network Keyboard Trigger Request to " + worker._host +
                                        " at rtc " + System.currentTimeMillis());
                          UserMsg.debug(worker.outer._moduleName + ": Trigger type " + 
                                        worker.outer._keyboardTrigger + "," + worker.outer._localTrigger + "," + _wwKbTriggerSecs);
                        }
                        String kbt = "Triggered=" + _wwKbTriggerSecs + "\n";
                        _outputCon.getOutputStream().write(kbt.getBytes());
                      }
                    }
                  }

                  // If we can't send a KB trigger because of the holdoff, it gets ignored for good
                  _wwKbTriggerSecs = -1;
                }

                // A pending SNSCAL is sent with its type; for example, type "2" gives the line
                // "SNSCAL=2".
                if (worker.outer._snscalType != null)
                {
                  if (!worker.outer._slave)
                  {
                    if (worker.outer.isDebugMask(2))
                    {
                      UserMsg.debug(worker.outer._moduleName +  ": Sent SNSCAL Request to " + worker._host +
                                    " at rtc " + System.currentTimeMillis());
                    }
                    _outputCon.getOutputStream().write(("SNSCAL=" + worker.outer._snscalType + "\n").getBytes());

                    // Set the minimum time between KBT triggers
                    worker.outer._kbTriggerHoldoff = System.currentTimeMillis() + KBTRI_HOLDOFF_TIME;
                    _wwKbTriggerSecs = -1;	      
                  }
                }
                // Any deferral that has already passed is cleared and published as 0.
                worker.outer._nwDefer = 0;
                RuntimeParams.getParams().setValue("NWDefer", "" + worker.outer._nwDefer);
              }
              else
              {
                // While a deferral is active, each wake only logs and sends nothing.
                String msg = "Network Triggering temporarily disabled";
                UserMsg.log(msg);
                if (worker.outer.isDebugMask(2)) UserMsg.debug(msg);
              }
            }
            catch (Exception e)
            {
              // A write failure closes the socket and ends this writer; a new one is created only
              // when the peer connects again.
              if (_outputCon != null) _outputCon.disconnect();
              _outputCon    = null;
              break;
            }

            synchronized (_sync)
            {
              try
              {
                // arrivalHandler reads _sleeping through sleeping() to decide whether it may
                // change the flags.
                _sleeping = true;
                _sync.wait();
                _sleeping = false;
              }
              catch (InterruptedException e)
              {
              }
            }
          }

          if (_outputCon != null)
          {
            _outputCon.disconnect();
            _outputCon = null;
          }

          // With the field cleared, sleeping() reports true and wake calls skip this worker until
          // the peer reconnects.
          worker._writeWorker = null;
        }

      }

      private static class ReadWorker extends Thread
      {
        private CTWorker worker;

        private ReadWorker(CTWorker worker)  { this.worker = worker; }


        /**
         * Keeps a connection to the peer's trigger port while the worker runs, reconnecting after
         * failures, and turns each line it reads into shared state or a broadcast.
         */
        public void run()
        {
          DataConnection    inputCon  = null;
          BufferedReader    inputRead = null;

          while (worker._running)
          {
            if (inputCon == null)
            {
              // The connection itself is made in the isConnected branch below.
              inputCon = new SimpleSocket(worker._host, worker.outer._triggerPort);
            }

            try
            {
              if (!inputCon.isConnected())
              {
                // The old connection is closed and there is a 2 s pause before reconnecting, which
                // limits the retry rate while the peer is down.
                inputCon.disconnect();
                Misc.sleep(2000);
                inputCon.connect();
                inputRead = new BufferedReader(new InputStreamReader(inputCon.getInputStream()));
              }

              while (true)
              {
                // null means the peer closed the stream; the inner loop ends, and the outer loop
                // pauses 1 s and reconnects.
                String inputLine = inputRead.readLine();
                if (inputLine != null)
                {
                  // For example, "Triggered=5" gives command "Triggered" and parm "5"; lines that
                  // do not split into exactly two tokens are ignored.
                  java.util.StringTokenizer st = new java.util.StringTokenizer(inputLine, "=");

                  if (st.countTokens() == 2)
                  {
                    String command = st.nextToken();
                    String parm = st.nextToken();

                    if (command.equals("Triggered"))
                    {
                      if (worker.outer.isDebugMask(1))
                      {
                        UserMsg.debug(worker.outer._moduleName + ": Received Network Trigger from " + worker._host + " at rtc " +
                                      System.currentTimeMillis());
                          
                      }
                      // MasterThread reads this on its next pass and broadcasts it as NWTRI.
                      worker.outer._externalTriggerTime = Misc.atoi(parm);
                      worker.outer._externalTrigger = true;
                    }

                    if (command.equals("SNSCAL"))
                    {
                      if (worker.outer.isDebugMask(1))
                      {
                        UserMsg.debug(worker.outer._moduleName + ": Received SNSCAL request from " + worker._host + " at rtc " +
                                      System.currentTimeMillis());
                      }

                      // Set before broadcasting, so this module's own onBroadcast does not send
                      // the request back out to peers.
                      worker.outer._recursiveSNSCAL = true;

                      Parameters parms = new Parameters();

                      parms.setValue("Argc", "2");
                      parms.setValue("Argv0", "SNSCAL");
                      parms.setValue("Argv1", parm);
                      SMARTSModule.broadcast(parms);
                    }
                  }
                }
                else break;
              }
            }
            catch (java.io.IOException e)
            {
              // After an I/O failure the connection is dropped, and a fresh socket is built after
              // 5 s.
              if (inputCon != null)
              {
                inputCon.disconnect();
                inputCon = null;
                inputRead= null;
              }

              Misc.sleep(5000);
            }
            catch (Exception e)
            {
              // Other exceptions drop the references without disconnecting, and a new socket is
              // built on the next pass.
              inputCon = null;
              inputRead= null;
            }

            Misc.sleep(1000);
          }

          if (inputCon != null)
          {
            inputCon.disconnect();
            inputCon = null;
            inputRead= null;
          }
        }
      }

    }

    /**
     * Polls every 100 ms until shutdown and processes queued arrivals only while the module is
     * enabled.
     */
    protected static class ArrivalThread extends Thread
    {
        private NetworkTrigger outer;

        protected ArrivalThread(NetworkTrigger outer)  { this.outer = outer; }


        public void run()
        {
          while (!isShutdownPending())
          {
            if (outer.isEnabled())
            {
              while (outer._dataVector.size() > 0)
              {
                // The head is handled before it is removed, so onArrival can keep adding entries
                // meanwhile.
                SMARTSData data = (SMARTSData)outer._dataVector.elementAt(0);
                outer.arrivalHandler(data);

                // If something in vector, remove it
                  if(outer._dataVector.size()>0) 
                  outer._dataVector.removeElementAt(0);
              }
            }
            Misc.sleep(100);
          }
        }
    }
}
