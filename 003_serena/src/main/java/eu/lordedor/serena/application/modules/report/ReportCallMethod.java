/*
 * Decides whether a page should get report buttons and, if so, renders them. doMethod reads the
 * page method from the "q" request parameter. It takes the entity class, and for detail pages an
 * id, from the "p" path. It then renders a template kept under this module's "call" folder for
 * that method, with the class as the file name, and fills its @PARAMS@ placeholder with CLS and
 * optional ID query parameters. An unmatched method, a missing template or a rendering error all
 * yield an empty string.
 */
package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.metaEnvironments.ModuleLoadingLibrary;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

/**
* Metodo usato per conoscere il tipo di entità (classe, metodo di presentazione, id...)
* in modo da capire se mostrare bottoni per i report.
*/
public class ReportCallMethod extends DefaultMethod {
 
 private static final long serialVersionUID = 1L;
 private ComponentCreator cCreator = new ReportComponentCreator(this.getParentModule().getName(), "");
 /**
  * Field initializers run in declaration order, so cCreator must stay declared before pc, whose
  * initializer reads it.
  */
 private PageComposer pc = new PageComposer(this.cCreator);
 private static final String CLS_PARAM = "CLS=@CLS@";
 private static final String ID_PARAM = "ID=@ID@";
 private static final String REPORT_PARAMS = "@PARAMS@";
 
 public ReportCallMethod(DefaultModule parentModule, String[] defaultParameters) {
 super(parentModule, defaultParameters);
 }
 
 /**
 * Esegue il metodo. <br/>
 */
 @Override
 public String doMethod(HttpServletRequest request, HttpServletResponse response)
 throws SerenaException {
 try {
 String qparam = "";
 String methodName = "";
 String classe = "";
 String id = "";
 
 try {
 qparam = ModuleLibrary.getParam(request, "q");
 methodName = ModuleLoadingLibrary.retrieveMethodName(qparam);
 
 // Only detail, detail_edit, list and filter pages take a class from the first segment of "p"; any
 // other method returns "" and gets no buttons.
 if (methodName.equals("detail")) {
 String pparam = ModuleLibrary.getParam(request, "p");
 String[] parts = pparam.split("/");
 
 classe = parts[0];
 int i = 0;
 for (String part : parts) {
 if (part.equals("_a_ID")) {
 // Example: p "Person/_a_ID/x_y_42" gives classe "Person". The segment after the "_a_ID" marker is
 // "x_y_42", and its third underscore-separated piece gives id "42".
 id = parts[i + 1].split("_")[2];
 }
 i++;
 }
 
 } else if (methodName.equals("detail_edit")) {
 classe = ModuleLibrary.getParam(request, "p").split("/")[0];
 } else if (methodName.equals("list")) {
 classe = ModuleLibrary.getParam(request, "p").split("/")[0];
 } else if (methodName.equals("filter")) {
 classe = ModuleLibrary.getParam(request, "p").split("/")[0];
 } else {
 // non mi interessa generare bottoni di report!!
 // stats // list di js // menu
 return "";
 }
 
 } catch (IndexQueryException e1) {
 // siamo qui in caso di menu
 return "";
 }
 
 DefaultTemplate t = null;
 try {
 // The template is looked up by method name under both a default-module path and a module path for
 // "call". A missing template only logs a warning and leaves t null, so the method returns "".
 t = TemplateFactory.getTemplate(this.getParentModule()
 .getDefaultName()
 + "/" + this .getName() + "/" + methodName,
 this .getParentModule().getName() + "/"
 + this .getName() + "/" + methodName,
 classe);
 } catch (TemplateException e) {
 LogService.getInstance().warn(
 "[ReportModule] Report assente per " + methodName + "/"
 + classe);
 }
 // No entity data is fetched here; the template is applied to the service element of a newly
 // created "get" XSerena document.
 Document data = XSerenaLibrary.createXSerenaDocument("get");
 if (t != null) {
 String ret = this.pc.applyTemplate(t, XSerenaLibrary
 .selectServiceElement(data), request);
 // With classe "Person" and id "42", @PARAMS@ becomes "CLS=Person/ID=42"; without an id it is only
 // "CLS=Person". Both values are HTML-escaped before they are inserted.
 String params = CLS_PARAM.replace("@CLS@", ComponentLibrary.escapeHtml(classe));
 if (!id.equals("")){
 params += "/"+ID_PARAM.replace("@ID@", ComponentLibrary.escapeHtml(id));
 }
 ret = ret.replace(REPORT_PARAMS, params);
 return ret;
 } 
 return "";
 
 } catch (PageComposerException e) {
 // Rendering failures are printed rather than rethrown, and the method falls through to return "".
 e.printStackTrace();
 } catch (ComponentCreatorException e) {
 e.printStackTrace();
 }
 return "";
 }
 
 @Override
 protected String getName() {
 return "call";
 }
 
}
