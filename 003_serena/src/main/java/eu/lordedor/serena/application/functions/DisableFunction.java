/*
 * Takes an HTML fragment from the input parameter and returns it with matching form controls
 * disabled. DisablerHtmlParser parses the fragment, filter hands the tags to doFilterTagNode,
 * which marks the controls, and asHtml serialises the result. A missing input is logged as a
 * warning and gives "". Any error while parsing or filtering is logged and also gives "".
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.common.HtmlParser;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

public class DisableFunction extends DefaultFunction {
	private static final String FUNCTION_NAME = "FUN_DISABLE";
	private static final String INPUT_PARAM = "input";
	/**
	 * An id matches when, after trimming, it starts with this prefix or with OLD_VALID_ID_BEGIN.
	 * The test is case-sensitive.
	 */
	private static final String VALID_ID_BEGIN = "#ID";
	private static final String OLD_VALID_ID_BEGIN = "INP";
	
	
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String ret = "";
		String input = retrieveParam(params, INPUT_PARAM, null);

		if(input == null){
			LogService.getInstance().warn("[FUN_DISABLE] Non esiste il parametro " + INPUT_PARAM + "!");
		}
		else{
			try {
				ret = changeTags(request, input);
			} catch (Exception e) {
				LogService.getInstance().error("[FUN_DISABLE] Errore nell'applicazione della funzione", e);
			}
		}
		return ret;
	}
	
	private String changeTags(HttpServletRequest request, String input) throws IOException, SerenaException {
		DisablerHtmlParser parser = new DisablerHtmlParser();
		parser.parseHtml(input);

		parser.filter(request);
		
		String output = parser.asHtml();
		
		return output;
	}
	
	public class DisablerHtmlParser extends HtmlParser {
		@Override
		protected int doFilterText(ContentNode ct, TagNode parentTag) {
			// Text is left alone; all changes happen in doFilterTagNode.
			return 0;
		}
		
		private boolean isToChange(TagNode tag){
			boolean ret = false;
			String id = tag.getAttributeByName("id");
			if(id != null){
				//rimuovo eventuali spazi
				id = id.trim();
				// Example: the id " INP_name " trims to "INP_name" and matches, and "#ID3" also
				// matches. The id "name", or a missing id, does not.
				ret = (id.startsWith(VALID_ID_BEGIN) || id.startsWith(OLD_VALID_ID_BEGIN));
			}
			return ret;
		}
		
		private void change(TagNode tag){
			// Only adds the attribute, leaving other attributes and child nodes as they are.
			tag.addAttribute("disabled", "disabled");			
		}
		
		@Override
		protected int doFilterTagNode(HttpServletRequest request, TagNode tag) {
			// chiamato una volta per ogni tag: cambio input, textarea e select con id che comincia per #ID (o INP)
			String name = tag.getName();
			// Tags with any other name, such as button or option, are never disabled, even with a
			// matching id.
			if(name.equals("input") || name.equals("textarea") || name.equals("select")){
				if(isToChange(tag)){
					change(tag);
				}
			}
			return 0;
		}
	}
}
