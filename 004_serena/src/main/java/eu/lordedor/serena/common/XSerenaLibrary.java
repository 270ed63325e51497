/*
 * Builds and reads XML documents whose root is a "serena" element with an action attribute and
 * children such as service, session, profile and destination. The request builders chain small
 * steps: create the root, append a named service element, add a data-class element under it with
 * an operation attribute, then optionally a condition holding an ID and a session. Lookups go
 * through fixed XPath expressions in XmlLibrary. The createIfNotExists variants append the missing
 * element under its parent and select again, so later calls reuse that node. Most mutators change
 * the given document in place and return the same object, which lets calls be chained.
 */
package eu.lordedor.serena.common;

import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class XSerenaLibrary {
	
	
	/////////////////////////////////////////////////////////////////////////////////
	// Creazioni di documenti generici
	
	public static Document createXSerenaDocument(String action)
	{
		// The action value marks the document's role; the builders here pass "request", and
		// XMessage passes "response".
		Element root = DocumentHelper.createElement("serena");
		root.addAttribute("action", action);
		return DocumentHelper.createDocument(root);
	}
	
	
	
	public static Document createXQuery(String xquery)
	{
		Document ret = null;
		
		// Malformed text is only logged, and null is returned, so callers must check the result
		// before using it.
		try{ ret=DocumentHelper.parseText(xquery);}
		catch(DocumentException e){ LogService.getInstance().error("[XML LIBRARY] La query e' malformata: " + xquery); }
		
		return ret;
	}
	
	/////////////////////////////////////////////////////////////
	// CREAZIONE DI QUERY GENERICHE
	public static Document createXQuery(String service, String operation)
	{
		// The result holds only the request root and a service element named after the service
		// argument; no data-class element is added here.
		Document ret = createXSerenaDocument("request");	
		ret = addService(ret, service);

		return ret;
	}
	
	public static Document createXQuery(String service, String operation, String instanceName)
	{
		Document ret = createXSerenaDocument("request");	
		ret = addService(ret, service);

		// Example: createXQuery("get", "select", "User") yields <serena action="request"><service
		// name="get"><User operation="select"/></service></serena>.
		Element serviceElement = selectServiceElement(ret);
		Element instanceElement = serviceElement.addElement(instanceName);
		// addOperation returns the element it was given, so this reassignment keeps the same node
		// already attached under service.
		instanceElement = addOperation(instanceElement, operation);
		
		return ret;
	}
	
	
	private static Document createXQuery(String service, String operation, String instanceName, String instanceId)
	{
		Document ret = createXQuery(service, operation, instanceName);
		// The instance element built one call earlier is the only non-result child of service, so
		// the first data class is exactly that element.
		Element instanceElement = selectFirstDataClass(ret);
		Element idElement = DocumentHelper.createElement("ID");
		XmlLibrary.setCDATA(idElement, instanceId);
		// addCondition appends a clone, so the ID element ends up as a copy inside the instance's
		// condition element, e.g. <User
		// operation="select"><condition><ID>42</ID></condition></User>.
		addCondition(instanceElement, idElement);
		
		return ret;		
	}
	
	
	public static Document createXQuery(String service, String sessionId, String operation, String instanceName, String instanceId)
	{
		Document ret = createXQuery(service, operation, instanceName, instanceId);
		
		// The session is appended to the root after the service element; lookups use XPath by
		// name, so the child order does not matter for retrieval.
		ret = addSession(ret, sessionId);
		
		return ret;
	}
	
	
	
	public static Document createSetQuery()
	{
		Document ret = createXSerenaDocument("request");
		ret = addService(ret, "set");
		// Math.random() returns a value in [0,1), so the session id is an integer from 0 to 999
		// and values can repeat between calls.
		int sessionId = (int) (Math.random() * 1000);
		ret = addSession(ret, sessionId+"");
		return ret;
	}
	
	
	public static Document createSelectQuery(String instanceName)
	{
		return createXQuery("get", "select", instanceName);
	}
	
	public static Document createSelectQuery(String instanceName, String instanceId)
	{
		return createXQuery("get", "select", instanceName, instanceId);
	}
	
	public static Document createUpdateQuery(String sessionId, String instanceName, String instanceId)
	{
		// Produces a "set" request whose instance element has operation="update", an ID condition,
		// and a session element.
		return createXQuery("set", sessionId, "update", instanceName, instanceId);
	}
	
	public static Document createInsertQuery(String sessionId, String instanceName)
	{
		Document ret;
		Element instanceElement;
		
		ret = createXSerenaDocument("request");
		// Here the session is added before the service, unlike the createXQuery variants; both
		// orders are read the same way by the XPath lookups.
		ret = addSession(ret, sessionId);
		ret = addService(ret, "set");
		
		instanceElement = DocumentHelper.createElement(instanceName);
		instanceElement = addOperationInsert(instanceElement);
		
		// addDataClass appends a clone, so the local instanceElement stays detached and later
		// changes to it do not reach the document.
		ret = addDataClass(ret, instanceElement);
		
		return ret;
	}
	
	public static Document createDeleteQuery(String sessionId, String instanceName, Element condition)
	{
		Document ret;
		Element instanceElement;
		
		ret = createXQuery("set", "delete", instanceName);
		// The return value is not needed because addSession changes the document in place.
		addSession(ret, sessionId);
		
		instanceElement = selectFirstDataClass(ret);
		
		// The caller's condition is cloned and wrapped, so passing <ID>5</ID> yields
		// <condition><ID>5</ID></condition>, and the original element stays detached and reusable.
		selectConditionElement(instanceElement, true).add((Element) condition.clone());
		
		return ret;
	}
	
	public static Document createDeleteQuery(String sessionId, String instanceName, String instanceId)
	{
		// Deletes by ID: a "set" request with operation="delete", an ID condition and a session.
		return createXQuery("set", sessionId, "delete", instanceName, instanceId);
	}
		
	
	
	public static Document addProfile(Document doc, String profileName)
	{
		Element profileElement = XmlLibrary.createCDataElement("profile", profileName);
		// Each call appends another profile element to the root; an existing one is not replaced,
		// and retrieveProfileName reads the first match.
		doc.getRootElement().add(profileElement);
		return doc;
	}
	
	
	public static Document addSession(Document doc, String sessionId)
	{
		Element sessionElement = XmlLibrary.createCDataElement("session", sessionId);
		// As with profiles, repeated calls add more session elements rather than replacing the
		// first.
		doc.getRootElement().add(sessionElement);
		return doc;
	}
	
	
	public static Document addDestinationRvs(Document doc, String rvsName)
	{
		Document ret = doc;
		
		// A single destination element is shared, so each call adds another Rvs block, with
		// structure destination/Rvs/condition/name, under it.
		Element destinationElement = selectDestinationElement(ret, true);
		Element rvsElement = destinationElement.addElement("Rvs");
		Element conditionElement = rvsElement.addElement("condition");
		Element rvsNameElement = conditionElement.addElement("name");
		XmlLibrary.setCDATA(rvsNameElement, rvsName);
		
		return ret;
	}
	
	
	public static Document addService(Document doc)
	{
		// Adds an unnamed service; selectServiceElement(doc, true) uses this when no service
		// exists yet.
		doc.getRootElement().addElement("service");
		return doc;
	}
	
	
	public static Document addService(Document doc, String serviceName)
	{
		Element serviceElement = DocumentHelper.createElement("service");
		serviceElement.addAttribute("name", serviceName);
		// Example: addService(doc, "ajax") appends <service name="ajax"/> to the root.
		return addService(doc, serviceElement);
	}
	
	
	public static Document addService(Document doc, Element serviceElement)
	{
		doc.getRootElement().add(serviceElement);
		return doc;
	}
	
	
	public static Document addResult(Document doc)
	{
		// The service is created first when it is missing. A new result element is appended on
		// every call, so selectResultElement(doc, true) calls this only when none is found.
		Element serviceElement = selectServiceElement(doc, true);
		Element resultElement = DocumentHelper.createElement("result");
		serviceElement.add(resultElement);
		return doc;
	}
	
	
	public static Element setIsNullCondition(Element slotConditionElement)
	{
		// Combined with the "null" text, this builds a slot condition read as "is null", e.g.
		// <email operator="is">null</email>.
		slotConditionElement.addAttribute("operator", "is");
		
		XmlLibrary.setCDATA(slotConditionElement, "null");
		
		return slotConditionElement;
	}
	
	
	public static Document setResult(Document doc, String res)
	{
		Element resultElement = selectResultElement(doc, true);
		// setText replaces any existing content of the result element, which is created if absent.
		resultElement.setText(res);
		return doc;
	}
	
	
	public static Document setResultDimension(Document doc, int val)
	{
		Element res = selectResultElement(doc, true);
		// The count is stored as its decimal string, e.g. 25 becomes dimension="25", which
		// selectResultDimension parses back.
		res.addAttribute("dimension", val+"");
		return doc;
	}
	
	
	
	public static Document setResultSuccesfullNodes(Document doc, int val)
	{
		Element res = selectResultElement(doc, true);
		// Stored as a decimal string attribute on the same result element that dimension uses.
		res.addAttribute("successful", val+"");
		return doc;
	}
	
	
	
	/**
	 * Aggiunge a un elemento serena il nodo relativo alla nuova location, se esso non e' gia' presente
	 * @param doc
	 * @return
	 */
	public static Document setNewLocation(Document doc, String newLocation)
	{
		// Creates the service, metadata and new_location elements as needed before writing the
		// value as CDATA.
		Element newLocationElement = selectNewLocationElement(doc, true);
		XmlLibrary.setCDATA(newLocationElement, newLocation);
		return doc;
	}
	
	
	
	/**
	 * Aggiunge un nodo metadata all'elemento serena utilizzato
	 * @param doc
	 * @return
	 */
	private static Document addServiceMetadata(Document doc)
	{
		// Appends unconditionally; the createIfNotExists selector calls this only after finding no
		// metadata, which keeps a single node.
		Element serviceElement = selectServiceElement(doc, true);
		Element metadataElement = DocumentHelper.createElement("metadata");
		serviceElement.add(metadataElement);
		return doc;
	}
	
	
	
	public static Document addDataClass(Document doc, Element data)
	{
		// The clone keeps the caller's element detached; dom4j rejects adding an element that
		// already has a parent.
		selectServiceElement(doc, true).add((Element) data.clone());
		return doc;
	}
	
	
	
	public static Document addErrorContainer(Document doc)
	{
		// The errors container goes under service/metadata; both are created when missing.
		Element metadataElement = selectServiceMetadataElement(doc, true);
		Element errorsElement = DocumentHelper.createElement("errors");
		metadataElement.add(errorsElement);
		return doc;
	}
	
	/**
	 * Crea un nuovo elemento relativo a un errore. Va poi, per aggiungerlo al documento, aggiunto come figlio all'elemento quit.
	 * Ha poi la seguente struttura:
	 * <Error><code>12</code><message>Qualche messaggio di errore</message></Error>
	 * @param code
	 * @param message
	 * @return
	 */
	public static Element createErrorElement(String code, String message)
	{
		// The shape matches what addError(doc, code, message) builds, so either can be passed to
		// addError(doc, Element).
		Element ret = DocumentHelper.createElement("Error");
		ret.add(XmlLibrary.createCDataElement("code", code));
		ret.add(XmlLibrary.createCDataElement("message", message));
		return ret;
	}
	
	
	public static Element addOperationSelect(Element instanceElement)
	{
		return addOperation(instanceElement, "select");
	}	

	
	public static Element addOperationInsert(Element instanceElement)
	{
		return addOperation(instanceElement, "insert");
	}
	
	
	public static Element addOperationUpdate(Element instanceElement)
	{
		return addOperation(instanceElement, "update");
	}	
	
	
	public static Element addOperationDelete(Element instanceElement)
	{
		return addOperation(instanceElement, "delete");
	}
	
	
	
	public static Element addOperation(Element instanceElement, String operation)
	{
		// Setting the attribute again overwrites the previous operation value on the same element.
		instanceElement.addAttribute("operation", operation);
		return instanceElement;
	}	
	
	
	
	public static Element addOperator(Element instanceElement, String operator)
	{
		instanceElement.addAttribute("operator", operator);
		return instanceElement;
	}
	
	public static Element addTarget(Element instanceElement, String target)
	{
		return instanceElement.addAttribute("target", target);
	}
	
	public static Element addTargetLevels(Element instanceElement, int targetLevel)
	{
		// The level number is stored as a string and read back by retrieveTargetLevels.
		return instanceElement.addAttribute("target-levels", targetLevel+"");
	}
	
	public static Element addOrderBy(Element instanceElement, String orderBy)
	{
		return instanceElement.addAttribute("order-by", orderBy);
	}
	
	
	public static Element addCondition(Element instanceElement, Element newCondition)
	{
		Element ret = instanceElement;
		// The condition element is created on first use; later calls append more cloned conditions
		// inside the same element.
		Element conditionElement = selectConditionElement(ret, true);
		conditionElement.add((Element) newCondition.clone());
		return ret;
	}	
	

	public static Document addError(Document doc, Element error)
	{
		// The container is found with //errors anywhere in the document; if none exists one is
		// created under service/metadata. The error is added without cloning, so it must not
		// already have a parent.
		Element errors = selectErrorContainerElement(doc, true);
		errors.add(error);
		return doc;
	}

	
	public static Document addError(Document doc, String code, String message)
	{
		Element errorElement = DocumentHelper.createElement("Error");
		Element codeElement = errorElement.addElement("code");
		XmlLibrary.setCDATA(codeElement, code);
		Element messageElement = errorElement.addElement("message");
		XmlLibrary.setCDATA(messageElement, message);
		return addError(doc, errorElement);
	}
	

	public static Element createAttachmentElement(File fileToAttach) throws IOException
	{
		String fileName = fileToAttach.getName();
		String fileContent = IoLibrary.readBase64File(fileToAttach);
		
		// Content type and type are left empty; the link and alt text both reuse the file name,
		// and the size is the file's byte length from File.length().
		Element ret = XSerenaLibrary.createAttachmentElement(fileName, "", "", fileName, fileName, ""+fileToAttach.length());
		
		// The Base64 payload goes in sa_binary_content, the child that
		// selectBinaryAttachmentElements filters on.
		ret.add(XmlLibrary.createCDataElement("sa_binary_content", fileContent));
		
		return ret;
	}
	
	
	public static Element createAttachmentElement(String fileName, String fileContentType, String fileType, String linkText, String altText, String fileLength) 
	{
		Element ret;
		
		// Every metadata field is stored as CDATA, so names or text with markup characters do not
		// break the XML.
		ret = DocumentHelper.createElement("_system_attachment");
		
		ret.add(XmlLibrary.createCDataElement("sa_filename", fileName));
		ret.add(XmlLibrary.createCDataElement("sa_content_type", fileContentType));
		ret.add(XmlLibrary.createCDataElement("sa_type", fileType));
		ret.add(XmlLibrary.createCDataElement("sa_link_text", linkText));
		ret.add(XmlLibrary.createCDataElement("sa_alt_text", altText));
		ret.add(XmlLibrary.createCDataElement("sa_size", fileLength));
		
		return ret;
	}	
	
	
	///////////////////////////////////////////////////////////////////
	// SELECTModer - Contiene funzioni che permettono di selezionare
	// certi nodi all'interno dei documenti generici
	///////////////////////////////////////////////////////////////////
	
	public static Element selectFirstDataClass(Document doc)
	{
		Element ret = null;
		List<Element> dataElements = selectDataClasses(doc);
		// Returns null when the service has no data-class children, so callers that dereference
		// the result need at least one.
		if(dataElements.size() != 0)
			ret = dataElements.get(0);
		return ret;
	}
	
	
	
	public static List<Element> selectDataClasses(Document doc)
	{
		List<Element> ret = new Vector<Element>();
		Element serviceElement = selectServiceElement(doc);
		List<Element> childrenElements = serviceElement.elements();
		for(Element childElement : childrenElements)
		{
			// Every element child of service other than result is returned, in document order.
			if(!(childElement.getName().equals("result"))) ret.add(childElement); // Il nome result e' riservato, mentre ogni altro tag viene
																				  // interpretato come classe dati
		}
		return ret;
	}
	
	public static List<Element> selectBinaryAttachmentElements(Document doc)
	{
		// Matches attachments at any depth below service, but only those that have a
		// sa_binary_content child.
		String XPATH_SYSTEM_ATTACHMENTS = "/serena/service//_system_attachment[sa_binary_content]";
		return XmlLibrary.selectElements(XPATH_SYSTEM_ATTACHMENTS, doc);
	}
	
	public static File saveAttachmentFile(Element attachElement, File destFile) throws IOException
	{
		Element fileContentElement = attachElement.element("sa_binary_content");
		// The element's text is taken as Base64 and written to destFile; an attachment without
		// sa_binary_content makes fileContentElement null.
		return IoLibrary.writeBase64File(fileContentElement.getText(), destFile);
	}
	
	
	public static Element selectMetadataElement(Document doc)
	{
		String XPATH_METADATA = "/serena/service/metadata";
		return XmlLibrary.selectElement(XPATH_METADATA, doc);
	}
	
	
	public static Element selectMetadataElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectMetadataElement(doc);
		if(ret == null && createIfNotExists)
		{
			// Metadata is placed under service, creating the service when needed, to match the
			// /serena/service/metadata path used for lookups.
			Element fatherElement = selectServiceElement(doc, true);
			ret = fatherElement.addElement("metadata");
		}
		return ret;
	}
	
	
	private static Element selectDestinationElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectDestinationElement(doc);
		
		// A destination element is appended directly under the root when none is found.
		if(ret == null)
			ret = doc.getRootElement().addElement("destination");
		
		return ret;
	}
	
	private static Element selectDestinationElement(Document doc)
	{
		String DESTINATION_XPATH = "/serena/destination";
		Element ret = XmlLibrary.selectElement(DESTINATION_XPATH, doc);
		return ret;
	}
	
	
	public static Element selectServiceElement(Document doc)
	{
		String XPATH_SERVICE = "/serena/service";
		return XmlLibrary.selectElement(XPATH_SERVICE, doc);
	}	
	
	
	public static Element selectServiceElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectServiceElement(doc);
		if(ret == null && createIfNotExists)
		{
			// addService returns the same document, so selecting again finds the newly added,
			// unnamed service.
			doc = addService(doc);
			ret = selectServiceElement(doc);
		}
		return ret;
	}
	
	
	public static Element selectProfileElement(Document doc)
	{
		String XPATH_PROFILE = "/serena/profile";
		return XmlLibrary.selectElement(XPATH_PROFILE, doc);		
	}
	
	
	public static String retrieveProfileName(Document doc)
	{
		String ret;
		// A missing profile makes the selector return null, and the resulting NullPointerException
		// is turned into a null return.
		try{ ret = selectProfileElement(doc).getText(); }
		catch(NullPointerException e) { ret = null; } // Se l'elemento non esiste
		return ret;
	}

	
	public static String retrieveServiceName(Document request)
	{
		selectServiceElement(request).attribute("name");
		// Returns the service's name attribute, or null when the service has none.
		return XSerenaLibrary.selectServiceElement(request).attributeValue("name");
	}
	
	
	public static String retrieveSessionId(Document request)
	{
		String XPATH_SESSION = "/serena/session";
		// Reads the text of the session element directly under the root.
		return XmlLibrary.selectElementText(XPATH_SESSION, request);
	}	
	
	
	public static Element selectServiceMetadataElement(Document doc)
	{
		String XPATH_SERVICE_METDATA = "/serena/service/metadata";
		return XmlLibrary.selectElement(XPATH_SERVICE_METDATA, doc);
	}
	
	
	public static Element selectServiceMetadataElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectServiceMetadataElement(doc);
		if(ret == null && createIfNotExists)
		{
			// Metadata is created under service (added itself if absent), then selected again
			// through the same XPath.
			doc = addServiceMetadata(doc);
			ret = selectServiceMetadataElement(doc);
		}
		return ret;		
	}
	
	
	
	public static Element selectResultElement(Document doc)
	{
		String XPATH_RESULT = "/serena/service/result";
		return XmlLibrary.selectElement(XPATH_RESULT, doc);
	}
	
	
	public static Element selectResultElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectResultElement(doc);
		if(ret == null && createIfNotExists)
		{
			// Appends a result under service, creating service if needed, then re-selects it.
			doc = addResult(doc);
			ret = selectResultElement(doc);
		}
		return ret;		
	}
	
	
	/**
	 * Seleziona l'elemento da utilizzare durante un trasfermiente di istanza, per indicare 
	 * la nuova locazione dell'istanza.
	 * @param doc
	 * @return
	 */
	public static Element selectNewLocationElement(Document doc)
	{
		String XPATH_NEW_LOCATION = "/serena/service/metadata/new_location";
		return XmlLibrary.selectElement(XPATH_NEW_LOCATION, doc);
	}
	
	
	/**
	 * Seleziona l'elemento da utilizzare durante un trasfermiente di istanza, per indicare 
	 * la nuova locazione dell'istanza. Se non esiste, e' possibile creare l'elemento automaticamente
	 * @param doc
	 * @param createIfNotExists
	 * @return
	 */
	public static Element selectNewLocationElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectNewLocationElement(doc);
		if(ret == null && createIfNotExists)
		{
			// Metadata is created or reused first, so new_location always lands at
			// /serena/service/metadata/new_location.
			Element metadataElement = selectMetadataElement(doc, true);
			ret = metadataElement.addElement("new_location");
		}
		return ret;		
	}
	
	
	/**
	 * Ritorna il valore contenuto nell'attributo new_id del nodo result di un documento serena
	 * @param doc
	 * @return
	 */
	public static String retrieveNewIdResult(Document doc)
	{
		Element resultElement = selectResultElement(doc);
		// The result element must exist; the value is null when it has no new_id attribute.
		return resultElement.attributeValue("new_id");
	}
	
	
	/**
	 * Ritorna true se il valore di un serena-doc e' valido, cioe' e' uguale a '1'
	 * @param doc
	 * @return
	 */
	public static boolean isValidResult(Document doc)
	{
		boolean ret = false;
		Element resultElement = selectResultElement(doc);
		if(resultElement != null)
		{
			// The text is trimmed first, so " 1 " counts as valid, while "0", "true" or a missing
			// result give false.
			String resultValue = resultElement.getTextTrim();
			ret = resultValue.equals("1");
		}
		return ret;
	}
	
	
	public static Document setResultValue(Document doc, boolean res) 
	{
		String resultValue = "0";
		// true is written as "1" and false as "0", the encoding isValidResult reads back.
		if(res) resultValue = "1";
		Element resultElement = selectResultElement(doc, true);
		XmlLibrary.setCDATA(resultElement, resultValue);
		return doc;
	}
	
	
	public static int selectResultDimension(Document doc) 
	{
		String DIMENSION_RESULT_XPATH = "/serena/service/result/@dimension";
		Attribute dimensionAttribute = XmlLibrary.selectAttribute(DIMENSION_RESULT_XPATH, doc);
		int ret = -1;
		// Without the attribute the dimension is 0; otherwise the text is parsed, e.g. "25" gives
		// 25, and non-numeric text throws NumberFormatException.
		if(dimensionAttribute == null)
			ret = 0;
		else
			ret = Integer.parseInt(dimensionAttribute.getValue());
		return ret;
	}
	
	
	public static boolean isRootElement(Element requestSerenaElement) 
	{
		// True when the element sits directly under service, i.e. it is a top-level data class
		// rather than a nested one; the element must have a parent.
		return (requestSerenaElement.getParent().getName().equals("service"));
	}	
	
	
	
	private static Element selectConditionElement(Element instanceElement)
	{
		return instanceElement.element("condition");
	}

	
	public static Element selectConditionElement(Element instanceElement, boolean createIfNotExists)
	{
		Element ret = selectConditionElement(instanceElement);
		// A condition element is created on the instance when none is found.
		if(ret == null)
			ret = instanceElement.addElement("condition");
		return ret;
	}
	
	
	public static void setActivationFlag(Document doc, boolean b)
	{
		// Each call appends a new activation_flag holding "1" or "0" to the first data class,
		// which must exist.
		Element flag = selectFirstDataClass(doc).addElement("activation_flag");
		if(b)
			flag.setText("1");
		else
			flag.setText("0");				
	}
	
	
	public static void setDeletionFlag(Document doc, boolean b)
	{
		// Same pattern as the activation flag, using a deletion_flag element.
		Element flag = selectFirstDataClass(doc).addElement("deletion_flag");
		if(b)
			flag.setText("1");
		else
			flag.setText("0");				
	}
	
	
	
	/**
	 * Seleziona l'elemento padre dei messaggi di errore
	 * @param doc
	 * @return
	 */
	public static Element selectErrorContainerElement(Document doc)
	{
		// The // path matches an errors element at any depth, and the first match is used.
		String XPATH_ERROR_MESSAGE = "//errors";
		return XmlLibrary.selectElement(XPATH_ERROR_MESSAGE, doc);
	}
	
	
	/**
	 * Seleziona l'elemento padre dei messaggi di errore
	 * @param doc
	 * @param createIfNotExists
	 * @return
	 */
	public static Element selectErrorContainerElement(Document doc, boolean createIfNotExists)
	{
		Element ret = selectErrorContainerElement(doc);
		if(ret == null && createIfNotExists)
		{
			// Creates errors under service/metadata, then selects it through the same //errors
			// expression.
			doc = addErrorContainer(doc);
			ret = selectErrorContainerElement(doc);
		}
		return ret;		
	}
	
	
	/**
	 * Seleziona il primo elemento contenente un errore, figlio di un elemento serena
	 * @param doc
	 * @return
	 */
	public static Element selectErrorElement(Document doc)
	{
		// Only the first Error in the current layout is returned.
		String XPATH_ERROR = "/serena/service/metadata/errors/Error";
		return XmlLibrary.selectElement(XPATH_ERROR, doc);
	}
	
	
	/**
	 * Torna l'elemento errore nel formato obsoleto
	 * @param doc
	 * @return
	 */
	@Deprecated
	public static Element selectOldErrorElement(Document doc)
	{
		// Older layout placed Error directly under service, without the metadata/errors wrapper.
		String XPATH_ERROR = "/serena/service/Error";
		return XmlLibrary.selectElement(XPATH_ERROR, doc);
	}
	
	
	/**
	 * Recupera il codice d'errore, lo ritorna. Nel caso di errore in costruzione dell'elemento errore, torna null
	 * @return 
	 */
	public static String selectErrorCode(Document doc)
	{
		String ret = null;
		
		try
		{
			Element error = selectErrorElement(doc);
			// The current layout is tried first and the older layout second.
			if(error == null) error = selectOldErrorElement(doc);
			ret = error.elementTextTrim("code");
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	
	public static int selectErrorCodeAsInt(Document doc)
	{
		String ret = selectErrorCode(doc);
		// Missing or empty codes give -1, e.g. "12" gives 12; non-numeric text makes the Integer
		// constructor throw NumberFormatException.
		if(ret != null && !ret.isEmpty())
			return (new Integer(ret)).intValue();
		
		return -1;
	}
	
	
	/**
	 * Recupera il messaggio d'errore, lo ritorna. Nel caso di errore in costruzione dell'elemento errore, torna null
	 * @return 
	 */
	public static String selectErrorMessage(Document doc)
	{
		String ret = null;
		
		try
		{
			Element error = selectErrorElement(doc);
			// Same two-layout lookup as selectErrorCode, reading the message child instead of
			// code.
			if(error == null) error = selectOldErrorElement(doc);
			ret = error.elementTextTrim("message");
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	
	
	public static String retrieveTarget(Element toProcess)
	{
		return toProcess.attributeValue("target");
	}
	
	/**
	 * Ritorna l'asrtibuto operation dell'elemento passato
	 * @param toProcess
	 * @return
	 */
	public static String retrieveOperation(Element toProcess)
	{
		return toProcess.attributeValue("operation");
	}
	
	public static Integer retrieveTargetLevels(Document doc)
	{
		// Uses the first data class, which must exist, or the called method fails on a null
		// element.
		return retrieveTargetLevels(selectFirstDataClass(doc));
	}
	
	
	public static Integer retrieveTargetLevels(Element elem)
	{
		String val = elem.attributeValue("target-levels");
		if(val != null)
		{
			try
			{
				// Example: "3" gives 3; a value such as "x" fails parsing, logs a warning with the
				// element, and returns null.
				return new Integer(val);
			}
			catch (Exception e)
			{
				LogService.getInstance().warn("[XSerenaLibrary] Problemi nella lettura del target value\n" + elem.toString());
				return null;
			}
		}
		else
			return null; 
	}
	
	
	/**
	 * Rimuove il nodo condition dall'elemento passato, se presente
	 * @param _system_user
	 */
	public static void removeCondition(Element _system_user)
	{
		Element condition = selectConditionElement(_system_user);
		// Removes only the first condition child, and does nothing when the element has none.
		if(condition != null && condition.getParent() != null)
			condition.getParent().remove(condition);
	}
	
}
