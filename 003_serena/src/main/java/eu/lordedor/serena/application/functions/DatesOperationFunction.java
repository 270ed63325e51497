/*
 * Shifts a date string by a number of days, months or years and returns it in the same format. The
 * format comes from the format parameter, else the INTERFACE_DATE_FORMAT setting, else dd/MM/yyyy.
 * The date, argument, operation ("+" or "-") and what ("day", "month" or "year") parameters are
 * required. An unknown operation or what value is logged and gives "". Every exception, whether
 * from the configuration lookup, parsing or a missing parameter, is caught, logged and also gives
 * "".
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DatesOperationFunction extends DefaultFunction {

	private static final String FUNCTION_NAME = "FUN_DATES_OPERATION";
	// --- parametri e valori possibili ---
	// formato data,default format INTERFACE_DATE_FORMAT
	private static final String FORMAT_PARAM = "format";
	/**
	 * Used only when the configuration returns null and no format parameter is set.
	 */
	private static final String STANDARD_FORMAT = "dd/MM/yyyy";
	// data da modificare
	private static final String DATE_PARAM = "date";
	// argomenti di cui modifico la data : 1,2 ...
	private static final String ARG_PARAM = "argument";
	// di cosa : anni mesi gg
	private static final String WHAT_PARAM = "what";
	// operazione sulla data : + , -
	private static final String OPERATION = "operation";
	private static final String OPERATION_ADD = "+";
	private static final String OPERATION_SUB = "-";
	private static final String WHAT_IS_DAY = "day";
	private static final String WHAT_IS_MONTH = "month";
	private static final String WHAT_IS_YEAR = "year";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request,
			Map<String, String> params) throws SerenaException {
		String ret = "";
		try {
			String defaultFormat= ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");

			String format = retrieveParam(params, FORMAT_PARAM, defaultFormat);
			String dateStr = retrieveParam(params, DATE_PARAM, null);
			String argStr = retrieveParam(params, ARG_PARAM, null);
			String operation = retrieveParam(params, OPERATION, null);
			String what = retrieveParam(params, WHAT_PARAM, null);

			if (format == null) {
				format = STANDARD_FORMAT;
			}

			// SimpleDateFormat is lenient by default, so "32/01/2020" parses as 1 February 2020
			// instead of failing.
			SimpleDateFormat myDateFormat = new SimpleDateFormat(format);

			Date date1 = myDateFormat.parse(dateStr);
			// Only year, month and day are copied, so any time of day in the parsed date is
			// dropped and the result starts at midnight.
			GregorianCalendar date1greg = new GregorianCalendar(
					date1.getYear() + 1900, date1.getMonth(), date1.getDate());

			// A missing operation or what is null here, and the NullPointerException ends in the
			// generic catch. Comparisons are case-sensitive, so "Day" is rejected.
			if (operation.equals(OPERATION_ADD)) {
				// --- se la direttiva è di di aggiungere aggiungo al parametro
				// selezionato la data di partenza ---
				if (what.equals(WHAT_IS_DAY)) {
					// A non-numeric argument throws NumberFormatException, which is caught below.
					// Calendar.add keeps the day valid: "31/01/2020" plus 1 month gives
					// "29/02/2020".
					date1greg.add(Calendar.DATE, new Integer(argStr));
				} else if (what.equals(WHAT_IS_MONTH)) {
					date1greg.add(Calendar.MONTH, new Integer(argStr));
				} else if (what.equals(WHAT_IS_YEAR)) {
					date1greg.add(Calendar.YEAR, new Integer(argStr));
				} else {
					LogService.getInstance()
							.error(
									"[DatesOperationFunzions] what parameter "
											+ what + " missing or not understood");
					return "";
				}
			} else if (operation.equals(OPERATION_SUB)) {
				// --- se la direttiva lè di togliere tolgo al parametro
				// selezionato la data di partenza ---
				if (what.equals(WHAT_IS_DAY)) {
					// Subtraction adds the negated amount, so "-" with argument "-3" moves the
					// date 3 units forward.
					date1greg.add(Calendar.DATE, -1 * (new Integer(argStr))
							.intValue());
				} else if (what.equals(WHAT_IS_MONTH)) {
					date1greg.add(Calendar.MONTH, -1 * (new Integer(argStr))
							.intValue());
				} else if (what.equals(WHAT_IS_YEAR)) {
					date1greg.add(Calendar.YEAR, -1 * (new Integer(argStr))
							.intValue());
				} else {
					LogService.getInstance()
							.error(
									"[DatesOperationFunzions] what parameter "
											+ what + " missing or not understood");
					return "";
				}
			} else {
				LogService.getInstance().error(
						"[DatesOperationFunzions] operation " + operation
								+ " missing or not understood");
				return "";
			}

			// Formats with the same pattern used for parsing, so input and output share one
			// layout.
			ret = myDateFormat.format(date1greg.getTime());
		} catch (ParseException e) {
			LogService.getInstance().error(
					"[DatesOperationFunzions] errore:" + e.getMessage());
			ret = "";
		} catch (Exception e) {
			LogService.getInstance().error(
					"[DatesOperationFunzions] errore:" + e.getMessage());
			ret = "";
		}
		return ret;
	}
}
