package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.WebApp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * La web app su una copia dell'albero dati (con un proprio database) e le richieste delle prove
 * del modulo object, come amministratore (archivista) o come visitatore anonimo; allegati e indice
 * di ricerca in una cartella temporanea.
 */
public class Archivio {

	public static final CookieManager ADMIN = new CookieManager(), ANONIMO = new CookieManager();

	public static void avvia() throws Exception {
		Path conf = WebApp.copiaAlbero().resolve("app/conf/system/config_application.xml");
		Files.write(conf, new String(Files.readAllBytes(conf), "UTF-8").replace("/tmp/serena/", Files.createTempDirectory("serena") + "/")
				.getBytes("UTF-8"));
		WebApp.avvia();
		come(ADMIN);
		WebApp.post("/Index", "q", "login/login", "user", "archivista", "pass", "archivista");
	}

	public static void come(CookieManager chi) {
		CookieHandler.setDefault(chi);
	}

	public static String get(String path) throws Exception {
		return modulo(WebApp.get(path));
	}

	public static String post(String path, String... coppie) throws Exception {
		return modulo(WebApp.post(path, coppie));
	}

	/** Il contenuto del modulo object nella pagina (tutta la risposta se non c'e'). */
	static String modulo(String pagina) {
		int i = pagina.indexOf("<!-- begin module:object-->");
		return i < 0 ? pagina : pagina.substring(i, pagina.indexOf("<!-- end module:object-->"));
	}

	/** L'action del primo form (con il token). */
	public static String azione(String form) {
		Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
		m.find();
		return m.group(1).replace("&amp;", "&");
	}

	/** L'ID dell'istanza nei link dell'esito di un salvataggio. */
	public static String id(String esito) {
		Matcher m = Pattern.compile("(?:_v_|/ID=)(\\d+)").matcher(esito);
		return m.find() ? m.group(1) : null;
	}

	/** Nuova istanza dal form di detail_edit; campi = coppie nome, valore. */
	public static String crea(String classe, String... campi) throws Exception {
		String[] coppie = Arrays.copyOf(new String[] { "class", classe, "forced_post_save", "post_save_new" }, 4 + campi.length);
		System.arraycopy(campi, 0, coppie, 4, campi.length);
		return post(azione(get("/Index?q=object/detail_edit&p=" + classe)), coppie);
	}
}
