package eu.lordedor.serena.application;

import eu.lordedor.serena.application.index.Index;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Copia dell'albero dati (conf, Template, db/schema.sql) in una cartella temporanea, con un proprio
 * database H2, e Index avviata su di essa come la avvia il contenitore (init con la sua configurazione).
 */
public class AlberoDiProva {

	/** @return la cartella app della copia */
	public static File copia() throws Exception {
		Path sorgente = Paths.get(System.getProperty("serena.webapp", "webapps"), "app");
		Path app = Files.createTempDirectory("serena").resolve("app");
		try (Stream<Path> file = Files.walk(sorgente)) {
			for (Path p : (Iterable<Path>) file::iterator) {
				Path rel = sorgente.relativize(p);
				if (rel.startsWith("db") && !rel.endsWith("schema.sql") && !rel.toString().equals("db")) continue;
				if (Files.isDirectory(p)) Files.createDirectories(app.resolve(rel.toString()));
				else Files.copy(p, app.resolve(rel.toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return app.toFile();
	}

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
