package kmi.registration;

/**
 * Compute the unlock code for a given registration composite and a known magic seed.
 * The composite value is the concatenation of the Program name, Module name, Copyright,
 * the name the program is registered to, the serial number and the hardware id string.
 */
public class RegCalc
{
    /**
     *  Compute the registration value from the magic seed and the composite registration string.
     *  @param sS magic seed.
     *  @param regComposite calculate the unlock code from the composite registration data.
     *  @return a unlock value based on the composite registration data.
     */
    public static long calc(short sS, String regComposite)
    {
        long lSum = sS;  // Initial value is the magic seed cast to a long.
        int len = regComposite.length();
        
        for(int i = 0; i < len; i++)
            lSum += (lSum * (regComposite.charAt(i) * (len - i)) * sS);

        return Math.abs(lSum);
    }
}
