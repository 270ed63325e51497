package eu.lordedor.serena.application.index;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat incorporato sulla cartella webapps (come la unisce WEB-INF/web.xml) e le richieste HTTP dei test.
 * Una sola istanza per JVM; i cookie di sessione li tiene il CookieHandler impostato dal test.
 */
public class WebApp {

	private static Tomcat tomcat;
	public static String base;
	public static int status;
	public static String location;

	public static synchronized void avvia() throws Exception {
		if (tomcat != null)
			return;
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(0);
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context ctx = tomcat.addWebapp("", new File(System.getProperty("serena.webapp", "webapps")).getCanonicalPath());
		// il realm di /Protetto (quello del plugin tomcat7 nel README)
		MemoryRealm realm = new MemoryRealm();
		realm.setPathname(new File("003_serena/src/main/tomcatconf/tomcat-users.xml").getAbsolutePath());
		ctx.setRealm(realm);
		Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet");
		ctx.addServletMappingDecoded("/", "default");
		tomcat.getConnector();
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	/**
	 * Copia di webapps (o della cartella serena.webapp) in una cartella temporanea, senza i file del database (si ricrea da
	 * db/schema.sql); avvia() la servira'. La sola copia dell'albero dati per i test: chi avvia Index da se' usa resolve("app").
	 */
	public static Path copiaAlbero() throws Exception {
		Path albero = Files.createTempDirectory("webapps");
		Path sorgente = Paths.get(System.getProperty("serena.webapp", "webapps"));
		try (Stream<Path> files = Files.walk(sorgente)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.toString().endsWith(".db"))
					Files.copy(p, albero.resolve(sorgente.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("serena.webapp", albero.toString());
		return albero;
	}

	public static String get(String path) throws Exception {
		return invia((HttpURLConnection) new URL(base + path).openConnection(), null);
	}

	/** POST application/x-www-form-urlencoded; coppie nome, valore */
	public static String post(String path, String... coppie) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < coppie.length; i += 2)
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(coppie[i], "ISO-8859-1")).append('=')
					.append(URLEncoder.encode(coppie[i + 1], "ISO-8859-1"));
		return invia((HttpURLConnection) new URL(base + path).openConnection(), body.toString().getBytes("ISO-8859-1"));
	}

	/** POST multipart/form-data: il file nel campo "file", poi le coppie nome, valore */
	public static String multipart(String path, String nomeFile, byte[] dati, String... coppie) throws Exception {
		String confine = "----serena" + System.nanoTime(), inizio = "--" + confine + "\r\nContent-Disposition: form-data; name=\"";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < coppie.length; i += 2)
			body.write((inizio + coppie[i] + "\"\r\n\r\n" + coppie[i + 1] + "\r\n").getBytes("ISO-8859-1"));
		body.write((inizio + "file\"; filename=\"" + nomeFile + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(dati);
		body.write(("\r\n--" + confine + "--\r\n").getBytes("ISO-8859-1"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + confine);
		return invia(c, body.toByteArray());
	}

	/** Registra una servlet (es. un nodo di prova) sul contesto avviato, mappata su /nome */
	public static void aggiungiServlet(String nome, Servlet servlet) {
		Context ctx = (Context) tomcat.getHost().findChild("");
		Tomcat.addServlet(ctx, nome, servlet);
		ctx.addServletMappingDecoded("/" + nome, nome);
	}

	static String invia(HttpURLConnection c, byte[] body) throws Exception {
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			if (c.getRequestProperty("Content-Type") == null)
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		status = c.getResponseCode();
		location = c.getHeaderField("Location");
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toString("ISO-8859-1");
	}
}
