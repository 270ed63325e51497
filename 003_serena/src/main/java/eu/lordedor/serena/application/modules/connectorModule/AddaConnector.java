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
		Element nome_cognome = params.element("nome_cognome");
		String nome_cognome_string = nome_cognome.getText();
		params.remove(nome_cognome);
		Element nome = params.addElement("nome");
		nome.setText(nome_cognome_string.split(" ")[0]);
		Element cognome =params.addElement("cognome"); 
		cognome.setText(nome_cognome_string.split(" ")[1]);
		try {
			return commandBase.replace("@PARAMS@", URLEncoder.encode(params.asXML(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isActive(String classe, String id) {
	   if (classe.equals("default") || id.equals("default"))
		   return false;
	   else
		   return super.isActive(classe, id);
	}

}
