package eu.lordedor.serena.application.modules.object.ajax;

import eu.lordedor.serena.application.core.modules.AjaxMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.components.ajax.ObjectDecodeComponent;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XMessage;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Il metodo genera un elemento di tipo decode...
 */
public class CreateDecodeComponentMethod extends AjaxMethod {

	private static final long serialVersionUID = -8121265580447263269L;




	private static LogService log = LogService.getInstance();



	/** 
	 * Nome del metodo
	 */
	public static final String METHOD_NAME  = "create_decode_component";
	

	/** Parametri del metodo */ 
	/** Alla "base_class_name" e' appesso il prefisso chiamato
	  *  "prefisso". Questo e' il nome della classe originale. 
	  *  E' quella che viene utilizzata per ricavare l'entita' e quella contenuta nella definizione o dell'interfaccia
	  */
	private static final String FROM_CLASS_QS = "FROM_CLASS";
	
	/** Proprieta' slot attraverso cui e' collegata la classe in esame
	alla classe che la contiene.
	Per esempio nel caso di Soggetto->Autore > Soggetto" potrebbe essere uguale ad
	autore ( negli altri casi potrebbe avere lo stesso nome della classe ) */
	private static final String FROM_SLOT_QS ="FROM_SLOT";

	/** Binding da object_on_edit !! */
	private static final String FROM_VALUE_QS = "FROM_VALUE";

	/** Classe verso cui convergono i campi decode */
	private static final String TO_CLASS_QS = "TO_CLASS";
	
	/** Proprieta' slot verso cui convergono i campi decode */
	private static final String TO_SLOT_QS = "TO_SLOT";

	
	/** Prefisso del campo id che cambia a seconda della classe! */
	private static final String KEY_PREFIX_QS 	 = "KEY_PREFIX";


	/** Contiene il modulo da cui fare rollback x ricreare il componente;
	 * ES: object */
	private static final String MODULE_QS  = "MODULE";


	/** Contiene il metodo invocato dal modulo da cui  fare rollback x ricreare il componente;
	 * es object_base */
	private static final String METHOD_QS = "METHOD";


	private static final String XMESSAGGIO_CONTENT_TAG = "html";



	private static final String FROM_DECODE_CLASS_PARAM  = "@FROM_DECODE_CLASS@";
	private static final String FROM_DECODE_VALUE_PARAM  = "@FROM_DECODE_VALUE@";
	

	private static final String QUERY_SKELETON = 
	"<serena action=\"request\">\n" + 
	" <service name=\"get\">\n" + 
	"  <_system_decode operation=\"select\" target=\"?\">\n" + 
	"    <condition>\n" + 
	"      <sd_class>"+FROM_DECODE_CLASS_PARAM+"</sd_class>\n" + 
	"      <sd_description>"+FROM_DECODE_VALUE_PARAM+"</sd_description>\n" + 
	"    </condition>\n" + 
	"    <ID />" +
	"    <sd_class />\n" + 
	"    <sd_description />\n" + 
	"    <sd_value />\n" + 
	"    <sd_children>\n" + 
	"      <_system_decode operation=\"select\" target=\"?\">\n" + 
	"        <sd_class />\n" + 
	"        <sd_description />\n" + 
	"        <sd_value />\n" + 
	"      </_system_decode>\n" + 
	"    </sd_children>\n" + 
	"  </_system_decode>\n" + 
	" </service>\n" + 
	"</serena>";
		
	
	public CreateDecodeComponentMethod(DefaultModule parentModule, String[] defaultParameters) { 
		super(parentModule, defaultParameters);
	}
	
	
	/* (non-Javadoc)
	 * @see eu.lordedor.serena.application.core.modules.AjaxMethod#getName()
	 */
	protected String getName() {
		return METHOD_NAME;
	}

	
	
	/* (non-Javadoc)
	 * @see eu.lordedor.serena.application.core.modules.DefaultModuleMethod#doMethod(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {
		
		// messaggio di ritorno
		XMessage ret = new XMessage (getName());

		try{
			
		  // Reperisco i parametri
		String fromClass = getMethodParameter(request, FROM_CLASS_QS); /// es. -> "prefix"+"ModalitaConservazione"!!!
		String fromSlot  = getMethodParameter(request, FROM_SLOT_QS);  // Sicuramente altro.. : es  "mdc__ModalitaConservazione__1"  -> "mdc" 
		String fromDecodeValue = getMethodParameter(request, FROM_VALUE_QS);  
		
		String toClass 	 = getMethodParameter(request, TO_CLASS_QS); 
		String toSlot 	 = getMethodParameter(request, TO_SLOT_QS); 

		String keyPrefix = getMethodParameter(request, KEY_PREFIX_QS); 


		String moduleName   = getMethodParameter(request, MODULE_QS); 
		String methodName   = getMethodParameter(request, METHOD_QS); 
		

		Document data = null;

		// Se e' stato inserito un valore reperisco la decode interessata.
	    if (fromDecodeValue.length() != 0){
	    	// Costruisco la query....
	    	Document query		= createQuery (fromClass,   fromSlot,    fromDecodeValue);
	    	// Reperisco i dati
	    	data = ApplicationLibrary.getData(query, request);
	    }
	    // Se no...
	    else{
	    	// Lascio vuoto il componente ... 
	    	data = XSerenaLibrary.createXSerenaDocument("response");
	    }
	    
	    // Crea il componente
	    String newDecodeComponent = createDecodeComponent (
	    														data, 
	    														toClass , toSlot,
	    														keyPrefix , 
	    														moduleName , methodName,request);
	    // Genero il messaggio xml di risposta
	    ret.add( XMESSAGGIO_CONTENT_TAG, newDecodeComponent);




	     // -- Gestione eccezioni specifiche
		}catch (NullPointerException e) {
			String errorMsg = "Problemi nella lettura dei parametri";
			ret = createErrorMessage(errorMsg, e);
			
		
		} catch (PermissionException e){
			String errorMsg = "Problemi nei permessi";
			ret = createErrorMessage(errorMsg, e);

		} catch (DocumentException e) {
			String errorMsg = "Document Exception";
			ret = createErrorMessage(errorMsg, e);
		}
		
		return ret.asXML();
	}

		

	private String createDecodeComponent(Document data, String toClass,
			String toSlot, String keyPrefix, String moduleName, String methodName, HttpServletRequest request) throws DocumentException {
		
		// Crea il path per accedere al componente da utilizzare..
		String componentsPath = ComponentLibrary.createComponentsPath(getParentModule().getDefaultName(), moduleName, methodName);
		// Crea l'id del campo che contiene....
		String toId = keyPrefix+toClass;
		
		Element interfaceItem = BeanCache.getInstance().getInterfaceItem( toClass , toSlot);
		Element entityItem 	  = BeanCache.getInstance().getEntityItem( toClass , toSlot );
		
		// Crea l'oggetto.
		return  new ObjectDecodeComponent(componentsPath, data.getRootElement(), toId , interfaceItem,entityItem,request,keyPrefix).getContent();		
	}



	private Document createQuery(String fromClass, String fromSlot,
			String fromDecodeValue) throws DocumentException {
		
		// Reperisco la decodeClass del campo di interesse...
		String fromDecodeClass = retrieveFromDecodeClass(fromClass, fromSlot);
		
		String ret = new String(QUERY_SKELETON);
		ret = ret.replace(FROM_DECODE_CLASS_PARAM, fromDecodeClass);
		ret = ret.replace(FROM_DECODE_VALUE_PARAM, escapeXml(fromDecodeValue) );
		// Ritorna la risposta...		
		return DocumentHelper.parseText(ret);
	}

	
	// Esegue l'escape dei caratteri speciali XML del valore inserito nella query
	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}


	private String retrieveFromDecodeClass(String fromClass, String fromSlot) throws DocumentException {
		
		// Reperisco la definizione
		Element entityItem = BeanCache.getInstance().getEntityItem(fromClass, fromSlot);

		// Recupera....
		String ret = ComponentLibrary.getStringParam( "decode_class"  , entityItem); 
		
		return ret;
	}


	
	
	private XMessage createErrorMessage(String errorMsg, Exception e) {
		
		
		
		// Scrive l'eccezione nei log
		log.error("[CREATE DECODE COMPONENT METHOD] "+errorMsg, e);
		return XMessage.getMessaggioErrore(errorMsg);
	}

}
