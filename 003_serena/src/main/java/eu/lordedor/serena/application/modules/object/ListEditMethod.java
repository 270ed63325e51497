package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.MethodResponse;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.application.index.util.FormProcessor;
import eu.lordedor.serena.application.index.util.FormProcessorStrategy;
import eu.lordedor.serena.application.modules.object.components.complexDetailEdit.AddButtonComponent;
import eu.lordedor.serena.application.modules.object.components.complexDetailEdit.ComplexDetailEditComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Questa classe è una variante di ListMethod che riguarda il rendering e che rispetto
 * a quest'ultima prevede un pulsante aggiungi per l'editing della lista riportata e il salvataggio
 * o la cancellazione delle istanze inviate in POST
 *
 */
public class ListEditMethod extends ListMethod implements FormProcessorStrategy {
    /** Nome del metodo */
    private static final String METHOD_NAME = "list_edit";
    /** Token relativo al pulsante aggiungi */
    private static final String TPL_ADD_BUTTON = "ADD_BUTTON";
    /** URL del link di errore */
    private static final String TOKEN_ERROR_LINK_ADDRESS = "Index";
    /** Testo del link di errore */
    private static final String TOKEN_ERROR_LINK_TEXT = "Torna all'home page";

    /**
     * Costruttore della classe ListEditMethod
     * 
     * @param parent Il riferimento al modulo al quale il metodo appartiene
     * @param defaultParameters I parametri di default del metodo
     */
    public ListEditMethod(DefaultModule parent, String[] defaultParameters){
        // Both arguments are passed to ListMethod unchanged. Rendering on GET is inherited, and
        // this class adds the add button and the handling of POSTed saves and deletes.
        super(parent, defaultParameters);
    }
    
    /**
     * Restituisce il nome del metodo
     * 
     * @return Il nome del metodo
     */
    protected String getName(){
        return METHOD_NAME;
    }
    
    /**
     * Indica se il metodo utilizza il token di accesso
     * 
     * @return Attualmente false
     */
    public boolean useToken(){
        // Always false, so requests to this method are not checked against an access token.
        return false;
    }
    
    /**
     * Restituisce il link di errore in caso ci siano problemi con la validità della chiave di accesso in relazione al profilo
     * 
     * @return L'indirizzo al quale l'utente verrà reindirizzato
     */
    public String getTokenErrorLinkAddress(){
        // Target of the error link shown when the access key is not valid for the profile.
        return TOKEN_ERROR_LINK_ADDRESS;
    }
    
    /**
     * Restituisce il testo del link di errore generato in caso di invalidità del token di accesso
     * 
     * @return Il testo del link di errore
     */
    public String getTokenErrorLinkText(){
        return TOKEN_ERROR_LINK_TEXT;
    }

    /**
     * Crea il ComponentCreator utilizzato per la costruzione dei vari componenti del metodo
     * 
     * @param path Parametro non utilizzato
     * 
     * @return Il ComponetCreator
     * 
     * @see eu.lordedor.serena.presentation.components.ComponentCreator
     *
     */
    public ComponentCreator createComponentCreator(String path){
        // The path argument is ignored. The creator is always built from the module names, this
        // method's name and the current class.
        return new ComplexDetailEditComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(), getName(), this.getCurrentClass());
    }
    
    /**
     * Lancia la createComponentCreator(String) con una stringa vuota
     * 
     * @param xmlRequest La richiesta utente
     * 
     * @return Il ComponetCreator
     * 
     * @see #createComponentCreator(String)
     */
    public ComponentCreator createComponentCreator(HttpServletRequest xmlRequest) throws IndexQueryException{
        // The request is not used; this gives the same creator as an empty path.
        return createComponentCreator("");
    }

    /**
     * Crea il DefaultTemplate di default per il metodo in caso di fallimento 
     * 
     * @param xmlRequest La richiesta utente
     * @param methodResponse MethodResponse del metodo
     * @param xmlResponse Query XSerena del metodo
     * @param presentationData I dati da associare ai TAG del documento template
     * 
     * @return Il template di default
     * 
     * @throws IndexQueryException nel caso ci siano problemi durante la costruzione del template
     * @throws TemplateException nel caso ci siano problemi relativi alla manipolazione del DefaultTemplate
     * 
     * @see #createSuccessTemplate(HttpServletRequest, MethodResponse, Document, Document)
     * @see ListMethod#customiseList(ActiveTemplate, HttpServletRequest, HttpServletResponse, Document, Document)
     */
    public DefaultTemplate createFailTemplate(HttpServletRequest xmlRequest, MethodResponse methodResponse, Document xmlResponse, Document presentationData) throws IndexQueryException, TemplateException {
        // The page is built by the same steps as the success path, so it already holds the list
        // and the tags, without the RESULT_SUCCESS block. The steps below then customise it again
        // and also publish RESULT_ERROR.
        ActiveTemplate ret = createListTemplate(xmlRequest, xmlResponse, presentationData);
        customiseList(ret, xmlRequest, null, xmlResponse, presentationData);
        ret.publishBlock("RESULT_ERROR");
        return ret;
    }
    
    /**
     * Crea il DefaultTemplate di default per il metodo in caso di successo 
     * 
     * @param xmlRequest La richiesta utente
     * @param methodResponse MethodResponse del metodo
     * @param xmlResponse Query XSerena del metodo
     * @param presentationData I dati da associare ai TAG del documento template
     * 
     * @return Il template di default
     * 
     * @throws IndexQueryException nel caso ci siano problemi durante la costruzione del template
     * @throws TemplateException nel caso ci siano problemi relativi alla manipolazione del DefaultTemplate
     * 
     */
    public DefaultTemplate createSuccessTemplate(HttpServletRequest xmlRequest, MethodResponse methodResponse, Document xmlResponse, Document presentationData) throws IndexQueryException, TemplateException {
        ActiveTemplate ret = createListTemplate(xmlRequest, xmlResponse, presentationData);
        ret.publishBlock("RESULT_SUCCESS");
        return ret;
    }

    /**
     * Crea il template con la lista e i TAG compilati, senza pubblicare alcun blocco di esito
     */
    private ActiveTemplate createListTemplate(HttpServletRequest xmlRequest, Document xmlResponse, Document presentationData) throws IndexQueryException, TemplateException {
        ActiveTemplate ret = new ActiveTemplate(TemplateFactory.getTemplate(this.retrieveDefaultTemplateContext(), this.retrieveTemplateContext(), this.getCurrentClass(), true));
        Element item = XSerenaLibrary.selectFirstDataClass(xmlResponse);
        Element data = XSerenaLibrary.selectConditionElement(item, true);
        Element xmlInterfaceItem = null;
        // If the interface bean cannot be read, the error is logged and rendering goes on.
        // fillTags then receives a null interface item.
        try {
            xmlInterfaceItem = getInterfaceBean(this.getCurrentClass());
        } catch (DocumentException ec) {
            LogService.getInstance().error("[LIST EDIT METHOD] Problemi nel leggere l'interface bean di "+this.getCurrentClass(), ec);
        }
        fillTags(xmlRequest, ret, ApplicationLibrary.prepareDataForPresentation(presentationData), xmlInterfaceItem, data.asXML());
        customiseList(ret, xmlRequest, null, xmlResponse, presentationData);
        return ret;
    }

    /**
     * Restituisce tutto il contenuto necessario per la costruzione del metodo
     * 
     * @param xmlRequest La richiesta utente
     * @param response La risposta HTTP
     * 
     * @return Il contenuto del metodo
     * 
     * @throws SerenaException se si presentano problemi durante il rendering di Method
     * 
     * @see ListMethod#doMethod(HttpServletRequest, HttpServletResponse)
     */
    public String doMethod(HttpServletRequest xmlRequest, HttpServletResponse response) throws SerenaException {
        String ret = "";
        // Only GET renders the list. Every other HTTP method, POST included, is treated as a
        // submission that saves or deletes instances.
        if(xmlRequest.getMethod().equals("GET")) {
            ret = super.doMethod(xmlRequest, response);
        }
        else{
            // The current class must be set from the request before saving, because the queries
            // and the interface bean are looked up through it.
            setUpCurrentClass(xmlRequest);
            MethodResponse methodResponse = new MethodResponse(this, xmlRequest);
            methodResponse = saveAll(xmlRequest, methodResponse);
            ret += methodResponse.getContent();
            // The saved content may hold an @ERROR_MESSAGE@ placeholder. It is replaced with the
            // errors gathered in methodResponse during saveAll, so it must run after saving.
            ret = ret.replace("@ERROR_MESSAGE@", methodResponse.getErrors(xmlRequest));
        }
        return ret;
    }
    
    /**
     * Questo metodo presenta le modifiche specifiche di ListEditMethod rispetto a ListMenthod relativamente al rendering: i parametri seguenti
     * vengono ovvero gestiti
     * <ul>
     *   <li>TITLE</li>
     *   <li>ACTION</li>
     *   <li>ADD_BUTTON</li>
     * </ul>
     * 
     * @param template Il template nel quale fare la sostituzione dei TAG
     * @param request La richiesta utente
     * @param response La risposta HTTP
     * @param xmlInterface La query XSerena del metodo
     * @param presentationData I dati da associare ai vari TAG
     * 
     * @see ListMethod#customiseList(ActiveTemplate, HttpServletRequest, HttpServletResponse, Document, Document)
     */
    protected void customiseList(ActiveTemplate template, HttpServletRequest request, HttpServletResponse response, Document xmlInterface, Document presentationData){
        // The parent fills its tags first. TITLE, ACTION and ADD_BUTTON are replaced afterwards,
        // on the same template.
        super.customiseList(template, request, response, xmlInterface, presentationData);
        template.replaceTag("TITLE", retrieveTitle());
        template.replaceTag("ACTION", retrieveAction(request));
        template.replaceTag(TPL_ADD_BUTTON, createAddButtonContent(request, presentationData, template));
    }
    /**
     * Restituisce il contenuto del AddButton da associare al parametro ADD_BUTTON del template
     * 
     * @param request Richiesta utente
     * @param presentationData Dati da associare ai vari TAG da presentare nel rendering
     * @param template Template di default di cui si stanno editando i TAG
     * 
     * @return Il contenuto dell'AddButton da utilizzare
     */
    private String createAddButtonContent(HttpServletRequest request, Document presentationData, DefaultTemplate template){
        String ret = null;
        AddButtonComponent addButton = null;
        try{
            String componentsPath = ComponentLibrary.createComponentsPath(getParentModule().getDefaultName(), getParentModule().getName(), getName());
            PageComposer composer = new PageComposer(createComponentCreator(request));
            String ident = "";
            Element entityItem = getEntityBean(getCurrentClass());
            Element interfaceItem = getInterfaceBean(getCurrentClass());
            // The button template is the sub-entity block of the current class, taken without id
            // from the page template.
            DefaultTemplate addButtonTemplate = new DefaultTemplate("", template.noIdGetSubentity(this.getCurrentClass()).asUniversalTemplate(), true);
            addButton = new AddButtonComponent(getParentModule().getName(), componentsPath, composer, addButtonTemplate, ApplicationLibrary.prepareDataForPresentation(presentationData), ident, entityItem, interfaceItem, request);
            // Active and multiple are set on every button built here.
            addButton.setActive(true);
            addButton.setMultiple(true);
        }
        catch(Exception e){
            LogService.getInstance().error("[LIST EDIT METHOD] Problemi durante la creazione del pulsante aggiungi", e);
        }
        // se la creazione del pulsante è fallita non si mostra alcun pulsante
        ret = addButton != null ? addButton.getContent() : "";
        return ret;
    }
    /**
     * Restituisce il titolo da associare al parametro TITLE del template
     * 
     * @return Il titolo della classe in esame
     */
    private String retrieveTitle(){
        // If the interface bean cannot be read, the literal @TITLE@ is returned.
        String ret = "@TITLE@";
        try{
            ret = getTemplateTitle(getInterfaceBean(this.getCurrentClass()));
        }
        catch(DocumentException e){
        }
        return ret;
    }
    /**
     * Restituisce la URL da associare al parametro ACTION del template
     * 
     * @param request Richiesta dell'utente
     * 
     * @return La URL da associare al parametro ACTION del template
     */
    private String retrieveAction(HttpServletRequest request){
        // The form action points back to the same request. On GET the original query string is
        // reused. Otherwise it is rebuilt from the posted parameters.
        String ret = ConstantsBaseLibrary.getBaseURL() + "?";
        String queryString = "";
        if(!request.getMethod().equals("GET")){
            Map<String, String[]> selectParams = request.getParameterMap();
            for(String param : selectParams.keySet()){
                // Parameter names holding '#' are left out of the action URL. Each value of a
                // multi-valued parameter gives its own pair, and every pair ends with '&'. For
                // example, a=[1,2] becomes "a=1&a=2&".
                if(!param.contains("#")){
                    for(String value : selectParams.get(param)){
                        queryString += encodeQueryComponent(param) + "=" + encodeQueryComponent(value) + "&";
                    }
                }
            }
        }
        else
            queryString = request.getQueryString();
        ret += queryString;
        ret = ConstantsBaseLibrary.getCorrectUrl(ret);
        return ret;
    }

    /**
     * Codifica un nome o un valore da inserire nella query string
     * 
     * @param text Il testo da codificare
     * 
     * @return Il testo codificato per la URL
     */
    private static String encodeQueryComponent(String text){
        // A null name or value is encoded as an empty string.
        if(text == null)
            return "";
        try {
            // Every Java platform must support UTF-8, so the exception below cannot occur in
            // practice. It is rethrown unchecked.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * A partire dalla request salva tutti i dati per mezzo di FormProcessor
     * 
     * @param request Richiesta dell'utente
     * @param methodResponse L'oggetto MethodResponse correntemente utilizzato per registrare eventuali errori accorsi
     * 
     * @return L'oggetto MethodResponse con eventuali errori aggiunti
     * 
     * @throws SerenaException Restituita quando si hanno problemi durante l'esecuzione del metodo
     * 
     * @see FormProcessor
     */
    private MethodResponse saveAll(HttpServletRequest request, MethodResponse methodResponse) throws SerenaException {
        // FormProcessor calls back into this object, through createQuery and processForm, to build
        // and run the queries.
        FormProcessor processor = new FormProcessor(this);
        return processor.processForm(request, methodResponse);
    }
    
    /**
     * Crea la query che bisognerà eseguire provocando la modifica sul dato
     * 
     * @param parser Executor di basso livello dei parametri inviati in request
     * @param params La request dell'utente in forma di mappa
     * @param sessionId L'identificativo della sessione correntemente aperta
     * 
     * @return La query pronta per l'esecuzione
     * 
     * @see FormProcessorStrategy
     */
    public Document createQuery(FormParamsParser parser, Map<String, String[]> params, String sessionId) throws FormParamsParser.WrongParamsException{
        // All submitted instances go into a single "update" set query, and processForm later
        // splits it up.
        return parser.createSetQuery(params, "update", sessionId);
    }
    
    /**
     * Esegue per ogni istanza la query di cancellazione o di aggiornamento e registra
     * gli eventuali errori nel MethodResponse
     * 
     * @param xmlRequestServer La request dell'utente
     * @param xmlRequest Query da eseguire
     * @param methodResponse L'oggetto MethodResponse nel quale registrare gli errori
     * 
     * @return Risultato dell'esecuzione in formato XML
     * 
     * @see FormProcessorStrategy
     */
    public Document processForm(HttpServletRequest xmlRequestServer, Document xmlRequest, MethodResponse methodResponse) throws SerenaException{
        boolean isADelete = false;
        Document ret = XSerenaLibrary.createXSerenaDocument("response");
        Element serviceNode = XSerenaLibrary.selectServiceElement(ret, true);
        serviceNode.addAttribute("name", "set");
        List<Element> serviceDocuments = XSerenaLibrary.selectDataClasses(xmlRequest);
        int resultDimension = 0;
        // Instances are handled from last to first. The data classes in the returned document
        // therefore appear in reverse request order.
        for(ListIterator<Element> it = serviceDocuments.listIterator(serviceDocuments.size()); it.hasPrevious(); ) {
            Element currentElement = it.previous();
            Document currentQuery = null;
            Map<String, String[]> params = xmlRequestServer.getParameterMap();
            String sessionId = xmlRequestServer.getSession().getId();
            // Each instance is either deleted or updated, never both. A delete is chosen when its
            // ID is among the post_delete values.
            isADelete = this.isADelete(params, currentElement);
            if(isADelete){
                currentQuery = createDeleteQuery(sessionId, currentElement);
            }
            else{    
                currentQuery = createUpdateQuery(sessionId, currentElement);
            }
            try {
                // A failure on one instance is recorded in methodResponse with level 2 and the
                // loop goes on, so the other instances are still saved.
                Document dataResponse = ApplicationLibrary.setData(currentQuery, xmlRequestServer);
                if (!XSerenaLibrary.isValidResult(dataResponse)) {
                    methodResponse.addError(XSerenaLibrary.selectErrorCode(dataResponse), 2, XSerenaLibrary.selectErrorMessage(dataResponse));
                }
            } catch (PermissionException ex) {
                methodResponse.addError(ex.getErrorCode(), 2, ex.getMessage());
            } catch (DataManagerException ex) {
                methodResponse.addError(ex.getErrorCode(), 2, ex.getMessage());
            }
            // Only updated instances are echoed into the response and counted. Deleted ones are
            // not.
            if(!isADelete){
                resultDimension++;
                XSerenaLibrary.addDataClass(ret, currentElement);
            }
        }
        Element resultNode = XSerenaLibrary.selectResultElement(ret, true);
        // The result is always set to 1, even when some instances failed. Per-instance failures
        // are reported only through methodResponse.
        resultNode.setText("1");        
        XSerenaLibrary.setResultDimension(ret, resultDimension);
        return ret;
    }
    
    /**
     * Crea la query di cancellazione del dato
     * 
     * @param sessionId Id di sessione attualmente utilizzato
     * @param data Nodo di tipo dataClass relativo al dato in esame
     * 
     * @return La query di cancellazione pronta per essere eseguita
     */
    private Document createDeleteQuery(String sessionId, Element data){
        // The delete targets the element name as class and the ID read from its condition.
        return XSerenaLibrary.createDeleteQuery(sessionId, data.getName(), retrieveInstanceId(data));
    }

    /**
     * Crea la query di update del dato
     * 
     * @param sessionId Id di sessione attualmente utilizzato
     * @param data Nodo di tipo dataClass relativo al dato in esame
     * 
     * @return La query di update pronta per essere eseguita
     */
    private Document createUpdateQuery(String sessionId, Element data) throws PermissionException, DataManagerException{
        Document ret = XSerenaLibrary.createSetQuery();
        XSerenaLibrary.addSession(ret, sessionId);
        // A clone is added because a dom4j node can belong to only one parent. The original
        // element stays in the request document.
        XSerenaLibrary.addDataClass(ret, (Element)data.clone());
        return ret;
    }
    
    /**
     * Il metodo controlla se il dato in esame è da cancellare o meno
     * 
     * @param params Parametri inseriti nella FORM
     * @param data Nodo di tipo dataClass relativo al dato in esame
     * 
     * @return <code>true</code> per la cancellazione del dato
     */
    private boolean isADelete(Map<String, String[]> params, Element data){
        boolean ret = false;
        String instanceId = retrieveInstanceId(data);
        // post_delete holds the IDs of the instances to delete. When it is absent, nothing is
        // deleted.
        String[] instancesToDelete = params.get("post_delete");
        if(instancesToDelete != null){
            ret = Arrays.asList(instancesToDelete).contains(instanceId);
        }
        return ret;
    }
    
    /**
     * Il metodo restituisce l'id del dato
     * 
     * @param data Nodo di tipo dataClass relativo al dato in esame
     * 
     * @return L'id del dato
     */
    private String retrieveInstanceId(Element data){
        String ret = null;
        try {
            // A NullPointerException while reading the ID is swallowed, and the ID is returned as
            // null.
            Element element = XSerenaLibrary.selectConditionElement(data, false);
            ret = element.elementText("ID");
        } 
        catch (NullPointerException ex) {
        }
        return ret;
    }

    /**
     * setCurrentTemplate non ha senso in un ListEditMethod
     * 
     * @see FormProcessorStrategy#setCurrentTemplate(HttpServletRequest, DefaultTemplate)
     */
    public void setCurrentTemplate(HttpServletRequest xmlRequest, DefaultTemplate template) {
    }
}
