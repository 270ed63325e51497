/*
 * Singleton registry of template functions in two ordered lists. preparse runs over template text
 * before data is inserted; postparse runs over composed output. Each pass substitutes every call
 * of each function in registration order. Copy-on-write lists let functions be registered while a
 * parse is iterating.
 */
package eu.lordedor.serena.presentation.functions;

import eu.lordedor.serena.common.CommaParamsParser;
import eu.lordedor.serena.logging.LogService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Esegue le funzioni registrate: ogni chiamata @NOME(k=v,...)@ e' sostituita dal risultato.
 * Preparse: sul template prima dei dati; postparse: sul testo composto.
 */
public class FunctionParser {

	/**
	 * Created eagerly, so every caller shares the same lists.
	 */
	private static FunctionParser instance = new FunctionParser();

	private List<DefaultFunction> preparse = new CopyOnWriteArrayList<DefaultFunction>();
	private List<DefaultFunction> postparse = new CopyOnWriteArrayList<DefaultFunction>();

	private FunctionParser() {
	}

	public static FunctionParser getInstance() {
		return instance;
	}

	public void addFunctionToPreparse(DefaultFunction f) {
		preparse.add(f);
	}

	public void addFunctionToPostparse(DefaultFunction f) {
		postparse.add(f);
	}

	public String preparse(HttpServletRequest request, String content) {
		return parse(preparse, request, content);
	}

	public String postparse(HttpServletRequest request, String content) {
		return parse(postparse, request, content);
	}

	/* per ogni funzione, nell'ordine, sostituisce le sue chiamate; il risultato non viene rianalizzato dalla stessa funzione */
	private String parse(List<DefaultFunction> functions, HttpServletRequest request, String content) {
		// Null content passes through unchanged.
		if (content == null)
			return null;
		for (DefaultFunction f : functions) {
			// For FUN_CUT the call marker is "@FUN_CUT(".
			String call = "@" + f.getFunctionName() + "(";
			if (!content.contains(call))
				continue;
			// The reluctant group stops at the first ")@". In "@FUN_CUT(text=abc,len=2)@" it
			// captures "text=abc,len=2". DOTALL lets a call span lines.
			Matcher m = Pattern.compile(Pattern.quote(call) + "(.*?)\\)@", Pattern.DOTALL).matcher(content);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value;
				try {
					// The captured text is split into key/value pairs before the call.
					value = f.doMethod(request, CommaParamsParser.parseCommaSeparatedUniqueParams(m.group(1)));
				} catch (Exception e) {
					LogService.getInstance().error("[FUNCTION PARSER] errore in " + f.getFunctionName(), e);
					// A failing call is logged and replaced by "", so one error does not stop the
					// page.
					value = "";
				}
				if (value == null) {
					value = "";
				}
				// quoteReplacement keeps $ and \ in the result literal.
				m.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			m.appendTail(sb);
			// Later functions see this output, so calls produced here by one function are expanded
			// by functions registered after it, but never by the same function again.
			content = sb.toString();
		}
		return content;
	}
}
