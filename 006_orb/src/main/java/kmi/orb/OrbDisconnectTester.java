/*
 * Command-line client that connects to an orb server over a SimpleSocket, sends a fixed scripted
 * sequence of orb frames, prints every decoded reply, and exits on its own after a random delay.
 * init picks the host and port, then starts a transmit thread, a receive thread and an exit thread
 * that all share this object's socket _ss. The receive thread repeatedly calls GetOrbMessage,
 * which locks _ss, hunts the stream for an "orbm" header and builds the matching OrbMessage
 * subclass. The ssSend overloads serialise strings, NUL-padded strings, ints, shorts and doubles
 * onto the same socket; they drop data silently when no socket is connected.
 */
package kmi.orb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class OrbDisconnectTester {
	
	/**
	 * While true, the receive thread holds each decoded message and polls every 200 ms before
	 * printing it.
	 */
	boolean			_rxThreadPause = false;
	CltRxWorker		_rxWorker;
	CltTxWorker		_txWorker;
	CltAgWorker		_agWorker;
	ExitWorker		_exWorker;
	SimpleSocket	_ss = null;
	int 			portNo = 0;
	String			orbHost = "";
	/**
	 * Template text for CltAgWorker, where each '#' becomes the running message count.
	 */
	String			_autoData;
	/**
	 * Source name sent by CltAgWorker; CltTxWorker's constructor sets it.
	 */
	String			_src;
	int				_interval;
	/**
	 * When true, socket errors close or drop the socket; when false they are swallowed and the
	 * socket is left as is.
	 */
	boolean			_polite = false;
	
	protected static BufferedReader _keybReader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 *  Simple Test Client for RingBuffer Server.
	 *
	 */
	public static void main(String[] args) {
		UserMsg.info("RB Disconnecter Test App"+Misc.EOL);
	
		try {
			OrbDisconnectTester thrt = new OrbDisconnectTester();
			thrt.init();
		} catch (Exception e) {
			UserMsg.debug(e);
		}
	}
	
	/**
	 * Once started, get a socket connection to the orb address (properties orb.host, orb.port)
	 * and start the receive, transmit and exit workers.
	 */
	public void init()
	{
		// An empty host and a zero port mean "not configured", so the orb.host and orb.port system
		// properties are consulted, with built-in defaults.
		if(orbHost.length() == 0)
		{
			orbHost = System.getProperty("orb.host", "10.0.3.84");
		}
		if(portNo == 0)
		{
			String portStr = System.getProperty("orb.port", "9500");
			if(portStr != null) {
				portNo = Misc.atoi(portStr);
			}
		}
		_ss = new SimpleSocket(orbHost, portNo);
		if(_ss != null)
		{		
			_rxWorker=new CltRxWorker(this, "CltRThread");
			_rxWorker.start();
			_txWorker=new CltTxWorker(this, "CltTThread");
			_txWorker.start();	
			_exWorker = new ExitWorker(this, "ExitWorker");
			_exWorker.start();
			// Gives the workers time to run their first steps before init returns.
			Misc.sleep(2000);
		}
		_agWorker = null;
	}

	private static class CltTxWorker extends Thread
	{
		// instance variable
		boolean _isRunning = true;
		String wstr;
		private final OrbDisconnectTester tester;
		
		public CltTxWorker(OrbDisconnectTester tester, String name)
		{		
			super(name);
			this.tester = tester;
			_isRunning = true;
			tester._src = "SRCNAME";
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}
		
		/**
		 * Clears pending keyboard input, then writes two scripted frames, each starting with
		 * "orbm" and an int type code (20, then 3). ssSend("dmp", 24) writes "dmp" plus 21 NUL
		 * bytes, and ssSend("x", 128) writes "x" plus 127 NULs. The thread then returns.
		 */
		public void run()
		{
			kbFlush();
			Misc.sleep(2000);
			tester.ssSend("orbm");
			tester.ssSend(20);
			tester.ssSend("mbro");
			tester.ssSend("dmp", 24);
			tester.ssSend("x", 128);
			tester.ssSend(1);
			tester.ssSend("r");
			Misc.sleep(3000);
			tester.ssSend("orbm");
			tester.ssSend(3);
			tester.ssSend(0); 
			tester.ssSend(0); 
			tester.ssSend(-1);
			tester.ssSend(-1);
			
			return;
		}
	}
	
	private static class CltRxWorker extends Thread
	{
		// instance variable
		boolean _isRunning = true;
		private final OrbDisconnectTester tester;
		
		public CltRxWorker(OrbDisconnectTester tester, String name)
		{		
			super(name);
			this.tester = tester;
			_isRunning = true;
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}
		
		public void run()
		{
			while(_isRunning) 
			{
				try
				{
					OrbMessage mes;
					if(tester._ss == null) {
						// With no socket, the thread opens a listening ServerSocket on portNo and
						// wraps it, so the next pass reads from whatever connects there.
						tester._ss = new SimpleSocket(new ServerSocket(tester.portNo));
					}
					// GetOrbMessage also synchronizes on the same _ss, which works because Java
					// monitors are reentrant. This holds the socket for the whole read-and-print
					// step.
					synchronized(tester._ss)
					{
						mes = tester.GetOrbMessage();
						if(mes != null)
						{
							while(tester._rxThreadPause){
								Misc.sleep(200);
							}
							System.out.println(mes.toString());
						}
					}
				}
				catch(IOException e)
				{
					// In polite mode an I/O failure disconnects the socket and nulls _ss, so the
					// next loop pass rebuilds it through the ServerSocket path above.
					if(tester._polite)
					{
						if(tester._ss!=null)
						{
							if(tester._ss.isConnected()){
								tester._ss.disconnect();
							}
							tester._ss=null;
							Misc.sleep(2000);
						}
					}
				}
				catch(Exception e){}
				
			}
			return;
		}
		
	}

	private static class CltAgWorker extends Thread
	{
		// instance variable
		boolean _isRunning = true;
		private final OrbDisconnectTester tester;
		
		public CltAgWorker(OrbDisconnectTester tester, String name)
		{		
			super(name);
			this.tester = tester;
			_isRunning = true;
		}

		public void gracefulExit()
		{
			_isRunning = false;
		}
		
		/**
		 * Builds a frame from _autoData on each pass and sends it every _interval ms. The frame is
		 * "orbm", type 1, -1, a 2-byte data length (text length plus one), a 2-byte source length,
		 * a double timestamp in seconds, the source name, and the text plus one terminating NUL.
		 */
		public void run()
		{
			int count = 1;
			while(_isRunning)
			{
				String wstr = tester._autoData;
				// Replace every '#' with the current message count
				do
				{
					// Each pass removes one '#', so the loop ends. With count 3, "msg # of #"
					// becomes "msg 3 of 3".
					int fid = wstr.indexOf("#");
					if(fid == -1) {
						break;
					}
					String newstr = wstr.substring(0, fid);
					newstr += "" + count;
					if(fid+1 < wstr.length()) {
						newstr += wstr.substring(fid+1);
					}
					wstr = newstr;
				} while(true);
				
				tester.ssSend("orbm");
				tester.ssSend(1);
				tester.ssSend(-1);
				
				tester.ssSendShort(wstr.length() + 1);
				tester.ssSendShort(tester._src.length());
				Date currTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
				// Milliseconds since the epoch divided by 1000 gives seconds with a fraction; 1500
				// ms becomes 1.5.
				tester.ssSend((double)currTime.getTime()/1000.0);
				
				tester.ssSend(tester._src);
				tester.ssSend(wstr, wstr.length() + 1);
				
				Misc.sleep(tester._interval);
				count++;
			}
			return;
		}
	}	
	
	/**
	 * Exits the program after a random delay of up to two minutes.
	 */
	private static class ExitWorker extends Thread
	{
		private final OrbDisconnectTester tester;
		
		public ExitWorker(OrbDisconnectTester tester, String name)
		{		
			super(name);
			this.tester = tester;
		}
		
		public void run()
		{
			int delay = 120; /* in  seconds */
			// Math.random() is below 1, so LATE is 0 to 119 seconds. For example, 0.5 gives 60,
			// which becomes 60000 ms.
			int LATE = (int)(Math.random() * (double)delay);
			LATE *= 1000;
			Misc.sleep(LATE);
			System.exit(0);
		}
	}	
	
	/**
	 * Returns null when there is no socket, when a reconnect is attempted, on end of stream or on
	 * an error. Otherwise it returns the OrbMsgStatus or the type-specific message built from the
	 * bytes after the header.
	 */
	private OrbMessage GetOrbMessage()
	{	
		if(_ss == null)
		{
			Misc.sleep(2000);
			return null;
		}
		else
		{
			synchronized(_ss)
			{
				if(!_ss.isConnected())
				{
					_ss.disconnect();
					Misc.sleep(2000);
					try{_ss.connect();}catch(Exception e){}
					return null;
				}
				else
				{
					int ch;
					int fsm = 0, type = 0;
					
					try
					{
						do
						{
							ch = _ss.getInputStream().read();
							if(ch < 0)
							{
								// Close SS so calling thread knows we're done.
								_ss.quit();
								break;
							}
							
							// fsm 0–3 match the bytes 'o','r','b','m' in order; any mismatch
							// restarts the search from state 0.
							switch (fsm)
							{
								case 0:
									if (ch == 'o') fsm++;
									else fsm = 0;
									break;
		
								case 1:
									if (ch == 'r') fsm++;
									else fsm = 0;
									break;
		
								case 2:
									if (ch == 'b') fsm++;
									else fsm = 0;
									break;
		
								case 3:
									if (ch == 'm') 
									{
										fsm++;
										type = 0;
									}
									else fsm = 0;
									break;
		
								case 4: case 5: case 6: case 7:
									// The four bytes after the header form the type most
									// significant byte first. For example, 00 00 00 14 gives 20,
									// which is decoded as OrbOpenMsg.
									type = (type << 8) + (ch&0xff);
									fsm++;
									// On the fourth type byte fsm reaches 8 and control falls
									// through into case 8 with no further read.
									if(fsm<8)break;
		
								case 8:
		        						
									OrbMsgStatus status = new OrbMsgStatus(_ss, type);
									
									if (!status.isOK()) 
									{
										// A status that is not OK is returned as the message
										// itself, and no type-specific decoding is done.
										return status;
									} 
									else 
									{
										// Decode various know message types
										// We must always remember to return since we
										//  have already read data off the input stream.
										// Otherwise we will miss getting back to this code.
		
										switch (type) 
										{
											case 2:
											case 3:
												return (new OrbGetMsg(_ss, type));

											case 4:
												return (new OrbStatMsg(_ss, type));
		
											case 5:
												return (new OrbClientsMsg(_ss, type));
		
											case 6:
												return (new OrbSourcesMsg(_ss, type));
		
											case 7:
												return (new OrbSeekMsg(_ss, type));
		
											case 8:
												return (new OrbTellMsg(_ss, type));
		
											case 9:
												return (new OrbSelectMsg(_ss, type));
		
											case 10:
												return (new OrbRejectMsg(_ss, type));
		
											case 11:
												return (new OrbCloseMsg(_ss, type));
		
											case 12:
												return (new OrbAfterMsg(_ss, type));
		
											case 14:
												return (new OrbPingMsg(_ss, type));
		
											case 20:
												return (new OrbOpenMsg(_ss, type));
		
											case 23:
												return (new OrbIdMsg(_ss, type));
		
											case 24:
												return (new OrbRupMsg(_ss, type));
		
											case 37:
												return (new OrbDlIdMsg(_ss, type));
		
											default:
												UserMsg.info("*** Unknown RBMessage: " +
														Misc.toHex(type, 8));
												// An unknown type is reported and scanning resumes
												// for the next "orbm" header in the same stream.
												fsm = 0;
										}
									}
								} // switch
						}while(ch>=0);
					}
					catch(Exception e)
					{
						if(_polite) {
							_ss.quit();
						}
						return null;
					}
				}
			}
		}
		// Reached after end of stream ends the read loop, so the caller sees null.
		return null;
	}

	/**
	* Send a byte array to the SimpleSocket object
	*/
	protected void ssSend(byte[] buf)
	{
		if(_ss != null && _ss.isConnected())
		{
			try{
				_ss.getOutputStream().write(buf);
			}catch(IOException e){}
		}
	}
	
	protected void ssSend(String str)
	{
		ssSend(str.getBytes());
	}
	
	/**
	 * Pads the string with NUL bytes up to length. If length is not greater than the string
	 * length, no padding is sent.
	 */
	protected void ssSend(String str, int length)
	{
		ssSend(str);
		byte[] buf = new byte[1];
		buf[0] = '\0';
		int nulllen = length - str.length();
		for(int i = 0; i < nulllen; i++) {
			ssSend(buf);
		}
	}
	
	protected void ssSend(int x)
	{
		byte[] buf = new byte[4];
		ByteUtil.stuffInt(x, buf, 0);
		ssSend(buf);
	}
	
	protected void ssSendShort(int x)
	{
		byte[] buf = new byte[2];
		ByteUtil.stuff2ByteInt(x, buf, 0);
		ssSend(buf);	
	}
	
	protected void ssSend(double x)
	{
		byte[] buf = new byte[8];
		ByteUtil.stuffDouble(x, buf, 0);
		ssSend(buf);
	}
	
	/**
	* Read a line from the stdin buffer.
	*/
	protected static final String kbReadLine()
	{
		try
		{
			String line = _keybReader.readLine();
			kbFlush();
			return line;
		} 
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	* Read a character from the stdin buffer 
	*/
	protected static final int kbReadChar()
	{
		try
		{
			return _keybReader.read();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	* Flush the contents of the stdin buffer
	*/
	protected static final void kbFlush()
	{
		// Repeats in 200 ms rounds until a round finds no bytes available on System.in, so input
		// still arriving during a flush is also drained.
		boolean flushed = true;
		while(flushed)
		{
			Misc.sleep(200);
			flushed = false;
			try
			{
				while(System.in.available() > 0)
				{
					kbReadChar();
					flushed = true;
				}		
			}
			catch(IOException e)
			{}
		}
	}

}
