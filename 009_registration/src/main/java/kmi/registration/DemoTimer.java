package kmi.registration;

import kmi.guiutil.GUI;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;

/**
     DemoTimer expires after a specified time.  When it does, it publishes
     a "DemoExpired" event, starts a thread that pegs the CPU after a
     minute and then keeps bringing up a dialog about every 30 seconds
     telling the user to exit.
*/

public class DemoTimer extends Thread
{
    /** Minutes to run */
    private int _minutes;

        /**
         Constructor DemoTimer.
         @param mins minutes to run
        */
    public DemoTimer(int mins)
    {
        _minutes = mins;
        start();
    }

    public void run()
    {
        Misc.sleep(_minutes * 60 * 1000);
        EventMgr.Global.publish(new NamedEvent("DemoExpired", null, null));

        // Should be gone by now, but in case not, peg the CPU.
        new Loop(this);

        // Keep putting this up indefinitely.
        while(true)
        {
            GUI.info("The Demo time has expired.\nPlease exit the program now.");
            Misc.sleep(30 * 1000);
        }
    }
    
    static class Loop extends Thread
    {
    	private final DemoTimer timer;
    	
    	public Loop(DemoTimer timer)
    	{
    		this.timer = timer;
    		start();
    	}
    	
    	public void run() 
    	{
    		Misc.sleep(60 * 1000);
    		while(true)
    			Thread.yield();
    	}
    }
}
