/*
 * Sets up and serves the main page servlet. On startup it builds the meta-environment manager from
 * the inherited persistence, registers function objects with the shared FunctionParser for its
 * preparse and postparse phases, and starts the scheduler. GET and POST both hand the request to
 * the manager's parseRequest and print the string it returns. A RedirectException becomes a 301
 * response, and the other five checked exception types listed are rendered as an error page. The
 * manager stored at init is read by every request and is set to null in destroy.
 */
package eu.lordedor.serena.application.index;

import eu.lordedor.serena.application.core.SerenaScheduler;
import eu.lordedor.serena.application.core.modules.ModuleException;
import eu.lordedor.serena.application.functions.CreateLinkedInputJsFunction;
import eu.lordedor.serena.application.functions.CutFunction;
import eu.lordedor.serena.application.functions.DatesOperationFunction;
import eu.lordedor.serena.application.functions.DisableFunction;
import eu.lordedor.serena.application.functions.FormatFunction;
import eu.lordedor.serena.application.functions.GetSystemInfoFunction;
import eu.lordedor.serena.application.functions.GetUrlParamFunction;
import eu.lordedor.serena.application.functions.GetUserInfoFunction;
import eu.lordedor.serena.application.functions.GetXpathUserInfo;
import eu.lordedor.serena.application.functions.IsUserIn;
import eu.lordedor.serena.application.functions.MD5TimeFunction;
import eu.lordedor.serena.application.functions.MenuFunction;
import eu.lordedor.serena.application.functions.MenuNavigationFunction;
import eu.lordedor.serena.application.functions.ModuleFunction;
import eu.lordedor.serena.application.functions.ReplaceFunction;
import eu.lordedor.serena.application.functions.SetValueFunction;
import eu.lordedor.serena.application.functions.SubstringFunction;
import eu.lordedor.serena.application.functions.TimePeriodFunction;
import eu.lordedor.serena.application.functions.TodayFunction;
import eu.lordedor.serena.application.functions.TrailFunction;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.metaEnvironments.MetaEnvironmentException;
import eu.lordedor.serena.application.metaEnvironments.MetaEnvironmentManager;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.FunctionParser;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet per esecuzione moduli NEW
 * 
 */
public class Index extends SerenaServlet {

	private static final long serialVersionUID = -1602842845225912470L;

	private MetaEnvironmentManager metaEnvironmentManager;

	/**
	 * 
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		// The superclass is initialised before getPersistence() is read to build the manager, so
		// the manager is created from the persistence that init set up.
		super.init();
		setMetaEnvironmentManager(MetaEnvironmentManager.init(getPersistence()));
		// Functions are registered before the scheduler starts, so anything the scheduler runs
		// already sees the full FunctionParser setup.
		initFunctions();
		SerenaScheduler.init();
	}

	/**
	 * Inizializza le funzioni 
	 * 
	 */
	public void initFunctions() {

		// preparsing
		FunctionParser.getInstance().addFunctionToPreparse(
				new GetUserInfoFunction());
		FunctionParser.getInstance().addFunctionToPreparse(
				new GetXpathUserInfo());
		// IsUserIn, GetUserInfoFunction, GetXpathUserInfo and TodayFunction are each registered
		// for both phases, and each registration uses a separate new instance.
		FunctionParser.getInstance().addFunctionToPreparse(new IsUserIn());

		FunctionParser.getInstance().addFunctionToPostparse(new IsUserIn());

		FunctionParser.getInstance().addFunctionToPreparse(
				new GetSystemInfoFunction());
		FunctionParser.getInstance().addFunctionToPreparse(
				new TodayFunction());

		// postparsing
		FunctionParser.getInstance().addFunctionToPostparse(
				new GetUrlParamFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new GetUserInfoFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new GetXpathUserInfo());

		FunctionParser.getInstance().addFunctionToPostparse(
				new ModuleFunction());
		FunctionParser.getInstance().addFunctionToPostparse(new TrailFunction());
		FunctionParser.getInstance().addFunctionToPostparse(new MenuFunction());
		FunctionParser.getInstance().addFunctionToPostparse(new MenuNavigationFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new SetValueFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new SubstringFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new MD5TimeFunction());
		FunctionParser.getInstance().addFunctionToPostparse(new CutFunction());
		FunctionParser.getInstance().addFunctionToPostparse(new TodayFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new TimePeriodFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new FormatFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new DatesOperationFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new DisableFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new ReplaceFunction());
		FunctionParser.getInstance().addFunctionToPostparse(
				new CreateLinkedInputJsFunction());

	}

	public void destroy() {
		super.destroy();
		// The superclass is shut down first, then the manager reference is dropped.
		setMetaEnvironmentManager(null);
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// The superclass handling runs before any output is written for this request.
		super.doGet(request, response);

		// Starting from an empty string means that after any caught exception the final print adds
		// nothing to the redirect or error page already produced.
		String result = "";
		// The response returned by initResponse replaces the parameter and is used for all later
		// writes.
		response = initResponse(response);
		ServletOutputStream out = response.getOutputStream();

		try {
			
			result = getMetaEnvironmentManager().parseRequest(request, response);

		} catch (RedirectException e) {

			// The exception message is the redirect target, and the body is still printed
			// afterwards as an empty string.
			response.setStatus(301);
			response.setHeader("Location", e.getMessage());

		} catch (IndexQueryException e) {
			
			// Each of the five handlers writes an error page straight to the output stream. Other
			// exceptions, such as unchecked ones, are not caught here and leave doGet.
			showStdError(e.getMessage(), request, out);

		} catch (ModuleException e) {

			showStdError(e.getMessage(), request, out);

		} catch (TemplateException e) {

			showStdError(e.getMessage(), request, out);

		} catch (PermissionException e) {

			showStdError(e.getMessage(), request, out);

		} catch (MetaEnvironmentException e) {

			showStdError(e.getMessage(), request, out);

		} 

		out = response.getOutputStream();
		// Converting to ISO-8859-1 bytes and back keeps Latin-1 text unchanged, but replaces any
		// character outside it with '?'. For example, "€10" becomes "?10".
		result = new String(result.getBytes("ISO-8859-1"), "ISO-8859-1");
		try {

			out.print(result);

		} catch (Exception e) {

			// A failure while printing is only logged, so the client may receive a partial body
			// with no error status.
			LogService.getInstance().error("Errore non catturato", e);

		}

	}

	/**
	 * Utilizza doGet
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// si utilizza il metodo doGet anche per il metodo post della http
		doGet(request, response);

	}

	/**
	 * @param message
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	private void showStdError(String message, HttpServletRequest request, ServletOutputStream out) throws IOException {

		// Tags are stripped from the message before it is inserted into HTML.
		message = ApplicationLibrary.stripTags(message);

		// cerca il template che visualizza l'errore
		String errorTplContent = "";

		try {

			// The error page comes from the "error" template of "metaAmbiente". If that lookup
			// fails, a bare h2 holding the message is used instead.
			errorTplContent = TemplateFactory.getTemplate("metaAmbiente",
					"error").getContenuto();

		} catch (TemplateException e) {

			errorTplContent = "<h2>" + message + "</h2>";

		}

		// The placeholder tokens are replaced in both the template and the fallback, and the
		// fallback contains none of them.
		errorTplContent = errorTplContent.replace("@ERROR_MESSAGE@", message);
		errorTplContent = errorTplContent.replace("@METAENVIRONMENT@",
				"standard");
		// @CONTEXT@ becomes the application's context path, so links in the template resolve under
		// the deployed path.
		errorTplContent = errorTplContent.replace("@CONTEXT@", request.getContextPath());
		
		out.print(errorTplContent);

	}

	/**
	 * @return metaEnvironmentManager
	 */
	private MetaEnvironmentManager getMetaEnvironmentManager() {
		return metaEnvironmentManager;
	}

	/**
	 * @param metaEnvironmentManager
	 */
	private void setMetaEnvironmentManager(
			MetaEnvironmentManager metaEnvironmentManager) {
		this.metaEnvironmentManager = metaEnvironmentManager;
	}

}
