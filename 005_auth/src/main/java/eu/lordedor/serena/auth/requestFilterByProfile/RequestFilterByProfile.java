/*
 * Rewrites a service element so that it contains only what a profile may access. Only the services
 * "get" and "set" are filtered; any other service is cloned unchanged. Each instance element is
 * checked against the conf/entities folder, and a target of "*" is expanded from the entity's
 * attribute definitions. Each non-condition slot is then checked through
 * ProfilePermissionsCoordinator and recurses into nested instances. A denied slot is dropped from
 * a get, but makes a set fail with NotAllowedServiceException, so
 * ProfilePermissionsCoordinator.init must have run first.
 */
package eu.lordedor.serena.auth.requestFilterByProfile;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RequestFilterByProfile{
	
	/**
	 * Turns off external general and parameter entities and external DTD loading. If the parser
	 * rejects a feature, a warning is logged and the reader is still returned.
	 */
	private static SAXReader createReader() {
		SAXReader r = new SAXReader();
		try {
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			r.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			LogService.getInstance().warn("[FILTRO DEL NODO] Impossibile configurare il parser XML: " + e.toString());
		}
		return r;
	}

	/**
	 * Compares canonical paths with a trailing separator, so a name such as "../x" or a sibling
	 * folder like "entitiesX" is rejected. Any IOException also counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Attribute type codes that isARelation treats as relations when a "*" target is expanded.
	 */
	private static  String[] RELATION_TYPES_VAL = {"7",
		                                     								 "8",
		                                     								 "11"};
	
	private static Vector<String> RELATION_TYPES =new Vector<String>(Arrays.asList(RELATION_TYPES_VAL));

	private static final String[] SERVICES_TO_FILTER = {"get", "set"};
	
	
	public static Element filterServiceElement(String profile, Element serviceElement) throws NotAllowedServiceException {
		// Uses the conf folder under ConstantsBaseLibrary.realpath.
		return filterServiceElement(new File(ConstantsBaseLibrary.realpath + "/conf"), profile, serviceElement);
	}
	
	
	public static Element filterServiceElement(File confPath,String profile, Element serviceElement) throws NotAllowedServiceException {

		String serviceName = serviceElement.attributeValue("name");
		Element filteredServiceElement = null;

		//Controllo se il servizio sia di quelli da filtrare (get o set)
		if (isToFilter(serviceName)) {
			// Builds a new service element with only the name attribute, so any other attributes
			// of the original service are not carried over.
			filteredServiceElement = DocumentHelper.createElement("service");
			filteredServiceElement.addAttribute("name", serviceName);
			List<Element> mainInstances = serviceElement.elements();
			for (Iterator<Element> iterator = mainInstances.iterator(); iterator.hasNext();) {
				Element instance = iterator.next();
				Element filteredInstance = filterInstance(confPath,serviceName, profile, instance);
			     filteredServiceElement.add(filteredInstance);
			}
		} else {//Se il servizio non è da filtrare verrà clonato tal quale
			filteredServiceElement = (Element) serviceElement.clone();
		}

		return filteredServiceElement;
	}

	private static Element filterInstance(File confPath,String serviceType, String profile, Element instance) throws NotAllowedServiceException {
		String instanceName = instance.getName();
		
		Element entity = null;
		File entitiesDir = new File(confPath, "entities");
		// The instance name becomes a file name, so it must resolve inside conf/entities before
		// anything is read.
		if (!isInsideFolder(entitiesDir, new File(entitiesDir, instanceName + ".xml"))) {
			throw new NotAllowedServiceException();
		}
		try {
			entity = createReader().read(confPath+ "/entities/" +instanceName+".xml").getRootElement();
		} catch (DocumentException e) {

			// A missing or unreadable entity file only prints a trace and leaves entity null; that
			// is fatal only for a "*" target below.
			e.printStackTrace();
		}
	
		Element filteredInstance = DocumentHelper.createElement(instanceName);
		filteredInstance.setAttributes(((Element) instance.clone()).attributes());
		
		
		// Applied after the copied attributes, so the filtered instance always has target "?"
		// whatever the request said.
		filteredInstance.addAttribute("target", "?");
	
		
		// Read from the original instance, so a requested "*" still drives the expansion below.
		String target = instance.attributeValue("target");
		if(target==null){
			LogService.getInstance().debug("[FILTRO DEL NODO] Manca l'elemento TARGET. Si sottintende che sia target=\"?\"");
			target = "?";
		}
		if(target.equals("*")){
			if (entity == null) {
				throw new NotAllowedServiceException();
			}
			// Adds one empty slot to the incoming instance for every attribute in the entity
			// definition. Relation attributes also get a nested select with target "*", which is
			// expanded again when filterSlot recurses.
			for (Iterator<Element> iterator =  entity.element("attributes").elements().iterator(); iterator.hasNext();) {
				Element item = iterator.next();
				String itemXmlName = item.element("xml").elementText("name");
				Element slot = instance.addElement(itemXmlName);
				
					if (isARelation(item)) {
						Element subInstance = slot.addElement(item.element("xml").elementText("class"));
						subInstance.addAttribute("operation", "select");
						subInstance.addAttribute("target", "*");
					}
			}
		}
		
		// Read after the expansion, so slots added for "*" are filtered like explicit ones.
		List<Element> slots = instance.elements();
		//Scorro gli elementi interni all'istanza in esame
		
		
		for (Iterator<Element> iterator = slots.iterator(); iterator.hasNext(); ) {
			Element slot = iterator.next();
			//Se e' una condizione tutto ok, la aggiungo
			if (slot.getName().equals("condition")) {
				Element condition = (Element) slot.clone();
				filteredInstance.add(condition);
				//Altrimenti
			} else {
				//Verifico se il profile possa o meno accedere a questa slot
				//Se puo' accedere aggiungo una copia della slot
				Element filteredSlot = filterSlot(confPath,serviceType, profile, instanceName, slot);
				
				if (filteredSlot != null) {
					filteredInstance.add(filteredSlot);
				}
			}
		}
		
		
		
		return filteredInstance;
	}
	


	/**
	 * A permitted slot is rebuilt with its attributes and text, and each child element is filtered
	 * again as a nested instance. For example, an admin denied "name" on a get loses that slot,
	 * but the same slot in a set throws.
	 */
	private static Element filterSlot(File confPath,String serviceType, String profile, String instance, Element slot) throws NotAllowedServiceException {
		Element filteredSlot = null;
		String slotName = slot.getName();
		boolean isAllowed = false;
		try {
			isAllowed = ProfilePermissionsCoordinator.getInstance().isAllowed(instance, slotName, profile, serviceType);

		} catch (InexistentPermissionException e) {
			// No defined permission is treated the same as an explicit denial.
			isAllowed = false;
		}
		
		
		if (isAllowed) {
			filteredSlot = DocumentHelper.createElement(slotName);
			filteredSlot.setAttributes(((Element) slot.clone()).attributes());
			filteredSlot.setText(slot.getText());
			List<Element> childs = slot.elements();
			for (Iterator<Element> iterator = childs.iterator(); iterator.hasNext();) {
				Element child = iterator.next();
				Element filteredChild = filterInstance(confPath,serviceType, profile, child);
				filteredSlot.add(filteredChild);
			}
		} else if (serviceType.equals("set")) {
			throw new NotAllowedServiceException();
		}
		return filteredSlot;
	}

	/**
	 * Exact, case-sensitive match against SERVICES_TO_FILTER, so "GET" is not filtered.
	 */
	private static boolean isToFilter(String serviceName) {
		boolean toFilter = false;
		for (String serviceToFilter : SERVICES_TO_FILTER) {
			if (serviceToFilter.equals(serviceName)) {
				toFilter = true;
				break;
			}
		}
		return toFilter;
	}
	
	/**
	 * The item must have a type child; its trimmed text is matched against RELATION_TYPES.
	 */
	private static boolean isARelation(Element item){
		String type = item.elementText("type");
		if(RELATION_TYPES.contains(type.trim()))
			return true;
		return false;
	}
}
