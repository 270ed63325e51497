/*
 * Applies the current user's permissions to an XML request document for a class: the user is read
 * from the HTTP request, and a new PermissionsHandler returns the processed document.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

public class PermissionsProcessor {

	public static Document process(HttpServletRequest httpRequest, Document documentRequest, String className) throws PermissionException {

		User user = ApplicationLibrary.retrieveCurrentUser(httpRequest);
		PermissionsHandler permissionsHandler = new PermissionsHandler(user);
		Document ret = permissionsHandler.processDocument(documentRequest, className);
		return ret;
	}
	
}
