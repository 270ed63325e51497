/*
 * Activates an account from an emailed link. The ID request parameter becomes a save on
 * _system_user that matches user_uniqueId, limited to rows whose activation and deletion flags are
 * both 0, and sets the activation flag. A positive returned key loads that user, puts it in the
 * session as "user" and renders the activation/success template. Otherwise the activation/fail
 * template is rendered. Template, composer and permission exceptions are printed and then replaced
 * by one SerenaException.
 */
package eu.lordedor.serena.application.modules.userRegistration;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.complexDetail.ComplexDetailComponentCreator;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;

public class ActivationMethod extends DefaultMethod {

	private static final long serialVersionUID = -1558045661951807148L;
	/** Nome del metodo */
	protected static String METHOD_NAME = "activate";
	/**
	 * The persistence is taken once from Index when the instance is built and reused on every
	 * call.
	 */
	private DataManagerHome persistence = Index.getPersistence().getRealPersistence();
	
	ComponentCreator cCreator = new ComplexDetailComponentCreator("object", "complex_detail");
	/**
	 * One composer, built on the complex-detail creator, renders both outcomes.
	 */
	PageComposer pc = new PageComposer(cCreator);
	
	/**
	 * Costruttore
	 * @param parentModule il modulo padre di questo metodo
	 * @param defaultParameters i parametri di default del modulo
	 */
	public ActivationMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		//recupera le variabili dalla request
        try {
        String uniqueId = getMethodParameter(request, "ID");
        //prepara la query per recuperare utente corrispondente a quell'uniqueId
        Document req = XSerenaLibrary.createUpdateQuery(request.getSession().getId(), "_system_user", uniqueId);
        // The value is filed under an ID condition. Renaming it makes the match use the unique id,
        // not the numeric key. For example, ID=abc becomes the condition user_uniqueId=abc.
        req.selectSingleNode("//condition/ID").setName("user_uniqueId");
        // Flags added to the condition keep an activated or deleted user from matching the same
        // link again.
        Element condition = XSerenaLibrary.selectConditionElement(XSerenaLibrary.selectFirstDataClass(req), false);
        condition.addElement("activation_flag").setText("0");
        condition.addElement("deletion_flag").setText("0");

        //setta activation flag
        XSerenaLibrary.setActivationFlag(req, true);
        //salva
        String id = XSerenaLibrary.retrieveNewIdResult(persistence.set(req));
        // A null or non-numeric id throws NumberFormatException. That exception is unchecked, so
        // none of the catches below handle it.
        int idInt = Integer.parseInt(id);
        
        // The returned key alone picks the branch: anything above 0 is taken as the activated
        // user's ID.
        if (idInt > 0) {
            //success
        	DefaultTemplate template = TemplateFactory.getTemplate(this.getParentModule().getName(), "activation/success");
        	Document query = XSerenaLibrary.createSelectQuery("_system_user", id);
        	Element usr = (Element)query.selectSingleNode(".//_system_user");
        	usr.addAttribute("target", "*");
        	// Both attributes are set on the select's _system_user node before it runs. The User
        	// built below reads its data from the resulting element.
        	usr.addAttribute("target-levels", "3");
        	Element data = ApplicationLibrary.prepareDataForPresentation(persistence.get(query));
        	User user = new User( (Element) data.selectSingleNode(".//_system_user"));
        	HttpSession session = request.getSession();
        	// ChangePasswordMethod reads the same "user" key, so a successful activation also
        	// leaves the visitor logged in.
        	session.setAttribute("user", user);
        	return pc.applyTemplate(template, data, request);
        } else {
            //fail
        	DefaultTemplate template = TemplateFactory.getTemplate(this.getParentModule().getName(), "activation/fail");
        	// The fail page gets a prepared select query that is never sent to persistence.
        	Element data = ApplicationLibrary.prepareDataForPresentation(XSerenaLibrary.createSelectQuery("_system_user"));
        	return pc.applyTemplate(template, data, request);
        }
        } catch (TemplateException e) {
			e.printStackTrace();
		} catch (PageComposerException e) {
			e.printStackTrace();
		} catch (PermissionException e) {
			e.printStackTrace();
		}
		// Both branches return, so this is reached only after one of the three caught exceptions.
		throw new SerenaException("[ActivationMethod] Errore non gestito");
	}

	@Override
	protected String getName() {
		// RegisterMethod also reads this name to build the activation link.
		return ActivationMethod.METHOD_NAME;
	}

}
