/*
 * Serializes packet writes to one connection's output stream, so concurrent callers each write
 * whole packets.
 */
package kmi.q330;

import java.io.IOException;

import kmi.tools.DataConnection;

public class SyncQ330PktWriter
{
	private DataConnection _dataCon = null;

	public SyncQ330PktWriter(DataConnection dataCon)
	{
		_dataCon = dataCon;
	}
	public synchronized void write(Q330Pkt pkt)
		throws IOException
	{
		pkt.write(_dataCon.getOutputStream()); 
	}
}
