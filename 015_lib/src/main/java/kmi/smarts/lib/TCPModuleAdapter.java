package kmi.smarts.lib;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/**
   Opens the TCP connection a module's configuration names: as a client
   to Host:Port, or as a server accepting one client on Port. <p>
   Configuration: Host and Port (defaults given by the module); a server
   listens on Host when it is set, else on every interface.
*/
public class TCPModuleAdapter
   {
   private String        _host = null;
   private String        _listenHost = null;
   private int           _port = 0;
   private ServerSocket  _serverSocket = null;
   private boolean       _serverDisconnect = false;
   private SimpleSocket  _socket = null;

   /** Client of defaultHost:defaultPort. */
   public TCPModuleAdapter(Parameters cfg, String defaultHost, int defaultPort)
      {
      _host = cfg.getValue("Host", defaultHost);
      _port = cfg.getInt("Port", defaultPort);
      }

   /** Server listening on defaultListenPort; connect() waits for a client. */
   public TCPModuleAdapter(Parameters cfg, int defaultListenPort)
      {
      _listenHost = cfg.getValue("Host", null);
      _port = cfg.getInt("Port", defaultListenPort);
      }

   /**
      In server mode, disconnect() also closes the listening socket, so that
      the next adapter can listen on the same port (and a pending accept ends). */
   public void useServerDisconnect()
      {
      _serverDisconnect = true;
      }

   /** Connects, or in server mode blocks until a client connects. */
   public DataConnection[] connect() throws Exception
      {
      if(_host != null)
         _socket = new SimpleSocket(_host, _port);
      else
         {
         if(_serverSocket == null)
            {
            ServerSocket ss = new ServerSocket();
            try
               {
               ss.setReuseAddress(true);
               ss.bind(_listenHost == null ? new InetSocketAddress(_port) : new InetSocketAddress(_listenHost, _port));
               }
            catch (Exception ex)
               {
               try { ss.close(); } catch (java.io.IOException e) {}
               throw ex;
               }
            _serverSocket = ss;
            }
         _socket = new SimpleSocket(_serverSocket);
         }
      _socket.connect();
      return new DataConnection[] { _socket };
      }

   public void disconnect()
      {
      if(_socket != null)
         _socket.disconnect();
      if(_serverDisconnect && _serverSocket != null)
         {
         try { _serverSocket.close(); } catch (java.io.IOException ex) {}
         _serverSocket = null;
         }
      }
   }
