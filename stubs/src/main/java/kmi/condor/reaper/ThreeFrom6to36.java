package kmi.condor.reaper;

import java.io.File;
import java.io.IOException;

import kmi.altus.AltusHPO;
import kmi.altus.AltusPacket;
import kmi.altus.GenericEvent;
import kmi.tools.ByteUtil;
import kmi.tools.UserMsg;

/**
 * Stand-in for the event splitter of another program that cannot be had. It splits a 6 to 36
 * channel EVT file into one 3-channel EVT file per sensor triplet (written with GenericEvent next
 * to the original, named &lt;name&gt;_&lt;n&gt;.EVT). The results are static and belong to the
 * last split: the created files, the trigger time (ms since 1970; the header's trigger time, or
 * the first scan's time when the header has none) and whether it failed. A file of 3 channels or
 * fewer is not split and is no error.
 */
public class ThreeFrom6to36 {
	private static String[] _created = new String[0];
	private static long _triggerTime = 0;
	private static boolean _error = false;
	private String _file;

	public ThreeFrom6to36(String evtFile) {
		_file = evtFile;
	}

	public boolean split() {
		_created = new String[0];
		_error = false;
		try {
			GenericEvent evt = new GenericEvent();
			StringBuffer err = new StringBuffer();
			if(!evt.loadFromFile(_file) || !evt.readTimeSeriesFromFile(_file, err))
				throw new IOException(_file+": "+err);
			_triggerTime = triggerTime(evt);
			int nch = evt.getUsedChannels();
			if(nch <= 3)
				return false;
			if(nch < 6 || nch > 36 || nch % 3 != 0)
				throw new IOException(_file+": "+nch+" channels");
			String base = _file;
			int dot = base.lastIndexOf('.');
			if(dot > base.lastIndexOf(File.separatorChar)) base = base.substring(0, dot);
			String[] created = new String[nch/3];
			for(int k=0; k<created.length; k++) {
				GenericEvent part = new GenericEvent();
				part.create(evt.getStationID(), 3, evt.getSampleRate(), evt.getHeaderVersion());
				int[][] counts = new int[3][evt.getScanCount()];
				for(int c=0; c<3; c++) {
					int ch = 3*k+c;
					double cpmv = evt.getFullScaleADC(ch)/evt.getFullScale(ch)/1000.0;
					for(int i=0; i<counts[c].length; i++)
						counts[c][i] = (int)Math.round(evt.getEvtData(ch, i)*cpmv);
					part.setFullScale(c, evt.getFullScale(ch));
				}
				part.setTimeSeries(counts, evt.getStartTime());
				created[k] = base+"_"+(k+1)+".EVT";
				part.saveToFile(created[k]);
			}
			_created = created;
			return true;
		} catch(IOException e) {
			UserMsg.error(e);
			_error = true;
			return false;
		}
	}

	private static long triggerTime(GenericEvent evt) {
		byte[] h = evt.getHeader();
		boolean m = evt.getUsedChannels() > 12;
		long s = ByteUtil.toLong(h, m ? AltusHPO.MTRIGGERTIME : AltusHPO.TRIGGERTIME, 4);
		if(s == 0)
			return evt.getStartTime();
		return s*1000L+ByteUtil.toInt2(h, m ? AltusHPO.MTRIGGERTIMEMSEC : AltusHPO.TRIGGERTIMEMSEC)
			+AltusPacket.get1970To1980MS();
	}

	public static String[] createdFiles() {
		return _created;
	}

	public static long triggerTime() {
		return _triggerTime;
	}

	public static boolean error() {
		return _error;
	}
}
