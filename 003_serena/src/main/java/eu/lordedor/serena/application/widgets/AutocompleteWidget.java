/*
 * Adds autocomplete to a text input inside a tag that carries the autocomplete attribute. It does
 * this by appending a script element that calls activateAutocomplete with the input's id and a
 * ModuleIndex URL. The URL carries the cls and slot values plus any display1 to display10
 * parameters, and mustMatch becomes a true or false literal.
 */
package eu.lordedor.serena.application.widgets;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

public class AutocompleteWidget extends WidgetComponent {

	public static final String ATTRIBUTE_NAME = "autocomplete";
	
	public static final String SKELETON_SCRIPT = "<script type=\"text/javascript\">\n\t" +
			" activateAutocomplete(\"@TAG_ID@\",\"ModuleIndex?q=htmlajax/autocomplete/cls=@CLS@/slot=@SLOT@@OTHER_PARAMS@\",@MUST_MATCH@);\n"+
		"</script>";
	
	private static final String CLS_PARAMETER_NAME="cls";
	private static final String SLOT_PARAMETER_NAME="slot";
	private static final String DISPLAY_PARAMETER_NAME="display";
	private static final String MUSTMATCH_PARAMETER_NAME="mustMatch";
	
	@Override
	protected String getAttributeName() {
		return ATTRIBUTE_NAME;
	}
	
	@Override
	protected int transform(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		
		String cls=getMandatoryParameter(tag, CLS_PARAMETER_NAME);
		
		String slot=getMandatoryParameter(tag, SLOT_PARAMETER_NAME);
		
		// If either mandatory parameter is null, the tag is left unchanged and 0 is returned.
		if(cls==null||slot==null)
			return 0;
		
		String mustMatch=getParameter(tag, MUSTMATCH_PARAMETER_NAME,null);
	
		// Cerco il campo text.
		TagNode input_tag=tag.findElementByAttValue("type","text", true, false);
		
		// Unlike missing parameters, a missing text input is an error and aborts the transform.
		if(input_tag==null){
			throw new WidgetException("[AutocompleteWidget]Campo di testo non trovato all'interno del widget");
		}
		
		String id=input_tag.getAttributeByName("id");
		// A text input without id gets a generated one, which the script refers to.
		if(id==null){
			id=generateRandomID();
			input_tag.addAttribute("id", id);
		}

		String to_add=SKELETON_SCRIPT;
		
		to_add=to_add.replace("@TAG_ID@", id);
		to_add=to_add.replace("@CLS@", cls);
		to_add=to_add.replace("@SLOT@", slot);
		
		//i parametri display
		String others_params="";
		// Example: display1=name and display3=code give "/display1=name/display3=code". Gaps are
		// skipped, and names above display10 are never read.
		for(int i=1;i<=10;i++){
			String param=DISPLAY_PARAMETER_NAME+i;
			String op=getParameter(tag, param, null);
			//tollerante: se manca ignoro
			if(op!=null){
				others_params+="/"+param+"="+op;					
			}
		}
		
		to_add=to_add.replace("@OTHER_PARAMS@", others_params);
		// Any value other than the exact string "true", including a missing parameter, yields
		// false.
		to_add=to_add.replace("@MUST_MATCH@", ""+"true".equals(mustMatch));
		
		TagNode tag_to_add=parse(to_add);
		tag.addChild(tag_to_add);
		
		return 1;
	}

}
