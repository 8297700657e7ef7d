package kmi.smarts.lib;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;

/**
   Opens the serial port a module's configuration names. <p>
   Configuration: PortName (default given by the module), BaudRate (9600),
   PortParams ("8N1N": data bits, parity, stop bits, flow control).
*/
public class RS232ModuleAdapter
   {
   private String            _portName = null;
   private int               _baudRate = 9600;
   private String            _portParams = null;
   private SimpleSerialPort  _port = null;

   public RS232ModuleAdapter(Parameters cfg, String defaultPort)
      {
      _portName = cfg.getValue("PortName", defaultPort);
      _baudRate = cfg.getInt("BaudRate", 9600);
      _portParams = cfg.getValue("PortParams", "8N1N");
      }

   /**
      Opens the port.
      @return the one open connection */
   public DataConnection[] connect() throws Exception
      {
      _port = new SimpleSerialPort(_portName, _baudRate, _portParams);
      _port.connect();
      return new DataConnection[] { _port };
      }

   public void disconnect()
      {
      if(_port != null)
         _port.disconnect();
      }
   }
