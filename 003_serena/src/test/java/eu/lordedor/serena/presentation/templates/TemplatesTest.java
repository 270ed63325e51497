package eu.lordedor.serena.presentation.templates;

import static org.junit.Assert.*;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.optionsparser.OptionParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplatesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	private final String realpath = ConstantsBaseLibrary.realpath;

	@After
	public void tearDown() {
		ConstantsBaseLibrary.setRealPath(realpath);
	}

	@Before
	public void setUp() {
		ConstantsBaseLibrary.setRealPath(tmp.getRoot().getPath());
		TemplateFactory.reset();
	}

	@Test
	public void tagsAndBlocks() {
		ActiveTemplate t = new ActiveTemplate("@A@|@BLOCK_BEGIN_E@e@A@@BLOCK_END_E@|@BLOCK_BEGIN_R@<li>@X@</li>@BLOCK_END_R@|@BLOCK_BEGIN_N@n@BLOCK_END_N@");
		t.replaceTagInBlock("A", "E", "in");
		t.replaceTag("@A@", "out");
		String row = t.getBlockContent("R");
		t.insertBeforeBlock(row.replace("@X@", "1"), "R");
		t.insertBeforeBlock(row.replace("@X@", "2"), "R");
		t.publishBlock("E");
		t.publish();
		assertEquals("out|ein|<li>1</li><li>2</li>|", t.getContenuto());
	}

	@Test
	public void moduleContextFirstAndCopies() throws Exception {
		write("Template/object/list/Person.htm", "default");
		write("Template/rubrica/list/Person.htm", "own");
		write("Template/object/list/Group.htm", "default group");
		TemplateFactory.setUseCache("1");
		DefaultTemplate t = TemplateFactory.getTemplate("object/list", "rubrica/list", "Person");
		assertEquals("own", t.getContenuto());
		t.setContenuto("changed");
		assertEquals("own", TemplateFactory.getTemplate("object/list", "rubrica/list", "Person").getContenuto());
		assertEquals("default group", TemplateFactory.getTemplate("object/list", "rubrica/list", "Group").getContenuto());
		try {
			TemplateFactory.getTemplate("object/give", "rubrica/give", "Person");
			fail();
		} catch (TemplateException e) {
		}
	}

	@Test
	public void queryFromTemplate() throws Exception {
		DefaultTemplate t = new DefaultTemplate("t", "<h1>@TITLE@</h1>@SUBENTITY_BEGIN_Person@@tag_name@ @tag_age@"
				+ "@SUBENTITY_BEGIN_addresses@@SUBENTITY_BEGIN_Address@@tag_street@@SUBENTITY_END_Address@@SUBENTITY_END_addresses@"
				+ "@SUBENTITY_END_Person@", true);
		assertEquals("<h1>@TITLE@</h1>@tag_Person_id_0@", t.getContenuto());
		Document q = QueryFactory.createQueryGet(t, "5");
		Element p = (Element) q.selectSingleNode("/serena/service[@name='get']/Person[@operation='select'][@target='?']");
		assertNotNull(p);
		assertEquals("5", p.valueOf("condition/ID"));
		assertNotNull(p.selectSingleNode("name"));
		assertNotNull(p.selectSingleNode("age"));
		assertNotNull(p.selectSingleNode("addresses/Address[@operation='select']/street"));
		List<Document> parts = QueryFactory.splitComplexQuery(q);
		assertEquals(1, parts.size());
	}

	@Test
	public void recursiveTemplateUnrolledToMaxSteps() throws Exception {
		DefaultTemplate t = new DefaultTemplate("menu", "@SUBENTITY_BEGIN_item@@tag_name@@SUBENTITY_BEGIN_children@"
				+ "@SUBENTITY_RECURSION_item@@SUBENTITY_END_children@@SUBENTITY_END_item@", true);
		Document q = QueryFactory.createQueryGet(t, "1", 4);
		assertNotNull(q.selectSingleNode("//item/children/item/name"));
		assertNull(q.selectSingleNode("//item/children/item/children"));
		DefaultTemplate again = new DefaultTemplate("", t.noIdGetSubentity("item").asUniversalTemplate(), true);
		assertSame(again.getSubentity("item_id_0"), again.getSubentity("item_id_0").getSubentity("children_id_0").getSubentity("item_id_0"));
	}

	@Test
	public void targetBlocksAndOptions() throws Exception {
		TargetTemplate tt = new TargetTemplate("a@TARGET_HEAD_MOD_2@<link/>/@TARGET_HEAD_MOD_2@b");
		assertEquals(2, tt.getTargetBlocks().get(0).getModTargetIndex());
		assertEquals("<link/>", tt.getTargetBlocks().get(0).getContent());
		tt.publish();
		assertEquals("ab", tt.getContent());
		assertEquals("x<b>y</b>", OptionParser.parse("x@OPTION(true)@<b>y</b>@OPTION(false)@z@/OPTION@@/OPTION@"));
	}

	@Test(expected = TemplateException.class)
	public void unclosedSubentityIsAnError() throws Exception {
		new DefaultTemplate("t", "@SUBENTITY_BEGIN_Person@@tag_name@", true);
	}
}
