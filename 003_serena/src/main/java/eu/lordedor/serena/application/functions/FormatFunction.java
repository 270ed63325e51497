/*
 * Formats the val parameter as a number with thousands grouping and exactly two decimals, using
 * the default locale's separators. When val is not a number, it is returned unchanged.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.text.DecimalFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FormatFunction extends DefaultFunction {
	private static final String FUNCTION_NAME = "FUN_FORMAT";
	private static final String VAL_PARAM = "val";
	
	@Override
	protected String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		
		String val = retrieveParam(params, VAL_PARAM, null);
		// A missing val is only logged. Processing continues, the conversion below fails, and null
		// is returned.
		if(val == null) {
			String errorMsg = "Parametro assente \"" + VAL_PARAM + "\"";
			LogService.getInstance().error("[" + FUNCTION_NAME + "] " + errorMsg);
		}
		
		String ret = val;

		// The conversion is inside the try, so a missing or non-numeric val is logged
		// and the raw value is returned.
		try{
			Double f = new Double(val);
			// Example in a locale with comma decimals and dot grouping: "1234.5" gives "1.234,50",
			// and "0" gives ",00" because the integer part is optional.
			DecimalFormat currency = new DecimalFormat ("#,###.00" );
			ret = currency.format(f);
			}
		catch( Exception e ){  
			String errorMsg = "problemi nel formattare la stringa " + val;
			LogService.getInstance().error("[" + FUNCTION_NAME + "] " + errorMsg);
		}
		// Turns that zero output into "0". A locale with "." as its decimal separator produces
		// ".00", which this check does not match.
		if(",00".equals(ret)){
			ret = "0";
		}
		return ret;
	}
}
