/*
 * Handles the connector method. It parses the p request parameter into a class and an id, loads
 * that record when both are given, and renders the connectors that are active for it. The
 * connector list is built once per instance from one built-in XML definition, whose Java class is
 * created by reflection, and is kept in the applications field. Each active connector adds its
 * getXML output under a connectors root, which the page composer renders through the method's
 * template using ConnectorComponentCreator.
 */
package eu.lordedor.serena.application.modules.connectorModule;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConnectorMethod extends DefaultMethod{

	private static final long serialVersionUID = -5998214278311376876L;
	private static final String METHOD_NAME = "connector";
	private static final String CLASSES = "classes";
	private static final String APPLICATION_CONNECTOR = "ac_application_connector";
	LogService log=LogService.getInstance();
	private ConnectorComponentCreator cCreator = new ConnectorComponentCreator("connector", getName());
	/**
	 * The composer is built on the connector creator, so the components it renders are the
	 * connector components.
	 */
	private PageComposer pc = new PageComposer(cCreator);
	/**
	 * Filled on the first getApplications call and reused afterwards by this instance.
	 */
	private Vector<ApplicationConnector> applications = new Vector<ApplicationConnector>();
	
	public ConnectorMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		String classe = "default";
		String id = "default";
	    // For p "Paziente/_a_ID/_v_42" the split gives three parts: the class is "Paziente", and
	    // the id is the third part minus its first three characters, "42". With fewer than three
	    // parts the id stays "default".
	    String classe_id = request.getParameter("p");
	    if (classe_id != null){
	    	if (classe_id.split("/").length >= 1)
	    		classe = classe_id.split("/")[0];
	    	if (classe_id.split("/").length >= 3)
	    		id= classe_id.split("/")[2].substring(3);
	    }
	    
	    Element applicationObject = null;
	    
	    // The record is looked up only when both class and id are present, using the class
	    // template under the parent module's "classes" path. After a template or permission error
	    // the stack trace is printed and applicationObject stays null.
	    if (!classe.equals("default") && !id.equals("default")){
	    	try {
				DefaultTemplate queryTemplate = (DefaultTemplate)TemplateFactory.getTemplate(this.getParentModule().getName()+"/"+CLASSES, classe, true);			
				if (queryTemplate != null){
					Document query = QueryFactory.createQueryGet(queryTemplate, id);
					Element rispostaDB =ApplicationLibrary.getData(query, request).getRootElement();
					// The response root may wrap the record, so a depth-first search finds the
					// first element named after the class.
					applicationObject = findFirstElement(rispostaDB, classe);
				}
			} catch (TemplateException e1) {
				e1.printStackTrace();
			} catch (PermissionException e) {
				e.printStackTrace();
			}
	    }
		 
		Collection<ApplicationConnector> apps = this.getApplications();
		String ret = "";
		Element dataToUse = DocumentHelper.createElement("connectors");
		for (ApplicationConnector application : apps) {
			// Both class and id go to isActive; getXML then gets the record, or null when none was
			// loaded.
			if (application.isActive(classe, id)) {
				Element data = application.getXML(applicationObject);
				dataToUse.add(data);
			}
		}
		String contenuto="";
		  try {
			  // The template is named after the parent module and this method, and tag_sm_show
			  // gets the module's show value before rendering.
			  ActiveTemplate template = new ActiveTemplate((DefaultTemplate) TemplateFactory.getTemplate(this.getParentModule().getName(), this.getName(), true));
			  template.replaceTag("tag_sm_show", this.getParentModule().getShow());
			  contenuto = pc.applyTemplate(template, dataToUse, request);
		  }catch (TemplateException e){
			  LogService.getInstance().error("[ConnectorModule]: Errore del Template:"+e.getMessage());
			  // Both errors are logged and then rethrown to the caller.
			  throw e;
		  }catch (eu.lordedor.serena.presentation.pagecomposer.PageComposerException e) {
			  LogService.getInstance().error("[ConnectorModule]: Errore del pagecomposer:"+e.getMessage());
			  throw e;
		}
		ret = ret + contenuto;
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	private Vector<ApplicationConnector> getApplications(){
		// <--- Hardcode
		if (this.applications.isEmpty()){
			// Fixed definition; its ac_application_connector field names the Java class created
			// below.
			String fintaApplicazioneAdda = "<_system_application_connector>" +
			"\t<ac_title>Adda</ac_title>" +
			"\t<ac_show_icon>/app/Template/connector/img/LOGO_DIDA.gif</ac_show_icon>" +
			"\t<ac_command_base><![CDATA[/interfaccia_serena/servlet/CaricaLista?obj=Paziente&paziente=@PARAMS@]]></ac_command_base>" +
			"\t<ac_description>Assistente alla diagnosi dei disturbi dell'apprendimento</ac_description>" +
			"\t<ac_classe>Paziente</ac_classe>" +
			"\t<ac_application_name>adda</ac_application_name>" +
			"\t<ac_application_connector>eu.lordedor.serena.application.modules.connectorModule.AddaConnector</ac_application_connector>" +
			"</_system_application_connector>";
			
			String connectorClassName="";
			Element applicazione_TODO = null;
			try {
				applicazione_TODO = DocumentHelper.parseText(fintaApplicazioneAdda).getRootElement();
				// If parsing fails, connectorClassName stays "", Class.forName then fails and the
				// second catch logs it. applications stays empty, so the next call tries again.
				connectorClassName=  applicazione_TODO.elementText(APPLICATION_CONNECTOR);
			} catch (DocumentException e) {
				String theError= "[CONNECTOR MODULE] Impossibile instanzare  il connector, errore nell'xml;";
				log.error(theError,e);
			}
			
			try {
				Class c = Class.forName(connectorClassName); 
				// The named class must have a public constructor taking one Element, as
				// AddaConnector has.
				Constructor<ApplicationConnector> constructor =  c.getConstructor(Element.class);
				applications.add(constructor.newInstance(applicazione_TODO));
			} catch (Exception e) {
				String theError= "[CONNECTOR MODULE] Impossibile instanzare  il connector, errore nella reflection;";
				log.error(theError,e);
			}
		}
		return applications;
	}

	/**
	 * Pre-order depth-first search: the element itself is checked before its children, and the
	 * first match in document order wins. It returns null when no element has that name.
	 */
	private Element findFirstElement(Element element, String name) {
		if (name.equals(element.getName()))
			return element;
		for (Object child : element.elements()) {
			Element found = findFirstElement((Element) child, name);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

}
