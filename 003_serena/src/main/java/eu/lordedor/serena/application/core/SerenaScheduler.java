/*
 * Reads scheduled jobs from an XML file under the application path at startup and runs each one on
 * its own cron4j scheduler. For every task element it builds a five-field cron pattern from the
 * child elements and loads the named class. When the pattern validates and the class loads, it
 * instantiates the class as a Runnable and starts a scheduler for it. Failures are logged per task
 * and do not stop the other tasks.
 */
package eu.lordedor.serena.application.core;

import eu.lordedor.serena.common.IoLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPatternValidator;

import java.io.File;
import java.util.Collection;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SerenaScheduler {
	
	private static final String CONFIG_FILE = "/conf/system/config_tasks.xml";
	
	private static final String XPATH_TASKS = "/tasks//task";
	
	private static final String TAG_CLASS = "class";
	
	private static final String TAG_MINUTE = "minute";
	private static final String TAG_HOUR = "hour";
	private static final String TAG_DAY_OF_MONTH = "day_of_month";
	private static final String TAG_MONTH = "month";
	private static final String TAG_DAY_OF_WEEK = "day_of_week";
	
	public static void init() {
		
		Document config = null;
		try {
			// Any read or parse error is logged and leaves config null, which is then reported
			// below as a missing file.
			config = DocumentHelper.parseText(IoLibrary.readTextFile(new File(ConstantsBaseLibrary.realpath+"/"+CONFIG_FILE)));
			
		} catch (Exception e) {
			LogService.getInstance().error("[SERENA SCHEDULER] Problemi durante l'inizializzazione", e);
		}
		if (config != null) {
			@SuppressWarnings("unchecked")
			Collection<Element> tasks = (Collection) config.selectNodes(XPATH_TASKS);
			for (Element task : tasks) {
				String cls = task.elementText(TAG_CLASS);
				
				String minute = task.elementText(TAG_MINUTE);
				String hour = task.elementText(TAG_HOUR);
				String day_of_month = task.elementText(TAG_DAY_OF_MONTH);
				String month = task.elementText(TAG_MONTH);
				String day_of_week = task.elementText(TAG_DAY_OF_WEEK);
				
				// The fields are joined in cron order: minute 0, hour 3 and * for the rest give "0
				// 3 * * *". A missing child element becomes the text null and fails validation.
				String pattern = minute + " "+hour+" "+day_of_month+" "+month+" "+day_of_week;
				
				boolean valid = SchedulingPatternValidator.validate(pattern);
				
				Class c = null;
				try {
					// A task without a class element leaves c null and is skipped with a warning.
					if (cls != null) {
						c = Class.forName(cls);
					}
				} catch (ClassNotFoundException e) {
					LogService.getInstance().error("[SERENA SCHEDULER] Classe non trovata", e);
				}
				
				if (valid && c != null) {
					boolean started = scheduleTask(pattern, c);
					if (started) {
						LogService.getInstance().debug("Task avviato correttamente:"+cls+" - "+pattern);
					} else {
						LogService.getInstance().warn("[SerenaScheduler] Problemi avvio Task:"+cls+" - "+pattern);
					}
				} else {
					LogService.getInstance().warn("[SerenaScheduler] Problemi avvio Task:"+cls+" - "+pattern);
				}
				
			}
		} else {
			LogService.getInstance().warn("[SerenaScheduler] File config_task.xml assente");
		}
		
		
	}

	@SuppressWarnings("unchecked")
	private static boolean scheduleTask(String configuration, Class cls) {
		// Every task gets a separate Scheduler, which starts only when schedule succeeded.
		Scheduler scheduler = new Scheduler();
		boolean ret = true;
		
		try {
			// The class needs an accessible no-argument constructor and must implement Runnable;
			// otherwise the matching exception marks the task as failed.
			scheduler.schedule(configuration, (Runnable) cls.newInstance());
		} catch (InvalidPatternException e1) {
			e1.printStackTrace();
			ret = false;
		} catch (InstantiationException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = false;
		} catch (SecurityException e) {
			e.printStackTrace();
			ret = false;
		} catch (ClassCastException e) {
			e.printStackTrace();
			ret = false;
		}
		if (ret) {
			scheduler.start();
		}
		return ret;		
	}
	
	

}
