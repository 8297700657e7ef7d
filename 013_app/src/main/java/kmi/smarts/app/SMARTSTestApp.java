/*
 * Runs a full module test. After building and enabling the modules from config/layout.cfg, it
 * publishes BeginTest and parks the main thread in wait(). The test can end in three ways. A
 * SampleGeneratorFinished or EndTest event reaches OnQuit, which prints PASS and shuts the factory
 * down. MaxRuntimeWorker publishes EndTest when a time limit was given. KeybQuitWorker aborts on
 * console input. The _kbQuit and _quitting flags keep a keyboard abort from printing PASS and make
 * OnQuit ignore later quit events.
 */
package kmi.smarts.app;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.UserMsgRouter;
import kmi.tools.Console;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.UserMsg;

import static kmi.tools.Misc.EOL;
import static kmi.tools.Misc.FILESEP;

//##########################################################
//
//  SMARTSTestApp
//  
//  Sole class for loading test version of a StereoMARTS5 
//  system.
// 
//##########################################################
public class SMARTSTestApp {

   private SMARTSModuleFactory _factory=new SMARTSModuleFactory();
   
   /**
    * Holds milliseconds after main multiplies by 1000. 0 means no time
    * limit.
    */
   private static int _maxRunMs=0;

   /**
    * Set by KeybQuitWorker so that OnQuit stays silent after a user abort.
    */
   private boolean _kbQuit=false;
   /**
    * Set by the first quit event that OnQuit acts on.
    */
   private boolean _quitting=false;
   
   static { UserMsgRouter.doSetup(); }
   
   public static void main(String args[]) {
   	UserMsg.info("ROCK Test App"+EOL);
      try {
      	// The first argument is in seconds, so "60" gives 60000 ms. A missing or non-numeric
      	// argument throws, the exception is swallowed, and no limit applies.
      	_maxRunMs=Integer.parseInt(args[0])*1000;
      	if(_maxRunMs>0) {
      		UserMsg.info("Max run time is "+(_maxRunMs/1000)+" seconds.");
      	}
      }
      catch (Exception e) {} // OK
      try { new SMARTSTestApp().init(); }
      catch (Exception e) { UserMsg.error(e); e.printStackTrace(); }
   }
   
   public void init() {
   	UserMsg.info("Press [Enter] to abort.");  
   	// Started before anything else so that the test can be aborted even while modules are being
   	// created.
   	new KeybQuitWorker(this).start(); // Aborts the test on a key press
   	EventMgr.Global.subscribe("CreateCompleted",new OnCreateCompleted());
      EventMgr.Global.subscribe("ModuleAboutCompleted",
               new OnModuleAboutCompleted());
      // Both the generator finishing and the max-runtime EndTest lead to the same OnQuit path.
      EventMgr.Global.subscribe("SampleGeneratorFinished",new OnQuit());
      EventMgr.Global.subscribe("EndTest",new OnQuit()); // Related to MaxRTW
      try {
         int nMods=_factory.produce(
         		"kmi.smarts.module.","."+FILESEP+"config"+FILESEP+"layout.cfg",0);
         UserMsg.info("Modules created: "+nMods);
         _factory.setDebugMasks("."+FILESEP+"config"+FILESEP+"debug.cfg");
         _factory.enableAll();
         EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null));
         // The 1 s pause lets modules report before the runtime clock starts and BeginTest is
         // sent.
         Misc.sleep(1000); // Modules Report Ready
         if(_maxRunMs>0) { new MaxRuntimeWorker(this).start(); }
         EventMgr.Global.publish(new NamedEvent("BeginTest",null,new SMARTSData()));
         // Relax, Sit Back & Watch the Lifecycle of the Universe!
         synchronized(this) { wait(); }
         Misc.sleep(2000); 
      } catch (SMARTSException e) { 
      	UserMsg.error("ROCK Error: "+e.getMessage());
      } catch (Exception e) { UserMsg.debug(e); }
      // Reached after wait returns or an exception is caught, and shuts the factory down at once.
      SMARTSModuleFactory.shutdownNow();
   }

   private class OnQuit implements EventHandler {
      public void handle(NamedEvent ne) { 
         if(!_kbQuit) {
            // _quitting is set before the 30 s sleep, so a quit event that arrives after this
            // point does nothing.
            if(!_quitting) {
               _quitting=true;
               // Wait before reporting the result
               Misc.sleep(30*1000); 
               System.err.println("PASS"); 
               // Merciful Quit
               SMARTSModuleFactory.shutdown();
            }
         }
      }
      public String getName() { return "SMARTSTestApp.OnQuit"; }
   }
   
   private class OnModuleAboutCompleted implements EventHandler {
      public void handle(NamedEvent ne) {
      	UserMsg.info((String)ne.getData());
      }
      public String getName() { return "SMARTSTestApp.OnModuleAboutCompleted"; }
   }

   private class OnCreateCompleted implements EventHandler {
      public void handle(NamedEvent ne) {
      	UserMsg.info("#Created|"+((String)ne.getData()));
      }
      public String getName() { return "SMARTSTestApp.OnCreateCompleted"; }
   }

   private static class MaxRuntimeWorker extends Thread {
   	private final SMARTSTestApp app;
   	private MaxRuntimeWorker(SMARTSTestApp a) {
   		app=a;
   	}
   	public void run() {
   		// Repeats the limit check, so a worker started with no limit returns at once.
   		if(_maxRunMs<=0) return;
   		Misc.sleep(_maxRunMs);   		
   		UserMsg.info("Max run time elapsed. Quitting...");
   		EventMgr.Global.publish(new NamedEvent("EndTest",null,null));
   	}
   }
   
   private static class KeybQuitWorker extends Thread {
   	private final SMARTSTestApp app;
   	private KeybQuitWorker(SMARTSTestApp a) {
   		app=a;
   	}
   	/**
   	 * Blocks until the console delivers a character. It then marks the abort, quits all modules,
   	 * and exits with status 1 after a 1 s pause.
   	 */
   	public void run() {
   		Console.readChar();
   		app._kbQuit=true;
   		SMARTSModule.quitAll();
   		UserMsg.error("ABORT");
   		UserMsg.info("Test Aborted by User!");
   		Misc.sleep(1000);
   		System.exit(1);
   	}
   }

}
