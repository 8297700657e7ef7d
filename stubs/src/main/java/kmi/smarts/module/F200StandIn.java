/*
 * STAND-IN for an F200 multichannel measuring instrument (a device; not rebuilt here). Run on one
 * end of a pty pair (socat), it answers the lines F200FrontEnd sends, each ended by CR:
 * "syst:rem" (remote mode) and "trig:mode sing" (single trigger) are taken silently; once in
 * remote mode, "meas:chan? N" answers "N,<value>,V" CR, value = N + 0.5 sin(2 pi t / 60 s).
 * Anything else, or a measurement before remote mode, answers "-1,0,ERR".
 *
 *   java kmi.smarts.module.F200StandIn <port>
 */
package kmi.smarts.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.SimpleSerialPort;

public class F200StandIn {

	public static void main(String[] args) throws IOException {
		SimpleSerialPort port = new SimpleSerialPort(args[0], 9600, "8N1N");
		port.connect();
		InputStream in = port.getInputStream();
		OutputStream out = port.getOutputStream();
		boolean remote = false;
		StringBuffer line = new StringBuffer();
		int b;
		while ((b = in.read()) >= 0) {
			if (b != '\r') {
				if (b != '\n')
					line.append((char) b);
				continue;
			}
			String cmd = line.toString().trim().toLowerCase();
			line.setLength(0);
			if (cmd.equals("syst:rem")) {
				remote = true;
			} else if (cmd.startsWith("trig:mode ")) {
				// single trigger: every query takes one reading
			} else if (remote && cmd.startsWith("meas:chan? ")) {
				int ch = Integer.parseInt(cmd.substring(11).trim());
				double v = ch + 0.5 * Math.sin(2 * Math.PI * (System.currentTimeMillis() % 60000) / 60000.0);
				out.write((ch + "," + v + ",V\r").getBytes());
			} else {
				out.write("-1,0,ERR\r".getBytes());
			}
		}
	}
}
