package eu.lordedor.serena.beans;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Funzioni di utilita per stabilire le convenzioni utilizzate per serializzare alcuni elementi nei file XML
 */
public class Serializers {

	/**
	 * Renderizza la data nel formato specificato nella configurazione
	 * @param date l'oggetto Date
	 * @return la stringa contenente la data
	 */
	static public String serializeDateTime(Date date){
		//TODO testare a fondo
		String ret = "";
		try {
			String dateFormat = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT");
			SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);
			// The pattern is still looked up for a null date, but the result stays empty.
			if(date!=null){
				ret = myDateFormat.format(date);
			}
		} catch (SerenaException e) {
			LogService.getInstance().warn("[Serializer] cannot set the date");
		}
		// Empty when the date is null or the pattern cannot be read; never null.
		return ret;
	}
	/**
	 * Renderizza la data nel formato specificato nella configurazione
	 * @param date
	 * @return
	 */
	static public String  serializeDate(Date date){
		String ret = "";
		// Same as serializeDateTime, but with the date-only pattern from configuration.
		try {
			String dateFormat = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
			SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);		
			if(date!=null){
				ret = myDateFormat.format(date);
			}
		} catch (SerenaException e) {
			LogService.getInstance().warn("[Serializer] cannot set the date");
		}
		return ret;
	}
}
