/*
 * Periodic task that finds active users whose password was never changed, or was last changed more
 * than DAYS_BEFORE_SUSPEND days ago, and sets their activation_flag to 0. run builds the select
 * query with selectUserQuery and sends it to the persistence layer. It then passes the returned
 * document to suspend_users, which issues one update per returned user ID. The persistence handle,
 * language and site name are fixed when the object is built, and subclasses reuse them along with
 * both helper methods.
 */
package eu.lordedor.serena.application.core.tasks;

import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.MailHandler;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * controlla se ci sono password scadute. n caso le marca come da cambiare
 */

public class PasswordController implements Runnable {


	/**
	 * Resolved when the object is created, so Index must already hold its persistence by then.
	 */
	DataManagerHome persistence = Index.getPersistence().getRealPersistence();
	
	public final String PASSWORD_CONTROLLER_SESSION_ID = 	"PASSWORD_CONTROLLER_SESSION_ID";

	public final String XPATH_USER_ID = "/serena/service/_system_user/ID";
	public final String XPATH_USER = "/serena/service/_system_user";
	
	
	protected static final int DAYS_BEFORE_SUSPEND = 90;
	
	protected String language;
	protected String site;
	
	protected MailHandler mailer = new MailHandler();
	
	public PasswordController()
	{
		// A missing or failing configuration lookup falls back to Italian and to the title Serena.
		try{
              language = ApplicationConfiguration.GetInstance().getParametro("DEFAULT_LANGUAGE");
              if (language == null) language = "it";
       } catch (Exception e) { language = "it"; }
       
       try{
              site = ApplicationConfiguration.GetInstance().getParametro("PORTAL_TITLE");
              if (site == null)  site = "Serena";
       } catch (Exception e) { site = "Serena"; }
             	
	}
	    
	@Override
	public void run() {
	
		try
		{
			// 1. seleziono le password che verranno sospese
			Document not_valid_users = 
				persistence.get(selectUserQuery(DAYS_BEFORE_SUSPEND));
			
			// 2. segno gli utenti come Inattivi
			suspend_users( not_valid_users);
		} 
		catch (SerenaException e) {
			e.printStackTrace();
		}
		
	}
	

	
	protected void suspend_users(Document not_valid_users) throws SerenaException 
	{
		Document ret = XSerenaLibrary.createXQuery(
				"set","update","_system_user");
		DocumentHelper.createElement("or");
		Element _system_user = XSerenaLibrary.selectFirstDataClass(ret);
		Element act_flag = _system_user.addElement("activation_flag");
		act_flag.addCDATA("0");
		
		// The update template is cloned once; the loop below rewrites only the condition of this
		// copy.
		Document query_to_execute = (Document) ret.clone();
		_system_user = XSerenaLibrary.selectFirstDataClass(query_to_execute);
		
		
		for ( Element id : (List<Element>) (List) not_valid_users.selectNodes(XPATH_USER_ID) ) {
			
			// Removing the previous condition before adding the next ID makes each update touch
			// one user: IDs 4 then 9 give two updates, the second filtered on 9 alone.
			XSerenaLibrary.removeCondition(
					_system_user);
			XSerenaLibrary.addCondition(
					_system_user, (Element) id.clone()
			);
			XSerenaLibrary.addSession(query_to_execute, PASSWORD_CONTROLLER_SESSION_ID);
			
			persistence.set(query_to_execute);
		}
		
	}

	protected Document selectUserQuery(int days) throws SerenaException
	{

		Document query = XSerenaLibrary.createSelectQuery("_system_user");
		Element _system_user = XSerenaLibrary.selectFirstDataClass(query);
		XSerenaLibrary.addTarget(_system_user,"*");
		XSerenaLibrary.addTargetLevels(_system_user,1);
		
		
		GregorianCalendar limit_date = new GregorianCalendar();
		// With days 90 the cutoff is 90 days before now, formatted with INTERFACE_DATE_FORMAT for
		// the comparison.
		limit_date.add(GregorianCalendar.DATE, -days);
		
		String df = PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT");
		SimpleDateFormat sdt = new SimpleDateFormat(df);
		String data_scadenza = sdt.format(limit_date.getTime());
		
		
		Element _system_user_condition = _system_user.addElement("condition");
		
		// The or groups the two ways a password counts as old: no modification date at all, or one
		// earlier than the cutoff.
		_system_user_condition = _system_user_condition.addElement("or");
		
		Element theNullBranch = _system_user_condition.addElement("user_password_modification_date");
		theNullBranch.setText("null");
		theNullBranch.addAttribute("operator", "is");
		
		
		Element theDataElement = 
			XmlLibrary.createCDataElement("user_password_modification_date", data_scadenza);
		XSerenaLibrary.addOperator(theDataElement,"<");
		_system_user_condition.add( theDataElement );
		
		// Users already inactive are left out, since only activation_flag 1 is selected.
		XSerenaLibrary.addCondition(_system_user, 
				XmlLibrary.createCDataElement("activation_flag", "1")
		);
		
		return query;
	}
	
}
