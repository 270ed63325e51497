/*
 * Tests the scheduled tasks against a copied data tree. Setup replaces the task schedule with one
 * task that fires every minute, captures standard output, starts a local SMTP server and boots the
 * application against the copy. Helper methods add users and menu items through the persistence
 * set service and read fields back through get. Each test seeds rows, calls a task's run()
 * directly, then checks the database, the received mail or the written sitemap.xml. All tests
 * share one database. The sitemap tests therefore give their own root an smi_order lower than any
 * root left by schema.sql or by other tests.
 */
package eu.lordedor.serena.application.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import eu.lordedor.serena.application.AlberoDiProva;
import eu.lordedor.serena.application.core.tasks.HelloWorldTask;
import eu.lordedor.serena.application.core.tasks.PasswordController;
import eu.lordedor.serena.application.core.tasks.PasswordControllerAndReminder;
import eu.lordedor.serena.application.core.tasks.SiteMapTask;
import eu.lordedor.serena.application.index.Index;
import eu.lordedor.serena.application.index.SerenaServlet;
import eu.lordedor.serena.application.index.WebApp;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerHome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Le attivita' pianificate su una copia dell'albero dati, con Index avviata e un server SMTP locale. */
public class TasksTest {

	/**
	 * Collects everything written to System.out after setup; taskOgniMinuto polls it until the
	 * scheduled task's output appears.
	 */
	private static final ByteArrayOutputStream uscita = new ByteArrayOutputStream();
	private static GreenMail posta;
	private static File app;
	private static DataManagerHome db;

	@BeforeClass
	public static void avvia() throws Exception {
		// copiaAlbero returns the root of the fresh copy; every file read or written below lives
		// under its app folder.
		app = WebApp.copiaAlbero().resolve("app").toFile();
		// Written before the application boots, so the scheduler reads a single HelloWorldTask
		// entry with every time field set to "*".
		Files.write(new File(app, "conf/system/config_tasks.xml").toPath(), ("<tasks><task><class>" + HelloWorldTask.class.getName()
				+ "</class><minute>*</minute><hour>*</hour><day_of_month>*</day_of_month><month>*</month><day_of_week>*</day_of_week></task></tasks>").getBytes());
		// Autoflush makes each println reach uscita at once. The redirect comes before boot, so
		// output from the scheduler's thread is captured too.
		System.setOut(new PrintStream(uscita, true));
		// Port 0 lets the system pick a free port. The real port is known only after start() and
		// is read back when MAIL_SMTP_PORT is set.
		posta = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		posta.start();
		AlberoDiProva.avvia(app);
		ApplicationConfiguration.GetInstance().setParametro("MAIL_SMTP_PORT", "" + posta.getSmtp().getPort());
		// Every helper below sends its XML request to this object.
		db = Index.getPersistence().getRealPersistence();
	}

	@AfterClass
	public static void ferma() {
		posta.stop();
	}

	/**
	 * Wraps the fragment in a serena envelope with session "prova" and the set service, and
	 * returns the response document.
	 */
	private static Document set(String xml) throws Exception {
		return db.set(DocumentHelper.parseText("<serena><session>prova</session><service name=\"set\">" + xml + "</service></serena>"));
	}

	/** Utente attivo con la password cambiata giorni fa; ne restituisce l'ID. */
	private static String utente(String nome, int giorni) throws Exception {
		// Moves the modification date back by giorni days from today, written as dd/MM/yyyy. For
		// example, giorni=91 gives a date 91 days ago.
		GregorianCalendar data = new GregorianCalendar();
		data.add(GregorianCalendar.DATE, -giorni);
		// The ID of the inserted row is read from the new_id attribute of the result element.
		return set("<_system_user operation=\"insert\"><user_user_id>" + nome + "</user_user_id><user_email>" + nome
				+ "@localhost</user_email><user_password_modification_date>" + new SimpleDateFormat("dd/MM/yyyy").format(data.getTime())
				+ "</user_password_modification_date><activation_flag>true</activation_flag></_system_user>").valueOf("//result/@new_id");
	}

	/**
	 * Selects a single user by ID and returns the text of its activation_flag, "true" or "false",
	 * as the assertions compare it.
	 */
	private static String attivo(String id) throws Exception {
		return db.get(DocumentHelper.parseText("<serena><service name=\"get\"><_system_user operation=\"select\" target=\"?\">"
				+ "<condition><ID>" + id + "</ID></condition><activation_flag/></_system_user></service></serena>"))
				.valueOf("//_system_user/activation_flag");
	}

	/** Voce di menu figlia di padre (null: radice); ne restituisce l'ID. */
	private static String voce(String href, String padre, String altro) throws Exception {
		// altro adds extra fields such as smi_order or deletion_flag. The parent is a nested
		// element that carries only its ID, and the tests rely on this to attach the new item
		// under an existing one.
		return set("<_system_menu_item operation=\"insert\"><smi_href>" + href + "</smi_href>" + altro + (padre == null ? ""
				: "<smi_parent><_system_menu_item operation=\"insert\"><ID>" + padre + "</ID></_system_menu_item></smi_parent>")
				+ "</_system_menu_item>").valueOf("//result/@new_id");
	}

	/**
	 * Compares only the first recipient of each message. It returns null when no message matches,
	 * which the reminder test uses to show that no mail was sent.
	 */
	private static MimeMessage mailPer(String indirizzo) throws Exception {
		for (MimeMessage m : posta.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(indirizzo)) return m;
		return null;
	}

	// HelloWorldTask in config_tasks.xml, ogni minuto, avviato da Index.init
	@Test(timeout = 70000)
	public void taskOgniMinuto() throws Exception {
		while (!uscita.toString().contains("sono le:")) Thread.sleep(200);
	}

	/**
	 * This is the boundary case: 91 days is disabled and exactly 90 is kept, so only changes older
	 * than 90 days are disabled.
	 */
	@Test
	public void utentiConOltre90GiorniDisattivati() throws Exception {
		String scaduto = utente("scaduto", 91);
		String valido = utente("valido", 90);
		new PasswordController().run();
		assertEquals("false", attivo(scaduto));
		assertEquals("true", attivo(valido));
		assertEquals("false", attivo("1")); // admin: password mai cambiata
	}

	/**
	 * 84 days triggers a reminder and 83 does not. The expected "7 giorni" matches 90 minus 83.
	 * The reminded user stays active because 84 is within the limit checked above.
	 */
	@Test
	public void promemoriaOltre83Giorni() throws Exception {
		String avvisato = utente("avvisato", 84);
		utente("presto", 83);
		new PasswordControllerAndReminder().run();
		MimeMessage m = mailPer("avvisato@localhost");
		assertEquals("Password in scadenza su Serena", m.getSubject());
		assertEquals("serena@localhost", m.getFrom()[0].toString());
		assertTrue(m.getContent().toString().contains("su Serena scade tra 7 giorni"));
		assertEquals(null, mailPer("presto@localhost"));
		assertEquals("true", attivo(avvisato));
	}

	/**
	 * Builds a "#" root with a page child, a nested "#" holding a second page, and a deleted
	 * child. The expected list shows that "#" items add no loc, nested pages are included, deleted
	 * items are left out, and relative hrefs gain a leading slash.
	 */
	@Test
	public void sitemapDelMenu() throws Exception {
		String home = voce("#", null, "<smi_order>0</smi_order>"); // prima delle radici del menu di schema.sql
		voce("notizie", home, "");
		voce("contatti", voce("#", home, ""), "");
		voce("tolta", home, "<deletion_flag>true</deletion_flag>");
		new SiteMapTask().run();
		// The file is read as UTF-8 from the app folder, where SiteMapTask writes it.
		Document sitemap = DocumentHelper.parseText(new String(Files.readAllBytes(new File(app, "sitemap.xml").toPath()), "UTF-8"));
		List<String> indirizzi = new ArrayList<String>();
		// local-name() matches loc elements whatever namespace the sitemap declares. A plain //loc
		// would miss them under a default namespace.
		for (Node loc : sitemap.selectNodes("//*[local-name()='loc']")) indirizzi.add(loc.getText());
		assertEquals(Arrays.asList("/notizie", "/contatti"), indirizzi);
	}

	// con l'indirizzo del sito registrato dalle richieste ogni loc e' assoluto; "nomenu:" apre la sua pagina,
	// "folding:" non e' una pagina
	@Test
	public void sitemapConIndirizziAssoluti() throws Exception {
		String radice = voce("#", null, "<smi_order>-1</smi_order>"); // prima di ogni altra radice
		voce("nomenu:ModuleIndex?q=ping/x", radice, "");
		// The folding: item gets no loc of its own, but the page under it is still listed.
		voce("Index?q=funzioni/show", voce("folding:closed", radice, ""), "");
		// With the site address set, every loc becomes absolute. The finally block clears the
		// address and deletes this root, so later tests see neither, even if run() throws.
		ConstantsBaseLibrary.addRuntimeParameter(SerenaServlet.SITE_URL_PARAMETER, "http://localhost:8160/serena");
		try {
			new SiteMapTask().run();
		} finally {
			ConstantsBaseLibrary.addRuntimeParameter(SerenaServlet.SITE_URL_PARAMETER, null);
			set("<_system_menu_item operation=\"delete\"><condition><ID>" + radice + "</ID></condition></_system_menu_item>");
		}
		Document sitemap = DocumentHelper.parseText(new String(Files.readAllBytes(new File(app, "sitemap.xml").toPath()), "UTF-8"));
		List<String> indirizzi = new ArrayList<String>();
		for (Node loc : sitemap.selectNodes("//*[local-name()='loc']")) indirizzi.add(loc.getText());
		assertEquals(Arrays.asList("http://localhost:8160/serena/ModuleIndex?q=ping/x", "http://localhost:8160/serena/Index?q=funzioni/show"),
				indirizzi);
	}

	// le priorita' stanno tra 0 e 1 e scendono nell'ordine della sitemap
	@Test
	public void sitemapConPrioritaTraZeroEUno() throws Exception {
		String radice = voce("#", null, "<smi_order>-2</smi_order>"); // prima di ogni altra radice
		voce("prima", radice, "");
		voce("seconda", radice, "");
		try {
			new SiteMapTask().run();
		} finally {
			set("<_system_menu_item operation=\"delete\"><condition><ID>" + radice + "</ID></condition></_system_menu_item>");
		}
		Document sitemap = DocumentHelper.parseText(new String(Files.readAllBytes(new File(app, "sitemap.xml").toPath()), "UTF-8"));
		List<Double> priorita = new ArrayList<Double>();
		for (Node p : sitemap.selectNodes("//*[local-name()='priority']")) priorita.add(Double.valueOf(p.getText()));
		// Exactly two priorities: one for each page. The "#" root contributes none.
		assertEquals(2, priorita.size());
		// Passing the list as the message shows both values when the check fails.
		assertTrue(priorita.toString(), priorita.get(0) <= 1 && priorita.get(1) > 0 && priorita.get(1) < priorita.get(0));
	}
}
