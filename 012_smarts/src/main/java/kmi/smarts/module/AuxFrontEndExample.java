package kmi.smarts.module;

import kmi.smarts.lib.AuxFrontEndBase;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Misc;

public class AuxFrontEndExample extends AuxFrontEndBase
{
    /**
        A sample auxilliary front end.  This may be the base of auxilliary
        integrations, or used as a template to build collectors for other
        hardware.

        Sample configuration:
                <property name="Name" value="Aux_FE_EXMPL" />
                <property name="NamedToIndex" value="Aux_FE_EXMPL" />
                <property name="NDigitizerChannels" value="4" />
                <property name="DigitizerID" value="AF" />
                <property name="FirstChannelNum" value="1" />
                <property name="DataLogString" value="Ch1" />
                <property name="DataLogString" value="Ch2" />
                <property name="DataLogString" value="Ch3" />
                <property name="DataLogString" value="Ch4" />
                <property name="FixedSampleRate" value="20" />
    
    */

    protected void onCreate() throws SMARTSException
    {
    		// Ready for shutdown at once, since no state needs flushing.
    		super.onCreate();
			setReadyForShutdown();
    }

    /**
     * Alternating signs starting at channel*100. Channel 2 with 4 samples gives 200, -200, 200,
     * -200.
     */
    private SMARTSData fabricateData(int channel, int nSamples, long firstSampleAt)
    {
        // fabricate nSamples samples of alternating positive and negative samples
        int[] sbuf = new int[nSamples];
        int val = channel * 100;
        for (int i = 0; i < nSamples; i++)
        {
            sbuf[i] = val;
            val = -val;
        }

        return(new SMARTSData(sbuf, firstSampleAt, nSamples, channel, getDigitizerId()));
    }

  /**
   * digitizerIOLoop and translateAndPublishLoop are intimately related. They
   * are run inside separate threads which, in turn, are created in AuxFrontEndBase.
   *
   * IOLoop is responsible for getting data from device and queuing it.
   *
   * translateAndPublishLoop is responsible for taking data off the incoming
   * queue and publishing it as output.
   *
   * This example uses the following threading primitives:
   *
   *   incomingQueuePut
   *   waitForIncommingQueueData
   *   incomingQueuePop
   *
   * for communication between the two threads. Other threading primitives
   * may be used to suit individual needs.
   */

    protected void digitizerIOLoop() throws Exception
    {
        // Floors to a whole second 2 s ahead. Start 12,345,678 plus 2000 gives a first stamp of
        // 12,347,000.
        long startAt = System.currentTimeMillis() + 2000; // wait 2 secs for nicety
        long prefTms = (startAt / 1000) * 1000;

        while (!isQuit() && !isShutdownPending())
        {
            // sleep to the next time stamp
            Misc.waitUntil(prefTms);

            // wake up and fabricate a buffer for each chan
            for (int i = 0; i < getNDigitizerChannels(); i++)
            {
                // Ten samples per channel are stamped at each whole second.
                SMARTSData dat = fabricateData(getFirstChannelNum() + i, 10, prefTms);
                incomingQueuePut(dat);
            }

            // advance one second
            prefTms += 1000;
        }
    }

    protected void translateAndPublishLoop() throws Exception
    {
        while (!isQuit() && !isShutdownPending())
        {
            // The 2 s timeout lets the loop recheck quit and shutdown when no data arrives.
            if (waitForIncommingQueueData(2000))
            {
                SMARTSData data = (SMARTSData) incomingQueuePop();
                publishOutput(data);
            }
        }
    }
}
