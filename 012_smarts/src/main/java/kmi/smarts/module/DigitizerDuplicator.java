/*
 * Republishes packets from a channel range as copies under a new digitizer name, renumbered from 1
 * when an offset is set. onInit reads the settings, and onArrival filters, clones and publishes.
 */
package kmi.smarts.module;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;

/**
 * Duplicates any (all) channels from a given digitizer and creates another...
 *
 */
public class DigitizerDuplicator extends SMARTSModule
{
	String _newName = null;
	int _channelOffset = 0;
	int _nDigitizerChannels = 0;

	protected void onCreate() throws SMARTSException
	{
		setReadyForShutdown();
	}

	protected final void onInit()
	{
		_newName = getConfig().getValue("NewName");
		_channelOffset = getConfig().getInt("ChannelOffset", 0);
		_nDigitizerChannels = getConfig().getInt("NDigitizerChannels", 0);
	}

	protected final void onArrival(String source, SMARTSData data)
	{
		// Channels offset+1 to offset+NDigitizerChannels pass, e.g. offset 3 with 3 channels takes
		// channels 4 to 6 and publishes them as 1 to 3. With the default of 0 channels, or a null
		// name, nothing passes.
		if (_newName != null
			&& data.getChNumber() > _channelOffset
			&& data.getChNumber() <= (_nDigitizerChannels + _channelOffset))
		{
			SMARTSData ns = (SMARTSData) data.clone();
			ns.setDigitizerId(_newName);
			if (_channelOffset != 0)
				ns.setChNumber(data.getChNumber() - _channelOffset);
			publishOutput(ns);
		}
	}

	public String getCategory()
	{
		return "Digitizer";
	}
}
