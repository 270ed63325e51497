/*
 * Connector that splits the record's nome_cognome field into nome and cognome elements, then puts
 * the URL-encoded XML of the record into its command. It stays inactive when the class or the id
 * is "default".
 */
package eu.lordedor.serena.application.modules.connectorModule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.dom4j.Element;

public class AddaConnector extends ApplicationConnector {

	public AddaConnector(Element xml) {
		super(xml);		
	}

	@Override
	protected String prepareCommand(Element params) {
		// senza paziente trovato il comando parte senza parametri
		if (params == null) {
			return commandBase.replace("@PARAMS@", "");
		}
		// params is changed in place: it loses nome_cognome and gains nome and cognome, so the
		// caller's element is modified too.
		Element nome_cognome = params.element("nome_cognome");
		String nome_cognome_string = "";
		if (nome_cognome != null) {
			nome_cognome_string = nome_cognome.getText();
			params.remove(nome_cognome);
		}
		Element nome = params.addElement("nome");
		// Splits on single spaces: "A B C" gives nome "A" and cognome "B", and the third part is
		// dropped. An empty string splits to one empty part, so nome is "" there.
		String[] nome_cognome_parts = nome_cognome_string.split(" ");
		if (nome_cognome_parts.length > 0)
			nome.setText(nome_cognome_parts[0]);
		else
			nome.setText("");
		Element cognome =params.addElement("cognome"); 
		if (nome_cognome_parts.length > 1)
			cognome.setText(nome_cognome_parts[1]);
		else
			cognome.setText("");
		try {
			// Replaces every @PARAMS@ in the command template; UTF-8 support is required of every
			// JVM, so the catch is not reached in practice.
			return commandBase.replace("@PARAMS@", URLEncoder.encode(params.asXML(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isActive(String classe, String id) {
	   // The "default" check runs first, so the class match in the base class is only consulted
	   // for a real class and id.
	   if (classe.equals("default") || id.equals("default"))
		   return false;
	   else
		   return super.isActive(classe, id);
	}

}
