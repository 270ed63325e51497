package eu.lordedor.serena.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math.stat.descriptive.rank.Median;
import org.apache.commons.math.stat.descriptive.summary.Sum;

public class MathLibrary {

	/**
	 * Returns the average of a collection of double values
	 * @param values	the array of values from which extracting the average
	 * @return			the average of the array
	 */

	public static double average(double[] values) {
		
		double sum = new Sum().evaluate(values);
		int size = values.length;
		
		// For example {1, 2, 6} gives 9 / 3 = 3.
		return sum/(double)size;
	
	}
	
	/**
	 * Returns the standard deviation of a collection of double values
	 * @param values	the array of values from which extracting the deviation
	 * @return			the standard deviation of the array
	 */
	public static double standardDeviation(double[] values) {		
		// Commons Math defaults to the bias-corrected sample deviation, dividing by n - 1: {1, 2,
		// 3} gives 1.
		return new StandardDeviation().evaluate(values);		
	}
	
	/**
	 * Returns the mode of a collection of double values
	 * @param values	the array of values from which extracting the mode
	 * @return			the mode of the array
	 */
	public static double mode(double[] values) {		
				
		Map<Double, Integer> frequencyMap = new HashMap<Double, Integer>();
		
		// tests frequencies
		for (double value : values) {
			Integer frequency = frequencyMap.get(value);
			if (frequency == null)
				frequencyMap.put(value, 1);
			else
				frequencyMap.put(value, frequency + 1);
		}
		
		double ret = 0;
		// An empty array returns 0.
		int highestFrequency = Integer.MIN_VALUE;
		
		for (Double value : frequencyMap.keySet()) {
			
			Integer frequency = frequencyMap.get(value);
			// Strictly greater keeps the first maximum met in HashMap iteration order, so ties are
			// not resolved by input order.
			if (frequency > highestFrequency) {
				
				ret = value;
				highestFrequency = frequency;
				
			}
		}		

		return ret;
	}

	/**
	 * Returns the median of a collection of double values
	 * @param values	the array from which getting the median
	 * @return			the median of the array
	 */
	public static double median(double[] values) {		
		return new Median().evaluate(values);		
	}
	
	
	
}
