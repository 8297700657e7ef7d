/*
 * Checked exception thrown when a packet read from a stream is malformed.
 */
package kmi.rock;

public class RockTempPacketException extends Exception
{
   public RockTempPacketException()
   {
      super("RockTempPacketException");
   }

   public RockTempPacketException(String s)
   {
      super(s);
   }

}
