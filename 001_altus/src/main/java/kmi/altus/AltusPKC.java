/*
 * Lists request and response codes as byte constants, one per operation, for use as a message type
 * code. The interface only names the values and does not build, send or parse any message.
 */
package kmi.altus;

public interface AltusPKC {
	// request/response codes
	public final static byte MSG = 0;
	public final static byte GETPARMS = 1;
	public final static byte SETPARMS = 2;
	public final static byte GETSTATUS = 3;
	public final static byte GETDIR = 4;
	public final static byte GETFILE = 5;
	public final static byte DELETEFILE = 6;
	public final static byte UNDELETEFILE = 7;
	public final static byte PING = 8;
	public final static byte SETALARM = 9;
	public final static byte ACQSTART = 10;
	public final static byte ACQSTOP = 11;
	public final static byte OPENDIR = 12;
	public final static byte CLOSEDIR = 13;
	public final static byte OPENFILE = 14;
	public final static byte CLOSEFILE = 15;
	public final static byte PACK = 16;
	public final static byte FORMAT = 17;
	public final static byte RMDIR = 18;
	public final static byte MKDIR = 19;
	public final static byte CHDIR = 20;
	public final static byte FT = 21;
	public final static byte GETDIRNAME = 22;
	public final static byte RESETALARM = 23;
	public final static byte TRIGGER = 24;
	public final static byte DETRIGGER = 25;
	public final static byte TIME = 26;
	public final static byte GETEVENTSUMMARY = 27;
	public final static byte PASSWORD = 28;
	public final static byte SI = 29;
	public final static byte EXT_STATUS= 30;
	/**
	 * The codes run from 0 to 33 with no entry for 31, so STRCTRL and STRSEND take 32 and 33
	 * rather than following straight on from EXT_STATUS.
	 */
	public final static byte STRCTRL = 32;
	public final static byte STRSEND = 33;

}
