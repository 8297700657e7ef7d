package kmi.smarts.guilib;

public class WaveSegmentUtil {
	
	/**
	 * Returns the indices of data points in signal that
	 * compose the monotonous segment which point with index 
	 * start belongs to; returns null if there is no such segment
	 * @param signal
	 * @param start
	 * @return start and end indices of the monotonous segments or null
	 */
	public static int[] getSegmentIndices(double [] signal, int start){
		int[] segment = null;
		// Start needs a neighbour on each side, so the first and last index return null.
		if(start < 1 || start >= signal.length - 1){
			return segment;
		}
		int up = start;
		int down = start;
		double p1 = signal[start];
		//check whether the signal increases after first point
		if(p1 < signal[start+1]){ 
			//up index
			double v1 = p1;
			for(int i = start; i < signal.length - 1; i++){
				// Strict comparison: an equal neighbour (a plateau) ends the segment.
				if(signal[i+1] > v1){
					v1 = signal[i+1];
					up = i+1;
				}else{
					break;
				}
			}
			//down index
			v1 = p1;
			for(int i = start; i > 0; i--){
				if(signal[i-1] < v1){
					v1 = signal[i-1];
					down = i-1;
				}else{
					break;
				}
			}
		}else{
			//up index
			double v1 = p1;
			for(int i = start; i > 0; i--){
				if(signal[i-1] > v1){
					v1 = signal[i-1];
					up = i-1;
				}else{
					break;
				}
			}
			//down index
			v1 = p1;
			for(int i = start; i < signal.length - 1; i++){
				if(signal[i+1] < v1){
					v1 = signal[i+1];
					down = i+1;
				}else{
					break;
				}
			}
			
		}
		// Element 0 holds the low end and element 1 the high end, so on a falling segment element
		// 0 has the larger index.
		segment = new int[2];
		segment[0] = down;
		segment[1] = up;
		return segment;
	}
	
	/**
	 * Estimates amplitude of the signal wave segment
	 * @param signal
	 * @param indices indices of the bounding signal values 
	 * @return the amplitude of the wave segment
	 */
	public static double getSegmentAbsPeak(double[] signal, int[] indices){
		double peak = -1;
		if(indices == null){
			return peak;
		}
		// High minus low is never negative; values 3.0 and -1.0 give 2.0.
		peak = (signal[indices[1]] - signal[indices[0]])/2.0;
		return peak;
	}
	
	/**
	 * Estimates frequency of the signal wave segment
	 * @param signal
	 * @param indices indices of the bounding signal values 
	 * @param rate number of signal samples per second
	 * @return the frequency in Hz of the wave segment
	 */
	public static double getSegmentHz(double[] signal, int[] indices, int rate){
		double hz = -1;
		if(indices == null){
			return hz;
		}
		// Math.abs is needed because the low end can come after the high end.
		int length = Math.abs(indices[1] - indices[0]);
		if(length == 0){
			return hz;
		}
		//in seconds
		double l = 1.0 / rate * 2.0 * length;
		//in Hz
		hz = 1.0/l;
		return hz;
	}
	
}
