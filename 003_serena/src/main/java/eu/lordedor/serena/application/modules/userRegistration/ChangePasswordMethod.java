/*
 * Changes the password of the user stored in the session. A missing or anonymous user gets only a
 * permission error. Otherwise new against confirm, old against the stored password, and new
 * against old are each checked, and each mismatch marks the field and adds an error. After a type
 * check, updatePassword runs only if no error was recorded. The session copy of the password is
 * updated only when the save also added no error. The form document is always returned for
 * redisplay.
 */
package eu.lordedor.serena.application.modules.userRegistration;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.FormMethod;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.FormValidator;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

public class ChangePasswordMethod extends FormMethod {

	private static final long serialVersionUID = -8742915654150405185L;
	
	/**
	 * This is the method name returned by getName, despite the field's name.
	 */
	private static final String MODULE_NAME = "changePassword";
	
	public ChangePasswordMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}
	
	@Override
	public Document processForm(HttpServletRequest request,
			Document xmlRequest, MethodResponse methodResponse)
			throws SerenaException {
		// Modifica password
		User user = (User) request.getSession().getAttribute("user");
		if (user!=null && !user.isAnonimous()) {
			Element oldPass = (Element) xmlRequest.selectSingleNode("//user_old_password");
			// Forms without a user_old_password field fall back to user_password as the current
			// password.
			if (oldPass == null){
				// In mancanza della vecchia password uso il campo user_password
				oldPass = (Element) xmlRequest.selectSingleNode("//user_password");
			}
			Element newPass = (Element)xmlRequest.selectSingleNode("//user_new_password");
			Element confirmPass = (Element)xmlRequest.selectSingleNode("//user_confirm_password");
			// The form must carry user_new_password and user_confirm_password, or getText throws
			// NullPointerException.
			if (!newPass.getText().equals(confirmPass.getText())){
				confirmPass.addAttribute("error", "password non corrispondente");
				methodResponse.addError("confirm_password_error", 0, "errore!");
			}
			// The stored value comes from the session's complete XML, which the update below keeps
			// in step after each change.
			if (!oldPass.getText().equals(user.getComplete_xml().selectSingleNode(".//user_password").getText())){
				oldPass.addAttribute("error", "password non corrispondente");
				methodResponse.addError("confirm_password_error", 0, "errore!");
			}
			// Example: old "abc" and new "abc" add not_the_same_password.
			if (newPass.getText().equals(oldPass.getText())) {
				newPass.addAttribute("error", "la nuova password deve differire dalla vecchia");
				methodResponse.addError("not_the_same_password", 0, "errore!");
			}

			// Controllo tipo di dato
			FormValidator.checkType(methodResponse, (Element) xmlRequest.selectSingleNode("//_system_user"), newPass);

			// Update solo se non ci sono errori
			if (!methodResponse.hasErrors()) {
				try {
					updatePassword(request.getSession().getId(), user.getId(), newPass.getText(), methodResponse);
					// updatePassword reports a bad result by adding an error rather than throwing,
					// hence this second check.
					if (!methodResponse.hasErrors()) {
						user.getComplete_xml().selectSingleNode(".//user_password").setText(newPass.getText());
					}
				} catch (Exception e){
					// Any exception from the save, checked or not, becomes change_password_error.
					methodResponse.addError("change_password_error", 0, "Errore nell'esecuzione della query");
				}
			}
		} else {
			methodResponse.addError("confirm_password_no_permission", 0, "Devi loggarti prima di poter accedere a questa funzione");
		}
		return xmlRequest;
	}

	private void updatePassword(String session, String id, String text, MethodResponse methodResponse) throws DataManagerException {
		Document query = XSerenaLibrary.createUpdateQuery(session, "_system_user", id);
		Element _system_user = XSerenaLibrary.selectFirstDataClass(query);
		_system_user.add(XmlLibrary.createCDataElement("user_password", text));
		// "NOW()" is passed to persistence as CDATA text, the same way RegisterMethod passes it.
		_system_user.add(XmlLibrary.createCDataElement("user_password_modification_date", "NOW()"));
		// Imposto il flag di activation
		_system_user.add(XmlLibrary.createCDataElement("activation_flag", "1"));
		Document response = Index.getPersistence().getRealPersistence().set(query);
		if (!XSerenaLibrary.isValidResult(response)) {
			methodResponse.addError("change_password_error", 0, "Errore nell'esecuzione della query");
		}
	}

	@Override
	protected String getName() {
		return ChangePasswordMethod.MODULE_NAME ;
	}

}
