package kmi.q330;

import java.io.IOException;

/**
 * Any exception that strayed away from the expected Q330 packet exchange and protocol.
 */
public class Q330ProtocolException 
    extends IOException
{
    /**
     * Thrown as an IOException, so callers that already handle I/O failures also catch it.
     */
    public Q330ProtocolException()
    {
        super();
    }
    public Q330ProtocolException(String msg)
    {
        super(msg);
    }
}
