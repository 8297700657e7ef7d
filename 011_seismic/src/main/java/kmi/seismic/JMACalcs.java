/*
 * Computes a peak intensity value and a dominant frequency from three acceleration components, all
 * in the constructor. Each component has its mean removed, is FIR-filtered with the table below,
 * and is stored shifted back by half the filter length. Its spectrum is searched for the strongest
 * in-band peak. The three filtered traces are then combined sample by sample into a vector
 * amplitude and scored in 10-second segments. The largest segment score becomes the intensity. The
 * accessors only return these stored results.
 */
package kmi.seismic;

import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;

/**
 * Calculates the shindo (JMA intensity) & predominant frequency values
 * from three data set components.
 */
public class JMACalcs {
	/**
	 * Passed unchanged to FIRFilterImpl with decimation 1; half its length is the output lag used
	 * below.
	 */
	private final static double [] _filterCoefficients = {
		-0.001679892,	-0.001725609,	-0.001772375,	-0.001820448,	-0.001869576,
		-0.001920022,	-0.001971525,	-0.002024352,	-0.00207823,	-0.002133434,
		-0.002189678,	-0.002247242,	-0.002305827,	-0.002365722,	-0.002426613,
		-0.002488793,	-0.002551938,	-0.002616346,	-0.002681676,	-0.002748235,
		-0.002815667,	-0.002884286,	-0.002953717,	-0.003024285,	-0.003095596,
		-0.003167982,	-0.003241032,	-0.003315088,	-0.003389717,	-0.003465271,
		-0.003541297,	-0.003618156,	-0.003695374,	-0.003773323,	-0.003851504,
		-0.003930303,	-0.004009196,	-0.00408858,		-0.004167905,	-0.004247583,
		-0.004327035,	-0.004406689,	-0.004485935,	-0.004565218,	-0.004643895,
		-0.00472243,		-0.004800146,	-0.004877525,	-0.004953855,	-0.005029639,
		-0.005104123,	-0.005177836,	-0.00524998,		-0.005321111,	-0.005390385,
		-0.005458383,	-0.005524214,	-0.005588489,	-0.005650262,	-0.005710179,
		-0.005767234,	-0.005822109,	-0.005873735,	-0.005922833,	-0.005968266,
		-0.006010795,	-0.006049206,	-0.006084312,	-0.006114812,	-0.006141568,
		-0.006163188,	-0.00618059,		-0.006192278,	-0.006199232,	-0.006199838,
		-0.006195145,	-0.006183407,	-0.006165749,	-0.006140275,	-0.006108192,
		-0.006067435,	-0.006019301,	-0.005961531,	-0.005895521,	-0.005818786,
		-0.005732834,	-0.005634915,	-0.005526659,	-0.005405007,	-0.005271721,
		-0.005123377,	-0.00496188,		-0.004783367,	-0.0045899,		-0.004377083,
		-0.004147145,	-0.003895035,	-0.003623156,	-0.003325639,	-0.003005065,
		-0.002654527,	-0.002276766,	-0.001863532,	-0.001417691,	-0.000929212,
		-0.000400991,	0.000179427,		0.000809298,		0.0015045,	0.002262822,
		0.003105158,		0.004030621,		0.005067868,		0.006219083,		0.00752573,
		0.008996724,		0.010696072,		0.01264973,		0.014972702,		0.0177437,
		0.02118566,		0.025497047,		0.031416961,		0.040918469,		0.059428996,
		0.094064544,		0.142292745,		0.169328653,		0.142292745,		0.094064544,
		0.059428996,		0.040918469,		0.031416961,		0.025497047,		0.02118566,
		0.0177437,		0.014972702,		0.01264973,		0.010696072,		0.008996724,
		0.00752573,		0.006219083,		0.005067868,		0.004030621,		0.003105158,
		0.002262822,		0.0015045,		0.000809298,		0.000179427,		-0.000400991,
		-0.000929212,	-0.001417691,	-0.001863532,	-0.002276766,	-0.002654527,
		-0.003005065,	-0.003325639,	-0.003623156,	-0.003895035,	-0.004147145,
		-0.004377083,	-0.0045899,		-0.004783367,	-0.00496188,		-0.005123377,
		-0.005271721,	-0.005405007,	-0.005526659,	-0.005634915,	-0.005732834,
		-0.005818786,	-0.005895521,	-0.005961531,	-0.006019301,	-0.006067435,
		-0.006108192,	-0.006140275,	-0.006165749,	-0.006183407,	-0.006195145,
		-0.006199838,	-0.006199232,	-0.006192278,	-0.00618059,		-0.006163188,
		-0.006141568,	-0.006114812,	-0.006084312,	-0.006049206,	-0.006010795,
		-0.005968266,	-0.005922833,	-0.005873735,	-0.005822109,	-0.005767234,
		-0.005710179,	-0.005650262,	-0.005588489,	-0.005524214,	-0.005458383,
		-0.005390385,	-0.005321111,	-0.00524998,		-0.005177836,	-0.005104123,
		-0.005029639,	-0.004953855,	-0.004877525,	-0.004800146,	-0.00472243,
		-0.004643895,	-0.004565218,	-0.004485935,	-0.004406689,	-0.004327035,
		-0.004247583,	-0.004167905,	-0.00408858,		-0.004009196,	-0.003930303,
		-0.003851504,	-0.003773323,	-0.003695374,	-0.003618156,	-0.003541297,
		-0.003465271,	-0.003389717,	-0.003315088,	-0.003241032,	-0.003167982,
		-0.003095596,	-0.003024285,	-0.002953717,	-0.002884286,	-0.002815667,
		-0.002748235,	-0.002681676,	-0.002616346,	-0.002551938,	-0.002488793,
		-0.002426613,	-0.002365722,	-0.002305827,	-0.002247242,	-0.002189678,
		-0.002133434,	-0.00207823,		-0.002024352,	-0.001971525,	-0.001920022,
		-0.001869576,	-0.001820448,	-0.001772375,	-0.001725609,	-0.001679892
	};
	/**
	 * Inclusive band searched for the dominant frequency; peaks outside it are ignored.
	 */
	static final double MIN_JMA_FREQ = 0.5;
	static final double MAX_JMA_FREQ = 10.;
	double _intensity = 0.;
	double _dominantFrequency = 0.;
	public JMACalcs(DataSet s1
			, DataSet s2
			, DataSet s3
			, int smpr
			, int pretriggerTime
			, double roundingFactor
	) {
		double logOf10 = Math.log(10.);
		// Double.MIN_VALUE is the smallest positive double, so only positive FFT values can win.
		// If no bin in the band qualifies, the dominant frequency stays 0.
		double maxFreqVal = Double.MIN_VALUE;
		int i, filtered[][] = new int[3][];
		// Indexes bins 0 to 70; bin 0 is never counted because only bins above 0 are tallied.
		int counter[] = new int[71];
		DataSet sds[] = new DataSet[3];

		sds[0] = s1;
		sds[1] = s2;
		sds[2] = s3;
		for(i=0;i<3;i++) {
			FFTDataSet fs = new FFTDataSet(sds[i], smpr);
			// Uses the pretrigger samples, capped at 5 seconds. For example, smpr=100 and
			// pretriggerTime=3 give 300 samples, and 90% of that (270) goes to meanType.
			int ttl_pr_trig = (int)Math.min((double)(pretriggerTime*smpr), (double)(smpr*5))
			, trend_minuends = (int)((double)ttl_pr_trig*0.9);

			fs.meanType(1, trend_minuends);
			fs.removeMean();
			Filter iffs = new FIRFilterImpl(0);
			iffs.setCoefficients(_filterCoefficients, 1);

			int ds_len = fs.points();
			int priming_value = (int)Math.round(fs.valueAt(0));
			int tmp = (int)Math.round(fs.valueAt(ds_len-1));

			filtered[i] = new int[ds_len];

			// Feeding the first sample 1000 times fills the filter history, so output starts near
			// steady state rather than ramping up from zero.
			for(int idx=0;idx<1000;idx++)
				iffs.filter(priming_value);

			// Skip the filter delay (half the filter length) before storing output
			int lag = _filterCoefficients.length/2;
			int ttl_cnt = 0;

			int fv;
			for(int idx=0;idx<ds_len;idx++){
				fv = (int)Math.round(fs.valueAt(idx));
				iffs.filter(fv);
				// Drops the first lag outputs so that stored sample k lines up with input sample k
				// rather than trailing it by the filter delay.
				if(lag>0) {
					lag--;
					continue;
				}
				filtered[i][ttl_cnt++] = iffs.filtered();
			}
			// Refills the lag slots left at the end by feeding the last input value, so each
			// filtered trace keeps ds_len entries.
			while(ttl_cnt<ds_len) {
				iffs.filter(Math.round(tmp));
				filtered[i][ttl_cnt++] = iffs.filtered();
			}
			for(int idx=0;idx<fs.points();idx++) {
				double freq = fs.fftFreqAt(idx);
				if(freq >= MIN_JMA_FREQ && freq <= MAX_JMA_FREQ) {
					// maxFreqVal is shared across all three components, so the result is the
					// frequency of the largest in-band peak in any of them.
					if(fs.fftValueAt(idx) > maxFreqVal) {
						maxFreqVal = fs.fftValueAt(idx);
						_dominantFrequency = freq;
					}
				}
			}
		}

		// Intensity over consecutive 10 second segments
		_intensity = 0.;
		int segment_len = 10*smpr
		, start_point = 0, end_point = Integer.MAX_VALUE;
		for(i=0;i<3;i++) {
			// Segments stop at the shortest trace so every index is valid for all three
			// components.
			end_point = Math.min(end_point, filtered[i].length);
		}
		while(start_point < end_point) {
			int first = start_point
			, last = Math.min(first+segment_len, end_point)-1;
			for(i=0;i<counter.length;i++) {
				counter[i] = 0;
			}
			for(int idx=first;idx<=last;idx++) {
				int a = filtered[0][idx], b = filtered[1][idx], c = filtered[2][idx];
				double ampltde = Math.sqrt(a*a + b*b + c*c);
				double log2 = (Math.log(ampltde)/logOf10)*2;
				double trs = (log2+roundingFactor)*10.;
				// For example, amplitude 100 with roundingFactor 0.5 gives (2·2+0.5)·10 = 45, so
				// bin 45. A zero amplitude gives negative infinity and lands outside 1..70, so it
				// is not counted.
				int bin = (int)Math.round(trs);

				if (bin > 0 && bin <= 70)
					counter[bin]++;
			}
			int cumulative = 0
			, outval = -1;
			// Accumulates from the top bin downward and keeps the highest bin with at least 30
			// samples at or above it.
			for(i=70;i>0;i--) {
				cumulative += counter[i];
				if(cumulative >= 30) {
					outval = i;
					break;
				}
			}
			// A segment with fewer than 30 counted samples leaves the intensity unchanged.
			if(outval > 0) {
				double dotoutval = (double)outval/10.;
				_intensity = Math.max(_intensity, dotoutval);
			}
			start_point += segment_len;
		}
	}
	public double intensity() { return _intensity; }
	public double dominantFrequency() {
		return _dominantFrequency;
	}
}
