/*
 * Base for object-module methods that write data. setData takes the first data class named in the
 * query, checks that the current user has class-level write access to it and only then sends the
 * query to the persistence layer's set. getComposer lazily builds one PageComposer and reuses it
 * on later calls.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;

public abstract class DuplicateManagerMethod extends ObjectMethod {

	private static final long serialVersionUID = -2825742763250755797L;
	/**
	 * Stays null until getComposer first runs; read it only through getComposer.
	 */
	private PageComposer composer;
	
	public DuplicateManagerMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	protected ComponentCreator createComponentCreator() {
		return new BaseComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(), getName());
	}
	
	/**
	 * Returns the document that persistence set gives back, and throws PermissionException before
	 * writing if the check fails. The check uses only the first data class selected from the
	 * query.
	 */
	protected Document setData(Document query, HttpServletRequest request) throws PermissionException, DataManagerException {
		Document ret = null;
		
		String instanceName = XSerenaLibrary.selectFirstDataClass(query).getName();
		if(hasUserPermission(request, instanceName)) {
			ret = Index.getPersistence().getRealPersistence().set(query);
		} else {
			throw new PermissionException();
		}
		
		return ret;
	}

	/**
	 * Checks write access on the whole class by name, not on a single instance.
	 */
	private boolean hasUserPermission(HttpServletRequest request, String instanceName) throws PermissionException {
    User user = ApplicationLibrary.retrieveCurrentUser(request);
    PermissionsHandler ph = new PermissionsHandler(user); 
    return ph.classWriteAccessCheck(instanceName);
	}

	/**
	 * The first call builds the composer from createComponentCreator. Later calls return the same
	 * instance, so subclasses that override createComponentCreator affect only that first build.
	 */
	protected PageComposer getComposer() {
		if(composer == null)
			setComposer(new PageComposer(createComponentCreator()));
		
		return composer;
	}

	private void setComposer(PageComposer composer) {
		this.composer = composer;
	}
}
