package eu.lordedor.serena.application.index;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.catalina.Context;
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
		Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet");
		ctx.addServletMappingDecoded("/", "default");
		tomcat.getConnector();
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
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

	static String invia(HttpURLConnection c, byte[] body) throws Exception {
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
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
