package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.common.HtmlParser;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

/**
 * funzione per sostituire il valore di un input
 */
public class SetValueFunction extends DefaultFunction{

	private static final String FUNCTION_NAME = "FUN_SET_VALUE";
	private static final String INPUT_PARAM = "input";
	private static final String VALUE_PARAM = "value";
	private static final String VALUE_DEFAULT = "";
	private static final String CREATE_IF_NOT_EXISTS_PARAM = "createIfNotExists";
	private static final String CREATE_IF_NOT_EXISTS_DEFAULT = "false"; 
	
	// costanti di html
	private static final String HTML_ID_ATTR = "id";
	private static final String HTML_INPUT_TAG = "input";
	private static final String HTML_TEXTAREA_TAG = "textarea";
	private static final String HTML_SELECT_TAG = "select";
	private static final String HTML_OPTION_TAG = "option";
	private static final String HTML_VALUE_ATTR = "value";
	private static final String HTML_SELECTED_ATTR = "selected";
	private static final String HTML_SELECTED_ATTR_VALUE = "selected";

	// l'id deve iniziare con questa stringa per essere riconosciuta da questa funzione
	private static final String VALID_ID_BEGIN = "#ID", OLD_VALID_ID_BEGIN= "INP";
	
	@Override
	public String getFunctionName() {	
		return FUNCTION_NAME;
	}

	/**
	 * A missing input is logged and yields "". IOException while reading the html is logged and
	 * also yields "".
	 */
	public String doMethod(HttpServletRequest request, Map<String, String> params)
			throws SerenaException {
		String ret = "";
		// qui si deve prendere l'html e agire su eventuali tag di tipo input, textarea e select
		String input = retrieveParam(params, INPUT_PARAM, null);
		if (input == null){
			LogService.getInstance().warn("[FUN_SET_VALUE] Non esiste il parametro input!");
		}else{
			String value = retrieveParam(params, VALUE_PARAM, VALUE_DEFAULT);
			// Only "true", in any letter case, enables creation; any other text means false.
			boolean createIfNotExists = new Boolean(retrieveParam(params, CREATE_IF_NOT_EXISTS_PARAM, CREATE_IF_NOT_EXISTS_DEFAULT));
			try {
				ret = this.changeTags(request, input, value, createIfNotExists);
			} catch (IOException e) {
				LogService.getInstance().error("[FUN SET VALUE->doMethod] Problemi nel leggere la stringa: assicurarsi che l'input passato sia valido", e);
			}
		}
		return ret;
	}
	
	
	/**
	 * @param input html da modificare
	 * @param value valore da impostare
	 * @param createIfNotExists se creare l'option quando il valore non e' presente nella select
	 * @throws IOException 
	 */
	private String changeTags(HttpServletRequest request, String input, String value, boolean createIfNotExists) throws IOException {
		// Parses, applies doFilterText, then serializes. A SerenaException from filter is printed
		// and the html is still returned.
		ValueSetterHtmlParser parser = new ValueSetterHtmlParser(value, createIfNotExists);
		parser.parseHtml(input);
		try {
			parser.filter(request);
		} catch (SerenaException e) {
			e.printStackTrace();
		}
		return parser.asHtml();	
	}

	/**
	 * Inner, non-static class: it needs an enclosing SetValueFunction instance.
	 */
	public class ValueSetterHtmlParser extends HtmlParser{

		private String value;
		private boolean createIfNotExists;
		
		public ValueSetterHtmlParser(String value) {
			this(value, false);
		}
		/**
		 * costruttore con parametro createIfNotExists
		 * @param value
		 * @param createIfNotExists serve per indicare se l'option deve essere creata nel caso non e' stato trovato il value da selezionare. (default: false)
		 */
		public ValueSetterHtmlParser(String value, boolean createIfNotExists) {
			super();
			this.value = value;
			this.createIfNotExists = createIfNotExists;
		}
		
		/**
		 * Called once on every tag: changes the tag itself when it is a field to change, so each
		 * field is changed exactly once, with or without text around it.
		 */
		protected int doFilterTagNode(HttpServletRequest request, TagNode tag) {
			if (isToChange(tag)){
				// guardo gli input
				if (tag.getName().equals(HTML_INPUT_TAG)){
					changeInput(tag);
				}
				// guardo le textarea
				if (tag.getName().equals(HTML_TEXTAREA_TAG)){
					changeTextArea(tag);
				}
				// e, infine, le select
				if (tag.getName().equals(HTML_SELECT_TAG)){
					changeSelect(tag, this.createIfNotExists);
				}
			}
			return 0;
		}
		/**
		 * Text is left alone; all changes happen in doFilterTagNode.
		 */
		protected int doFilterText(ContentNode ct, TagNode parentTag) {
			return 0;
		}
		
		/**
		 * Only fields whose trimmed id starts with "#ID" or "INP" are changed; fields without an
		 * id are skipped.
		 */
		private boolean isToChange(TagNode tag){
			boolean ret = false;
			String id = tag.getAttributeByName(HTML_ID_ATTR);
			if (id != null){
				id = id.trim();
				ret = id.startsWith(VALID_ID_BEGIN) || id.startsWith(OLD_VALID_ID_BEGIN); 
			}
			
			return ret;
		}
		
		private void changeInput(TagNode tag){
			tag.addAttribute(HTML_VALUE_ATTR, getValue());
		}
		private void changeTextArea(TagNode tag){
			// Any text already in the textarea is replaced by the value.
			tag.removeAllChildren();
			tag.addChild(new ContentNode(getValue()));
		}
		/**
		 * Clears selected on every option first, then selects every option whose value attribute
		 * equals the value, more than one if values repeat. Options without a value attribute
		 * never match. Only direct children of the select are examined.
		 */
		private void changeSelect(TagNode tag, boolean createIfNotExist){
			boolean found = false;
			List<TagNode> options = tag.getChildren();
			for (TagNode option : tag.getChildTags()){
				// rimuovo eventuali attributi di "selected" preesistenti
				option.removeAttribute(HTML_SELECTED_ATTR);
				String optionValue = option.getAttributeByName(HTML_VALUE_ATTR);
				if (optionValue != null){
					if (optionValue.equals(getValue())){
						option.addAttribute(HTML_SELECTED_ATTR, HTML_SELECTED_ATTR_VALUE);
						found = true;
					}
				}
			}
			// With no match, a new selected option carrying the value is appended only if
			// createIfNotExists is set.
			if (!found && isCreateIfNotExists()){
				TagNode option = new TagNode(HTML_OPTION_TAG);
				option.addAttribute(HTML_SELECTED_ATTR, HTML_SELECTED_ATTR_VALUE);
				option.addAttribute(HTML_VALUE_ATTR, getValue());
				options.add(option);
			}
		}
		private String getValue() {
			return value;
		}
		private boolean isCreateIfNotExists() {
			return createIfNotExists;
		}

		
		
	}

}
