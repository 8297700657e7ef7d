package kmi.smarts.plugin;

import java.util.Vector;

import kmi.smarts.lib.ChIdDiscovery;
import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Parameters;

/*
 * A more complicated GEN formatter to include
 * GENC packets and delayed injection of the data through adding latency
 * 
 */
 
public class GencFormatter extends PluginBase {

	private float _calib = 0;
	private float _calper = 0;
	private String _segType = null;
	private String _uniqId = null;
	private ChIdDiscovery _chDiscovery = new ChIdDiscovery();

	private int _sohLatency = 0;
	private int _dataLatency = 0;
    private int _maxLatency = 0;
	private Vector _dataVector = new Vector();
	
	/**
	 * Both latencies stay 0 unless PFSTStyle is Antelope, so no packets are held back.
	 */
	public void init(Parameters pars, Parameters cfgPars) throws Exception {
		// Latencies are only used with the Antelope style
		String pfstStyle = cfgPars.getValue("PFSTStyle","OASIS");
		if(pfstStyle.equalsIgnoreCase("Antelope")) {
			_sohLatency = cfgPars.getInt("ORBSOHLatency", 0 );
			_dataLatency = cfgPars.getInt("ORBDataLatency", 0 );
		}
	}

	public SMARTSData process(SMARTSData data) {
	
		// On a new channel, calibration and the latency limit are reloaded. SOH channels use the
		// SOH latency, others the data latency.
		if(_chDiscovery.discoveryCheck(data))
		{
			Parameters pars = SMARTSModule.getHardwareConfig();
			_calib = pars.getFloat(_chDiscovery.getUniqId()+".Calib",0F);
			_calper = pars.getFloat(_chDiscovery.getUniqId()+".Calper",-1F);
			_segType = pars.getValue(_chDiscovery.getUniqId()+".SegType","-");
			_uniqId = _chDiscovery.getUniqId();
						
			// Find out what the data latency has to be
			if( RuntimeParams.getParams().getBoolean(_uniqId+".SOH", false)) {
				_maxLatency = _sohLatency;
			} else {
				_maxLatency = _dataLatency;
			}
			
		}

		int[] packetSamples = null;
		
	// Buffering continues only if the incoming packet and the newest held packet each hold exactly
	// SPS samples. They must also start exactly 1000 apart, and fewer than _maxLatency packets may
	// be held.
	if((_dataVector.size() > 0)) {
		// Get the last packet available
		SMARTSData prevData = (SMARTSData)_dataVector.get(_dataVector.size()-1);
		
		// Check whether we do need to merge previous packet into one
		// if we exceed latency or if we have a gap inbetween
		
		if(  data.getSPS() == data.getNSamples() && 
		     prevData.getSPS() == data.getSPS() && 
		     prevData.getSPS() == prevData.getNSamples() && 
			 ((prevData.getNominalStartTime() + 1000) == data.getNominalStartTime()) && 				
		     (_dataVector.size() < _maxLatency) ) {
			//  Contiguous and within latency, so collect packet in the vector
			_dataVector.add(data);
			// Nothing is emitted yet
			data = null;
			packetSamples = null;
		} else {
			//  Otherwise merge the collected packets
			//  into one large packet to save bandwidth

		// Determine overall packet size
		int packetsamplesize = 0;		
		for(int i=0;i<_dataVector.size();i++) {
			packetsamplesize+=((SMARTSData)_dataVector.get(i)).getNSamples();
		}
		
		// Initialize new sample array and loop through all stored packets
		int[] bigpacketSamples  = new int[packetsamplesize];
		int counter = 0;
		for(int j=0;j<_dataVector.size();j++) {
			// Get this SMARTSData object's sample array
			SMARTSData localSData = (SMARTSData)_dataVector.get(j);
			int[] smallpacketSamples  = localSData.getSamples();
			// Loop through sample array for each object
			for(int k=0;k<localSData.getNSamples();k++) {
				bigpacketSamples[counter++] = smallpacketSamples[k];
			}
		}
		// The merged packet takes its start time and rate from the first held packet. For example,
		// three 100-sample packets become one 300-sample packet.
		SMARTSData oldData = (SMARTSData)_dataVector.get(0);
		SMARTSData dataCombined =
		    new SMARTSData(bigpacketSamples, oldData.getStartTime(),
				   oldData.getSPS(),oldData.getChNumber(),
				   oldData.getDigitizerId());
		
		 // Now put the current latened data packet back into the vector
		_dataVector = new Vector();
		// The incoming packet that broke the run starts the next buffer, so it is emitted later,
		// not now.
		_dataVector.add(data);
		// Transfer our merged packet into data
		data=dataCombined;
		packetSamples = data.getSamples();
		}
	} else {
		// With a limit of 0 or 1, nothing is buffered and each packet is formatted at once.
		if(_maxLatency > 1) {
			// Fill up the vector with latened data packets
			_dataVector.add(data);
			// Nothing is emitted yet
			data = null;
			packetSamples = null;
		} else {
		// No latency, so move on with processing
		packetSamples = data.getSamples();
		}
	}

	
// Only packets with samples are formatted
	
if(packetSamples !=null) {		
      // Rates above 1 sample per second use GENC, others plain GEN.
      if(data.getSPS()>1)
      {
	  GencPacket pkt = new GencPacket(data.getSPS(), _calib, _calper, _segType);
	  pkt.makePacket(packetSamples);
	  byte[] rawBinaryData = pkt.getPacket();
	  data.setBinaryData("Samples",rawBinaryData);
	  data.getParams().setValue("BinaryDataFormat","GENC");
      }
      else
      {
	  GenPacket pkt = new GenPacket(data.getSPS(), _calib, _calper,_segType);
	  pkt.makePacket(packetSamples);
	  byte[] rawBinaryData = pkt.getPacket();
	  data.setBinaryData("Samples",rawBinaryData);
	  data.getParams().setValue("BinaryDataFormat","GEN");
      }
}
    
// This is null while the packet is held back.
return data;
		}
	}
