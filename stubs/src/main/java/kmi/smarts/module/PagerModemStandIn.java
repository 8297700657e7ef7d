/*
 * STAND-IN for a Hayes modem with a paging service behind it (a device and a service; not rebuilt
 * here). Run on one end of a pty pair (socat), it answers the lines AlphaNumericPager sends, each
 * ended by CR. Command mode: any "AT..." line answers OK, except "ATD<number>", which answers
 * "CONNECT 2400" and the service's "ID=" (or NO CARRIER without a number); ATH hangs up from any
 * state. The service then asks, in order, on "M": "PAGER ID?"; on the id: "ENTER MESSAGE FOR
 * <id>: "; on the message: prints "page to <number>/<id>: <message>" and asks "MORE PAGES? ";
 * "N" ends the call ("SSS" marks, NO CARRIER).
 *
 *   java kmi.smarts.module.PagerModemStandIn <port>
 */
package kmi.smarts.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.SimpleSerialPort;

public class PagerModemStandIn {

	private static final int COMMAND = 0, MENU = 1, PAGER_ID = 2, MESSAGE = 3, MORE = 4;

	private final OutputStream _out;
	private int _state = COMMAND;
	private String _number = "";
	private String _pagerId = "";

	PagerModemStandIn(OutputStream out) {
		_out = out;
	}

	private void say(String s) throws IOException {
		_out.write(("\r\n" + s).getBytes());
		_out.flush();
	}

	void line(String cmd) throws IOException {
		String up = cmd.toUpperCase();
		if (up.startsWith("ATH")) {
			_state = COMMAND;
			say("OK\r\n");
		} else if (_state == COMMAND && up.startsWith("ATD")) {
			_number = cmd.substring(up.startsWith("ATDT") || up.startsWith("ATDP") ? 4 : 3).trim();
			if (_number.length() == 0) {
				say("NO CARRIER\r\n");
			} else {
				say("CONNECT 2400\r\n");
				say("ID=");
				_state = MENU;
			}
		} else if (_state == COMMAND && up.startsWith("AT")) {
			say("OK\r\n");
		} else if (_state == MENU && up.equals("M")) {
			say("SSS\r\nPAGER ID? ");
			_state = PAGER_ID;
		} else if (_state == PAGER_ID && cmd.length() > 0) {
			_pagerId = cmd;
			say("SSS\r\nENTER MESSAGE FOR " + _pagerId + ": ");
			_state = MESSAGE;
		} else if (_state == MESSAGE) {
			System.out.println("page to " + _number + "/" + _pagerId + ": " + cmd);
			say("MORE PAGES? ");
			_state = MORE;
		} else if (_state == MORE && up.equals("N")) {
			say("SSS\r\nNO CARRIER\r\n");
			_state = COMMAND;
		} else if (_state != COMMAND) {
			say("ERROR\r\n");
		}
	}

	public static void main(String[] args) throws IOException {
		SimpleSerialPort port = new SimpleSerialPort(args[0], 9600, "8N1N");
		port.connect();
		InputStream in = port.getInputStream();
		PagerModemStandIn modem = new PagerModemStandIn(port.getOutputStream());
		StringBuffer line = new StringBuffer();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == '\r') {
				modem.line(line.toString().trim());
				line.setLength(0);
			} else if (b != '\n') {
				line.append((char) b);
			}
		}
	}
}
