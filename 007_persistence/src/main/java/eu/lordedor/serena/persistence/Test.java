/*
 * Runs hand-made checks of the persistence layer from a command line. main stores a fixed
 * application path, builds the shared PersistenceHome held in myPs, then prints the SQL text built
 * by inserimentiLetturaFattura. The provaMappIds, provaSelect, provaUpdate and provaDelete methods
 * read an XML file through getXmlFromFile and pass its root element to one operation of myPs, so
 * they depend on main having set myPs first. provaStampaXml parses an inline XML command and walks
 * it with SerenaBeanLogic, and provaNestedQuery builds a two-level Query, prints its SQL and then
 * runs it.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.persistence.sql.Query;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * classe di test
 * 
 */

public class Test {

	/**
	 * Shared by the prova methods; it stays null until main assigns it, so those methods must run
	 * after that assignment.
	 */
	private static PersistenceHome myPs = null;


	public static void main(String[] args) {

		String realpath = "";
		realpath = "/var/serena/webapps/demo/app";
		// The same path is given both to the global constants and to the PersistenceHome
		// constructor on the next line.
		ConstantsBaseLibrary.setRealPath(realpath);
		myPs	= new PersistenceHome(realpath);			
		Element res = null;
		
		try {

			// Only the SQL generator runs here, and print adds no trailing newline.
			System.out.print(inserimentiLetturaFattura());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public static String inserimentiLetturaFattura(){
		// Each row holds four column names of strutture_dati_enerigia_elettrica: 0 the reading, 1
		// the reading date, 2 the amount and 3 the consumption. The loop below reads only rows 0
		// to 26.
		String[][] input = new String[36][4];
		
		// Every placeholder sits inside backticks, so the substituted text becomes a column
		// identifier, not a literal value. Each statement inserts one row for every Fattura whose
		// importo and consumo equal that month's amount and consumption columns, with unita_misura
		// 1, activation_flag 1, deletion_flag 0, creation user admin and the current time.
		String tpl = 
"insert into `Lettura_Fattura` ( `ID_Fattura_letture_in_fattura`, `valore` ,  `unita_misura`,  `data`,  `activation_flag`,  `deletion_flag`,  `creation_user`,  `creation_date`) "+
"select f.ID, `@L@`, 1, `@D@`, 1,0,'admin',now() from Fattura f , strutture_dati_enerigia_elettrica e "+
" where f.importo = e.`@I@` and f.consumo = e.`@C@`;";
				
		StringBuffer sb = new StringBuffer();
		
		input[0][0] = "lettura marzo 2008";
		input[0][1] = "lett rilevata";
		input[0][2] = "importo marzo 2008";
		input[0][3] = "Consu kWh marzo 2008";
		input[1][0] = "lettura febbraio 08 07";
		input[1][1] = "lettura rilevata il";
		input[1][2] = "importo febbraio 08";
		input[1][3] = "Consu kWh febbraio 08 07";
		input[2][0] = "lettura gennaio 2008";
		input[2][1] = "Campo24";
		input[2][2] = "importo gennaio 2008";
		input[2][3] = "Consu kWh gennaio 2008";
		input[3][0] = "lettura dicembre 07 07";
		input[3][1] = "Campo29";
		input[3][2] = "importo dicembre 07 2007";
		input[3][3] = "Consu kWh dicembre 07 07";
		// Rows 5 and 4 are filled out of order, but only the index counts, so the ottobre
		// statement (row 4) is still emitted before the novembre one (row 5).
		input[5][0] = "lettura novembre 07";
		input[5][1] = "Campo34";
		input[5][2] = "importo novembre 2007";
		input[5][3] = "Consu kWh novembre 07";
		input[4][0] = "lettura ottobre 07";
		input[4][1] = "Campo39";
		input[4][2] = "importo ottobre 2007";
		input[4][3] = "Consu kWh ottobre 07";
		input[6][0] = "lettura settembre 07";
		input[6][1] = "Campo46";
		input[6][2] = "importo settembre 2007";
		input[6][3] = "Consu kWh settembre 07";
		input[7][0] = "lettura agosto 07";
		input[7][1] = "Campo51";
		input[7][2] = "importo agosto 2007";
		input[7][3] = "Consu kWh agosto 07";
		input[8][0] = "lettura luglio 07";
		input[8][1] = "Campo56";
		input[8][2] = "importo luglio 2007";
		input[8][3] = "Consu kWh luglio 07";
		input[9][0] = "lettura giugno 07";
		input[9][1] = "Campo61";
		input[9][2] = "importo giugno 2007";
		input[9][3] = "Consu kWh giugno 07";
		input[10][0] = "lettura maggio 07";
		input[10][1] = "Campo66";
		input[10][2] = "importo maggio 2007";
		input[10][3] = "Consu kWh maggio 07";
		input[11][0] = "lettura aprile 07";
		input[11][1] = "Campo71";
		input[11][2] = "importo aprile 2007";
		input[11][3] = "Consu kWh aprile 07";
		input[12][0] = "lettura marzo 07";
		input[12][1] = "Campo76";
		input[12][2] = "importo marzo 2007";
		input[12][3] = "Consu kWh marzo 07";
		input[13][0] = "lettura febbraio 07";
		input[13][1] = "Campo81";
		input[13][2] = "importo febbraio 2007";
		input[13][3] = "Consu kWh febbraio 07";
		input[14][0] = "lettura genn 07";
		input[14][1] = "Campo86";
		input[14][2] = "importo gennaio 2007";
		input[14][3] = "Consu kWh genn 07";
		input[15][0] = "lettura dic 06";
		input[15][1] = "Campo91";
		input[15][2] = "importo dicembre 2006";
		input[15][3] = "Consu kWh dic 06";
		input[16][0] = "lettura nov 06";
		input[16][1] = "Campo96";
		input[16][2] = "importo novembre 2006";
		input[16][3] = "Consu kWh nov 06";
		input[17][0] = "lettura ott 06";
		input[17][1] = "Campo101";
		input[17][2] = "importo ottobre 2006";
		input[17][3] = "Consu kWh ott 06";
		input[18][0] = "lettura sett 06";
		input[18][1] = "Campo106";
		input[18][2] = "importo settembre 2006";
		input[18][3] = "Consu kWh sett 06";
		input[19][0] = "lettura ago 06";
		input[19][1] = "Campo111";
		input[19][2] = "importo agosto 2006";
		input[19][3] = "Consu kWh ago 06";
		input[20][0] = "lettura lug 06";
		input[20][1] = "Campo116";
		input[20][2] = "importo luglio 2006";
		input[20][3] = "Consu kWh lug 06";
		input[21][0] = "lettura giu 06";
		input[21][1] = "Campo121";
		input[21][2] = "importo giugno 2006";
		input[21][3] = "Consu kWh giu 06";
		input[22][0] = "lettura mag 06";
		input[22][1] = "Campo126";
		input[22][2] = "importo maggio 2006";
		input[22][3] = "Consu kWh mag 06";
		input[23][0] = "lettura apr 06";
		input[23][1] = "Campo131";
		input[23][2] = "importo aprile 2006";
		input[23][3] = "Consu kWh apr 06";
		input[24][0] = "lettura mar 06";
		input[24][1] = "Campo136";
		input[24][2] = "importo mar 2006";
		input[24][3] = "Consu kWh mar 06";
		input[25][0] = "lettura feb 06";
		input[25][1] = "Campo141";
		input[25][2] = "importo feb 2006";
		input[25][3] = "Consu kWh feb 06";
		input[26][0] = "lettura gen 06";
		input[26][1] = "Campo146";
		input[26][2] = "importo gen 2006";
		input[26][3] = "Consu kWh gen 06";
		
		
		// For i = 0 the statement selects e.`lettura marzo 2008` as valore and e.`lett rilevata`
		// as data, and matches on e.`importo marzo 2008` and e.`Consu kWh marzo 2008`.
		for ( int i = 0 ; i < 27 ; i++ ){
			
			// String.replace swaps every occurrence literally, with no regular-expression
			// handling, so spaces in the names are copied as they are.
			String tmpTpl = tpl.replace("@L@", input[i][0]);
			
			tmpTpl = tmpTpl.replace("@D@", input[i][1]);
			tmpTpl = tmpTpl.replace("@I@", input[i][2]);
			tmpTpl = tmpTpl.replace("@C@", input[i][3]);

			sb.append(tmpTpl);
			// A blank line separates each generated statement in the printed script.
			sb.append("\n\n"); 			
			
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Reads the file into an element tree and returns what mapIdentifiers builds from its root
	 * element.
	 */
	public static Element provaMappIds(){
		String nomeFile = "c:/lavoro/serena/provaMapId.xml";
		return myPs.mapIdentifiers(getXmlFromFile(nomeFile));	
	}

	/**
	 * Sends the file's root element to get; a DataManagerException from it reaches the caller.
	 */
	public static Element provaSelect() throws DataManagerException {
		String nomeFile = "/home/devuser/lavoro/serena/provaCondQueryDefLink.xml";
		return myPs.get(getXmlFromFile(nomeFile));	
	}

	/**
	 * Same shape as provaSelect, but through set.
	 */
	public static Element provaUpdate() throws DataManagerException {
		String nomeFile = "/home/testuser/Desktop/provaUpdate.xml";
		return myPs.set(getXmlFromFile(nomeFile));	
	}

	public static Element provaDelete(){
		String nomeFile = "c:/lavoro/serena/provaDelete.xml";
		// Records persistence id "1" for the key xxyyzz_simulated on the mapper before the file's
		// content is synchronised.
		myPs.getMyPersistenceMapper().SetPersistenceIdFor("xxyyzz_simulated", "1");
		return myPs.synchronise(getXmlFromFile(nomeFile));	
	}

	
	
	/**
	 * Parses the named file with dom4j's SAXReader and returns its root element. A read error only
	 * prints a message, and theFile stays null.
	 */
	public static Element getXmlFromFile(String nomeFile){
		SAXReader reader = new SAXReader();
        
        Document theFile = null;
		try {
			theFile = reader.read(nomeFile);
		} catch (DocumentException e) {
			System.out.println("Errore nella lettura del file "+nomeFile);
		}
		
		return theFile.getRootElement();
	}

	/**
	 * Serialises the element with asXML and overwrites a fixed output file, since append is false.
	 * Any exception is caught and reported on standard output, so callers never see a failure.
	 */
	public static void writeXmlToFile(Element xml){
		String xmlStr = xml.asXML();
		String nomeFile = "/home/devuser/lavoro/serena/output.xml";
		
		// apro il file per scrittura (sovrascrive)
		DataOutputStream bos;
		try {
			bos = new DataOutputStream(new FileOutputStream(nomeFile,false));
			// The text is encoded as UTF-8, so characters outside eight bits are kept intact.
			bos.write(xmlStr.getBytes("UTF-8"));
			bos.close();
		} catch (Exception e) {
			System.out.println("Impossibile aprire file "+nomeFile);
		}
		
	}
	
	
	/**
	 * The inline command is QUERYSET on a Paziente. Its nested elements carry classe,
	 * multipleValue and operation attributes (update, insert), and one multi-valued esami list
	 * mixes an empty instance with one to insert.
	 */
	public static void provaStampaXml() throws Exception{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		"<serena><comando nome=\"QUERYSET\"><QUERY><Paziente id=\"empty_Instance_0\"><ID></ID><!-- <recapiti_telefonici><Recapito_Telefonico id=\"empty_Instance_2\"></Recapito_Telefonico></recapiti_telefonici> -->"+
		"<informazioni_familiari_conviventi classe=\"Nucleo_Familiare_e_Conviventi\" multipleValue=\"false\"><Nucleo_Familiare_e_Conviventi id=\"empty_Instance_3\" operation=\"update\"><ID></ID>"+
		"<condizioni_socioculturali_adeguate_note>valore aggiunto da serena</condizioni_socioculturali_adeguate_note>"+
		"<condizioni_socioculturali_adeguate>true</condizioni_socioculturali_adeguate></Nucleo_Familiare_e_Conviventi></informazioni_familiari_conviventi>"+
		"<medico_di_famiglia classe=\"Medico_di_Famiglia\" multipleValue=\"false\"><Medico_di_Famiglia id=\"empty_Instance_13\" operation=\"update\"><ID></ID><nome>Paolo</nome><cognome>Verdi</cognome>"+
		"<!-- <recapiti_telefonici><Recapito_Telefonico id=\"empty_Instance_14\"><numero_telefonico>000 0000000</numero_telefonico></Recapito_Telefonico></recapiti_telefonici> --> "+
		"<data_nascita><Data id=\"empty_Instance_15\"><anno>1956</anno><mese>3</mese><giorno>2</giorno></Data></data_nascita></Medico_di_Famiglia></medico_di_famiglia>"+
		"<anamnesi_personale classe=\"Anamnesi_Prima_Visita\" multipleValue=\"false\" ><Anamnesi_Prima_Visita id=\"empty_Instance_20\" operation=\"update\"><ID></ID><si_diagnosi_ingresso>sospetto dsl</si_diagnosi_ingresso>"+
		"<diagnosi_di_ingresso>2/5/2006</diagnosi_di_ingresso>"+
		"<sviluppo classe=\"Sviluppo\" multipleValue=\"false\" operation=\"update\"><Sviluppo id=\"empty_Instance_21\"><ID></ID>"+
		"<autonomie>modificato da serena</autonomie>"+
		"<successivo_sviluppo_del_linguaggio_entro_3_anni>sdfgsdfg</successivo_sviluppo_del_linguaggio_entro_3_anni>"+
		"<ingresso_alla_scuola_materna>sdfgsdfg</ingresso_alla_scuola_materna>"+
		"<sviluppo_relazionale>net.sourceforge.jtds.jdbc.BlobImpl@15f5897</sviluppo_relazionale>"+
		"<linguaggio_note>net.sourceforge.jtds.jdbc.BlobImpl@b162d5</linguaggio_note>"+
		"<deambulazione_note>net.sourceforge.jtds.jdbc.BlobImpl@1cfb549</deambulazione_note>"+
		"<eta_comparsa_prime_parole>4</eta_comparsa_prime_parole>"+
		"<prime_parole>6</prime_parole>"+
		"<controllo_sfinteri>1</controllo_sfinteri>"+
		"<deambulazione>1</deambulazione></Sviluppo></sviluppo>"+
		"<motivazioni_inferenze>modificato da serena</motivazioni_inferenze>"+
		"<sindromi_organiche_accertate>modificato da serena</sindromi_organiche_accertate>"+
		"<sindromi_organiche_accertate_lista>1</sindromi_organiche_accertate_lista>"+
		"<sindromi_organiche_accertate_altro>sdfvsdfvsdfv</sindromi_organiche_accertate_altro>"+
		"<presenza_difficolta_scolastiche>1</presenza_difficolta_scolastiche>"+
		"<frequenza_scolastica_prima_elementare>serfsvrfs</frequenza_scolastica_prima_elementare>"+
		"<data_prima_visita><Data id=\"empty_Instance_22\"><anno>2006</anno><mese>6</mese><giorno>3</giorno></Data></data_prima_visita>"+
		"<frequenza_scolastica_note>modificato da serena</frequenza_scolastica_note></Anamnesi_Prima_Visita></anamnesi_personale>"+
		"<esami classe=\"Esami_Strumentali\" multipleValue=\"true\"><Esami_Strumentali id=\"empty_Instance_25\" ></Esami_Strumentali>"+
		"<Esami_Strumentali id=\"empty_Instance_52\" operation=\"insert\"><ID></ID><tipo_esame>elettroencefalogramma inserito da serena</tipo_esame>"+
		"<data_esame><Data id=\"empty_Instance_28\"><anno>2006</anno><mese>4</mese><giorno>21</giorno></Data></data_esame>"+
		"<esito>negativo</esito></Esami_Strumentali></esami></Paziente></QUERY></comando></serena>";

		
		// A parse error is turned into a SerenaException with a fixed message, so the
		// DocumentException detail is not carried over.
		Element serenaRoot = null;
		try {
			serenaRoot = DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			String message = "Errore nella lettura dei file xml";
			throw new SerenaException(message);
		}
		
		// Uses a SerenaBeanLogic built with no entity name, unlike the per-entity instances built
		// in Starter.
		new SerenaBeanLogic().exploreXml(serenaRoot);
		
		
	}


	/**
	 * The outer query on Paziente joins its conditions with "or": nome equal to alice, or the
	 * inner group of two like conditions on cognome. The inner query gets no data source of its
	 * own. A SerenaException is caught and printed, while an SQLException reaches the caller.
	 */
	public static void provaNestedQuery() throws SQLException{
		try {
			
			Query qExt = new Query();
			Query qInt = new Query();
			qExt.setDataSource("Paziente");
			qExt.setOperatoreLogico("or");
			qExt.addParameter("nome", "alice");
			qInt.addParameter("cognome", "ll", "like");
			qInt.addParameter("cognome", "Fer", "like");
			qExt.addParameter(qInt);
			
// Prints the generated SQL before it runs, so the text is visible even when execution fails.
System.out.println("query: "+qExt.asSql());			
			
			QueryResult aQueryResult = qExt.executeSelect();

			// Rows are read by index from 0 to numeroRighe() - 1, and the cognome field of each is
			// converted with toString.
			for (int i = 0; i < aQueryResult.numeroRighe(); i++) {
				System.out.println("cognome: "+aQueryResult.getCampo(i, "cognome").toString());
			}

			
		} catch (SerenaException e) {
			e.printStackTrace();
		}
	}
	
}
