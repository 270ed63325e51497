/*
 * Base for connectors built from an XML element of the system application connector shape. The
 * constructor copies the title, icon, command base, class, description and application name fields
 * from that element. isActive matches the requested class against the configured class or "*".
 * getXML rebuilds an element of the same shape, with the command replaced by the result of the
 * subclass's prepareCommand.
 */
package eu.lordedor.serena.application.modules.connectorModule;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class ApplicationConnector {
	private String title;
	private String showIcon;
	protected String commandBase;
	private String classe;
	private String description;
	private String application_name;
	private static final String APPLICATION_CONNECTOR = "_system_application_connector";
	private static final String APPLICATION = "ac_application_name";
	private static final String TITLE = "ac_title";
	private static final String SHOWICON = "ac_show_icon";
	private static final String COMMAND_BASE = "ac_command_base";
	private static final String CLASSE = "ac_classe";
	private static final String DESCRIPTION = "ac_description";
	
	/**
	 * elementText yields null for a missing child, so an absent field stays null here.
	 */
	public ApplicationConnector(Element xml){
		this.title = xml.elementText(TITLE);
		this.showIcon = xml.elementText(SHOWICON);
		this.commandBase = xml.elementText(COMMAND_BASE);
		this.classe = xml.elementText(CLASSE);
		this.description = xml.elementText(DESCRIPTION);
		this.application_name = xml.elementText(APPLICATION);
	}
	
	/**
	 * The id is not used here. A configured class of "*" matches any class; "Paziente" matches
	 * only "Paziente".
	 */
	public boolean isActive(String classe, String id){
		if (this.classe.equals("*") || classe.equals(this.classe))
			return true;
		else
			return false;
	}
	
	/**
	 * E un Database XML Element
	 */
	public Element getXML(Element params){
		Element application = DocumentHelper.createElement(APPLICATION_CONNECTOR);
		Element app_title = application.addElement(TITLE);
		app_title.setText(this.title);
		Element app_showIcon = application.addElement(SHOWICON);
		app_showIcon.setText(this.showIcon);;
		Element app_commandBase = application.addElement(COMMAND_BASE);
		app_commandBase.setText(this.prepareCommand(params));
		Element app_clase = application.addElement(CLASSE);
		app_clase.setText(this.classe);
		Element app_description = application.addElement(DESCRIPTION);
		app_description.setText(this.description);
		Element app_application_name = application.addElement(APPLICATION);
		app_application_name.setText(this.application_name); 
		return application;
	}
	/**
	 * Receives the record element or null, and returns the command text written into
	 * ac_command_base.
	 */
	protected abstract String prepareCommand(Element params);
	
	public String getApplication_name() {
		return application_name;
	}

}
