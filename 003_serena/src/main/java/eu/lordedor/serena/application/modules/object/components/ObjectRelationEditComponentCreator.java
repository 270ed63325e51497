/*
 * Creates the page components for editing an object's relations. The container is an empty
 * component, and each instance uses the standard instance component. For field cells, the ID field
 * becomes a check cell and every other field a plain cell. The selected instance identifiers given
 * at construction are passed to each check cell, so the editor can mark instances that are already
 * chosen.
 */
package eu.lordedor.serena.application.modules.object.components;

import eu.lordedor.serena.application.modules.object.components.relationEdit.ObjectBaseCellComponent;
import eu.lordedor.serena.application.modules.object.components.relationEdit.ObjectCheckCellComponent;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectRelationEditComponentCreator
 extends ObjectComponentCreator {

	private static final long serialVersionUID = -6204921250860880860L;
	/**
	 * Identifiers of the already selected instances, kept as the reference the caller passed. They
	 * are only read by the ID check cells built in createGroundComponent.
	 */
	private Vector<String> selectedInstances = null;
	
	
	public ObjectRelationEditComponentCreator(String module, String method, Vector<String> theSelectedInstances) {
		super(module, method);
		selectedInstances = theSelectedInstances;
	}
	public ObjectRelationEditComponentCreator(String module, String method, Vector<String> theSelectedInstances,String theClass) {
		super(module, module, method,theClass);
		selectedInstances = theSelectedInstances;
	}

		
	public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template,
			Element data, String prefissoId, Element entityItem, Element interfaceItem,HttpServletRequest request)
			throws ComponentCreatorException {
		// The relation editor wraps its rows in nothing, so an empty component fills the container
		// slot.
		return new EmptyComponent();
	}

	public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template,
			Element data, String prefissoId, Element entityItem, Element interfaceItem, Element entityBean,
			Element interfaceBean, HttpServletRequest request)
			throws ComponentCreatorException {
		return new ObjectInstanceComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean,request);
	}

	public PageComponent createGroundComponent(String className, Element data,
			String prefissoId, Element entityItem, Element interfaceItem,HttpServletRequest request)
			throws ComponentCreatorException {
		// The entity item's field name picks the cell kind. Only a field named exactly "ID"
		// (case-sensitive) gets the check cell that carries selectedInstances; any other name
		// renders as a plain base cell.
		String currentClass = ComponentLibrary.getStringParam("name", entityItem);
		if(currentClass.equals("ID"))
			return new ObjectCheckCellComponent(getComponentsPath(), data, prefissoId, interfaceItem, entityItem,request,selectedInstances);
		else
			return new ObjectBaseCellComponent(getComponentsPath(), data, prefissoId, interfaceItem, entityItem,request);
	}
}
