/*
 * Throwable subclass with a no-message and a message-text constructor.
 */
package kmi.filtergen;

class CmdLineArgException extends Throwable {  
   public CmdLineArgException() {}
   public CmdLineArgException(String errText){
      super(errText);
   }
   
   
}
