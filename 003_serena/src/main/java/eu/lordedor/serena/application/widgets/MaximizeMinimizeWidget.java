/*
 * Makes any div carrying the maximizable attribute resizable by inserting a title bar with
 * maximize and minimize controls just before the div. transform makes sure the div has an id and
 * derives the two control ids from it. It then fills the bar template, parses it with
 * SimpleHtmlParser, and splices the parsed nodes into the parent's child list ahead of the div.
 * When a cookie named maximized_for_ plus the id is present, it also appends to the div a script
 * that calls maximize with the space-separated cookie fields. Those fields reach the script only
 * through escapeJsString or toJsSpeed.
 */
package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.application.functions.SimpleHtmlParser;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

public class MaximizeMinimizeWidget extends WidgetComponent {

	public static final String ATTRIBUTE_NAME = "maximizable";
	
	public static final String COOKIE_PREFIX = "maximized_for_";
	
	private static final String barra ="<div ondblclick=\"max_min_imize('@div_id@','@max_id@','@min_id@','slow','@height@')\" class=\"barra_applicazione\">" +
				"\n\t<div ondbclick=\"max_min_imize('@div_id@','@max_id@','@min_id@','slow','@height@')\" id=@max_id@ class=\"max_icon\" >" +
					"\n\t\tclicca per massimizzare la finestra \n\t\t"+
						"<a href=\"#\" title=\"Massimizza la finestra\" onclick=\"max_min_imize('@div_id@','@max_id@','@min_id@','slow','@height@')\"><img height=\"19\" width=\"19\" alt=\"Massimizza la finestra\" " +
																		" src=\"app/Template/metaAmbiente/img/icon_maximize.png\" /></a>"+
				"\n\t</div>"+
				"\n\t<div id=@min_id@ class=\"min_icon\" style=\"display:none;\">" +
					"\n\t\tclicca per minimizzare la finestra \n  \t\t"+
						"<a href=\"#\" title=\"Minimizza la finestra \" onclick=\"max_min_imize('@div_id@','@max_id@','@min_id@','slow')\"><img height=\"19\" width=\"19\" alt=\"Minimizza la finestra\" " +
																		" src=\"app/Template/metaAmbiente/img/icon_minimize.png\" /></a>"+												
				"\n\t</div>"+
			"\n</div>";
	
	private static final String HEIGHT_PARAM = "height";
	
	@Override
	protected boolean isCandidateForTransform(HttpServletRequest request, TagNode tag){
		if(tag.getName().equals("div")){
			return true;
		}
		return false;
	}
	
	private static final String script="<script>" +
									   "\tmaximize('@div_id@','@max_id@','@min_id@',@speed@,'@height@');"+
										"</script>";
										
	@Override
	public int transform(HttpServletRequest request, TagNode tag) throws WidgetException {
		String id=tag.getAttributeByName("id");

		if(id==null){
			id=generateRandomID();
			tag.addAttribute("id", id);
		}
		String height = getParameter(tag, HEIGHT_PARAM, "");
		
		// Example: a div with id box gets controls div_max_box and div_min_box.
		String min_id="div_min_"+id;
		String max_id="div_max_"+id;

		String toadd=barra.replace("@div_id@",id);
		toadd=toadd.replace("@max_id@", max_id);
		toadd=toadd.replace("@min_id@", min_id);
		toadd=toadd.replace("@height@",height);
		
		SimpleHtmlParser parser=new SimpleHtmlParser();
		try {
			parser.parseHtml(toadd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String maximized=getCookie(request, COOKIE_PREFIX+id, "");
		// A missing cookie yields the empty default, so no script is appended.
		if(!maximized.equals("")){
			// Example: "box%20div_max_box%20div_min_box%20slow%20300" splits into five fields and
			// gives maximize('box','div_max_box','div_min_box','slow','300').
			String pars=maximized.replace("%20", " ");
			String[] params=pars.split(" ");
			
			String scripttoadd= script;
			// Any field beyond the number of split parts fills its placeholder with an empty
			// string.
			if(params.length>=1)
				scripttoadd=scripttoadd.replace("@div_id@", escapeJsString(params[0]));
			else
				scripttoadd=scripttoadd.replace("@div_id@", "");
			if(params.length>=2)
				scripttoadd=scripttoadd.replace("@max_id@", escapeJsString(params[1]));
			else
				scripttoadd=scripttoadd.replace("@max_id@", "");
			if(params.length>=3)
				scripttoadd=scripttoadd.replace("@min_id@", escapeJsString(params[2]));
			else
				scripttoadd=scripttoadd.replace("@min_id@", "");
			if(params.length>=4)
				scripttoadd=scripttoadd.replace("@speed@", toJsSpeed(params[3]));
			else
				scripttoadd=scripttoadd.replace("@speed@", "");
			if(params.length>=5)
				scripttoadd=scripttoadd.replace("@height@", escapeJsString(params[4]));
			else
				scripttoadd=scripttoadd.replace("@height@", "");
			
			TagNode tag_to_add;
			tag_to_add=parse(scripttoadd);
			tag.addChild(tag_to_add);
		}	
		
		TagNode root=parser.getRootNode();
		
		Collection<TagNode> nodesToAdd=new Vector<TagNode>();
		// When the parser wraps the fragment in html, the tag children of body are taken, and text
		// nodes between them are dropped. Otherwise the root itself is inserted.
		if(root.getName().equals("html")){
			root=root.findElementByName("body", false);
			if(root!=null)
				nodesToAdd.addAll(root.getChildTagList());
			else
				nodesToAdd.add(root);
		}else{
			nodesToAdd.add(root);
		}
		
		// Inserting at the div's own index and incrementing keeps the nodes in order and moves the
		// div after them. The div must have a parent.
		int index=tag.getParent().getChildren().indexOf(tag);
		
		for(TagNode node:nodesToAdd){
			tag.getParent().getChildren().add(index, node);	
			index++;
		}
		return 1;
	}
	
	@Override
	protected String getAttributeName() {
		return ATTRIBUTE_NAME;
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-' || c == '.' || c == ' ' || c == '%') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Empty text and plain decimals such as 300 or -1.5 are returned unchanged and used as bare
	 * numbers. Anything else loses one pair of matching outer quotes, is escaped, and is wrapped
	 * in single quotes, so "slow" in double quotes becomes 'slow'.
	 */
	private static String toJsSpeed(String value) {
		if (value.length() == 0 || value.matches("-?\\d+(\\.\\d+)?"))
			return value;
		String inner = value;
		if (inner.length() >= 2) {
			char first = inner.charAt(0);
			char last = inner.charAt(inner.length() - 1);
			if ((first == '\'' || first == '"') && first == last)
				inner = inner.substring(1, inner.length() - 1);
		}
		return "'" + escapeJsString(inner) + "'";
	}
}
