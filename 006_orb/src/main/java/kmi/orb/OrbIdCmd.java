package kmi.orb;

import kmi.tools.UserMsg;

/** 
 * Process orbid request from ring buffer client. 
 */
public class OrbIdCmd extends OrbCommand
{
	/** Constructs OrbIdCmd object */
	public OrbIdCmd(OrbThread thr) {
		super(thr);
	}

	/** Send a thread number to the client */
	public void process() {
		if(_thr._debug) UserMsg.debug(_thr.getName()+" ID: "+23+",0," + _thr.getThreadNo());
		_thr.ssSend("orbm");
		_thr.ssSend(23);
		_thr.ssSend(0);
		_thr.ssSend(_thr.getThreadNo());
		cmdMessage("orbid");
	}
}
