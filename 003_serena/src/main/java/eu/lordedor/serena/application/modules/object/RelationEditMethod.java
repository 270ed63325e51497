/*
 * Handles editing of the relations between one instance and the instances of a target class. A GET
 * request lists the target instances and marks the ones returned by a second query as selected.
 * Any other HTTP method builds an update that deletes the existing relations and inserts one for
 * each checked selection parameter, then renders a result page. doMethod must call processRequest
 * first, because that sets currentRequestType, which then picks the rendering branch; currentClass
 * is shared by the query builder, the selection parser and both templates.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.map.MapModule;
import eu.lordedor.serena.application.modules.object.components.ObjectRelationEditComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RelationEditMethod extends ObjectMethod {

	private static final long serialVersionUID = 2578103292488447992L;
	private static final String METHOD_NAME="relation_edit";
	/**
	 * Initial value of currentRequestType; while it holds, the switch in doMethod falls to default
	 * and an empty string is returned.
	 */
	private static final int REQUEST_UNKNOWN=-1;
	private static final int REQUEST_LIST=1;
	private static final int REQUEST_SAVE=2;
	private static final String TPL_MAP="MAP";
	
	/**
	 * Kept on the instance and written on every processRequest call, so it holds the type of the
	 * last request handled.
	 */
	private int currentRequestType = REQUEST_UNKNOWN;
	
	public RelationEditMethod(ObjectModule parentModule, String[] defaultParameters) {
		super(parentModule,defaultParameters);
	}
	
	/**
	 * costruisce il vettore delle istanze selezionate con gli ID delle istanze
	 * (utilizzato per visualizzare quali istanze sono selezionate)
	 */
	private Vector<String> setSelectedInstancesAsVector(String xml){
		// Parses the XML, takes the service child of the root, and collects the ID text of each
		// child named after currentClass, e.g. two product elements with IDs 3 and 5 give [3, 5]
		// when currentClass is product; any failure, such as a missing service element, returns
		// whatever was collected so far, possibly empty.
		Vector<String> selectedInstancesSet = new Vector<String>();
		try{
			Element data = DocumentHelper.parseText(xml).getRootElement().element("service");
			@SuppressWarnings("unchecked")
			Collection<Element> items = data.elements(currentClass);
			for(Element anInstance:items){
				selectedInstancesSet.add(anInstance.elementText("ID"));
			}
			return selectedInstancesSet;
		}
		catch(Exception e){
			return selectedInstancesSet;
		}
	}
	
	/*	
	costruisce la richiesta di aggiornamento: rimuove le relazioni esistenti
	e inserisce una relazione per ogni istanza selezionata
		<customer operation="update">
			<condition>
				<ID>1</ID>
			</condition>
			<product>
				<product operation="delete"/>
			</product>
			<!-- una per ogni istanza selezionata -->
			<product>
				<product operation="insert">
					<ID>3</ID>
				</product>
			</product>
		</customer>
	*/	
	@Override
	protected Document buildQueryUpdateFromHttpPost(HttpServletRequest request) throws IndexQueryException{		
		String session = request.getSession().getId();
		String targetClass = request.getParameter("class");	// classe delle istanze collegate
		
		// Parameter a must hold at least four slash-separated segments, each carrying a
		// three-character prefix that is cut off, e.g. _c_customer gives customer; fewer segments
		// or a shorter segment throws an index exception.
		String paramsStr=getParam(request, "a");
		String[] splittedParamStr = paramsStr.split("/");
		
		String targetRelationalAttr = splittedParamStr[0].substring(3,splittedParamStr[0].length()); //attributo di relazione
		// Sets the shared currentClass that the selection parser and both templates read later in
		// the same request.
		currentClass = splittedParamStr[1].substring(3,splittedParamStr[1].length()); //classe corrente
		String targetKeyAttr = splittedParamStr[2].substring(3,splittedParamStr[2].length()); //attributo chiave
		String targetAttrVal = splittedParamStr[3].substring(3,splittedParamStr[3].length()); //valore della chiave
		
		Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "set", currentClass);
		currentElement.addAttribute("operation", "update");
		// The condition restricts the update to the instance whose key attribute equals the value
		// from the fourth segment.
		Element conditionElement = currentElement.addElement("condition");
		conditionElement = conditionElement.addElement(targetKeyAttr);
		conditionElement.setText(targetAttrVal);
		
		//rimuovo vecchie relazioni
		Element relatedElement = currentElement.addElement(targetRelationalAttr);
		relatedElement = relatedElement.addElement(targetClass);
		relatedElement.addAttribute("operation", "delete");		

		// Parameter names come back unique, so each selected instance adds exactly one insert;
		// with no selection parameters only the delete is sent and every relation is removed.
		Enumeration params = request.getParameterNames();
		while(params.hasMoreElements()){
			String aParam = params.nextElement().toString();
			if(ObjectUtils.isSelectionAttribute(aParam)){
				String clearedVal = ObjectUtils.clearFromPrefix(aParam);
				// After the prefix is removed the name still starts with ID, and the rest is the
				// related instance id, e.g. ID3 gives 3.
				clearedVal=clearedVal.substring("ID".length(),clearedVal.length());
				
				relatedElement = currentElement.addElement(targetRelationalAttr);
				relatedElement = relatedElement.addElement(targetClass);
				relatedElement.addAttribute("operation", "insert");
				relatedElement = relatedElement.addElement("ID");
				relatedElement.setText(clearedVal);
			}
		}
		
		// Returns the whole document the header element belongs to, not just the class element.
		return currentElement.getDocument();
	}
	
	private Document processRequest(HttpServletRequest request) throws IndexQueryException, IOException,
	DocumentException, DataManagerException, PermissionException {
		Document persistenceResult = null; 
		// The comparison is exact, so only GET lists; POST and every other method are treated as a
		// save.
		if(request.getMethod().equals("GET")){
			currentRequestType = REQUEST_LIST;
			persistenceResult = callPersistenceGetAll(request);
		} else {
			currentRequestType = REQUEST_SAVE;
			persistenceResult = callPersistenceUpdate(request);
		}
		return persistenceResult;
	}
	
	private String applyResultTemplate(HttpServletRequest request,
			Document persistenceResult) throws DocumentException,
			TemplateException, PageComposerException,
			ComponentCreatorException {
		ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext("operation-result"),retrieveTemplateContext("operation-result"),currentClass));
		String messages[]={"",""};
		String map = "";
		// Fills messages with the error text in slot 0 and, on success, the value passed to the
		// map in slot 1; only a result of 1 counts as success.
		int res = ConstantsXSerena.getXserenaRequestResult(persistenceResult,(String[])messages, currentClass);
		
		if (res==1) {
			template.publishBlock("RESULT_SUCCESS");
			
			// A map is composed only after a save, and any failure is swallowed so the page still
			// renders with an empty map.
			if(currentRequestType==REQUEST_SAVE){
				try{
					MapModule aModule = new MapModule();
					aModule.init();
					aModule.setName("map");
					map = aModule.composeMap(messages[1],currentClass,true, request);
				}
				catch(Exception e){
				}
			}
		} else {
			template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", messages[0]);
			template.publishBlock("RESULT_ERROR");
		}		
		
		// Replaced even when map is empty so the placeholder never reaches the output.
		template.replaceTag(TPL_MAP, map);
		
		String aParam = request.getParameter("a");
		String[] aParamV = aParam.split("/");
		
		// Reuses parameter a: the second segment loses its three-character _c_ prefix, while the
		// third and fourth are passed on with their prefixes, e.g. X/_c_customer/K/V gives
		// p=customer/K/V.
		String targetClass = aParamV[1].substring("_c_".length(),aParamV[1].length());
		String link2Detail = ConstantsBaseLibrary.getBaseURL()+BASE_DETAIL_LINK(request.getParameter("q"))+"&"+"p"+"="+targetClass+"/"+aParamV[2]+"/"+aParamV[3];
		String link2DetailEdit = ConstantsBaseLibrary.getBaseURL()+BASE_DETAIL_EDIT_LINK(request.getParameter("q"))+"&"+"p"+"="+targetClass+"/"+aParamV[2]+"/"+aParamV[3];
		// The filter link only needs the class, not the key and value.
		String link2Filter = ConstantsBaseLibrary.getBaseURL()+BASE_FILTER_LINK(request.getParameter("q"))+"&"+"p"+"="+targetClass;
		
		template.replaceTag("HREF_DETAIL", ConstantsBaseLibrary.getCorrectUrl(link2Detail));
		template.replaceTag("HREF_DETAIL_EDIT", ConstantsBaseLibrary.getCorrectUrl(link2DetailEdit));
		template.replaceTag("HREF_FILTER", ConstantsBaseLibrary.getCorrectUrl(link2Filter));
		template.publish();		
		return template.getContenuto();
	}
	
	private String applyListTemplate(HttpServletRequest request,
			Element data) throws IndexQueryException, DocumentException,
			TemplateException, PageComposerException,
			ComponentCreatorException, DataManagerException,
			PermissionException {
		ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(this.getParentModule().getName () +"/" + this.getName (),currentClass));
		// The result of this second query, serialized to XML, is what setSelectedInstancesAsVector
		// reads to mark the selected rows.
		String selectedInstances = callPersistenceGet(request, template).asXML();
		Vector<String> selectedInstancesSet = null;	
		
		String messages[]={"",""};
		// 0 means error and -1 means no data; in both cases selectedInstancesSet stays null and is
		// passed to the component creator as null.
		int res = ConstantsXSerena.getXserenaRequestResult(data,(String[])messages, currentClass);
		if (res==0) {
			template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", messages[0]);
			template.publishBlock("RESULT_ERROR");
		}
		else if (res==-1) {
			template.publishBlock("RESULT_EMPTY");
		}
		else {
			selectedInstancesSet = setSelectedInstancesAsVector(selectedInstances);
		}
		
		template.replaceTag("CLASS", currentClass);
		
		// The form posts back to the same query string, so its submission comes back to this
		// method as a save.
		String action = ConstantsBaseLibrary.getCorrectUrl(ConstantsBaseLibrary.getBaseURL()+"?"+request.getQueryString());
		template.replaceTag("ACTION", action);

		PageComposer composer = new PageComposer (new ObjectRelationEditComponentCreator(this.getParentModule().getName(),"relation-edit",selectedInstancesSet,getCurrentClass()));
		// Must run before the title line, because getTemplateTitle reads the interface root set
		// here.
		this.setInterfaceRoot(BeanCache.getInstance().getInterfaceBean(currentClass));
		template.replaceTag("TITLE", getTemplateTitle(getInterfaceRoot()));
		template.publish();	
		
		return composer.applyTemplate(template, data, request);
	}
	
	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		String result = "";
		try{
			Document persistenceResult = null;
			try{
				persistenceResult = processRequest(request);
			}
			catch(IndexQueryException e){
				throwException("[RelationEdit]->errore richiesta dati",e);
			}
			catch(IOException e){
				throwException("[RelationEdit]->errore richiesta dati",e);
			}
			catch(PermissionException e){
				throwException("[RelationEdit]->errore permessi",e);
			}
			catch (DataManagerException e) {
				throwException("[RelationEdit]->errore richiesta dati",e);
			}
			// Branches on the type that processRequest set just above.
			switch (currentRequestType) {
			case REQUEST_LIST:
				// The list template is fed the prepared data element, while the save branch reads
				// the raw persistence result.
				Element data = ApplicationLibrary.prepareDataForPresentation(persistenceResult);
				try {
					result = this.applyListTemplate(request, data);
				} catch (IndexQueryException e) {
					throwException("[RELATION EDIT] Errore richiesta lista dati",e);
				} catch (PermissionException e) {
					throwException("[RELATION EDIT] Errore richiesta lista dati",e);
				} catch (DataManagerException e) {
					throwException("[RELATION EDIT] Errore richiesta lista dati",e);
				}
				break;
			case REQUEST_SAVE:
				result = this.applyResultTemplate(request, persistenceResult);
				break;
			default:
				break;
			}
		}
		catch(DocumentException e){
			throwException("[RelationEdit]->problemi con i template",e);
		}
		catch(TemplateException e){
			throwException("[RelationEdit]->problemi con i template",e);
		}
		catch(PageComposerException e){
			throwException("[RelationEdit]->problemi con page composer",e);
		}
		return result;
	}

	@Override
	protected String getName() {
		// Also forms part of the list template context in applyListTemplate.
		return METHOD_NAME;
	}

}
