package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.metaEnvironments.ModuleLoadingLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * TodayFunction accetta il form di todayFUnction e fornisce la data attuale secondo il formato desiderato. Se viene
 * riconosciuto di stare nel dettaglio, si limita a disegnare la funzione, senza eseguirla
 */
public class TodayFunction extends DefaultFunction {

	// Nome della funzione
	private static final String FUNCTION_NAME = "FUN_TODAY";
	private static final String FORMAT_PARAM = "FORMAT";
	private static final String STANDARD_FORMAT = "dd/MM/yyyy";
	private static final Object NO_EDIT_PARAM = "no_edit";

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	public String doMethod(final HttpServletRequest request, final Map<String, String> params) throws SerenaException {

		String ret = "";

		// La query originale...
		String qOrigine = request.getParameter("q");
		String metodoOrigine = "";
		
		// Vediamo se la richiesta prevede no_edit
		String no_edit = params.get(NO_EDIT_PARAM);
		
		// Cerchiamo di capire quale metodo e' stato richiesto
		try {
			metodoOrigine = ModuleLoadingLibrary.retrieveMethodName(qOrigine);
		} catch (final Exception innerTh) {
			// Non sono riuscito a ricavare nulla, verra' logato l'errore
			LogService.getInstance().warn("[ModuloFunction]->doMethod cannot retrieve method" + innerTh);
			no_edit = null;
		}

		// Se sto disegnando il dettaglio, restituisco solo una versione "leggibile" della funzione
		if ((no_edit != null && no_edit.equals("true") && metodoOrigine.equals("detail_edit")) || metodoOrigine.equals("complex_detail_edit")) {
			ret = "@" + getFunctionName() + "(";
			// Riscrivo tutti i parametri ricevuti
			for (String cKey : params.keySet()) {
				ret += cKey + "=" + params.get(cKey) + ",";
			}
			if (ret.endsWith(",")) {
				ret = ret.substring(0, ret.length() - 1);
			}
			ret = ret + ")@";
			return ret;
		}
		
		// .. if we are not on the detail
		try {
			DateFormat myDateFormat = null;
			
			// Di default, il formato da usare e' quello custom..
			String defaultFormat = ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
			
			// Bene, modifichiamolo se e' stato passato un parametro formato
			String format = retrieveParam(params, FORMAT_PARAM, defaultFormat);

			if (format == null) {
				format = STANDARD_FORMAT;
			}

			// Costruisco la data
			myDateFormat = new SimpleDateFormat(format);
			ret = myDateFormat.format(new Date());
		} catch (final Exception innerTh) {
			// Se qualcosa va storto, si restituisce una stringa vuota
			LogService.getInstance().warn("[TodayFuncion] Errore nel costruire la data odierna");
			ret = "";
		}

		return ret;

	}

}
