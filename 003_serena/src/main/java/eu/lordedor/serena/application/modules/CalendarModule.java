/*
 * Renders a month calendar from the "calendar" template, marking the days that carry events.
 * doMethod first calls initDate, which sets the per-instance `cal` and `hilightToday` from the "c"
 * request parameter. It then calls initClassAndDate, which fills the static event settings and
 * link template once for every instance. Finally getCalendar fetches the month's event dates as
 * "dd/MM/yyyy" strings, via fetchEvents or fetchPeriodEvents, and lays the days out in a 6×7
 * table. Days found in that list get the event blocks, and today gets the TODAY blocks.
 */
package eu.lordedor.serena.application.modules;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class CalendarModule extends DefaultModule {

	private static final long serialVersionUID = 6758849074042203986L;
	private static final String MODULE_NAME = "calendar";
	
	/**
	 * Only month and year come from "c". This day merely gives the parse a complete date, and
	 * getCalendar later overwrites the day as it walks the month.
	 */
	private static final String FAKE_DAY = "15";

	/**
	 * The month here is 1-based. initDate reads it back as `params[0]` and the year as
	 * `params[1]`.
	 */
	private static final String CHANGE_MONTH_LINK = "?q=calendar/month&amp;c=@MONTH@/@YEAR@";

	/**
	 * A second default parameter such as "start+end" names a from attribute and a to attribute,
	 * which switches the calendar to period events.
	 */
	private static final String DATE_FROM_TO_IDENTIFIER = "+";
	
	/**
	 * These static fields are shared by all instances. They are filled once inside
	 * initClassAndDate under the class lock, and a null `eventClass` means they are not set yet.
	 */
	private static String eventClass = null;
	private static String eventDateAttribute = null;
	private static String eventDateAttributeFROM = null;
	private static String eventDateAttributeTO = null;
	private static String newsModule = null;
	
	private static String linkTpl = null;

	/**
	 * Set anew by initDate on each call and then moved day by day in getCalendar, so initDate must
	 * run before getCalendar.
	 */
	private Calendar cal = null;
	private boolean hilightToday = true;
	
	@Override
	protected void setUpMethods() {}

	@Override
	public String doMethod(String parameter, HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {

		// getCalendar relies on `cal`, `eventClass` and `linkTpl`, so both init calls must come
		// first. A template failure returns null rather than an empty string.
		try {
			initDate(request);
			initClassAndDate();
			return getCalendar(request);
		} catch (TemplateException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Set up <code>eventClass, eventDateAttribute</code> and <code>linkTpl</code> for
	 * the first time (all other times nothing is performed)
	 */
	private void initClassAndDate(){
		synchronized (CalendarModule.class) {
			if (eventClass == null){
				// read default parameters
				try {
					eventClass = this.getDefaultParameters()[0];
					eventDateAttribute = this.getDefaultParameters()[1];
					newsModule = this.getDefaultParameters()[2];
					// For "start+end", `eventDateAttributeFROM` becomes "start" and
					// `eventDateAttributeTO` becomes "end". Without "+", `eventDateAttributeFROM`
					// stays null, and getCalendar then uses fetchEvents.
					int sepIndex = eventDateAttribute.indexOf(DATE_FROM_TO_IDENTIFIER);
					if (sepIndex > -1){
						// event date is set as: from_attribute+to_attribute
						eventDateAttributeFROM = eventDateAttribute.substring(0, sepIndex);
						eventDateAttributeTO = eventDateAttribute.substring(sepIndex+1, eventDateAttribute.length());
						// Worked example: newsModule "object", class "ev", attributes "start+end" give
						// "?q=object/list&amp;p=ev/_a_start/_o_&lt;=/_v_@VALUE@/_a_end/_o_&gt;=/_v_@VALUE@".
						// That selects events with start <= day <= end.
						linkTpl = new StringBuilder("?q=").append(newsModule).append("/list&amp;p=").append(eventClass).
						  append("/_a_").append(eventDateAttributeFROM).append("/_o_&lt;=/_v_@VALUE@").append(
						  "/_a_").append(eventDateAttributeTO).append("/_o_&gt;=/_v_@VALUE@").toString();	
					} else {
						// For example, newsModule "object", class "ev" and attribute "d" give
						// "?q=object/list&amp;p=ev/_a_d/_v_@VALUE@".
						linkTpl = new StringBuilder("?q=").append(newsModule).append("/list&amp;p=").append(eventClass).
						  append("/_a_").append(eventDateAttribute).append("/_v_@VALUE@").toString();
					}
				
				} catch (Exception e){
					// Any failure reading the parameters, such as an array with fewer than three
					// entries, falls back to single-date defaults. With these defaults
					// `eventDateAttributeFROM` stays null.
					LogService.getInstance().warn(new StringBuilder("[").append(CalendarModule.class.getSimpleName()).append("]->cannot find default " +
							"parameters for class and date attribute: using defaults...").toString());
					eventClass = "_system_news";
					eventDateAttribute = "event_date";
					newsModule = "object";
					linkTpl = new StringBuilder("?q=").append(newsModule).append("/list&amp;p=").append(eventClass).
					  append("/_a_").append(eventDateAttribute).append("/_v_@VALUE@").toString();
				}
			}
		}
	}

	/**
	 * Set the links to the next and previous month in the template
	 * 
	 * @param month zero-based month currently shown
	 * @param year year currently shown
	 */
	private void setChangeMonthLinks(HttpServletRequest request, ActiveTemplate template, int month, int year) {
		// `month` is 0-based, so month + 2 is the next month 1-based. For December (11) that gives
		// 13, which wraps to 1 of the next year.
		int nextMonth = month + 2;
		int nextMonthsYear = year;
		if (nextMonth == 13) {
			nextMonth = 1;
			nextMonthsYear++;
		}
		// The 0-based current month equals the 1-based previous month. For March (2) this links to
		// 2, February. January (0) wraps to 12 of the previous year.
		int previousMonth = month;
		int previousMonthsYear = year;
		if (previousMonth == 0) {
			previousMonth = 12;
			previousMonthsYear--;
		}		
		template.replaceTag("LINK_NEXT_MONTH", CHANGE_MONTH_LINK.replace("@MONTH@",  new Integer(nextMonth).toString()).replace("@YEAR@", new Integer(nextMonthsYear).toString()));
		template.replaceTag("LINK_PREVIOUS_MONTH", CHANGE_MONTH_LINK.replace("@MONTH@",  new Integer(previousMonth).toString()).replace("@YEAR@", new Integer(previousMonthsYear).toString()));
	}

	/**
	 * Establish if the current calendar has to start currently with today+todaymonth+today_year
	 * or from another month as specified in the request.
	 * In this method the <code>cal</code> attribute is set!
	 * @param request
	 */
	private void initDate(HttpServletRequest request){
		// The locale's week rules decide the WEEK_OF_MONTH values that getCalendar uses to pick
		// table rows.
		cal = Calendar.getInstance(Locale.ITALY);
		String pPar = request.getParameter("c");
		if (pPar != null) {
			// `hilightToday` is cleared before parsing. A "c" without "/" therefore throws
			// ArrayIndexOutOfBoundsException and shows the current month with no day highlighted.
			// The format is lenient, so "13/Y" parses into January of Y+1.
			String[] params = pPar.split("/");
			SimpleDateFormat myDateFormat = new SimpleDateFormat("dd/MM/yyyy");
			try {
				hilightToday = false;
				Date myDate = myDateFormat.parse(new StringBuilder(FAKE_DAY).append("/").append(
										     params[0]).append("/").append(params[1]).toString());
				cal.setTime(myDate);
			} catch (ParseException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				cal.setTime(new Date());
			}
		}
		else {
			hilightToday = true;
			cal.setTime(new Date());				
		}
	}

	/**
	 * Get the returning calendar
	 * @param request
	 * @throws TemplateException
	 */
	private String getCalendar(HttpServletRequest request) throws TemplateException {
		// The table has six week rows and seven day columns. Rows after the last filled one, and
		// empty leading rows, are dropped when the content is assembled.
		int NROWS = 6;
		int NDAYS = 7;
		ActiveTemplate template = ActiveTemplate.load("calendar", "calendar");
		String rowTpl = template.getBlockContent("ROW");
		String emptyDayTpl = template.getBlockContent("EMPTY_DAY");
		String dayTpl = template.getBlockContent("DAY");
		String todayTpl = template.getBlockContent("TODAY");
		String dayNoEvTpl = template.getBlockContent("DAY_NO_EVENT");
		String todayNoEvTpl = template.getBlockContent("TODAY_NO_EVENT");
		
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.ITALIAN);
		String months[] = dfs.getMonths();
		String[][] table = new String[NROWS][NDAYS];
		// With `hilightToday` false this is 15 or an unhighlighted current day, so it only matters
		// when no "c" parameter was given.
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		/* all retrieved event/system dates in current month */
		ArrayList<String> monthEvents = new ArrayList<String>();
		/** monthEvents feed */
		if (eventDateAttributeFROM == null){
			// Both fetch methods take a 1-based month and fill `monthEvents` with "dd/MM/yyyy"
			// strings.
			fetchEvents(month+1, year, monthEvents, request);	
		} else {
			fetchPeriodEvents(month+1, year, monthEvents, request);
		}
		int y = 0;
		template.replaceTag("MONTH", months[month]);
		template.replaceTag("YEAR", new StringBuilder().append(year).toString());
		setChangeMonthLinks(request, template, month, year);
		String strMonth = new Integer(month +1).toString();
		if (strMonth.length() == 1){
			strMonth = new StringBuilder("0").append(strMonth).toString();
		}
		for (int i = 1; i<= 31; i++) {
			String dayCell = null;
			// The day and month are padded to two digits, so day 5 of March in year Y gives
			// "05/03/Y". Only exact string matches with `monthEvents` count as events.
			String eventTester = i + "/" + strMonth + "/" + year;
			if (i < 10){
				eventTester = new StringBuilder("0").append(eventTester).toString();
			}
			String tplToUse = "";
			boolean dayHasEvents = monthEvents.contains(eventTester);
			if (day == i && hilightToday){ // check if it's today
				if (dayHasEvents){
					tplToUse = todayTpl;
				}
				else {
					tplToUse = todayNoEvTpl;
				}
			}
			else if (dayHasEvents){
				tplToUse = dayTpl;
			}
			else {
				tplToUse = dayNoEvTpl;
			}
			dayCell = tplToUse.replace("@DAY@", new Integer(i).toString());
			
			/* the 3 attributes for dayTpl are then substituted */
			String sDay = new Integer(i).toString(); 
			String sDayAlt = new StringBuilder(sDay).append("/").append(new Integer(month + 1).toString()).toString();
			// The link value is unpadded and dash-separated, so the same day gives "5-3-Y". It
			// replaces every `@VALUE@` in `linkTpl`, which means both bounds in the period form.
			String sDayLink = new StringBuilder(sDay).append("-").append(new Integer(month + 1).toString()).append("-").append(new Integer(year).toString()).toString();
			dayCell = dayCell.replace("@DAY@", sDay);
			dayCell = dayCell.replace("@DAY_ALT@", sDayAlt);
			dayCell = dayCell.replace("@DAY_LINK@", linkTpl.replace("@VALUE@", sDayLink));
			
			// Calendar is lenient, so day 31 of a 30-day month rolls into the next month. The
			// month check then stops the loop and discards the cell just built.
			cal.set(Calendar.DAY_OF_MONTH, i);
			if (month != cal.get(Calendar.MONTH)) {
				break;
			}
			// The mapping puts Sunday in column 0 through Saturday in column 6. Each Sunday is
			// pushed one row down, so every row runs from Sunday to Saturday. For example, a
			// Sunday with WEEK_OF_MONTH 2 lands in row 3, column 0.
			int x = cal.get(Calendar.DAY_OF_WEEK) % 7;
			y = cal.get(Calendar.WEEK_OF_MONTH);
			if (x == 0)
				x = 7;
			if (x == 1)
				y++;
			x--;
			table[y][x] = dayCell;
		}
		// `y` is the row of the last placed day, and every row index above it is marked as surplus
		// and skipped.
		Vector<Integer> surplusRows = new Vector<Integer>();
		for (int i = (NROWS - 1); i > y; i--) {
			surplusRows.add(new Integer(i));
		}
		String content = "";
		// Rows are skipped only until the first row containing a day. After that, every
		// non-surplus row is emitted, with EMPTY_DAY filling any blank cells.
		boolean stillEmpty = true;
		for (int i = 0; i < NROWS; i++){
			if (!surplusRows.contains(new Integer(i))){
				String row = "";
				for (int j = 0; j < NDAYS; j++) {
					if (table[i][j] == null || table[i][j].equals("")) {
						row +=  emptyDayTpl;
					} else {
						row += table[i][j];
						stillEmpty = false;
					}
				}
				if (!stillEmpty){
					content +=  rowTpl.replace("@ROW@", row);	
				}
			}
		}
		
		template.replaceTag("CALENDAR", content);
		/** publish the template (if any other replace is to be done) */
		template.publish();
		return template.getContenuto();
	}
	
	
	/**
	 * Retrieve all events for current or specified period of month and year with this implementation:
	 *  event date is a single point in time
	 * 
	 * @param month
	 * @param year
	 * @param monthEvents
	 * @param request
	 */
	protected boolean fetchEvents(int month, int year, ArrayList<String> monthEvents, HttpServletRequest request){
		try {
			// Day 31 is the upper bound for every month. Days past the month's end are never
			// looked up, because getCalendar stops at the month boundary.
			String firstOfMonth = new StringBuilder("1/").append(month).append("/").append(year).toString();
			String lastOfMonth = new StringBuilder("31/").append(month).append("/").append(year).toString();
			Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(request.getSession().getId(), "get", eventClass);
            currentElement.addAttribute("operation", "select");
            currentElement.addAttribute("target", "?");
            currentElement.addAttribute("target-levels", "0");
            Element condition = currentElement.addElement("condition");
            // Two conditions on the same attribute bound the event date to the requested month,
            // one with ">=" on the first day and one with "<=" on day 31.
            Element leaf = condition.addElement(eventDateAttribute);
            leaf.addAttribute("operator", ">=");
            leaf.setText(firstOfMonth);
            leaf = condition.addElement(eventDateAttribute);
            leaf.addAttribute("operator", "<=");
            leaf.setText(lastOfMonth);
            currentElement.addElement(eventDateAttribute);
            
            /* XSERENA */
            Document query = currentElement.getDocument();
            Document xmlResponse = ApplicationLibrary.getData(query, request);

            String[] messages = {"",""};
            // A result other than 1 still returns true, and only an exception returns false.
            // getCalendar ignores the return value either way.
            if (ConstantsXSerena.getXserenaRequestResult(xmlResponse, messages, eventClass) == 1){
            	Element data = XSerenaLibrary.selectServiceElement(xmlResponse);
            	List<Element> events = data.elements(eventClass);
            	for(Element anEvent: events){
            		// The attribute text is stored unchanged, so it must already be in
            		// "dd/MM/yyyy" form to match the strings built in getCalendar.
            		monthEvents.add(anEvent.elementText(eventDateAttribute));	
            	}
            	return true;
            } 
            return true;
		}
		catch(Exception e){
			LogService.getInstance().error("[" + CalendarModule.class.getSimpleName() + "] - error in fetching month events: " + e.getMessage());	
			return false;
		}
	}

	
	/**
	 * Retrieve all events for current or specified period of month and year with this implementation:
	 *  event date is a period defined by a from date and a to date
	 * 
	 * @param month
	 * @param year
	 * @param monthEvents
	 * @param request
	 */
	protected boolean fetchPeriodEvents(int month, int year, ArrayList<String> monthEvents, HttpServletRequest request){
		try {
			String firstOfMonth = new StringBuilder("1/").append(month).append("/").append(year).toString();
			String lastOfMonth = new StringBuilder("31/").append(month).append("/").append(year).toString();
			Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(request.getSession().getId(), "get", eventClass);
            currentElement.addAttribute("operation", "select");
            currentElement.addAttribute("target", "?");
            currentElement.addAttribute("target-levels", "0");
            Element condition = currentElement.addElement("condition");
            // This selects periods that overlap the month: they start on or before its last day
            // and end on or after its first. A period from 20/02 to 10/04 therefore matches March.
            Element leaf = condition.addElement(eventDateAttributeFROM);
            leaf.addAttribute("operator", "<=");
            leaf.setText(lastOfMonth);
            leaf = condition.addElement(eventDateAttributeTO);
            leaf.addAttribute("operator", ">=");
            leaf.setText(firstOfMonth);
            currentElement.addElement(eventDateAttributeFROM);
            currentElement.addElement(eventDateAttributeTO);
            
            /* XSERENA */
            Document query = currentElement.getDocument();
            Document xmlResponse = ApplicationLibrary.getData(query, request);

            String[] messages = {"",""};
            if (ConstantsXSerena.getXserenaRequestResult(xmlResponse, messages, eventClass) == 1){
            	/**
            	 * fill the array with an iteration on days of the current month for each event
            	 */
            	Calendar serviceCal = Calendar.getInstance(Locale.ITALIAN);
    			SimpleDateFormat myDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            	Element data = XSerenaLibrary.selectServiceElement(xmlResponse);
            	List<Element> events = data.elements(eventClass);
            	for(Element anEvent: events){
            		String from = anEvent.elementText(eventDateAttributeFROM);
            		String to = anEvent.elementText(eventDateAttributeTO);
            		Date fromDate;
            		Date toDate;
            		try {
            			fromDate = myDateFormat.parse(from);
            			toDate = myDateFormat.parse(to);
            		} catch (ParseException e) {
            			// An unparsable date skips only that event. A missing attribute gives null
            			// text instead, which throws outside this catch, so the outer catch ends
            			// the fetch with the dates gathered so far.
            			LogService.getInstance().warn("[" + CalendarModule.class.getSimpleName() + "] - skipping event with invalid period dates: " + e.getMessage());
            			continue;
            		}
            		/* from day */
            		serviceCal.setTime(fromDate);
            		int fromDay = serviceCal.get(Calendar.DAY_OF_MONTH);
            		int fromMonth = serviceCal.get(Calendar.MONTH) + 1;
            		int fromYear = serviceCal.get(Calendar.YEAR);
            		/* to day */
            		serviceCal.setTime(toDate);
            		int toDay = serviceCal.get(Calendar.DAY_OF_MONTH);
            		int toMonth = serviceCal.get(Calendar.MONTH) + 1;
            		int toYear = serviceCal.get(Calendar.YEAR);
            		int startDay = fromDay;
            		int endDay = toDay;	
            		// Periods starting in an earlier month are clipped to day 1, and periods
            		// ending in a later month to day 31. The 20/02 to 10/04 period therefore marks
            		// days 1 to 31 of March.
            		if (fromYear < year || (fromYear == year && fromMonth < month)){
            			startDay = 1;
            		} 
            		if (toYear > year || (toYear == year && toMonth > month)){
            			endDay = 31;
            		}
            		for(int i = startDay;i <= endDay; i++){
            			String theDay = ( i < 10 ? new StringBuilder("0").append(i).toString(): new StringBuilder().append(i).toString());
            			// The month is padded the same way as in getCalendar, so these strings
            			// match its lookup keys.
            			String theMonth = ( month < 10 ? new StringBuilder("0").append(month).toString(): new StringBuilder().append(month).toString());
            			monthEvents.add((new StringBuilder(theDay).append("/").append(
            				theMonth).append("/").append(year).toString())); 
            		} 		
            	}
            	return true;
            } 
            return true;
		}
		catch(Exception e){
			LogService.getInstance().error("[" + CalendarModule.class.getSimpleName() + "] - error in fetching month events: " + e.getMessage());	
			return false;
		}
	}
	
	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}
}
