/*
 * Contract for packet consumers: canHandle filters packets, and handle returns true once the
 * packet is consumed.
 */
package kmi.altus;

public interface AltusPacketHandler
{
  boolean canHandle( AltusPacket pkt );
 
  boolean handle( AltusPacket pkt );
}
