package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.OldQueryUtilities;
import eu.lordedor.serena.application.modules.object.components.ObjectDetailComponentCreator;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * <p>
 * Title: DetailMethod
 * </p>
 * 
 * <p>
 * Description: Creazione della pagina di visualizzazione dettaglio.
 * </p>
 */
public class DetailMethod extends ObjectMethod {

  private static final long serialVersionUID = -8747750661374131236L;

  public static final String METHOD_NAME = "detail";
  private static final String CLASS = "@CLASS@";
  private static final String PARAMS = "@PARAMS@";

  /**
   * <p>
   * Crea un nuovo metodo a partire dal modulo padre e da un vettore di parametri
   * </p>
   * 
   * @param parentModule modulo padre
   * @param defaultParameters array parametri
   */
  public DetailMethod(ObjectModule parentModule, String[] defaultParameters) {
    super(parentModule, defaultParameters);
  }

  /**
   * <p>
   * Coinstruisce il valore del placeholder HREF_DETAIL_EDIT e lo aggiunge al template
   * </p>
   * 
   * @param request corrente
   * @param template attivo
   * @param composer attivo
   * @param data istanza
   * @throws PageComposerException
   */
  protected void processLink2Detail_Edit(HttpServletRequest request, ActiveTemplate template, PageComposer composer,
          Element data) throws PageComposerException {
    // The href is assembled as base URL, the edit link for the current "q" parameter, then
    // "&amp;p=@CLASS@/@PARAMS@". The ampersand is escaped because the value goes into markup. For
    // class Person and ID 42, the tail becomes "p=Person/_a_ID/_v_42".
    String href = new StringBuilder(
            String.valueOf(ConstantsBaseLibrary.getBaseURL())).append(BASE_DETAIL_EDIT_LINK(request.getParameter("q")))
            .append("&amp;").append("p=@CLASS@/@PARAMS@").toString();
    href = href.replace(CLASS, currentClass);
    String paramsStr = "_a_ID/";
    // This needs an element named after the current class with an ID child, otherwise it throws a
    // NullPointerException. doMethod reaches here only when the query result is 1.
    String attrVal = data.element(currentClass).element("ID").getText();
    paramsStr = new StringBuilder(String.valueOf(paramsStr)).append("_v_").append(attrVal).toString();
    href = href.replace(PARAMS, paramsStr);
    template.replaceTag("HREF_DETAIL_EDIT", href);
  }

  /**
   * <p>
   * Costruisce il reference per la modifica complessa
   * </p>
   * 
   * @param request
   * @param template attivo
   * @param composer attivo
   * @param data istanza
   * @throws PageComposerException
   */

  protected void processLink2ComplexDetailEdit(HttpServletRequest request, ActiveTemplate template,
          PageComposer composer, Element data) throws PageComposerException {
    template.replaceTag("HREF_COMPLEX_DETAIL_EDIT", createComplexDetailEditLink(request, data));
  }

  /**
   * <p>
   * Costruisce il reference per il dettaglio complesso
   * </p>
   * 
   * @param request
   * @param template attivo
   * @param composer attivo
   * @param data istanza
   * @throws PageComposerException
   */

  protected void processLink2ComplexDetail(HttpServletRequest request, ActiveTemplate template, PageComposer composer,
          Element data) throws PageComposerException {
    template.replaceTag("HREF_COMPLEX_DETAIL", createComplexDetailLink(request, data));
  }

  /**
   * The creator receives the current class, so the detail components are built for that class.
   */
  protected ComponentCreator createComponentCreator() {
    return new ObjectDetailComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(),
            getName(), getCurrentClass());
  }

  /**
   * Costruisce i reference; il blocco EDIT viene pubblicato solo se l'utente che da la richiesta ha accesso in
   * scrittura all'istanza
   * 
   * @throws PermissionException
   */

  protected void processLinks(HttpServletRequest request, Element data, ActiveTemplate template, PageComposer composer)
          throws PageComposerException, PermissionException {

    User currentUser = ApplicationLibrary.retrieveCurrentUser(request);

    // The map and graph links become empty strings when the instance element or its ID cannot be
    // read.
    String hrefMap = getHRefMap(data, getCurrentClass());
    template.replaceTag("HREF_MAP", hrefMap);
    String hrefGraph = getHRefGraph(data, getCurrentClass());
    template.replaceTag("HREF_GRAPH", hrefGraph);

    processLink2Edit(request, template, composer, data);

    processLink2ComplexDetailEdit(request, template, composer, data);
    processLink2ComplexDetail(request, template, composer, data);

    // EDIT is published only when the current user has write access to this instance. The links
    // themselves are filled in regardless.
    if (new PermissionsHandler(currentUser).instanceWriteAccessCheck(data, currentClass))
      template.publishBlock("EDIT");
  }

  /**
   * <p>
   * Processa il link alla modifica di una istanza.
   * </p>
   * 
   * @param request corrente
   * @param template attivo
   * @param composer attivo
   * @param data istanza
   * @return il nome del modulo di edit
   * @throws PageComposerException
   */
  protected String processLink2Edit(HttpServletRequest request, ActiveTemplate template, PageComposer composer,
          Element data) throws PageComposerException {

    // An edit method of the form "module/method" is split at the first slash.
    // "people/complex_detail_edit" gives module "people" and method "complex_detail_edit". Without
    // a slash, the parent module is used.
    String editMethod = retrieveEditMethod();
    String moduleName = null;
    // TODO rimuovere la stringa "complex_detail" con l'implementazione di una migliore gestione del link 'edit' sui metadati
    int slashIndex = editMethod.indexOf("/");
    if (slashIndex < 0) {
      // Edit default
      moduleName = getParentModule().getName();
    } else {
      moduleName = editMethod.substring(0, slashIndex);
      editMethod = editMethod.substring(slashIndex + 1);
    }

    // This is a substring match, so any method name containing "complex_detail" takes this branch.
    // HREF_COMPLEX_COPY is replaced only here.
    if (editMethod.contains("complex_detail")) {
      // Complex Detail come edit
      template.replaceTag("HREF_DETAIL_EDIT", createComplexDetailEditLink(request, data, moduleName));
      template.replaceTag("HREF_COMPLEX_COPY", createComplexCopyLink(request, data, moduleName));
    } else {
      // Detail edit di default
      processLink2Detail_Edit(request, template, composer, data);
    }
    // The returned module is the one the edit links point to.
    return moduleName;
  }

  /**
   * <p>
   * Logga un accesso in recupero dati
   * </p>
   * 
   * @param request corrente
   * @param data restituiti
   */
  protected void accessLog(HttpServletRequest request, Element data) {
    // A failure to log the access is only warned about, so the detail page still renders.
    try {
      ApplicationLibrary.accessLog(request, getCurrentClass(), data.element(getCurrentClass()).elementText("ID"),
              "get");
    } catch (Exception e) {
      LogService.getInstance().warn(
              new StringBuilder("[DetailMethod]-> richiesta log accessi per classe ").append(getCurrentClass())
                      .append(" non riuscita: ").append(e.toString()).toString());
    }
  }

  /**
   * <p>
   * Implementazione del metodo
   * </p>
   * 
   * @param request corrente
   * @param response tornata
   * @return il testo da scrivere
   */
  @Override
  public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {

    String result = "";
    try {
      // messages[0] carries the error text that is thrown when the result is 0.
      String[] messages = new String[] { "", "" };
      // Rienganizzo parametri default interni
      Document queryData = null;
      ActiveTemplate template = null;
      Element data = null;

      if (amIsupposedToUseDefaultParameters(request)) {
        queryData = buildQueryFromDefaultModuleParameters(request);
        template = createActiveTemplate(request, currentClass);
      } else {
        Element condition = OldQueryUtilities.buildConditionFromOldQueryString(request, getParentModule(), this);
        template = createActiveTemplate(request, currentClass);
        queryData = QueryFactory.createQueryGet(template, condition);
      }

      ComponentCreator cCreator = createComponentCreator();
      PageComposer composer = createPageComposer(request, cCreator);

      // Esito della query: 0 errore, -1 vuoto, 1 ok
      int res;

      // A query without conditions is never run. It is treated as an error, and data stays null.
      if (!queryHasConditions(queryData)) {
        res = 0;
        messages[0] = "Impossibile eseguire query di dettaglio senza specificare parametri";
      } else {
        Document resultData = ApplicationLibrary.getData(queryData, request);
        data = ApplicationLibrary.prepareDataForPresentation(resultData);
        res = ConstantsXSerena.getXserenaRequestResult(data, messages, currentClass);
      }

      // Result codes are 0 for error, -1 for empty and 1 for found. Only 0 aborts the method.
      if (res == 0)
        throw new SerenaException(messages[0], "generic_sql_error");

      // An empty result publishes RESULT_EMPTY and skips both the links and the access log.
      if (res == -1)
        template.publishBlock("RESULT_EMPTY");
      else if (res == 1) {
        processLinks(request, data, template, composer);
        accessLog(request, data);
      }
      setInterfaceRoot(getInterfaceBean(getCurrentClass(), request));

      // Controllo se esiste il metodo give asssociato al modulo ref
      try {
        // getTemplate throws TemplateException when no "give" template exists for this class. In
        // that case RELATION_BUTTON stays unpublished.
        TemplateFactory.getTemplate(
                new StringBuilder(String.valueOf(getParentModule().getDefaultName())).append("/give").toString(),
                new StringBuilder(String.valueOf(getParentModule().getName())).append("/give").toString(),
                currentClass);
        template.publishBlock("RELATION_BUTTON");
      } catch (TemplateException e) {
        // Non faccio nulla
      }

      // NB Questi devono rimanere nell'ordine sotto.
      template.publish();

      // The template must be published before composing, so the composer sees the published
      // blocks.
      result = composer.applyTemplate(template, data, request);
      template.setContenuto(result);
      // Links are processed a second time on the composed content, so placeholders present in the
      // composer output are replaced too.
      if (res == 1)
        processLinks(request, data, template, composer);

      // These tags are replaced after composing, so they apply to the final content.
      template.replaceTag("MODULE", getParentModule().getName());
      template.replaceTag("TITLE", getTemplateTitle(getInterfaceRoot()));
      template.replaceTag("CLASS", getCurrentClass());
      template.publish();

      result = template.getContenuto();
    } catch (DocumentException e) {
      throw new SerenaException("[DETAIL_METHOD] DocumentException", e);
    } catch (TemplateException e) {
      throw new SerenaException("[DETAIL_METHOD] Problemi con i template", e);
    } catch (PageComposerException e) {
      // By default the handler throws. An override can return alternative page content, which is
      // then returned as the result.
      result = handlePageComposerException(e, request, response);
    } catch (PermissionException e) {
      // PermissionException and SerenaException propagate unwrapped. Every other exception is
      // wrapped in a SerenaException.
      throw e;
    } catch (DataManagerException e) {
      throw new SerenaException("[DETAIL_METHOD] Problemi con il DataManager", e);
    } catch (SerenaException e) {
      throw e;
    } catch (Exception e) {
      throw new SerenaException("[DETAIL_METHOD] Eccezione non gestita", e);
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * eu.lordedor.serena.application.modules.object.ObjectMethod#getInterfaceBean(java.lang.String,
   * javax.servlet.http.HttpServletRequest)
   */
  protected Element getInterfaceBean(String instanceName, HttpServletRequest request) throws DocumentException,
          IndexQueryException {
    // The bean comes from the shared cache by instance name. The request is not used.
    return BeanCache.getInstance().getInterfaceBean(instanceName);
  }

  /*
   * Default behaviour: exception
   */
  protected String handlePageComposerException(PageComposerException e, HttpServletRequest request,
          HttpServletResponse response) throws SerenaException {
    // This is a hook. The default turns any composer error into a SerenaException.
    throw new SerenaException("[DETAIL_METHOD] Errore nel Page Composer", e);
  }

  protected PageComposer createPageComposer(HttpServletRequest request, ComponentCreator cCreator)
          throws SerenaException {
    // This is a hook. The default ignores the request.
    return new PageComposer(cCreator);
  }

  protected ActiveTemplate createActiveTemplate(HttpServletRequest request, String currentClass)
          throws TemplateException, DocumentException, SerenaException {
    // The template is resolved from the default and module contexts, for the template name chosen
    // for the current class.
    return new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(), retrieveTemplateContext(),
            ObjectUtils.getTemplateToUse(request, getCurrentClass())));
  }

  @Override
  protected String getName() {
    return METHOD_NAME;
  }

  /**
   * Generazione reference mappa
   */
  private String getHRefMap(Element data, String currentClass) {

    try {
      Element dato = data.element(currentClass);
      String cls = dato.getName();
      String id = dato.elementText("ID");

      // For class Person and ID 42 this gives "?q=map/map/CLS=Person/ID=42/SELECT=42". Any
      // exception yields "".
      return new StringBuilder("?q=map/map/CLS=").append(cls).append("/ID=").append(id).append("/SELECT=").append(id)
              .toString();
    } catch (Exception e) {

      return "";
    }

  }

  /**
   * Generazione reference grafo
   */
  private String getHRefGraph(Element data, String currentClass) {

    try {
      Element dato = data.element(currentClass);
      String cls = dato.getName();
      String id = dato.elementText("ID");

      // For class Person and ID 42 this gives "Attachment?q=svgimage/svg/CLS=Person/ID=42". Any
      // exception yields "".
      return new StringBuilder("Attachment?q=svgimage/svg/CLS=").append(cls).append("/ID=").append(id).toString();
    } catch (Exception e) {

      return "";
    }

  }
}
