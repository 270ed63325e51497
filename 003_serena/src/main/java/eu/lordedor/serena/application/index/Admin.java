/*
 * Admin servlet that runs maintenance operations chosen by the first '/'-separated segment of the
 * q parameter. doGet first requires the session user to pass userCheck. It then dispatches on that
 * segment to cache resets, search engine reset or reindex, persistence stop, a CPU benchmark, or a
 * local XML query runner, and falls back to a page listing the links. Every response is HTML
 * printed straight to the servlet output stream through the success, fail and quiet helpers. The
 * benchmark threads share globalRes and guard every access to it with a lock on Admin.class.
 */
package eu.lordedor.serena.application.index;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.ModuleParameterConfiguration;
import eu.lordedor.serena.application.modules.ajax.TooltipMethod;
import eu.lordedor.serena.application.modules.alias.AliasCache;
import eu.lordedor.serena.application.modules.object.ObjectIndexer;
import eu.lordedor.serena.application.modules.searchEngine.SearchEngineHome;
import eu.lordedor.serena.application.modules.searchEngine.engine.SearchEngineException;
import eu.lordedor.serena.auth.ColleaguesCache;
import eu.lordedor.serena.auth.Group;
import eu.lordedor.serena.auth.PermissionsCache;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;
import eu.lordedor.serena.persistence.Starter;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Servlet di amministrazione, riservata agli utenti di un gruppo con permessi di default "333".
 * Permette, tramite il parametro q, di resettare le varie cache (autorizzazioni, template, bean,
 * tooltip, alias, decodifiche, parametri di configurazione), il motore di ricerca e la persistenza,
 * di reindicizzare le classi del motore di ricerca e di eseguire un benchmark della CPU.
 * Se il metodo non e' riconosciuto viene mostrato l'elenco dei metodi disponibili.
 */
public class Admin extends SerenaServlet {

	private static final long serialVersionUID = -142078920225019481L;

	private static final String METHOD_RESET_SE = "reset_search_engine";
	private static final String METHOD_REINDEX_SE = "reindex_search_engine";
	private static final String METHOD_RESET_AUTH_CACHE = "reset_auth_cache";
	private static final String METHOD_RESET_TEMPLATE_CACHE = "reset_template_cache";
	private static final String METHOD_RESET_BEAN_CACHE = "reset_bean_cache";
	private static final String METHOD_RESET_TOOLTIP_CACHE = "reset_tooltip_cache";
	private static final String METHOD_RESET_PERSISTENCE = "reset_persistence";
	private static final String METHOD_RESET_ALIAS_CACHE = "reset_alias_cache";
	private static final String METHOD_RESET_DECODE_CACHE = "reset_decode_cache";
	private static final String METHOD_RESET_CONFIG_PARAM_CACHE = "reset_config_param_cache";
	private static final String BENCHMARK = "benchmark";
	private static final String DEFAULT_REPLY = "<html><head><title>Admin Servlet</title></head><body><h1>SERE-NA - Admin Servlet</h1>" + "Metodo non specificato (\"@QPARAM@\"). <br />" + "Metodi disponibili:<br />" + "<ul style='line-height: 180%;'>"
			+ "<li><a href='Admin?q=" + METHOD_RESET_SE + "' >Admin?q=" + METHOD_RESET_SE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_REINDEX_SE + "' >Admin?q=" + METHOD_REINDEX_SE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_AUTH_CACHE
			+ "' >Admin?q=" + METHOD_RESET_AUTH_CACHE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_BEAN_CACHE + "' >Admin?q=" + METHOD_RESET_BEAN_CACHE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_TEMPLATE_CACHE
			+ "' >Admin?q=" + METHOD_RESET_TEMPLATE_CACHE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_PERSISTENCE + "' >Admin?q=" + METHOD_RESET_PERSISTENCE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_TOOLTIP_CACHE
			+ "' >Admin?q=" + METHOD_RESET_TOOLTIP_CACHE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_ALIAS_CACHE + "' >Admin?q=" + METHOD_RESET_ALIAS_CACHE + "</a></li>" + "<li><a href='Admin?q=" + METHOD_RESET_DECODE_CACHE
			+ "' >Admin?q=" + METHOD_RESET_DECODE_CACHE + "</a></li>"
			+ "<li><a href='Admin?q=" + METHOD_RESET_CONFIG_PARAM_CACHE + "' >Admin?q=" + METHOD_RESET_CONFIG_PARAM_CACHE + "</a></li>"		
			+ "</ul>" + "</body></html>";

	/**
	 * Per-servlet accumulator for benchmark output, appended to by every worker thread and by
	 * benchmark itself.
	 */
	private String globalRes = "";

	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		// The stream is obtained before initResponse and before the permission check, so a
		// rejected user still gets the failure HTML on it.
		ServletOutputStream out = response.getOutputStream();
		initResponse(response);

		if (!userCheck(request)) {
			this.fail(out, "Permessi non sufficienti per eseguire la richiesta");
			return;
		}

		// For example, q=benchmark/4 splits into ["benchmark","4"] and q=reset_auth_cache/x into
		// ["reset_auth_cache","x"]; only the first segment selects the operation, and extra
		// segments are read only by the benchmark branch.
		String qString = request.getParameter("q");

		String qParam = null;
		String[] qParams = null;

		if (qString != null) {
			qParams = qString.split("/");
			if (qParams.length >= 0) {
				qParam = qParams[0];
			}
		}

		// A missing q ends up as the empty string, so it reaches the final else and shows the
		// default page with an empty method name.
		if (qParam == null) {
			qParam = "";
		}

		if (qParam.equals(METHOD_RESET_AUTH_CACHE)) {
			/** Tento di resettare la cache delle autorizzazioni */
			PermissionsCache.reset();
			// Colleague data is reset together with permissions, so the two authorization caches
			// are rebuilt at the same time.
			ColleaguesCache.reset();
			this.success(out, METHOD_RESET_AUTH_CACHE);
		} else if (qParam.equals(METHOD_RESET_TEMPLATE_CACHE)) {
			/** Tento di resettare la cache dei template */
			TemplateFactory.reset();
			this.success(out, METHOD_RESET_TEMPLATE_CACHE);
		} else if (qParam.equals(METHOD_RESET_TOOLTIP_CACHE)) {
			/** Tento di resettare la cache dei tooltip */
			TooltipMethod.reset();
			this.success(out, METHOD_RESET_TOOLTIP_CACHE);
		} else if (qParam.equals(METHOD_RESET_BEAN_CACHE)) {
			BeanCache.reset();
			this.success(out, METHOD_RESET_BEAN_CACHE);
		} else if (qParam.equals(METHOD_RESET_ALIAS_CACHE)) {
			AliasCache.getInstance().reset();
			this.success(out, METHOD_RESET_ALIAS_CACHE);
		} else if (qParam.equals(METHOD_RESET_DECODE_CACHE)) {
			DecodingSystem.Reset();
			this.success(out, METHOD_RESET_DECODE_CACHE);
		} else if (qParam.equals(METHOD_RESET_CONFIG_PARAM_CACHE)) {
			ModuleParameterConfiguration.Reset();
			this.success(out, METHOD_RESET_CONFIG_PARAM_CACHE);
		} else if (qParam.equals(METHOD_RESET_SE)) {
			// SearchEngineHome.reset reports failure either by returning false or by throwing;
			// both paths print the failure page, the latter with the exception text.
			try {
				SearchEngineHome home = new SearchEngineHome();
				if (home.reset()) {
					this.success(out, METHOD_RESET_SE);
				} else {
					this.fail(out, METHOD_RESET_SE);
				}
			} catch (final SearchEngineException see) {
				fail(out, see.toString());
			}
		} else if (qParam.equals(METHOD_REINDEX_SE)) {

			// Vediamo quali sono le classi da reindicizzare
			String classesToIndex = "";
			// A missing configuration parameter aborts the whole reindex before any class is
			// touched.
			try {
				classesToIndex = ApplicationConfiguration.GetInstance().getParametro("SEARCHENGINE_INDEXABLE_CLASSES");
			} catch (final SerenaException se) {
				final String theError = "[Servlet Admin]: non trovo parametro SEARCHENGINE_INDEXABLE_CLASSES";
				LogService.getInstance().error(theError, se);
				fail(out, theError);
				return;
			}

			// The parameter is a comma-separated list of class names, indexed one by one. An error
			// in one class prints a failure entry and the loop goes on to the next, so one
			// response can hold several success and failure blocks.
			final String[] theClasses = classesToIndex.split(",");

			for (final String aClass : theClasses) {
				try {
					// Each class name is resolved to its interface bean element, which drives the
					// indexer's view of that class.
					final Element interfaceRoot = BeanCache.getInstance().getInterfaceBean(aClass);

					final ObjectIndexer idx = new ObjectIndexer(interfaceRoot);
					if (idx.reindex_all_instances(request)) {
						this.success(out, aClass);
					} else {
						this.fail(out, aClass);
					}
				} catch (final Exception th) {
					this.fail(out, th.toString());
				}
			}

		} else if (qParam.equals(BENCHMARK)) {
			// The thread count is the second path segment, as in benchmark/4; without it the
			// branch stops before any thread is created.
			if (qParams.length < 2) {
				this.fail(out, "Numero di thread non specificato (" + BENCHMARK + "/n)");
				return;
			}
			// This branch returns straight after benchmark, so the explicit out.flush at the end
			// of doGet is not reached on this path.
			this.benchmark(out, qParams[1]);
			return;
		} else if (qParam.equals(METHOD_RESET_PERSISTENCE)) {
			// Stopping the persistence Starter is reported as a success without any result check.
			Starter.stop();
			this.success(out, METHOD_RESET_PERSISTENCE);
		} else if (qParam.equals("test")) {
			String q = request.getParameter("query");
			// Il controllo sull'ip e' facilmente aggirabile
			if (!request.getRemoteAddr().equals("127.0.0.1")) {
				fail(out, "only local queries are allowed...");
				return;
			}
			// When no query parameter is sent, the branch only answers with the input form, which
			// posts back to ?q=test with the fields bk, classe and query.
			if (q == null) {
				String html = "<form method='post' action='?q=test'>";
				html += "<h5>backawhat?</h5>";
				html += "<input name='bk' type='text' />";
				html += "<h5>classe:</h5>";
				html += "<input name='classe' type='text' />";
				html += "<h5>query:</h5>";
				html += "<textarea name='query' rows='20' cols='50'></textarea>";
				html += "<br/>";
				html += "<input name='vai' type='submit' value='esegui'>";
				html += "</form>";
				this.quiet(out, html);
				return;
			}

			String bk = request.getParameter("bk");
			// Query execution needs the bk field to equal this exact constant; any other value,
			// including a missing one, ends the request here.
			if (!"ADMIN_TEST_KEY_PLACEHOLDER".equals(bk)) {
				this.fail(out, "ah ah ah...");
				return;
			}

			Document res = null;
			try {
				// The query text must be well-formed XML. A parse error or a getData error lands
				// in the catch, which prints the exception text because res is still null.
				Document xml = DocumentHelper.parseText(q);
				res = ApplicationLibrary.getData(xml, request);
				this.success(out, "Risultato: <br /><xmp>" + res.asXML() + "</xmp>");
			} catch (Exception th) {
				this.fail(out, "Problemi nell'eseguire la set. La risposta e' stata: " + (res != null ? res.asXML() : th.toString()));
			}

		} else {
			// The requested name is escaped before being placed in the page, so markup typed into
			// q is shown as text.
			out.print(DEFAULT_REPLY.replace("@QPARAM@", escapeHtml(qParam)));
		}

		out.flush();
	}

	// Rende il testo sicuro da inserire nella pagina HTML
	private static String escapeHtml(String text) {
		// Ampersand is replaced first; doing it later would turn the entities produced by the
		// other replacements into &amp;lt; and the like.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * The message is written into the paragraph without escaping, and an empty message leaves out
	 * the paragraph.
	 */
	private void success(ServletOutputStream out, String message) throws IOException {
		out.print("<h2>Operazione avvenuta correttamente</h2>");
		if (!message.equals("")) {
			out.print("<p>" + message + "</p>");
		}
		out.print("<a href=\"javascript:history.back();\">indietro</a>");
	}

	private void quiet(ServletOutputStream out, String message) throws IOException {
		out.print("<html><body>" + message + "</body></html>");
	}

	private void fail(ServletOutputStream out, String message) throws IOException {
		out.print("<h2>Operazione fallita</h2>");
		if (!message.equals("")) {
			out.print("<p>" + message + "</p>");
		}
		out.print("<a href=\"javascript:history.back();\">indietro</a>");
	}

	@SuppressWarnings("unused")
	private class ThreadTest implements Runnable {

		/**
		 * Numeric label used only in this thread's lines of globalRes.
		 */
		private int thID;

		public ThreadTest(ServletOutputStream anOs, int id) {
			this.thID = id;
		}

		@Override
		public void run() {
			try {
				synchronized (Admin.class) {
					globalRes += "Thread " + thID + " started..<br />";
				}
				// Each worker times its own loop of 100000 × 10000 = one billion increments.
				long start = System.currentTimeMillis();

				long fake = 0;
				for (long i = 0; i < 100000; i++) {
					for (long j = 0; j < 10000; j++) {
						fake++;
					}
				}
				long end = System.currentTimeMillis();
				synchronized (Admin.class) {
					globalRes += "Thread " + thID + ": execution time was " + (end - start) + " ms<br />";
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The method is synchronized on the servlet instance, so two benchmark requests to the same
	 * servlet run one after the other and never reset globalRes while the other is running.
	 */
	private synchronized void benchmark(ServletOutputStream out, String threadNumber) throws IOException {
		long start = System.currentTimeMillis();
		synchronized (Admin.class) {
			globalRes = "<h1>Server CPU benchmark</h1>";
		}

		// The string is parsed as an int; a value of zero or below starts no workers, and Math.max
		// keeps the array length from going negative.
		int thNum = new Integer(threadNumber);
		Thread[] threads = new Thread[Math.max(thNum, 0)];
		for (int i = 0; i < thNum; i++) {
			ThreadTest toRun = new ThreadTest(out, i);
			Thread t = new Thread(toRun, "Thread " + i);
			threads[i] = t;
			t.start();
		}

		synchronized (Admin.class) {
			globalRes += "Single run started<br /> ";
		}
		// While the workers run, the request thread does its own loop of 100000 × 20000 = two
		// billion increments, twice a worker's load.
		long fake = 0;
		for (long i = 0; i < 100000; i++) {
			for (long j = 0; j < 20000; j++) {
				fake++;
			}
		}

		try {
			// Joining every worker before reading globalRes makes sure each worker's result line
			// is in the output.
			for (Thread t : threads) {
				t.join();
			}
		} catch (InterruptedException ie) {
			// Restoring the interrupt flag lets the container see the interruption; the report is
			// still written with whatever has been collected so far.
			Thread.currentThread().interrupt();
		}

		long end = System.currentTimeMillis();
		String result;
		// The total is appended and the text copied under the same lock the workers use, so the
		// report is a consistent snapshot.
		synchronized (Admin.class) {
			globalRes += "Overall execution time was " + (end - start) + " ms<br />";
			result = globalRes;
		}

		this.success(out, result);

	}

	/**
	 * This method grants access when any group of the session user has default permissions equal
	 * to PermissionsHandler.FULL_PERMISSIONS, and it returns on the first match.
	 */
	private boolean userCheck(HttpServletRequest request) {

		try {
			// A missing session user, a null group list or an attribute of another type throws,
			// and the catch below turns it into a denial.
			User currentUser = (User) request.getSession().getAttribute("user");
			List<Group> groups = currentUser.getGroups();
			Iterator<Group> iterator = groups.iterator();
			while (iterator.hasNext()) {
				Group aGroup = iterator.next();
				if (aGroup.getDefault_permissions().equals(PermissionsHandler.FULL_PERMISSIONS)) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}

	}
}
