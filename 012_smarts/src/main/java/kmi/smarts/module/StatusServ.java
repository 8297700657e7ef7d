/*
 * Runs a TCP status server on a background thread started at creation. It listens on the
 * configured Port (default 9007), registers "<class>:<port>" under HostServices, and serves one
 * connection at a time: it reads one request packet and, if the magic is valid and the type is 0,
 * fills the same packet with clock, free storage, counters, station id, startup data and log tails
 * and writes it back. The connection is closed after each request. The module takes no data, so
 * any arrival is logged as an error.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.StatusPkt_0;
import kmi.smarts.lib.UserMsgRouter;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class StatusServ extends SMARTSModule
{
  private IOWorker _ioWorker = null;
  
  protected void onCreate() throws SMARTSException
  {
    setReadyForShutdown();
    _ioWorker = new IOWorker(this);
    _ioWorker.setName(getName());
    _ioWorker.start();
  }

  protected void onArrival(String src, SMARTSData curData) {
    UserMsg.error((new StringBuffer()).append(getName()).append(" Unexpected arrival.").toString());
  }

  public String getCategory() {
    return "Telemetry";
  }

  private static class IOWorker extends Thread
  {
    private final StatusServ serv;
    /**
     * One packet buffer serves as both request and reply and is used only by this thread.
     */
    StatusPkt_0 _pkt;
    private IOWorker(StatusServ serv) {
      this.serv = serv;
      _pkt = new StatusPkt_0();
    }

    public void run()
    {
      Socket clientSocket = null;
      InputStream inData = null;
      OutputStream outData = null;
      ServerSocket theSocket;
      int port;

      try {
        port = this.serv.getConfig().getInt("Port", 9007);
        // If the port cannot be bound, the thread logs the error and ends, and no status is
        // served.
        theSocket = new ServerSocket(port);
        RuntimeParams.appendParam("HostServices",
          (new StringBuffer()).append( this.serv.getClassName()).append( ":" ).append( port ).toString());
      }
      catch (IOException e) {
        UserMsg.error((new StringBuffer()).append(getName()).append( ": " ).append( e ).toString());
        return;
      }

      String smartsId = SMARTSModule.getHardwareConfig().getValue("SMARTSId", "Unk");
      String dataDir = FileUtil.fixPath(SMARTSModule.getSMARTSConfig().getValue("DataDir",
        (new StringBuffer()).append(File.separator).append("data").toString()));

      while (true) {
        clientSocket = null;
        inData = null;
        outData = null;
        Thread.yield();
        try {
          clientSocket = theSocket.accept();
          // A client that sends nothing for 2 seconds causes an IOException, handled by the
          // one-second sleep below.
          clientSocket.setSoTimeout(2000);
          inData = clientSocket.getInputStream();
          // Zeroing first means a short read leaves zeros rather than bytes of the previous
          // request; one read call may fill only part of the buffer.
          Arrays.fill(_pkt.getBuf(), (byte) 0);
          inData.read(_pkt.getBuf(), 0, _pkt.getBuf().length);
          // A packet with bad magic gets no reply; the thread waits a second and then closes the
          // connection.
          if (!_pkt.testMagic()) {
            Misc.sleep(1000L);
          }
          else {
            switch(_pkt.getType()) {
              case 0:
                _pkt.setRTC(System.currentTimeMillis());
                // Free space of zero or less is sent as -1; otherwise 250000 KB free of 1000000 KB
                // total gives 25 percent.
                if (JSupport.getDiskKBAvailable(dataDir) <= 0L) {
                  _pkt.setStoragePercentFree(-1);
                }
                else {
                  _pkt.setStoragePercentFree( (int)
                      ( (100L * JSupport.getDiskKBAvailable(dataDir)) /
                      JSupport.getDiskKBTotal(dataDir) ) );
                }
                _pkt.setPowerPercentAvail(100);
                // Counters come from runtime parameters as strings, with "0" when the key is
                // absent.
                _pkt.setErrorCount(Misc.atoi(RuntimeParams.getParam((new StringBuffer()).append("ErrorCount").toString(), "0")));
                _pkt.setWarningCount(Misc.atoi(RuntimeParams.getParam((new StringBuffer()).append("WarningCount").toString(), "0")));
                _pkt.setLogCount(Misc.atoi(RuntimeParams.getParam((new StringBuffer()).append("LogCount").toString(), "0")));
                _pkt.setEventCount(SMARTSModule.getPersistentConfig().getInt("EventCount", 0));
                _pkt.setStationId(smartsId);
                _pkt.setStartupRTC(RuntimeParams.getSystemStartTime());
                _pkt.setNStartups(SMARTSModule.getPersistentConfig().getInt("NStartups", 1));
                _pkt.setRunLogTail(UserMsgRouter.getRunLogTail());
                _pkt.setErrorLogTail(UserMsgRouter.getErrorLogTail());
                outData = clientSocket.getOutputStream();
                // The reply reuses the request buffer, so it has the same length as the request
                // packet.
                outData.write(_pkt.getBuf(), 0, _pkt.getBuf().length);
                break;
            }
          }
        }
        catch (IOException e) {
          // Any I/O failure, including the read timeout, waits a second before the next accept.
          Misc.sleep(1000L);
        }
        finally {
          // Streams and socket are closed here on every path, whatever the outcome of the request.
          if (outData != null) {
            try {
              outData.close();
            }
            catch (IOException e) {
            }
          }
          if (inData != null) {
            try {
              inData.close();
            }
            catch (IOException ioe) {
            }
          }
          if (clientSocket != null) {
            try {
              clientSocket.close();
            }
            catch (IOException e) {
            }
          }
        }
      }
    }
  }

}
