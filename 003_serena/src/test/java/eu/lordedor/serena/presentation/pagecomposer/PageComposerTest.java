/*
 * Tests PageComposer.applyTemplate against templates and configuration files written into a
 * temporary folder, which becomes ConstantsBaseLibrary's real path for each test. Data come in as
 * dom4j elements parsed under a service root. Each test pairs a component creator with a template
 * and compares the composed string exactly. One test feeds the field ids made by decode components
 * back through FormParamsParser to show they turn into a query.
 */
package eu.lordedor.serena.presentation.pagecomposer;

import static org.junit.Assert.*;

import eu.lordedor.serena.application.functions.SubstringFunction;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.application.modules.object.components.ObjectDetailComponentCreator;
import eu.lordedor.serena.application.modules.object.components.selector.decode.DecodeComponentCreator;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.BaseComponentCreator;
import eu.lordedor.serena.presentation.functions.FunctionParser;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageComposerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates parent folders first, since templates sit under nested paths such as
	 * Template/components/object/list; text is stored as ISO-8859-1 bytes.
	 */
	private void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	private static Element data(String xml) throws Exception {
		// The <service> wrapper lets several sibling elements parse as one document; detach
		// returns the root on its own.
		return (Element) DocumentHelper.parseText("<service>" + xml + "</service>").getRootElement().detach();
	}

	/**
	 * Captured when the test instance is built, before setUp changes it, so tearDown can put back
	 * the path other tests expect.
	 */
	private final String realpath = ConstantsBaseLibrary.realpath;

	@After
	public void tearDown() {
		ConstantsBaseLibrary.setRealPath(realpath);
	}

	@Before
	public void setUp() {
		ConstantsBaseLibrary.setRealPath(tmp.getRoot().getPath());
		// Reset after the real path moves, so this test works from the files in its own folder.
		BeanCache.reset();
	}

	@Test
	public void listRepeatsTheRowPerInstance() throws Exception {
		// The SUBENTITY_BEGIN/END_Person block repeats once per Person element. @tag_missing@ has
		// no data and becomes empty, and @TITLE@ outside the block stays literal. The trailing
		// newline of istance.htm ends each row.
		write("Template/object/list/Person.htm", "<table>@SUBENTITY_BEGIN_Person@<tr><td>@tag_name@</td>@tag_missing@</tr>@SUBENTITY_END_Person@</table>@TITLE@");
		write("Template/components/object/list/istance.htm", "@CONTENUTO@\n");
		DefaultTemplate t = TemplateFactory.getTemplate("object/list", "rubrica/list", "Person");
		String out = new PageComposer(new BaseComponentCreator("object", "rubrica", "list")).applyTemplate(t,
				data("<Person><ID>1</ID><name>Ada &amp; Bob</name></Person><Person><ID>2</ID><name>Eva</name></Person>"), null);
		// The escaped "&amp;" from the data stays escaped in the output.
		assertEquals("<table><tr><td>Ada &amp; Bob</td></tr>\n<tr><td>Eva</td></tr>\n</table>@TITLE@", out);
	}

	@Test
	public void detailUsesBeanItemsAndComponentSkeletons() throws Exception {
		// The entity declares attribute name, and the interface labels it "Nome". The base-row
		// skeleton gives <dt>Nome</dt><dd>Ada</dd>.
		write("conf/entities/Person.xml", "<bean><xml><class>Person</class></xml><attributes><item><type>1</type><xml><name>name</name></xml></item></attributes></bean>");
		write("conf/interfaces/Person.xml", "<bean><attributes><item><name>name</name><detail>Nome</detail></item></attributes></bean>");
		write("Template/components/object/detail/base-row.htm", "<dt>@LABEL@</dt><dd>@DATA@</dd>");
		DefaultTemplate t = new DefaultTemplate("d", "<dl>@SUBENTITY_BEGIN_Person@@tag_name@@SUBENTITY_END_Person@</dl>", true);
		String out = new PageComposer(new ObjectDetailComponentCreator("object", "detail")).applyTemplate(t, data("<Person><ID>3</ID><name>Ada</name></Person>"), null);
		assertEquals("<dl><dt>Nome</dt><dd>Ada</dd></dl>", out);
	}

	@Test
	public void fieldIdsAreReadBackByFormParamsParser() throws Exception {
		write("Template/components/object/decode/istance.htm", "[@PREFISSO_ID@|@CONTENUTO@]");
		write("Template/components/object/decode/container.htm", "{@PREFISSOID@|@CONTENUTO@}");
		DefaultTemplate t = new DefaultTemplate("d", "@SUBENTITY_BEGIN_Person@@SUBENTITY_BEGIN_addresses@@SUBENTITY_BEGIN_Address@"
				+ "@SUBENTITY_END_Address@@SUBENTITY_END_addresses@@SUBENTITY_END_Person@", true);
		String out = new PageComposer(new DecodeComponentCreator("object", "decode")).applyTemplate(t,
				data("<Person><ID>3</ID><addresses><Address><ID>7</ID></Address></addresses></Person>"), null);
		// Each level adds "#ID_Class#_#obj_" plus its ID, joined by dots. The addresses container
		// gets only the path up to ".addresses", as the expected string shows.
		String address = "#ID_Person#_#obj_3.addresses.#ID_Address#_#obj_7";
		assertEquals("[#ID_Person#_#obj_3|{#ID_Person#_#obj_3.addresses|[" + address + "|]}]", out);
		Map<String, String[]> form = new HashMap<String, String[]>();
		// The form key is the Address id plus ".street". FormParamsParser rebuilds it as
		// Person[condition/ID='3']/addresses/Address[condition/ID='7']/street.
		form.put(address + ".street", new String[] { "Via Roma" });
		Document q = new FormParamsParser().createGetQuery(form);
		assertEquals("Via Roma", q.valueOf("//Person[condition/ID='3']/addresses/Address[condition/ID='7']/street"));
	}

	@Test
	public void functionCallExpandedAfterComposition() throws Exception {
		// Registered for post-parsing, so @tag_name@ is replaced first and SUBSTRING then cuts
		// "Adalberto" at end=3 to "Ada".
		FunctionParser.getInstance().addFunctionToPostparse(new SubstringFunction());
		DefaultTemplate t = new DefaultTemplate("f", "@SUBENTITY_BEGIN_Person@<b>@FUN_SUBSTRING(string=@tag_name@,end=3)@</b>@SUBENTITY_END_Person@", true);
		String out = new PageComposer(new BaseComponentCreator("object", "object", "list")).applyTemplate(t, data("<Person><name>Adalberto</name></Person>"), null);
		assertEquals("<b>Ada</b>", out);
	}
}
