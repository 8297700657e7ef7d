/*
 * Starts the normal system. A static block sets up message routing, and main can open a StdIOWin
 * console window. init then makes the modules listed in config/layout.cfg, applies debug masks
 * from config/debug.cfg, enables the modules and blocks the main thread. A JVM shutdown hook
 * handles termination.
 */
package kmi.smarts.app;

import kmi.guiutil.StdIOWin;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.lib.UserMsgRouter;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

import static kmi.tools.Misc.FILESEP;

//##########################################################
//
//  S M A R T S A p p
//  
//  Sole class for loading registered modules for a ROCK
//  system.
// 
//##########################################################
public class SMARTSApp {

   SMARTSModuleFactory _factory=new SMARTSModuleFactory();

   static { UserMsgRouter.doSetup(); }
   
   public static void main(String args[]) {
      try { 
         // Only a first argument of "-stdiowin", in any letter case, opens the window; any other
         // arguments are ignored.
         if (args.length>0) {
            if (args[0].equalsIgnoreCase("-stdiowin")) {
               new StdIOWin("ROCK",false);
               System.out.println("[STDOUT]");
               System.err.println("[STDERR]");
            }
         }
         new SMARTSApp().init();
      }
      catch (Exception e) { 
         UserMsg.error(e);
         e.printStackTrace();
      }
      // Reached only after init returns or throws, so the process then ends with status 1.
      System.exit(1);
   }
   
   public void init() throws Exception {
      int nMods=_factory.produce(
            			"kmi.smarts.module.",
		            	"."+FILESEP+"config"+FILESEP+"layout.cfg",0);
      String hwVersion=SMARTSVersion.getHWVersionStr();
      if(!hwVersion.equals("N/A")) { UserMsg.log("Hardware platform: "+hwVersion); }
      UserMsg.info("Modules created: "+nMods);
      _factory.setDebugMasks("."+FILESEP+"config"+FILESEP+"debug.cfg");
      _factory.enableAll();
      // On shutdown the hook waits 500 ms, logs a warning and asks the factory to shut the modules
      // down. It then allows 3 s more before finishing.
      Runtime.getRuntime().addShutdownHook(new Thread() {
         public void run() {
            Misc.sleep(500);
            UserMsg.warning("The JVM is going down...");
            SMARTSModuleFactory.shutdownViaSignal();
            Misc.sleep(3000);
         }
      });
      // Relax, Sit Back & Watch the Lifecycle of the Universe!
      synchronized(this) { wait(); }
   }
   
}
