package eu.lordedor.serena.beans;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Funzioni di utilita per stabilire le convenzioni utilizzate per deserializzare alcuni elementi nei file XML
 */
public class Deserializers {
	
	/** Costanti utilizzate per i valori di default */
	static public double DEFAULT_DOUBLE_VALUE = 0.0d;
	/**
	 * Declared as double; deserializeFloat narrows it to float when returning the default.
	 */
	static public double  DEFAULT_FLOAT_VALUE = 0.0d;
	static public int  DEFAULT_INT_VALUE = 0;
	
	/**
	 * Converte la stringa passata in double
	 * @param d la stringa da convertire
	 * @return il double relativo alla stringa o 0 se avviene un NumberFormatException
	 */
	static public double deserializeDouble(String d){
		// Unparsable text gives 0.0, but a null string makes parseDouble throw
		// NullPointerException, which this catch does not handle.
		try{
			return Double.parseDouble(d);
		}catch(NumberFormatException nfe){
			return DEFAULT_DOUBLE_VALUE;
		}
		
	}
	
	/**
	 * Converte la stringa passata in un float
	 * @param f la stringa da convertire
	 * @return il float relativo alla stringa o 0 se avviene un NumberFormatException
	 */
	static public float deserializeFloat(String f){
		try{
			return Float.parseFloat(f);
		}catch(NumberFormatException nfe){
			// Float(double) narrows the double default, and the result is unboxed to float on
			// return.
			return new Float(DEFAULT_FLOAT_VALUE);
		}
		
	}
	
	/**
	 * Converte la stringa passata in un intero
	 * @param i  la stringa da convertire
	 * @return l'intero relativo alla stringa o 0 se avviene un NumberFormatException
	 */
	static public int deserializeInt(String i){
		// Integer.parseInt reports null and values outside the int range as NumberFormatException,
		// so both yield 0.
		try{
			return Integer.parseInt(i);
		}catch(NumberFormatException nfe){
			return DEFAULT_INT_VALUE;
		}
		
	}
	
	/**
	 * Costruisce l'oggetto Date a partire da una stringa rappresentante una data con ore minuti e secondi
	 * @param date la data in forma di stringa
	 * @return il riferimento all'oggetto Date o null se avviene un errore
	 */
	static public Date deserializeDateTime(String date){
		Date ret = null;
		// The pattern is read from configuration on every call, and each call builds its own
		// SimpleDateFormat, so no formatter instance is shared between threads.
		try {
			String dateFormat =PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT");
			SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);		
			// The parser is lenient by default and may stop before the end of the text. A null
			// date throws NullPointerException, which is not caught here.
			ret = myDateFormat.parse(date);
		} catch (SerenaException e) {
			LogService.getInstance().warn("[Serializers] cannot set the date");//$NON-NLS-1$
		} catch (ParseException e) {
			LogService.getInstance().warn("[Serializers] cannot parse the date");//$NON-NLS-1$
		}
		// Null when the pattern cannot be read or the text does not parse; both failures are only
		// logged.
		return ret;
	}
	/**
	 * Costruisce l'oggetto Date a partire da una stringa rappresentante una data 
	 * @param date la data in forma di stringa
	 * @return il riferimento all'oggetto Date o null se avviene un errore
	 */
	static public Date  deserializeDate(String date){
		Date ret = null;
		try {
			String dateFormat =PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
			SimpleDateFormat myDateFormat = new SimpleDateFormat(dateFormat);		
			ret = myDateFormat.parse(date);
		} catch (SerenaException e) {
			LogService.getInstance().warn("[Serializers] cannot set the date");//$NON-NLS-1$
		} catch (ParseException e) {
			LogService.getInstance().warn("[Serializers] cannot parse the date");//$NON-NLS-1$
		}
		return ret;
	}
}
