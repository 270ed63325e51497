/*
 * Formats the time between two dates as text through DurationFormatUtils.formatPeriod, using a
 * pattern parameter. Both dates are parsed with the format stored under INTERFACE_DATE_FORMAT in
 * the persistence configuration.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.DurationFormatUtils;

public class TimePeriodFunction extends DefaultFunction {
	
	private static final String FUNCTION_NAME = "FUN_TIME_PERIOD";
	
	private final String PATTERN_PARAM = "pattern";
	private final String FROM_PARAM = "from";
	private final String TO_PARAM = "to";
	/**
	 * Years and months, with quoted literal words. A span of one year and two months gives "1 anni
	 * 2 mesi".
	 */
	private final String DEFAULT_PATTERN = "y 'anni' M 'mesi'";


	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String ret = "";
		String pattern = retrieveParam(params, PATTERN_PARAM, DEFAULT_PATTERN);
		String df = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// requests.
		SimpleDateFormat sdt = new SimpleDateFormat(df);
		try {
			// A missing from or to yields "".
			String fromText = retrieveParam(params, FROM_PARAM, null);
			String toText = retrieveParam(params, TO_PARAM, null);
			if (fromText != null && toText != null) {
				Date from = sdt.parse(fromText);
				Date to = sdt.parse(toText);
				ret = DurationFormatUtils.formatPeriod(from.getTime(), to.getTime(), pattern);
			}
		}
		catch (ParseException e){
			// A date that doesn't match the configured format is logged and gives "", the same as
			// a missing date.
			LogService.getInstance().error("[TIME PERIOD FUNCTION] Date parsing error", e);
			ret = "";
		}
		return ret;
	}

	@Override
	protected String getFunctionName() {
		return FUNCTION_NAME;
	}

}
