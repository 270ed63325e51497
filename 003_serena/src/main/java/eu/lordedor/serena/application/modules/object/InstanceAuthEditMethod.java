package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.map.MapModule;
import eu.lordedor.serena.auth.InstanceAuthException;
import eu.lordedor.serena.auth.InstanceAuthHandler;
import eu.lordedor.serena.auth.PermissionsCache;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Metodo utilizzato per la lettura e la scrittura dei permessi su una particolare istanza di un oggetto
 * Il metodo crea ed invia la pagina contenente la form per l'inserimento dei permessi di accesso 
 * sull'istanza ad ogni gruppo.
 * 
 */
public class InstanceAuthEditMethod extends ObjectMethod {
    /**
     * Chiave per la versione obbligatoria per AbstractApplicationObject
     */
    private static final long serialVersionUID = -1723472856243284354L;

    /** Nome del metodo, utilizzato per identificare il metodo nel framework. */
    private static final String METHOD_NAME = "instance_auth_edit";

    /**
     * Nome della classe che contiene le definizioni delle autorizzazioni sulle istanze.
     */
    private static final String SERENA_INSTANCE_AUTH_CLASS = "_system_instance_auth";
    
    /**
     * Stringa costante contenente la definizione del campo selezionato nella form html
     */
    private static final String SELECTED_HTML = "selected=\"selected\"";

    private static final String TPL_MAP = "MAP";
    private static final String OPERATION_RESULT_NAME = "operation-result";
    /**
     * The propagate flag counts only when its value is on, the value a checked HTML checkbox sends
     * by default.
     */
    private static final String PROPAGATE_PARAM = "propagate";
    
    /**
     * Contiene il riferimento all'handler per la gestione dei permessi e
     * la propagazione di questi ad attributi classi.
     */
	private InstanceAuthHandler instanceAuthHandler;

	/**
	 * Contiene il riferimento all'handler per la gestione dei permessi e
	 * la propagazione di questi ad attributi classi.
	 * @return the handler.
	 */
	private InstanceAuthHandler getInstanceAuthHandler() {
		return this.instanceAuthHandler;
	}

    @Override
    protected String getName() {
        return METHOD_NAME;
    }

    /**
     * Costruttore di default: il parentModule e` il modulo a cui appartiene il
     * metodo corrente.
     * 
     * @param defaultModule
     *            modulo al quale appartiene il metodo corrente
     * @param defaultParameters
     *            lista dei parametri di default (da configurazione).
     */
    public InstanceAuthEditMethod(final DefaultModule defaultModule,
            final String[] defaultParameters) {
        super(defaultModule, defaultParameters);

		// One handler per method instance, bound to the real persistence layer.
		this.instanceAuthHandler = new InstanceAuthHandler(Index.getPersistence().getRealPersistence());
    }

    /**
     * Metodo che restituisce la lista delle autorizzazioni sulla istanza di una classe
     * Il risultato e` restituito tramite un documento XML contenente le autorizzazioni assegnate a quella istanza
     * di quella classe.
     * 
     * @param request HttpServletRequest corrente
     * @param instanceId array nel quale verra` salvato l'identificativo della istanza sulla quale si stanno cercando le autorizzazioni.
     * 
     * @return Document elenco autorizzazioni sulla istanza di una classe.
     * 
     * @throws IndexQueryException in caso il metodo di ricerca segnali un errore
     * @throws DataManagerException in caso si sia verificato un errore
     * @throws PermissionException in caso si verifichino problemi di accesso in lettura alla classe.
     */
    protected Document getInstanceAuth(HttpServletRequest request, String[] instanceId) throws IndexQueryException, DataManagerException, PermissionException {

    	String session = request.getSession().getId();
    	
        // recupero la classe e il nome della istanza (codificati nel parametro)
        String paramsStr = this.getParam(request, "p");
        // p must have at least three slash-separated parts. The first is the class and the third
        // is the instance id with every _v_ removed; the second is not read. E.g. news/x/_v_17
        // gives class news and instance 17.
        String[] splittedParamStr = paramsStr.split("/");

        // recupero la classe
        this.currentClass = splittedParamStr[0];
    	// Authorisations of _system_module_admin are looked up under _system_module. This also
    	// changes currentClass, which the page later shows.
    	if(currentClass.equals("_system_module_admin"))	currentClass="_system_module";
        
    	// creo la richiesta di ottenere la autorizzazioni di una particolare istanza di quella classe.
        Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", SERENA_INSTANCE_AUTH_CLASS);
        // aggiungo l'operation, target e condition.
        currentElement.addAttribute("operation", "select");
        currentElement.addAttribute("target", "*");
        // Two levels so each row carries the nested sia_group/_system_group/ID that
        // processPresentForm matches groups on.
        currentElement.addAttribute("target-levels", "2");
        currentElement = currentElement.addElement("condition");
        // aggiungo la condizione
        instanceId[0] = splittedParamStr[2].replace("_v_", "");
        Element cond = currentElement.addElement("sia_class");
        cond.setText(this.currentClass);
        cond = currentElement.addElement("sia_instance");
        cond.setText(instanceId[0]);
        
        // creo il documento e richiedo la lettura dei permessi sulla instanza della classe
        Document query = currentElement.getDocument();
        Document ret = ApplicationLibrary.getData(query, request);

        return ret;
    }
    
    /**
     * Metodo che restituisce la lista dei gruppi presenti nel sistema
     * 
     * @param request HttpServletRequest corrente
     * 
     * @throws IndexQueryException in caso il metodo di ricerca segnali un errore
     * @throws DataManagerException in caso si sia verificato un errore
     * @throws PermissionException in caso si verifichino problemi di accesso in lettura alla classe.
     */
    protected Document getGroupList(HttpServletRequest request) throws IndexQueryException, DataManagerException, PermissionException {

    	String session = request.getSession().getId();
    	
    	// creo la richiesta di ottenere la lista dei gruppi
        Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(session, "get", "_system_group");
        // aggiungo l'operation e il target.
        currentElement.addAttribute("operation", "select");
        currentElement.addAttribute("target", "*");
        // One level is enough, because only each group's ID and group_name are read.
        currentElement.addAttribute("target-levels", "1");
        // creo il documento e richiedo la lettura dei gruppi
        Document query = currentElement.getDocument();
        Document ret = ApplicationLibrary.getData(query, request);
    	
        return ret;
    }
    
    /**
     * Genera la pagina per la dichiarazione dei permessi di accesso ad una particolare istanza di una classe indentificata dall'id.
     * 
     * @param request HttpServletRequest corrente
     * @return Stringa contenente il documento html/wml + stylesheet
     * 
     * @throws DataManagerException in caso si sia verificato un errore
     * @throws IndexQueryException in caso il metodo di ricerca segnali un errore
     * @throws DocumentException se c'e` qualche problema con il Message di restituzione
     * @throws IOException in caso il metodo di ricerca segnali un errore
     * @throws PermissionException in caso si verifichino problemi di accesso in lettura alla classe.
     * @throws TemplateException se c'e` un errore nella creazione del template
     */
    protected String processPresentForm(HttpServletRequest request) throws IndexQueryException, IOException, DocumentException, DataManagerException, PermissionException, TemplateException {

    	// Single element array used as an output argument; getInstanceAuth overwrites the value.
    	String instanceId[] = {"undefined"};

        // recupero la lista dei gruppi e le autorizzazioni su quella istanza assegnate alla lista dei gruppi
    	Document groupList = this.getGroupList(request);
        // getInstanceAuth also sets currentClass, which the template choice and the CLASS tag
        // below depend on, so it must run first.
        Document instanceAuthList = this.getInstanceAuth(request, instanceId);
    	
        /* Creo il template per la pagina di edit */
        ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(), retrieveTemplateContext(), getCurrentClass()));
        
    	// recupero il messaggio di ritorno
        String messages[] = {"", ""};
    	// Class and instance come from the request, so both are escaped before going into the
    	// page.
    	template.replaceTag("CLASS", escapeHtml(currentClass));
    	template.replaceTag("INSTANCE", escapeHtml(instanceId[0]));

    	// The group read must give 1, while the authorisation read may give 1 or -1. Any other
    	// outcome puts messages[0] in RESULT_ERROR instead of the rows.
    	int resGroups = ConstantsXSerena.getXserenaRequestResult(groupList, messages, "_system_group");
        int resInstanceAuths = ConstantsXSerena.getXserenaRequestResult(instanceAuthList, messages, SERENA_INSTANCE_AUTH_CLASS);
    	
        // controllo se la richiesta e` andata a buon fine e nel caso la pubblico
    	// group read successfull published
        if(resGroups==1) {
        	// instance auth read successfull published
            if(resInstanceAuths==1 || resInstanceAuths==-1) {
            	
            	// recupero la lista dei gruppi dal result del documento
            	List<Element> groups = (List) groupList.selectNodes("//_system_group");

            	// per ogni gruppo crea una riga con il relativo list button (select list)
            	for (Element aGroup : groups) {
            		// Each group gets its own copy of the GROUP block with the name and id
            		// placeholders filled. Filled rows are inserted before the GROUP block, so
            		// they appear in group order.
            		String groupID = aGroup.elementText("ID");
            		// creo il blocco dei risultati aggiungendo il nome del gruppo
            		String aGroupBlock = template.getBlockContent("GROUP");
            		// rimpiazzo il nome del gruppo
            		aGroupBlock = aGroupBlock.replace("@GROUP_NAME@", aGroup.elementText("group_name"));
            		// rimpiazzo l'id del gruppo
            		aGroupBlock = aGroupBlock.replace("@GROUP_ID@", groupID);


            		// marco come selezionata la voce per il gruppo corrente della lista delle autorizzazioni
                	List<Element> auths = (List) instanceAuthList.selectNodes("//"+SERENA_INSTANCE_AUTH_CLASS+"[sia_group/_system_group/ID=\""+groupID+"\"]");
                	
                	// Authorisation rows are matched on the group id found in
                	// sia_group/_system_group/ID.
                	if (!auths.isEmpty()) {
                		for (Element anAuth : auths) {
                			String theAuthCode = anAuth.elementText("sia_permissions");
                			// An option whose quoted value equals a stored code is marked
                			// selected: value="X" becomes value="X" selected="selected". Every X
                			// followed by a quote in the row is changed.
                			aGroupBlock = aGroupBlock.replace(theAuthCode+"\"", theAuthCode+"\" "+SELECTED_HTML);
                		}
                	} else {
                		// With no stored row for the group, the option with an empty value is
                		// selected instead.
                		aGroupBlock = aGroupBlock.replace("\"\"", "\"\" "+SELECTED_HTML);
                	}
            		// inserisco per ultimo il blocco della riga corrente aggiornato
            		template.insertBeforeBlock(aGroupBlock, "GROUP");
            	}

            } else {
                // si e` verificato l'errore number 2.
    	        template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", messages[0]);
    	        template.publishBlock("RESULT_ERROR");
            }
        } else {
            // si e` verificato l'errore number 1.
	        template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", messages[0]);
	        template.publishBlock("RESULT_ERROR");
        }

        // pubblico il template
        template.publish();

		// restituisco il contenuto del template corrente.
		return template.getContenuto();
    }

    /**
     * Converte il testo nella sua rappresentazione HTML.
     * 
     * @param text testo da convertire
     * @return il testo con i caratteri speciali HTML sostituiti dalle entita`
     */
    private static String escapeHtml(final String text) {
        // text must not be null. Only the five markup characters are replaced, e.g. it's becomes
        // it&#39;s.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Metodo che restituisce il documento XML che contiene la richiesta di salvataggio delle autorizzazioni
     * 
     * @param request HttpServletRequest corrente
     * 
     * @return Document richiesta di salvataggio delle autorizzazioni.
     */
    protected Document getSaveRequest(HttpServletRequest request) {

    	// Builds one set request that replaces the stored authorisations as a whole. It also sets
    	// currentClass from the class parameter.
    	String session = request.getSession().getId();

        // recupero la classe codificata nei parametri della richiesta
        currentClass = request.getParameter("class");
    	
    	// recupero la istanza
        String instanceID = request.getParameter("instance");
    	
        // creo l'intestazione del documento di richiesta di settaggio dei permessi
        Element rootElement = ObjectUtils.getXserenaRequestStandardHeader(session, "set", null);
        
        // aggiungo la richiesta di cancellazione di tutte le associazioni tra la istanza corrente e i gruppi
        Element currentElement = rootElement.addElement(SERENA_INSTANCE_AUTH_CLASS);
        // The delete has no group condition, so it removes the rows of every group for this class
        // and instance before the inserts.
        currentElement.addAttribute("operation", "delete");
        currentElement.addAttribute("operator", "physical");
        currentElement = currentElement.addElement("condition");
        Element cond = currentElement.addElement("sia_class");
        cond.setText(this.currentClass);
        cond = currentElement.addElement("sia_instance");
        cond.setText(instanceID);
    	
        // recupero i parametri della richiesta
        Enumeration params = request.getParameterNames();
        // per ogni parametro...
        while(params.hasMoreElements()) {
        	// recupero il nome del parametro
            String aParam = params.nextElement().toString();
        	// recupero il valore del parametro
            String aValue = request.getParameter(aParam);
            // se e` un parametro valido e valorizzato
            if (ObjectUtils.isInsertionAttribute(aParam) && !aValue.equals("")) {
            	// Only insertion parameters with a value become rows; an empty select value leaves
            	// that group without a row. The group id is the parameter name without its prefix.
            	currentElement = rootElement.addElement(SERENA_INSTANCE_AUTH_CLASS);
                currentElement.addAttribute("operation", "insert");
	            //pulisco il parametro dal prefisso
	            String groupID = ObjectUtils.clearFromPrefix(aParam);
	            
            	Element tmp = currentElement.addElement("sia_class");
            	tmp.setText(this.currentClass);
            	tmp = currentElement.addElement("sia_instance");
            	tmp.setText(instanceID);
            	tmp = currentElement.addElement("sia_permissions");
            	tmp.setText(aValue);
            	tmp = currentElement.addElement("sia_group");
            	tmp.setText(groupID);
            }
        }
        
        return rootElement.getDocument();
    }

    /**
     * Processa i risultati raccolti dopo la send della richiesta e presenta la pagina di risultato.
     * 
     * @param request HttpServletRequest corrente
     * @return Una stringa contenente la pagina dei risultati.
     * 
     * @throws DocumentException se c'e` qualche problema con il Message di restituzione
     * @throws TemplateException se c'e` un errore nella creazione del template
     */
    public String processResult(HttpServletRequest request) throws DocumentException, TemplateException {
	    // costruisco la richiesta di salvataggio (imposta currentClass, che sceglie il template)
	    Document query = getSaveRequest(request);
	    ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(OPERATION_RESULT_NAME), retrieveTemplateContext(OPERATION_RESULT_NAME), currentClass));

	    String messages[] = {"", ""};
	    String map = "";
	    // Propagation runs after every save that does not throw, whatever its result code.
	    try {
	    	// send della richiesta di persistenza al ApplicationLibrary
	        Document ret = ApplicationLibrary.setData(query, request);
	    	// propago i permessi se richiesto
	    	propagatePerms(request);
	    	// recupero il messaggio di ritorno
	        if(ConstantsXSerena.getXserenaRequestResult(ret, messages, SERENA_INSTANCE_AUTH_CLASS)==1) {
	        	try {
	        		// Only on success is the map composed from messages[1] and the permissions
	        		// cache reset (as for any change to _system_instance_auth). If composing the map
	        		// fails, the MAP tag gets an empty string.
	        		MapModule aModule = new MapModule();
	        		aModule.init();
	                aModule.setName("map");
	        		map = aModule.composeMap(messages[1], currentClass, true, request);
	        	} catch(Exception e) {}
                // send successfull
            	PermissionsCache.resetCheck(SERENA_INSTANCE_AUTH_CLASS);
            	template.publishBlock("RESULT_SUCCESS");
	        } else {
	            // send failed
	            // Stampa l'errore
	            template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", messages[0]);
	            template.publishBlock("RESULT_ERROR");
	        }
	    } catch (PermissionException d) {
	        // publish del messaggio di accesso negato
	        template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", d.getMessage());
	        // Permission and data manager errors are shown in the page instead of being thrown;
	        // other exceptions are not caught here.
	        template.publishBlock("RESULT_ERROR");
	    } catch (DataManagerException d) {
	        // publish del messaggio di errore
	        template.replaceTagInBlock("ERROR_MESSAGE", "RESULT_ERROR", d.getMessage());
	        template.publishBlock("RESULT_ERROR");
	    }
	    
	    // These links use a plain & and pass through getCorrectUrl before going into the template.
	    // The filter and new links use the class read from the class parameter.
	    String link2Detail = ConstantsBaseLibrary.getBaseURL() + BASE_DETAIL_LINK(request.getParameter("q")) + "&" + 
	    						"p" + "=" + request.getParameter("p");
	    String link2DetailEdit = ConstantsBaseLibrary.getBaseURL() + BASE_DETAIL_EDIT_LINK(request.getParameter("q")) + "&" + 
								"p" + "=" + (request.getParameter("p"));
	    String link2Filter = ConstantsBaseLibrary.getBaseURL() + BASE_FILTER_LINK(request.getParameter("q")) + "&" + 
									"p" + "=" + currentClass;
	    String link2New = ConstantsBaseLibrary.getBaseURL() + BASE_DETAIL_EDIT_LINK(request.getParameter("q")) + "&" + 
							"p" + "=" + currentClass + "&" + 
							"a";
	    template.replaceTag("HREF_DETAIL", ConstantsBaseLibrary.getCorrectUrl(link2Detail));
	    template.replaceTag("HREF_DETAIL_EDIT", ConstantsBaseLibrary.getCorrectUrl(link2DetailEdit));
	    template.replaceTag("HREF_FILTER", ConstantsBaseLibrary.getCorrectUrl(link2Filter));
	    template.replaceTag("HREF_NEW", ConstantsBaseLibrary.getCorrectUrl(link2New));

	    template.replaceTag(TPL_MAP, map);
	
	    // pubblico il template
	    template.publish();
	
	    // restituisco il contenuto del Template corrente.
	    return template.getContenuto();
    }
	
    /**
	 * Processa la richiesta di aggiornamento oppure la stampa della form a seconda del tipo
	 * del metodo della richiesta (GET presenta la form, gli altri salvano i permessi).
	 * 
     * @param request HttpServletRequest corrente
	 * @return Una stringa contenente la pagina di inserimento ed eventualmente la lista di errori
	 * 
     * @throws IndexQueryException in caso il metodo di ricerca segnali un errore
     * @throws IOException in caso il metodo di ricerca segnali un errore
     * @throws DataManagerException in caso si sia verificato un errore
     * @throws DocumentException se c'e` qualche problema con il Message di restituzione
     * @throws TemplateException se c'e` un errore nella creazione del template
     * @throws PermissionException in caso si verifichino problemi di accesso in fase di ricerca.
     */
    protected String processRequest(HttpServletRequest request) throws IndexQueryException, IOException, DocumentException, DataManagerException, PermissionException, TemplateException {

        // Only GET shows the form; any other method, such as POST, saves the permissions.
        if (request.getMethod().equals("GET"))
            return processPresentForm(request);
        else
            return processResult(request);
    }
	
	/**
	 * Gestisce la presentazione della form dei permessi sull'istanza
	 * oppure il salvataggio dei permessi inviati.
	 * 
	 * @param request request
	 * @param response response
	 * @return the processed page
	 * @throws SerenaException unhandled exception
	 */
	@Override
	public String doMethod(final HttpServletRequest request,
    		final HttpServletResponse response) throws SerenaException {
    	String result = "";

    	// Every error goes through throwException with a tag naming the kind of failure.
    	try {
        	/*send a seconda della operation, richiama il metodo opportuno*/
        	result =processRequest(request);
    						
    	} catch (TemplateException e) {
            throwException("[DETAIL_EDIT_METHOD] Problemi con i Template", e);
        } catch (PermissionException e) {
            throwException("[DETAIL_EDIT_METHOD] Problemi con i permessi", e);
        } catch (IndexQueryException e) {
            throwException("[DETAIL_EDIT_METHOD]", e);
        } catch (Exception e) {
            throwException("[DETAIL_EDIT_METHOD] Eccezione non gestita", e);
        }
    	return result;
    }

	/**
	 * Propaga le autorizzazioni alle istanze sottoclassi.
	 * 
	 * @param request HttpServletRequest
	 */
	private void propagatePerms(HttpServletRequest request) {
		String sessionId = null;
		String instanceId = null;

		boolean mustPropagate = false;
		try {
			// A missing or unreadable propagate parameter counts as no; only the exact value on
			// turns propagation on.
			mustPropagate = this.getParam(request,PROPAGATE_PARAM).equals("on");
		} catch (Exception e) {
			// ... o viene specificato o no ...
		}
		
		// propago solo se richiesto
		if(mustPropagate) {
			// recupero identificatore di sessione
			sessionId = request.getSession().getId();
	        // recupero la istanza della classe
	        instanceId = request.getParameter("instance");
	        // l'operazione di propagazione e` sempre "update"
	        String operation = "update";
	        		
	        // creo la richiesta di propagazione dei permessi assegnati
	        // alla istanza corrente.
	        try {
	        	// The operation is always update. Propagation errors are logged or printed and
	        	// never rethrown, so the save result already computed stands.
	        	this.getInstanceAuthHandler().propagateAuths(sessionId, getCurrentClass(), instanceId, operation);
	        } catch (InstanceAuthException e) {
	        	LogService.getInstance().error("[INSTANCE AUTH EDIT METHOD] Problemi durante la propagazione dei permessi");
	        } catch (DataManagerException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}
}
