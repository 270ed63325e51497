package eu.lordedor.serena.application;

import eu.lordedor.serena.application.index.Index;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Index avviata su una copia dell'albero dati (la cartella app di WebApp.copiaAlbero(), con un proprio
 * database H2) come la avvia il contenitore (init con la sua configurazione).
 */
public class AlberoDiProva {

	public static void avvia(File app) throws Exception {
		ClassLoader cl = AlberoDiProva.class.getClassLoader();
		String radice = app.getParent();
		ServletContext contesto = (ServletContext) Proxy.newProxyInstance(cl, new Class[] { ServletContext.class },
				(p, m, a) -> "getRealPath".equals(m.getName()) ? radice : null);
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(cl, new Class[] { ServletConfig.class },
				(p, m, a) -> "getServletContext".equals(m.getName()) ? contesto
						: "getInitParameterNames".equals(m.getName()) ? Collections.emptyEnumeration() : null);
		new Index().init(config);
	}

	/** Richiesta con la sessione data e un solo parametro. */
	public static HttpServletRequest richiesta(HttpSession sessione, String nome, String valore) {
		return (HttpServletRequest) Proxy.newProxyInstance(AlberoDiProva.class.getClassLoader(),
				new Class[] { HttpServletRequest.class },
				(p, m, a) -> "getSession".equals(m.getName()) ? sessione
						: "getParameter".equals(m.getName()) ? (nome.equals(a[0]) ? valore : null)
						: "getRemoteAddr".equals(m.getName()) ? "127.0.0.1" : null);
	}
}
