package kmi.orb;

//------------------------------------------------------------------------------
//! Data for broadcast messages (ouch)

public class OrbBroadcastData {

    private byte[] _src;
    private byte[] _pkt;

    private byte[] _replySrc;
    private byte[] _replyPkt;

//------------------------------------------------------------------------------
//! Constructor
//! @param src is the full packet source name as byte[]
//! @param pkt is the packet as byte[]

    public OrbBroadcastData(byte[] src, byte[] pkt) {
        this._replySrc = null;
        this._replyPkt = null; //  Explicitly set these values to null

        _src = src;
        _pkt = pkt;
    }

    public byte[] getSrc() {
        return _src;
    }

    public byte[] getPkt() {
        return _pkt;
    }

    public byte[] getReplySrc() {
        return _replySrc;
    }

    public byte[] getReplyPkt() {
        return _replyPkt;
    }

    public void setReplySrc(byte[] b) {
        _replySrc = b;
    }

    public void setReplyPkt(byte[] b) {
        _replyPkt = b;
    }

} // OrbBroadcastData
