/*
 * Rearranges in place an array of interleaved real and imaginary pairs, combining each pair at
 * index j with its mirror at index l using weights built from cos and sin of multiples of pi/n.
 * Indexing starts at 1, pairs lie istep apart, and the sign of isign picks the direction: negative
 * also scales by 1/n, positive halves the end terms, and zero changes nothing.
 */
package kmi.tools;

public class dtfr_uni
{

    static void tfr(double dat[], int n, int isign, int ind)
    {
        // A length of 0 or 1 leaves dat unchanged.
        if (n - 1 <= 0)
        {
            int i = 1000;
            return;
        }
        
        if (isign != 0)
        {
            int istep = Math.abs(isign);
            // Index of the last pair, which both branches read; for n=4 and istep=2 it is 9, so
            // dat must hold at least n*istep+3 elements.
            int n2f = n * istep + 1;
            double dtfr = 1.0D / n;
            double theta = 3.1415926535897931D * dtfr;
            double sum = dat[0 + 1];
            double factor;
            int k, l, j;
            if (isign <= 0)
            {
                double dif = dat[1 + 1];
                dat[0 + 1] = dtfr * (sum + dif);
                dat[0 + n2f] = dtfr * (sum - dif);
                int half = n / 2;
                // even length: scale the middle element as well
                if (n - half - half <= 0)
                {
                    // For n=4 and istep=2 this gives k=5, so dat[5] and dat[6] are scaled.
                    k = half * istep + 1;
                    dat[0 + k] = dtfr * dat[0 + k];
                    dat[1 + k] = dtfr * dat[1 + k];
                }
                dat[1 + 1] = 0.0D;
                dat[1 + n2f] = 0.0D;
                factor = 0.5D * dtfr;
            }
            else
            {
                double dif = dat[0 + n2f];
                factor = 0.5D;
                dat[0 + 1] = factor * (sum + dif);
                dat[1 + 1] = factor * (sum - dif);
            }
            if (n - 2 > 0)
            {
                double wpr = Math.cos(theta);
                double wpi = Math.sin(theta);
                double wr = factor * wpr;
                double wi = factor * wpi;
                double wsum = wr;
                double wprev = factor;
                l = n2f;
                // Moves j up and l down from n2f until they meet; for n=5 and istep=2, j takes 3
                // and 5 while l takes 9 and 7.
                for (j = istep + 1; j <= (n - 1) / 2 * istep + 1; j += istep)
                {
                    l -= istep;
                    double sumr = factor * (dat[0 + j] + dat[0 + l]);
                    double difr = dat[0 + j] - dat[0 + l];
                    double sumi = dat[1 + j] + dat[1 + l];
                    double difi = factor * (dat[1 + j] - dat[1 + l]);
                    double h1r = wr * sumi - wi * difr;
                    double h1i = wr * difr + wi * sumi;
                    dat[0 + j] = sumr + h1r;
                    dat[0 + l] = sumr - h1r;
                    dat[1 + j] = h1i - difi;
                    dat[1 + l] = h1i + difi;
                    // advance the twiddle factors
                    double wtemp = wsum + wr;
                    wi = wtemp * wpi;
                    wsum = wtemp * wpr;
                    wr = wsum - wprev;
                    wprev = wtemp;
                }
            }
        } 
        else
        {
            int i = 2000;
        }
    }
}
