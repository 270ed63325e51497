/*
 * Renders the login area for the current request. The user comes from
 * ApplicationLibrary.retrieveCurrentUser. When that user is absent or anonymous, the container's
 * authenticated principal is looked up as a _system_user by unique id and, if found, logged in
 * through loginSuccess, which redirects. Otherwise a logged-in or not-logged-in template is chosen
 * and applied by a PageComposer built on LoginComponentCreator. The data passed to it is a
 * "service" element that holds the user name only when a user is logged in.
 */
package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.AnonymousUser;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.realm.GenericPrincipal;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CallMethod extends LoggableMethod
{

	private static final long serialVersionUID = 7253083406526721317L;

	protected static final String METHOD_NAME = "call";
	
	/**
	 * Built once per method instance in the constructor and reused for every request.
	 */
	private PageComposer pc;
	

	public CallMethod(DefaultModule parentModule_, String[] defaultParameters_)
	{
    	super(parentModule_,defaultParameters_);
    	// Creator for the "menu" module with an empty method name; its components are defined in
    	// LoginComponentCreator.
    	LoginComponentCreator cCreator = new LoginComponentCreator("menu", "");
		pc = new PageComposer(cCreator);
	}

	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException
    {
        String ret = "";
        try {
			User user = ApplicationLibrary.retrieveCurrentUser(request);
			// mi preparo per l'xml vuoto dell'utente
			Document emptyUser = DocumentHelper.createDocument();
			Element data = null;
			// Root element handed to the composer; retrieveLoggedInTemplate adds the user data to
			// it.
			data = emptyUser.addElement("service");
			
			DefaultTemplate template = null;
			// Container-based login is tried only when no real user is known yet.
			if(user == null || user instanceof AnonymousUser) {
				GenericPrincipal principal = (GenericPrincipal)request.getUserPrincipal();
				if(principal != null) {
					user = getUserByPrincipal(principal);
					if(user != null) {
						// loginSuccess always ends by throwing a RedirectException, which is not
						// caught here, so a principal login leaves doMethod as a redirect instead
						// of a rendered page.
						loginSuccess(request, user);
					}
				}
			}
			// This branch is also reached with a null user when there is no principal or it
			// matches no _system_user.
			if(user!= null && !(user instanceof AnonymousUser)) {
				template = retrieveLoggedInTemplate(request, data, user);
			} else {
				template = retrieveNotLoggedInTemplate(request);
			}
			ret = pc.applyTemplate(template, data, request);
		} catch (TemplateException e) {
			// Template and composer failures go to throwException with a message naming the stage.
			throwException("[CALL METHOD] Problemi di template",e);
		} catch (PageComposerException e) {
			throwException("[CALL METHOD] Problemi con page composer",e);
		}
        
        return ret;
    }
	
	/**
	 * questo metodo permette di ritrovare l'utente in base al principal
	 */
	private User getUserByPrincipal(GenericPrincipal principal) throws SerenaException {
		// Queries _system_user directly through the real persistence layer, with all fields down
		// to three levels and the condition user_uniqueId equal to the principal's name. The first
		// returned instance becomes the User, and no match gives null.
		if(principal != null) {
			String name = principal.getName();
			if(name != null) {
				Document query = XSerenaLibrary.createSelectQuery("_system_user");
				Element rootQuery = XSerenaLibrary.selectFirstDataClass(query);
				XSerenaLibrary.addTarget(rootQuery, "*");
				XSerenaLibrary.addTargetLevels(rootQuery, 3);
				Element condition = DocumentHelper.createElement("user_uniqueId");
				condition.setText(name);
				XSerenaLibrary.addCondition(rootQuery,condition);
				try {
					Document rispostaDb = Index.getPersistence().getRealPersistence().get(query);
					Element user = XSerenaLibrary.selectFirstDataClass(rispostaDb);
					if(user == null) {
						return null;
					}
					return new User(user);
				} catch (DataManagerException e) {
					// Persistence errors are handed to throwException.
					throwException("[CALL METHOD] Problemi di persistenza", e);
				}
			}
		}
		return null;
	}

	private DefaultTemplate retrieveNotLoggedInTemplate(HttpServletRequest request) throws TemplateException {
		DefaultTemplate template = TemplateFactory.getTemplate(getParentModule().getDefaultName(),
				getParentModule().getName().toLowerCase(), "notLoggedIn");
		String contenuto = template.getContenuto();
		contenuto = replaceCalls(request, contenuto);
		template.setContenuto(contenuto);
		return template;
	}

	private DefaultTemplate retrieveLoggedInTemplate(HttpServletRequest request,
			Element data, User loggedUser) throws TemplateException {
		// Gives the composer the user name as _system_user/user_name; in the template text,
		// @ID_USER@ becomes the user's id.
		Element system_user = data.addElement("_system_user");
		Element userName = system_user.addElement("user_name");
		userName.setText(loggedUser.getUsername());
		DefaultTemplate template = TemplateFactory.getTemplate(getParentModule().getDefaultName(),
				getParentModule().getName().toLowerCase(), "loggedIn");
		template.setContenuto(template.getContenuto().replace("@ID_USER@", loggedUser.getId()));
		return template;
	}

	protected String getName() {
		return METHOD_NAME;
	}
}
