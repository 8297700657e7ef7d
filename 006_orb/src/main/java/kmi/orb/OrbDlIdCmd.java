package kmi.orb;

import kmi.tools.Parameters;

/**
 * Send the DL id, built from rock type and serial number, to the client
 */
public class OrbDlIdCmd extends OrbCommand {
	Parameters _p = null;

	/** 
	* Construct OrbDlIdCmd object
	*/
	public OrbDlIdCmd(OrbThread thr, Parameters p) {
		super(thr);
		_p = p;
	}

	/**
	* Process the command; send orbdlid to the client
	*/
	public void process() {
		if(_thr.isOpen()) {
			_thr.ssSend("orbm");
			_thr.ssSend(37);
			_thr.ssSend(0);
			String rType = _p.getValue("RockType", "Rock");
			String sNum = _p.getValue("SerialNumber", "0");
			while(sNum.length() < 5) {
				sNum = '0' + sNum;
			}
			String rId = rType + sNum;
			_thr.ssSend(rId.length());
			_thr.ssSend(rId);
			cmdMessage("orbdlid");
		}
		else {
			_thr.errorMsg(37, "Not open");
		}
	}
}
