package kmi.q330;

import java.security.SecureRandom;

import kmi.tools.ByteBuffer;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Answers the challenge by echoing the challenge and data port fields, adding a new random value,
 * and appending an MD5 over a hex string that also carries the authorization code.
 */
public class Q330Pkt_C1_SRVRSP extends Q330Pkt 
{
    public Q330Pkt_C1_SRVRSP(
            int pktSeqno, 
            long authChallengeVal,
            long q330Serial,
            int DP_IPAddr,
            int DP_UDPPort,
            int DP_RegistrationNo,
            String authorizationCode)
    {
        super(17, pktSeqno);
        
        ByteBuffer buf = new ByteBuffer();
        buf.append(authChallengeVal); // The challenge value received from the digitizer.
        buf.append(q330Serial);
        buf.append(DP_IPAddr);
        buf.append2ByteInt(DP_UDPPort);
        buf.append2ByteInt(DP_RegistrationNo);
        // Drawn anew for each packet, so two responses to the same challenge carry different
        // digests.
        long randomChallengeVal = new SecureRandom().nextLong();
        buf.append(randomChallengeVal);
	    StringBuffer digestBuf = new StringBuffer();
	    // Build the message to be digested.
	    digestBuf.append(Misc.toHex(q330Serial, 16));
	    // Fixed hex widths of 16, 8, 4 and 4 keep every field the same length whatever its value.
	    digestBuf.append(Misc.toHex(DP_IPAddr, 8));
	    digestBuf.append(Misc.toHex(DP_UDPPort, 4));
	    digestBuf.append(Misc.toHex(DP_RegistrationNo, 4));
		// The q330 will ignore any leading 0's or whitespace when it parses this.
        // Grrrrrr, so if the length of code is < length of the buffer to hex conversion 
        // above, then prepend with 0's
		byte[] tailbuf = new byte[]{'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};
		byte[] code = authorizationCode.getBytes();
		// Right-aligns the code in 16 bytes. "ABC" becomes "0000000000000ABC", and a longer code
		// keeps only its last 16 bytes.
		int i = code.length - 1;
		int j = tailbuf.length - 1;
		while((j >= 0) && (i >= 0))
		{
		    tailbuf[j--] = code[i--];
		}
		digestBuf.append(new String(tailbuf));
		// Step 4.
		digestBuf.append(Misc.toHex(authChallengeVal, 16));
		digestBuf.append(Misc.toHex(randomChallengeVal, 16));
		// Lowercases the whole string, including the authorization code, before digesting it.
		byte[] md5digest = digestBuf.toString().toLowerCase().getBytes();
		// Do the calc.
		try
        {
            byte[] respMD5 = MD5Calc.calc(md5digest, 0, md5digest.length);
            buf.append(respMD5, 0, respMD5.length);
    		setData(buf.getBuf(), buf.size());
        }
        catch(Exception e)
        {
            // On failure, no data is set on this packet.
            UserMsg.error(e);
        }

    }

}
