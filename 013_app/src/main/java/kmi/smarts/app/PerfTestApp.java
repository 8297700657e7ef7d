/*
 * Builds a configurable number of modules from the channel settings in config/perf.cfg and enables
 * them. It then runs a console loop that turns single key presses into events on EventMgr.Global.
 * Both inner handlers are subscribed before any module is made, and they print the text that
 * modules send in CreateCompleted and ModuleAboutCompleted events. Restart and Exit store a
 * channel count in the config object, then end the process with status 255 or 0.
 */
package kmi.smarts.app;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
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
//  P e r f T e s t A p p
//  
//  Sole class for loading test version of a StereoMARTS5 
//  system.
// 
//##########################################################
public class PerfTestApp { 	
	
   // Upper limit for the channel count on restart
   private static final int MAX_CH=100;	

   /**
    * One shared, empty SMARTSData instance, passed as the data of every StartGenerator event.
    */
   private SMARTSData _empty=new SMARTSData();
   
   public static void main(String args[]) {
   	UserMsg.info("ROCK Perf Test App"+EOL);
      try { new PerfTestApp().init(); }
      catch (Exception e) { UserMsg.debug(e); }
   }
   
   public void init() {
      // Subscribing first means that CreateCompleted events sent while the factory produces
      // modules are already printed.
      EventMgr.Global.subscribe("CreateCompleted",new OnCreateCompleted());
      EventMgr.Global.subscribe("ModuleAboutCompleted",
               new OnModuleAboutCompleted());

      try {
			// open perf.cfg
			ConfigFile perfCfg=new ConfigFile(
			           "config"+FILESEP+"perf.cfg");
			perfCfg.read();
			
		   // The original count is kept only so that Exit can write it back as CurrNChannels.
		   int oOrigNCh=perfCfg.getInt("OrigNChannels",6);
			int oNCh=perfCfg.getInt("CurrNChannels",6);
			int oNPerCh=perfCfg.getInt("NModulesPerCh",3);
			int oNFront=perfCfg.getInt("NFrontModules",1);
			// With the defaults this asks the factory for 6*3+1 = 19 modules.
			int nMods=(oNCh*oNPerCh)+oNFront;
			
			// SmartsModule instances need to know
			SMARTSModule.getHardwareConfig().setValue("NChannels",""+oNCh);						
			
			// Let The Factory Do Its Work
      	SMARTSModuleFactory mf=new SMARTSModuleFactory();
      	// Runs after NChannels is set in the hardware config, so the modules created here see the
      	// current channel count.
      	int nModsMade=mf.produce(
            			"kmi.smarts.module.",
		            	"."+FILESEP+"config"+FILESEP+"layout.cfg",
		            	nMods);
		      UserMsg.info("Modules created  : "+nModsMade);
      	UserMsg.info("NChannels created: "+oNCh);				
      	mf.enableAll();

        String menu=
         EOL+"A - Module About"+
         EOL+"S - Start"+
         EOL+"I - Report Info"+
         EOL+"P - Pause DataIntegrator"+
         EOL+"U - UnPause DataIntegrator"+
         EOL+"R - Restart"+
         EOL+"X - Exit"+
         EOL;
    
        UserMsg.info(menu);
        boolean newlineFlag=false;
        // Keys are matched by their ASCII codes, upper and lower case for each menu letter; 10 is
        // the newline.
        for(;;) { switch(Console.readChar()) {
        // A bare Enter reprints the menu. The newline that follows a command key only clears
        // newlineFlag, so typing "a" then Enter sends one ModuleAbout and no menu.
        case 10 : if(!newlineFlag) UserMsg.info(menu); newlineFlag=false; break;
        case 65 : case 97 : { newlineFlag=true;
           EventMgr.Global.publish(new NamedEvent("ModuleAbout",null,null)); break; }
        case 83 : case 115 : { newlineFlag=true;
           EventMgr.Global.publish(new NamedEvent("StartGenerator",null,_empty)); break; }
        case 73 : case 105 : { newlineFlag=true;
           EventMgr.Global.publish(new NamedEvent("DataIntegrator_Status",null,null)); break; }
        case 80 : case 112 : { newlineFlag=true;
           EventMgr.Global.publish(new NamedEvent("DataIntegrator_Disable",null,null)); break; }
        case 85 : case 117 : { newlineFlag=true;
           EventMgr.Global.publish(new NamedEvent("DataIntegrator_Enable",null,null)); break; }
        case 82 : case 114 : { newlineFlag=true;
           // Restart reads the rest of the line as the new channel count. A value below 1 becomes
           // oNCh+3, which is 9 with the default 6, and a value above MAX_CH, such as 250, becomes
           // 100.
           int n=Misc.atoi(Console.readLine());
           if(n<1) n=oNCh+3;
			  if(n>MAX_CH) n=MAX_CH;
           perfCfg.setValue("CurrNChannels",""+n);
    	  	  UserMsg.info("Restart!");
    	  	  // No break is needed here because System.exit does not return.
    	  	  System.exit(255); } // die!
        case 88 : case 120 : {
    	  	  perfCfg.setValue("CurrNChannels",""+oOrigNCh);
    	  	  UserMsg.info("Bye!");
    	  	  System.exit(0); } // die!
			}
      }
      } catch (Exception e) { UserMsg.debug(e); System.exit(0); } 
   }
   
   private class OnCreateCompleted implements EventHandler {
      public void handle(NamedEvent ne) {
         UserMsg.info("#Created|"+((String)ne.getData()));
      }
      public String getName() { return "PerfTestApp.OnCreateCompleted"; }
   }

   private class OnModuleAboutCompleted implements EventHandler {
      public void handle(NamedEvent ne) {
         UserMsg.info((String)ne.getData());
      }
      public String getName() { return "PerfTestApp.OnModuleAboutCompleted"; }
   }

}
