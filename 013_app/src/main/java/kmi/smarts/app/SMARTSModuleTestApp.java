/*
 * Creates the modules from config/layout.cfg and exercises them either in a fixed automatic loop
 * or, when the first argument is "I", through a console menu. Both modes drive the modules with
 * factory broadcasts, factory enable/disable calls and EventMgr.Global events. Two inner handlers
 * print what the modules report back. init ends the process itself: with status 0 after either
 * mode finishes, or with status 1 and "FAIL" if an exception escapes.
 */
package kmi.smarts.app;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Console;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

import static kmi.tools.Misc.EOL;
import static kmi.tools.Misc.FILESEP;

//##########################################################
//
//  SMARTSModuleTestApp
//  
//  Sole class for loading tester modules for a ROCK
//  system.
// 
//##########################################################
public class SMARTSModuleTestApp { 	
		
   private SMARTSModuleFactory _factory=new SMARTSModuleFactory();

   /**
    * Static because main sets it from the arguments before any instance exists.
    */
   private static boolean _interactiveMode=false;

   /**
    * Shared empty data object sent with every SimArrival event.
    */
   private SMARTSData _empty=new SMARTSData();
   
   public static void main(String args[]) {
   	UserMsg.info("ROCK Module Test App"+EOL);
      try { 
      	if(args.length>0) {
      		if(args[0].equalsIgnoreCase("I")) {
      			_interactiveMode=true;
      		}
      	}
      	new SMARTSModuleTestApp().init();
      }	    
      catch (Exception e) { UserMsg.debug(e); }
   }
   
   public void init() {
      EventMgr.Global.subscribe("CreateCompleted",new OnCreateCompleted());
      EventMgr.Global.subscribe("ModuleAboutCompleted",
               new OnModuleAboutCompleted());

      try {
        int nMods=_factory.produce(
             "kmi.smarts.module.","."+FILESEP+"config"+FILESEP+"layout.cfg",0);
        UserMsg.info("Modules created: "+nMods);

        // Only interactive mode broadcasts a SetDebugMask value before handing control to the
        // menu.
        if(_interactiveMode) {
        	_factory.broadcast("SetDebugMask",new Integer(0x80000000));
        	interactiveMode();
        }
        else {
        	autoMode();
        	// PASS is reported only when autoMode returns without throwing, and it goes out
        	// through the error channel just like FAIL.
        	UserMsg.error("PASS");
        }
      } catch (Exception e) {
      	UserMsg.error("FAIL");
      	UserMsg.debug(e); 
      	System.exit(1);
      }
      System.exit(0);
   }
   
   private void autoMode() {
   	UserMsg.info("Auto Mode"+EOL);
      UserMsg.info("#Before Test"+EOL);
      EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null));
      Parameters params=new Parameters();
      // Runs 100000 cycles. Each cycle initialises and enables the modules, delivers one
      // SimArrival, disables them and then broadcasts an empty Parameters object through
      // SMARTSModule.
      for(int i=0; i<1000*100; i++) {
         _factory.broadcast("Init",null);
         _factory.enableAll();
         EventMgr.Global.publish(new NamedEvent("SimArrival",null,_empty));
         _factory.disableAll();
         SMARTSModule.broadcast(params); // Via Params
      }
      // Status, a second About report and Quit follow the loop. The 2 s sleep gives modules time
      // to act before init calls System.exit.
      _factory.broadcast("Status",null);
      UserMsg.info(EOL+"#After Test"+EOL);
      EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null));
      _factory.broadcast("Quit",null);
      Misc.sleep(2000);
   }
   
   private void interactiveMode() {
   	UserMsg.info("Interactive Mode"+EOL);
      String menu=
         EOL+"1 - Combo Test 1000"+
         EOL+"A - Module About"+
         EOL+"B - Broadcast"+
         EOL+"D - Disable"+
         EOL+"E - Enable"+
         EOL+"I - Init"+
         EOL+"Q - Quit"+
         EOL+"R - Sim Arrival"+
         EOL+"S - Status"+
         EOL+"X - Exit"+
         EOL;
      UserMsg.info(menu);
      boolean newlineFlag=false;
      for(;;) { switch(Console.readChar()) {
      // A bare Enter reprints the menu. The newline after a command key only resets newlineFlag,
      // so "s" plus Enter gives one Status broadcast and no menu.
      case 10 : if(!newlineFlag) UserMsg.info(menu); newlineFlag=false; break;
      // Key '1' (code 49) runs 1000 cycles in a different order from autoMode. SimArrival is
      // published before enableAll, and each cycle ends with a Control broadcast of one reused
      // SMARTSData.
      case 49 : { 
      	UserMsg.info("#Before Test"+EOL);
      	EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null));
      	SMARTSData data=new SMARTSData(); // Params : Control Block
         for(int i=0; i<1000; i++) {
         	_factory.broadcast("Init",null);
         	EventMgr.Global.publish(new NamedEvent("SimArrival",null,_empty));
         	_factory.enableAll();
         	_factory.disableAll();
         	_factory.broadcast("Control",data);
         }
      	_factory.broadcast("Status",null);
      	UserMsg.info("#After Test"+EOL);
      	EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null));
      	newlineFlag=true; 
      } break;
      case 65 : case 97 : { newlineFlag=true;
         EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null));
      } break;
      case 66 : case 98 : { newlineFlag=true;
         SMARTSModule.broadcast(new Parameters());
      } break;
      case 68 : case 100 : { newlineFlag=true;
         _factory.disableAll(); } break;
      case 69 : case 101 : { newlineFlag=true;
         _factory.enableAll(); } break;
      case 73 : case 105 : { newlineFlag=true;
         _factory.broadcast("Init",null); } break;
      case 81 : case 113 : { newlineFlag=true;
         _factory.broadcast("Quit",null); } break;
      case 82 : case 114 : { newlineFlag=true;
         EventMgr.Global.publish(new NamedEvent("SimArrival",null,_empty)); } break;
      case 83 : case 115 : { newlineFlag=true;
         _factory.broadcast("Status",null); } break;
      // Exit quits all modules, waits 2 s and returns; init then exits with status 0.
      case 88 : case 120 : {
      	SMARTSModule.quitAll();
         Misc.sleep(2000);
         UserMsg.info("Bye!");
         return; }
		}
   }
   }
   
   private class OnCreateCompleted implements EventHandler {
      public void handle(NamedEvent ne) {
          UserMsg.info("#Created|"+((String)ne.getData()));
      }
      public String getName() { return "SMARTSModuleTestApp.OnCreateCompleted"; }
   }

   private class OnModuleAboutCompleted implements EventHandler {
      public void handle(NamedEvent ne) {
         UserMsg.info((String)ne.getData());
      }
      public String getName() { return "SMARTSModuleTestApp.OnCreateCompleted"; }
   }

}
