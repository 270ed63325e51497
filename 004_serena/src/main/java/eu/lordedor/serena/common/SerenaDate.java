package eu.lordedor.serena.common;

import eu.lordedor.serena.logging.LogService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class SerenaDate implements Comparable<SerenaDate> {

	private static final String PATTERN = "dd/MM/yyyy";

	private GregorianCalendar date;

	public SerenaDate(int year, int month, int day) {	
		this(year, month, day, 0, 0);
	}
	
	public SerenaDate(int year, int month, int day, int hour, int minute) {		
		this(year, month, day, hour, minute, 0);
	}

	public SerenaDate(int year, int month, int day, int hour, int minute, int second) {		
		// month is 1-based here while GregorianCalendar counts from 0; out-of-range values roll
		// over, so month 13 means January of the next year.
		this(new GregorianCalendar(year, month - 1, day, hour, minute, second));			
	}
	
	/**
	 * Instantiates a Date object from a String, assuming it is provided in the format dd/MM/yyyy
	 * @param date		the date to instantiate from
	 */
	public SerenaDate(String date) {
		this(date, PATTERN);
	}
	
	/**
	 * Instantiates a Date object from a String, based on the SimpleDateFormat with the
	 * specified pattern
	 * @param date		the date to instantiate from
	 * @param pattern	the pattern to use
	 */
	public SerenaDate(String date, String pattern) {

		// Starts at the current time, which the object keeps if parsing fails; the error is only
		// logged.
		this();

		try {
			Date realDate = new SimpleDateFormat(pattern).parse(date);
			getDate().setTime(realDate);
		} catch (ParseException pe) {
			LogService.getInstance().error("[SERENA DATE] Problemi nel parserizzare la data " + date + " usando come pattern " + pattern);
		}

	}
		
	/**
	 * Instantiates a Date object with the current time
	 */
	public SerenaDate() {
		this(new GregorianCalendar());
	}
	
	/**
	 * Instantiates a Date object with the given date + time
	 */
	public SerenaDate(Date date) {
		this();
		getDate().setTime(date);
	}

	/**
	 * Instantiates a Date object with the given date + time
	 */
	public SerenaDate(GregorianCalendar date) {
		// The calendar is stored without copying, so changes by the caller or by addDays are
		// shared.
		setDate(date);
	}
	

	@Override
	public int compareTo(SerenaDate otherDate) {
		return getDate().compareTo(otherDate.getDate()); 
	}

	@Override
	public String toString() {
		return new SimpleDateFormat(PATTERN).format(getDate().getTime());
	}

	public int diffInDays(SerenaDate otherDate) {
		// Each step truncates: 47 hours give 1 day.
		return diffInHours(otherDate)/24;
	}
	
	public int diffInHours(SerenaDate otherDate) {
		return  diffInMinutes(otherDate)/60;
	}
	
	public int diffInMinutes(SerenaDate otherDate) {
		return diffInSeconds(otherDate)/60;
	}
	
	public int diffInSeconds(SerenaDate otherDate) {
		// The int cast limits results to about 68 years (2^31 seconds).
		return (int)(diffInMillis(otherDate)/1000);
	}
	
	public long diffInMillis(SerenaDate otherDate) {
		// Absolute value, so argument order never matters and results are never negative.
		return Math.abs(getDate().getTimeInMillis() - otherDate.getDate().getTimeInMillis());
	}
	
	public void addDays(int days) {
		// Mutates this object; overflow carries into month and year.
		date.add(GregorianCalendar.DAY_OF_MONTH, days);
	}

	public int getDay() {
		return getDate().get(GregorianCalendar.DAY_OF_MONTH);		
	}
	
	public int getMonth() {
		// Converted back to 1-based months.
		return getDate().get(GregorianCalendar.MONTH) + 1;
	}
	
	public int getYear() {
		return getDate().get(GregorianCalendar.YEAR);
	}
	
	public int getHour() {
		return getDate().get(GregorianCalendar.HOUR_OF_DAY);
	}
	
	public int getMinute() {
		return getDate().get(GregorianCalendar.MINUTE);
	}
	
	public int getSecond() {
		return getDate().get(GregorianCalendar.SECOND);
	}

	public String getDateAsString(String pattern) {
		return new SimpleDateFormat(pattern).format(getDate().getTime());
	}

	private GregorianCalendar getDate() {
		return date;
	}

	private void setDate(GregorianCalendar date) {
		this.date = date;
	}
}
