/*
 * Background thread that polls an AltusRecorder for packets and passes each one to the registered
 * handlers. Handlers are tried in registration order: each whose canHandle is true gets the
 * packet, and routing stops after the first handle call that returns true. Packets no handler
 * takes are only logged in debug mode.
 */
package kmi.altus;

import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

public class AltusPacketRouter extends Thread
{
  private AltusRecorder            _recorder         = null;
  private StringCallback             _activityCallBack = null;
  private Vector                  _handlerList      = new Vector();     


  public AltusPacketRouter(AltusRecorder r, StringCallback cb )
  {
    _recorder = r;
    _activityCallBack = cb;
  }


	/**-----------------------------------------------------------------------------
	 * Add a handler to the handler list.
	 */
  public void registerHandler(AltusPacketHandler a)
  {
    _handlerList.addElement(a);
  }



	/**-----------------------------------------------------------------------------
	 * Remove a handler from the handler list.
	 */
  public void unRegisterHandler(AltusPacketHandler a)
  {
    _handlerList.removeElement(a);
  }


  
  private void route( AltusPacket pkt )
  {
    boolean handled = false;
    // Iterates over a clone so that handlers registered or removed while routing do not disturb
    // this pass.
    Vector handlers = (Vector)_handlerList.clone();
    for( int i = 0; !handled && i < handlers.size(); i++ )
    {
      AltusPacketHandler ph = (AltusPacketHandler)handlers.elementAt(i);
      if( ph.canHandle(pkt) )
      {
        // The callback receives the type code before each handle attempt, so it may fire more than
        // once per packet.
        if( _activityCallBack != null )
          _activityCallBack.handle(""+pkt.getTypeCode());

        handled = ph.handle(pkt);
      }
    }
    if( !handled && _recorder.isDebug() )
      UserMsg.debug("AltusPacketRouter: Unhandled pkt - "+pkt.toString());
  }

  
  public void run()
  {
    if( _recorder.isDebug() )
      UserMsg.debug("AltusPacketRouter: Begin thread.");

    // Runs until interrupted; when no packet is waiting, it sleeps 200 ms instead of spinning.
    while( !isInterrupted() )
    {
      AltusPacket pkt = _recorder.getPacket();
      if( pkt != null )
      {
        route(pkt);
        Thread.yield();
      }
      else
        Misc.sleep(200L);
    }

    if( _recorder.isDebug() )
      UserMsg.debug("AltusPacketRouter: End thread.");
  }
}
