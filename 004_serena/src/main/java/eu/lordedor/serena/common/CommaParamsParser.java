package eu.lordedor.serena.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommaParamsParser {

	public static final String PARAMS_SEPARATOR = ",";
	public static final String PARAM_EQUAL = "=";
	/**
	 * Each match runs lazily up to and including the next comma, or to the end of input; DOTALL
	 * lets a value span line breaks.
	 */
	public static final Pattern PARAMS_PATTERN = Pattern.compile(".*?(" + PARAMS_SEPARATOR + "|$)", Pattern.DOTALL);
	
	// cdata tags
	public static final String BEGIN_CDATA_TAG = "#BEGIN_CDATA#";
	public static final String END_CDATA_TAG = "#END_CDATA#";
	

	/**
	 * A repeated name keeps only its last value; fragments without "=" are skipped.
	 */
	public static Map<String, String> parseCommaSeparatedUniqueParams(String paramsString) {
		
		Map<String, String> ret = new HashMap<String, String>();
		parseCommaSeparatedParams(paramsString, ret, true);		
		return ret;		
		
	}
	
	/**
	 * Every name maps to its values in input order, so a repeated name yields several entries.
	 */
	public static Map<String, Vector<String>> parseCommaSeparatedMultipleParams(String paramsString) {
		
		Map<String, Vector<String>> ret = new HashMap<String, Vector<String>>();
		parseCommaSeparatedParams(paramsString, ret, false);
		
		return ret;
		
	}
	
	/**
	 * Method that takes a comma separated params string and parses it producing a {@link Map} of parsed parameters.
	 * Values like "VALUE#BEGIN_CDATA#1,2,3#END_CDATA#,NAME=VALUE#BEGIN_CDATA#1,2,3,4#END_CDATA#" will be correctly 
	 * parsed; plus comma's in values will be correctly taken into account.
	 * 
	 * @param paramsString
	 * @param resultMap
	 * @param unique whether or not the map will be a unique map; in the latter case, multiple params are accepted
	 */
	private static void parseCommaSeparatedParams(String paramsString, Map resultMap, boolean unique) {
		
		// we define the matcher as based on PARAMS_PATTERN
		Matcher matcher = PARAMS_PATTERN.matcher(paramsString);				
		
		/*
		 * 1. we match the param_pattern (param,)
		 * 2. take the fragment (matcher.group()) and see if contains "=" (case CDATA and not)
		 * 3. if yes, we'll have the param name (substring(0, "=")) and the first part of the value
		 * 4. in the latter case, we'll have just the 2nd part of the value
		 * 5. we update the StringBuffer param value
		 * 6. go to 1 until we find the CDATA_END tag or we reach the end of the paramsString
		 */
		matcher.useAnchoringBounds(false);
		while (matcher.find()) {
		
			StringBuffer param = new StringBuffer(matcher.group());
			
			// After the last fragment the pattern also matches the empty string at the end of
			// input, which is skipped here.
			if (param.length() > 0) {
				
				int equalIndex = param.indexOf(PARAM_EQUAL);
				
				if (equalIndex < 0)
					continue;
				
				// we have the param name			
				String paramName = param.substring(0, equalIndex).trim();
				
				StringBuffer paramValue = null;
				if (equalIndex + 1 == param.length()) {
					paramValue = new StringBuffer("");			
				} else {
					// we have the first part of the param value
					paramValue = new StringBuffer(param.substring(equalIndex + 1));
					
					// if the last char is a comma, remove it
					if (paramValue.substring(paramValue.length() - 1).equals(PARAMS_SEPARATOR))
						paramValue.deleteCharAt(paramValue.length() - 1);
					
					// leading blanks are dropped, as the value is trimmed anyway
					while (paramValue.length() > 0 && Character.isWhitespace(paramValue.charAt(0)))
						paramValue.deleteCharAt(0);
					
					int beginCdataLength = BEGIN_CDATA_TAG.length();
					int endCdataLength = END_CDATA_TAG.length();
					
					// CASE WE HAVE THE SPECIAL CDATA tags:
					if (paramValue.length() > beginCdataLength &&
						 paramValue.subSequence(0, beginCdataLength).equals(BEGIN_CDATA_TAG)) {
	
						// Worked example: "N=#BEGIN_CDATA#1,2#END_CDATA#" arrives as
						// "N=#BEGIN_CDATA#1," and "2#END_CDATA#"; the first gives "1", the loop
						// adds "," and then "2", so N is "1,2".
						paramValue = paramValue.replace(0, beginCdataLength, "");
						
						// if CDATA_END is at the end of this block as well, no need to iterate; otherwise
						// let's go on reading the next segments
						if (paramValue.length() >= endCdataLength &&
							 paramValue.subSequence(paramValue.length() - endCdataLength, paramValue.length()).equals(END_CDATA_TAG)) {
									
							paramValue = new StringBuffer(paramValue.subSequence(0, paramValue.length() - endCdataLength));		
							
						} else {					
							
							boolean isParamEnd = false;					
							// The comma consumed by the first match belongs to the value; later
							// fragments keep their own trailing comma until the one carrying
							// END_CDATA.
							paramValue.append(PARAMS_SEPARATOR);
							// If END_CDATA never appears, everything up to the end of input joins
							// this value.
							while (!isParamEnd) {
								// no more segments: the CDATA_END tag is missing
								if (!matcher.find())
									break;
								String paramFragment = matcher.group();
								if (paramFragment == null)
									// something went wrong :-o
									break;
								if (paramFragment.endsWith(END_CDATA_TAG) || paramFragment.endsWith(END_CDATA_TAG + PARAMS_SEPARATOR)) {
									int end_cdata = paramFragment.indexOf(END_CDATA_TAG);
									if (end_cdata < 0)
										end_cdata = paramFragment.length() - 1;
									paramFragment = paramFragment.substring(0, end_cdata);
									isParamEnd = true;
								}
								paramValue.append(paramFragment);
							} 
						}	
					}	
				}
					
				// Name and value are both trimmed, so spaces around "=" and "," are ignored.
				if (unique)
					resultMap.put(paramName, paramValue.toString().trim());
				else {				
					// The map is raw; in this mode every value is a Vector<String>.
					Vector<String> values = (Vector<String>)resultMap.get(paramName);
					if (values == null) {
						values = new Vector<String>();
						resultMap.put(paramName, values);
					}
					values.add(paramValue.toString().trim());			
				}
				
			}
	
		}
		
	}
	
}
