package eu.lordedor.serena.application.core.modules;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.RedirectException;
import eu.lordedor.serena.application.index.constants.HTMLErrorMessage;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;
import eu.lordedor.serena.presentation.functions.FunctionParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Rappresentazione di un generico modulo del framework. E' la classe padre di
 * tutti i moduli. Dalle implementazioni di questa classe si istanziano gli
 * oggetti che effettivamente fanno parte del framework.
 */

public abstract class DefaultModule {

	/**
	 * Id del serial
	 */
	private static final long serialVersionUID = -6691818272264354538L;

	/**
	 * Messaggio da inviare quando un metodo richiesto non e' riconosciuto dal
	 * modulo
	 */
	protected static final String WRONG_METHOD_ERROR = "Il metodo richiesto non esiste (null)";

	/**
	 * Modo 1, il modulo si carica solo nella Home Page
	 */
	public static final int LOAD_HP_ONLY = 1;

	/**
	 * Modo 2, il modulo viene sempre caricato, tuttavia la prima volta viene
	 * generato e memorizzato internamente, in seguito non viene piu' modificato
	 * (cache)
	 */
	public static final int LOAD_ALWAYS_STAT = 2;

	/**
	 * Modo 3, il modulo viene sempre ricaricato dinamicamente
	 */
	public static final int LOAD_ALWAYS_DYN = 3;

	/**
	 * Modo 4, il modulo viene sempre caricato, tuttavia la prima volta viene
	 * generato e memorizzato internamente, in seguito non viene piu' modificato
	 * (cache) ma viene ricaricato al cambiamento dei metamodelli
	 */
	public static final int LOAD_ALWAYS_STAT_RELOAD_ON_METAENV_CHANGED = 4;
	
	/**
	 * Nome del metodo di logon
	 */
	protected static final String LOGIN_CALL = "login"; 
	
	/**
	 * Modalita' utilizzata per l'esecuzione nelle action
	 */
	private int executionMode = 0;

	/**
	 * Identificativo del modulo.
	 */
	protected String id;

	/**
	 * Posizione del modulo nel Frame.
	 */
	protected int position;

	/**
	 * Ordine di visualizzazione del modulo. Valori bassi rappresentano i moduli
	 * che si trovano piu' in alto nel Frame.
	 */
	protected int order;

	/**
	 * Nome del modulo. Questa informazione viene usata, ad esempio, per
	 * scegliere il file template relativo al modulo. Il nome del file template
	 * deve essere <NOME_MODULO>.html
	 */
	protected String name;

	/**
	 * Se diverso da 0 il modulo visualizza un item di menu per il modulo senza
	 * parametri.
	 */
	protected int menu_item;

	/**
	 * Se lo user agent supporta i tag META refresh, il modulo ha il menu
	 * attivo. Per questa ragione non verranno poste intestazioni specifiche nei
	 * moduli che hanno il campo menu_item != 0. Altrimenti viene inserita, in
	 * ogni modulo, una intestazione per la navigazione. Di seguito viene
	 * inserito il contenuto del campo alternative_text.
	 */
	protected String show;

	/**
	 * Testo da visualizzare per la navigazione se lo user agent non supporta i
	 * tag META refresh.
	 */
	protected String alternative_text;

	/**
	 * Descrizione dello scopo del modulo.
	 */
	protected String description;

	/**
	 * Parametri di default.
	 */
	protected String[] defaultParameters;

	/**
	 * Metodo di default da utilizzare quando un modulo deve automaticamente
	 * eseguire un metodo che non richiede parametri.
	 */
	protected String defaultCall;

	/**
	 * Modalita' di caricamento automatico del modulo (vedi le costanti LOAD_*).
	 */
	protected String autoLoad;

	/**
	 * Contenuto del modulo. Contiene il risultato dell'esecuzione di un metodo
	 * del modulo, sottoforma di stringa.
	 */
	protected String 			content 	= "";

	/**
	 * Chiamata di metodo corrente del modulo.
	 */
	protected String 			current_call;

	/**
	 * Per indicare se il modulo deve essere attivato
	 */
	protected boolean 			runNow 		= false;

	protected String 			defaultName;

	/**
	 * Mappa dei metodi supportati dal modulo.
	 */
	private Map<String, DefaultMethod> methods;

	/**
	 * Per indicare se il modulo ha il permesso di essere eseguito
	 */
	private boolean 			permission 	= false;

	/**
	 * Inizializza il modulo.
	 */
	public void init() throws IndexQueryException, IOException,
								RedirectException{
		// aggiunta metodi
		if (getPermission())
		{
			// The method map and the default call are only built when permission is already true.
			// setPermission must run before init, or the module has no method map.
			setMethods(new HashMap<String, DefaultMethod>());
			setUpMethods();
			// metodo di default
			setCurrentCall(getDefaultCall());
		}
		int execution_mode;
		try
		{
			// EXECUTION_MODE falls back to 1 only when the parameter lookup throws
			// SerenaException. A non-numeric value throws NumberFormatException out of init.
			execution_mode = Integer.parseInt(
							ApplicationConfiguration.GetInstance().getParametro(
									"EXECUTION_MODE"));
		}
		catch(SerenaException e)
		{
			execution_mode = 1;
		}
		setExecutionMode(execution_mode);
	}

	/**
	 * The mode is passed to the error renderers, and MethodResponse reads it through
	 * getExecutionMode. It is 0 until init has run.
	 */
	private void setExecutionMode(int parametro) {
		this.executionMode = parametro;
	}
	
	@Override
	public String toString() {

		return "Modulo " + getName();
	}

	/**
	 * Metodo che assegna al modulo i corrispondenti metodi.
	 */
	protected abstract void setUpMethods();

	/**
	 * Carica i dati del modulo dal file di configurazione.
	 */
	public void loadFromXml(Element xml) {

		// dom4j's elementText gives null for a missing child. sm_position and sm_order must be
		// present and numeric, and sm_default_parameters must be present, or this method throws.
		setName(xml.elementText("sm_name"));
		setId(xml.elementText("ID"));
		setPosition(Integer.parseInt(xml.elementText("sm_position")));
		setOrder(Integer.parseInt(xml.elementText("sm_order")));
		setShow(xml.elementText("sm_show"));
		setAlternative_text(xml.elementText("sm_alternative_text"));
		setDescription(xml.elementText("sm_description"));
		// Splits on "/": "a/b" gives {"a","b"}, and an empty element gives one empty string, not
		// an empty array.
		setDefaultParameters(xml.elementText("sm_default_parameters").split("/"));
		setDefaultCall(xml.elementText("sm_default_call"));

				
		// The text label is turned into "1" to "4" so that getContent can switch on the LOAD_*
		// constants.
		setAutoLoad(parseAutoload(xml.elementText("sm_auto_load")));

		// sm_menu is optional. A missing element, no children or a non-numeric ID are all
		// swallowed, and menu_item keeps its current value (0 unless set).
		try {
			Element sysMenu = xml.element("sm_menu").elements().get(0);
			String idMenu = sysMenu.elementText("ID");
			setMenu_item(Integer.parseInt(idMenu));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Trasforma la stringa del campo autoLoad nella corrispondente costante da usare
	 */
	private String parseAutoload(String elementText) {
		// Matching is exact and case-sensitive. Null, empty and unknown labels all give null,
		// which getAutoLoad reads as "no autoload". The label "always: static, reload on logon"
		// maps to mode 4, LOAD_ALWAYS_STAT_RELOAD_ON_METAENV_CHANGED.
		if(elementText == null)
		{
			elementText = "";
		}
		else if(elementText.equals("home page only"))
		{
			return "1";
		}
		else if(elementText.equals("always: static"))
		{
			return "2";
		}
		else if (elementText.equals("always: dynamic"))
		{
			return "3";
		}
		else if (elementText.equals("always: static, reload on logon"))
		{
			return "4";
		}
		
		return null;
	}

	/**
	 * Esegue il metodo richiesto del modulo, se il modulo ha i permessi.
	 */
	public String doMethod(String method, HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {

		// Without permission the method map is never read (it may not exist), and the result is an
		// empty string. An unknown method name throws WRONG_METHOD_ERROR.
		if (getPermission())
		{
			// richiede il metodo al modulo
			DefaultMethod methodToCall = getMethods().get(method);
			if (methodToCall != null) {
				// ritorna il metodo al server
				return methodToCall.doMethod(request, response);
			} else {
				// metodo inesistente
				throw new SerenaException(WRONG_METHOD_ERROR);
			}
		}
		return "";
	}

	/**
	 * Ritorna il contenuto del modulo.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @param metaEnvChanged
	 * @return Stringa contenente la parte HTML del contenuto del modulo.
	 * @throws RedirectException
	 */
	public String getContent(HttpServletRequest request,
			HttpServletResponse response, boolean metaEnvChanged)
			throws RedirectException {
		// runNow wins over autoload. Autoload is only checked when the module was not explicitly
		// activated.
		boolean isHomePage = ModuleLibrary.isRequestHomePage(request);

		boolean reload = false;

		if (isRunNow())
		{
			if (getPermission()) {
				// Explicit activation runs current_call as it is; unlike modes 1 and 3 it does not
				// reset to the default call.
				reload = true;
			} else {
				// modulo nascosto ma attivato dall'utente: c'e' interazione,
				// quindi si manda il messaggio di errore di permessi,
				// diverso a seconda che l'utente sia anonimo o loggato
				if (ApplicationLibrary.retrieveCurrentUser(request)
						.isAnonimous()) {
					content = HTMLErrorMessage.asModuleError(
							request,
							new PermissionException(
									"Modulo non permesso per l'utente anonimo",
									"no_permission_for_module_anonimous"), executionMode);
				} else {
					content = HTMLErrorMessage.asModuleError(
							request,
							new PermissionException(
									"Modulo non permesso per l'utente loggato",
									"no_permission_for_module_general"), executionMode);
				}
									
			}
		} else if (getAutoLoad()!=null && getPermission()) {
			// getAutoLoad is never "" or "0" here. A value outside 1-4 set through setAutoLoad
			// matches no case, so reload stays false and the old content is kept. A non-numeric
			// value throws NumberFormatException.
			switch (new Integer(getAutoLoad())) {
			case LOAD_HP_ONLY:
				// in caso in cui autoload == 1 si ricarica solo in Home Page
				if (isHomePage) 
				{
					// si carica con il metodo di default
					reload = true;
					// Resets to the default call so a call made on an earlier page is not replayed
					// on the home page.
					setCurrentCall(getDefaultCall());
				}
				else
				{
					content= "";
				}
				break;
			case LOAD_ALWAYS_STAT:
				// in caso in cui autoload == 2 la prima volta che la pagina viene
				// iniziata si carica e si memorizza, poi non si ricarica mai piu'
				if ("".equals(content) || isRunNow())
				{
					reload = true;
				}
				break;
			case LOAD_ALWAYS_DYN:
				// in caso in cui autoload == 3 si carica sempre e si usa il metodo di default
				reload = true;
				setCurrentCall(getDefaultCall());
				break;
			case LOAD_ALWAYS_STAT_RELOAD_ON_METAENV_CHANGED:
				// in caso in cui autoload == 4 la prima volta che la pagina viene
				// iniziata si carica e si memorizza, poi non si ricarica mai piu',
				// tranne quando ci viene notificato che i metamodelli son 
				// cambiati
				if (!content.equals("") && !metaEnvChanged && !isRunNow()) {
					reload = false;
				}
				else
				{
					reload = true;
				}
				break;
			}
		} else {
			// With no autoload or no permission, a module that was not activated emits only the
			// begin and end markers.
			content = "";
		}
		if (reload) {
			LogService.getInstance().debug("-->RELOADING MODULE " + getName());
			try {
				// Runs current_call, which is either the default call or the call set by the
				// activation.
				content = doMethod(getCurrentCall(), request, response);
			}
			catch(RedirectException e){
				// Must come before the SerenaException handler so that a redirect reaches the
				// caller instead of being rendered as a module error.
				throw e;
			}
			catch(SerenaException e)
			{
				// Errors become the module's content, so the page is still composed. In modes 2
				// and 4 this error text is then cached like normal content.
				content = HTMLErrorMessage.asModuleError(request, e, executionMode);
			}
			catch (Exception e) {
				LogService.getInstance().error("[DEFAULT MODULE] Problema durante il caricamento del modulo", e);
				content = HTMLErrorMessage
						.asModuleError(request, new SerenaException(e.getMessage(), "generic_error", e, null), executionMode);
			}
		} else {
			// L'oggetto module, non viene ricaricato, si usa la cache o non si
			// genera niente (in caso contrario avremmo content= "").
			LogService.getInstance().debug("-->CACHING (or hiding) MODULE " + getName());
		}

		// Also runs on cached content. If it fails the failure is only logged, and content keeps
		// its value before parsing.
		try {
			// post parsing del contenuto del modulo
				content = postParsing(request, response, content);
		} catch (SerenaException e) {
			LogService.getInstance().error("[DEFAULT MODULE] Postparsing fallito: la query e' malformata", e);
		} 
		
		

		// Istanza di una stringa alla quale vengono aggiunti due commenti,
		// uno per indicare l'inizio ed uno per indicare la termine del codice
		// che rappresenta il contenuto di questo modulo
		String commentBegin = "\n<!-- begin module:" + getName() + "-->\n";
		String commentEnd = "\n<!-- end module:" + getName() + "-->\n";
		
		
		// ritorno il contenuto racchiuso tra i commenti
		return commentBegin + content + commentEnd;
	}

	/**
	 * Indica se il modulo ha il permesso di essere eseguito.
	 */
	private boolean getPermission() {
		return permission;
	}

	/**
	 * Definisce le modifiche da fare nel template del modulo.
	 * 
	 * @param request
	 *            Richiesta HTTP del browser.
	 * @param response
	 *            Risposta HTTP al browser.
	 * @param dirtyResult
	 *            E' il contenuto html corrente, da settare a seconda dei tag da
	 *            sostituire
	 * @return Contenuto html del modulo post-modifiche.
	 * @throws SerenaException
	 */
	public String postParsing(HttpServletRequest request,
			HttpServletResponse response, String dirtyResult)
			throws SerenaException {

		// in ogni caso esegue questa sostituzione, anche se non e' necessario
		if (dirtyResult != null) {

			// Replacing is repeatable: once cached content has had @MODULE@ replaced, later calls
			// find nothing to change.
			dirtyResult = dirtyResult.replace("@MODULE@", getName()); // modulo
		}

		return dirtyResult;
	}

	/**
	 * Mapping di un metodo. Questo metodo consente di aggiungere un nuovo
	 * metodo al modulo.
	 * 
	 * @param method
	 *            Metodo da aggiungere al modulo.
	 */
	protected void addMethod(DefaultMethod method) {

		// A second method with the same name replaces the first. This needs the map built by init.
		getMethods().put(method.getName(), method);
	}

	/**
	 * Aggiunge una funzione da preparsare.
	 * 
	 * @param defaultFunction
	 */
	protected void addFunctionToPreparse(DefaultFunction defaultFunction) {

		// Registration goes to the FunctionParser singleton, so it is shared by every module.
		FunctionParser.getInstance().addFunctionToPreparse(defaultFunction);
	}

	/**
	 * Aggiunge una funzione lasciata da postparsare.
	 * 
	 * @param defaultFunction
	 */
	protected void addFunctionToPostparse(DefaultFunction defaultFunction) {

		FunctionParser.getInstance().addFunctionToPostparse(defaultFunction);
	}

	/**
	 * Logger dell'eccezione.
	 * 
	 * @param msg
	 * @param e
	 * @throws SerenaException
	 */
	protected void throwException(String msg, Exception e)
			throws SerenaException {

		// Always throws. The message is "msg: cause message" when e is given. Only the text is
		// carried over, not the cause.
		String errorMsg = msg;

		LogService.getInstance().error(msg, e);

		if (e != null) {
			e.printStackTrace();
			errorMsg += ": " + e.getMessage();
		}

		throw new SerenaException(errorMsg);
	}

	public String getMethodParameter(HttpServletRequest request,
			String methodName, String paramKey, boolean needed)
			throws IndexQueryException {

		return ModuleLibrary.getMethodParameter(request, getName(), methodName,
				paramKey, needed);
	}

	public String getMethodParameter(HttpServletRequest request,
			String methodName, String paramKey) throws IndexQueryException {

		// Same as the four-argument form with needed set to true.
		return ModuleLibrary.getMethodParameter(request, getName(), methodName,
				paramKey, true);
	}

	public String[] getMethodParameters(HttpServletRequest request,
			String methodName, String paramKey) throws IndexQueryException {

		return ModuleLibrary.getMethodParameters(request, getName(), methodName,
				paramKey);
	}

	protected Document getXmlMethodParameter(HttpServletRequest request,
			String methodName, String paramKey) throws IndexQueryException {

		return ModuleLibrary.getXmlMethodParameter(request, getName(),
				methodName, paramKey);
	}

	/**
	 * Ritorna i parametri di default.
	 * 
	 * @return Parametri di default.
	 */
	public String[] getDefaultParameters() {

		return defaultParameters;
	}

	/**
	 * Definisce i parametri di default.
	 * 
	 * @param default_parameters
	 *            Parametri di default.
	 */
	public void setDefaultParameters(String[] default_parameters) {

		this.defaultParameters = default_parameters;
	}

	/**
	 * Ritorna come e' settato il campo autoLoad del file di configurazione.
	 * 
	 * @return la modalita' di caricamento (da "1" a "4", vedi le costanti
	 *         LOAD_*), oppure null se non e' settato o vale "0".
	 */
	public String getAutoLoad() {

		// Null, "" and "0" all mean "no autoload".
		if ((autoLoad == null) || autoLoad.equals("") || autoLoad.equals("0")) {
			return null;
		}

		return autoLoad;
	}

	/**
	 * Definisce come deve essere autoLoad.
	 * 
	 * @param load
	 *            modalita' di caricamento (vedi le costanti LOAD_*).
	 */
	public void setAutoLoad(String load) {

		this.autoLoad = load;
	}

	/**
	 * Ritorna l'id del modulo, questo numero ha il seguente significato: le
	 * cifre da sinistra a destra indicano in ordine: 1-Sottoarea d'appartenenza
	 * 2-Sottomodulo d'appartenenza 3-Identificativo progressivo del modulo
	 * all'interno del sottomodulo. Se un modulo non e' compreso in nessun
	 * sottomodulo il 2-remo indice e' uguale a 0
	 * 
	 * @return Identificativo del modulo.
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Definisce l'id del modulo.
	 * 
	 * @param id
	 *            Identificativo del modulo.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Ritorna l'ultima chiamata di metodo eseguita dal modulo.
	 * 
	 * @return Ultima chiamata di metodo.
	 */
	public String getCurrentCall() {
		return current_call;
	}

	/**
	 * Definisce la chiamata di metodo corrente dal modulo.
	 * 
	 * @param call
	 *            Chiamata di metodo corrente.
	 */
	public void setCurrentCall(String call) {
		this.current_call = call;
	}

	/**
	 * Se e' true il modulo deve essere eseguito subito.
	 * 
	 * @return true se e' settato, il modulo deve essere eseguito, false se non
	 *         e' settato, il modulo non verra' eseguito.
	 */
	public boolean isRunNow() {
		return runNow;
	}

	/**
	 * Definisce la variabile runNow.
	 * 
	 * @param runNow
	 *            true se il modulo deve essere eseguito, false se il modulo non
	 *            deve essere eseguito.
	 */
	public void setRunNow(boolean runNow) {
		this.runNow = runNow;
	}

	/**
	 * Metodo da eseguire di default. Nel caso in cui autoload si deve ricaricare
	 * solo nella home page o sempre dinamicamente, deve sapere quale
	 * metodo caricare.
	 * 
	 * @return Metodo che si deve eseguire di default.
	 */
	public String getDefaultCall() {
		return defaultCall != null ? defaultCall : null;
	}

	/**
	 * Definisce il metodo da eseguire di default.
	 * 
	 * @param default_call
	 *            Metodo di default.
	 */
	public void setDefaultCall(String default_call) {
		this.defaultCall = default_call;
	}

	/**
	 * Ritorna il testo da utilizzare per la navigazione se lo user agent non
	 * supporta i tag refresh.
	 * 
	 * @return Testo da utilizzare per la navigazione.
	 */
	public String getAlternative_text() {
		return alternative_text;
	}

	/**
	 * Definisce il contenuto di alternative_text.
	 * 
	 * @param alternative_text
	 *            Contenuto da utilizzare per la navigazione.
	 */
	public void setAlternative_text(String alternative_text) {
		this.alternative_text = alternative_text;
	}

	/**
	 * Ritorna il campo description del modulo.
	 * 
	 * @return Spiegazione del modulo.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Definisce il campo description del modulo.
	 * 
	 * @param description
	 *            Spiegazione del modulo.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Ritorna il campo show del modulo.
	 * 
	 * @return Ritorna il campo show del modulo (deve essere sostituito al tag
	 *         <@MODULE_ALTERNATIVE_TEXT@>).
	 */
	public String getShow() {
		return show;
	}

	/**
	 * Definisce il campo show del modulo.
	 * 
	 * @param show
	 *            Stringa da sostituire al tag <@MODULE_ALTERNATIVE_TEXT@>.
	 */
	public void setShow(String show) {
		this.show = show;
	}

	/**
	 * Ritorna il campo name del modulo.
	 * 
	 * @return Nome del modulo.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Definisce il campo name del modulo.
	 * 
	 * @param name
	 *            Nome del modulo.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Ritorna il campo posizione del modulo.
	 * 
	 * @return Frame dove e' stato inserito il modulo.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Definisce la variabile posizione del modulo.
	 * 
	 * @param order
	 *            Frame dove e' stato inserito il modulo e quindi dove verra'
	 *            posto ad ogni esecuzione.
	 */
	public void setPosition(int order) {
		this.position = order;
	}

	/**
	 * Ritorna l'ordine di esecuzione del modulo.
	 * 
	 * @return Numero che indica in quale posizione deve essere eseguito il
	 *         modulo.
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * Definisce l'ordine di esecuzione del modulo.
	 * 
	 * @param position
	 *            Ordine di esecuzione del modulo.
	 */
	public void setOrder(int position) {
		this.order = position;
	}

	/**
	 * Ritorna menu_item che e' settato se il modulo viene eseguito senza
	 * parametri.
	 * 
	 * @return menu_item oppure 0 se il modulo ha parametri o deve essere
	 *         eseguito automaticamente.
	 */
	public int getMenu_item() {
		return menu_item;
	}

	/**
	 * Definisce menu_item.
	 * 
	 * @param menu_item
	 *            Definisce il valore di default settato nel menu. 0 indica che
	 *            il modulo va eseguito con parametri.
	 */
	public void setMenu_item(int menu_item) {
		this.menu_item = menu_item;
	}

	public String getContentType(String method) {

		try {
			// Falls back to "text/html" on any exception, such as an unknown method or no method
			// map. A method whose own content type is null still returns null.
			return getMethods().get(method).getContentType();
		} catch (Exception e) {
			return "text/html";
		}
	}

	/**
	 * Ritorna il nome di default di un modulo. Una sottoclasse di Module sa
	 * quale potrebbe essere il nome di payload associato ad un modulo. Ad esempio
	 * per Session puo' tornare "torna alla sessione".
	 * 
	 * @return Nome del nodo da utilizzare.
	 */
	public abstract String getDefaultName();

	protected Map<String, DefaultMethod> getMethods() {
		return methods;
	}

	private void setMethods(Map<String, DefaultMethod> methods) {
		this.methods = methods;
	}

	public int getExecutionMode() {
		return executionMode;
	}

	/**
	 * Definisce se il modulo ha i permessi per essere eseguito
	 * @param permission
	 */
	public void setPermission(boolean permission) {
		// Must be set before init; see init.
		this.permission = permission;
	}

}
