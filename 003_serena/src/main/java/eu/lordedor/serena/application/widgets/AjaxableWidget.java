/*
 * Turns a form or link that carries the ajaxable widget attribute into an Ajax-submitting element
 * by adding an onsubmit or onclick handler that calls ajaxSubmit. isCandidateForTransform accepts
 * only form and a tags whose enabled parameter is "true", which is also its default. transform
 * first makes sure the tag has an id. It then reads the target, replace, address, target_result,
 * show_message and message_text parameters. If no address is given, it builds one from the tag's
 * action or href. Finally it fills the handler template's placeholders in order and sets the
 * matching attribute.
 */
package eu.lordedor.serena.application.widgets;

import eu.lordedor.serena.logging.LogService;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.TagNode;

public class AjaxableWidget extends WidgetComponent {
 	
	public static final String ATTRIBUTE_NAME = "ajaxable";
	
	private static final String TARGET_PARAMETER_NAME="target";
	private static final String ADDRESS_PARAMETER_NAME="address";
	private static final String SHOW_MESSAGE_PARAMETER_NAME="show_message";
	private static final String MESSAGE_TEXT_PARAMETER_NAME="message_text";
	private static final String REPLACE_PARAMETER_NAME="replace";
	private static final String TARGET_RESULT_PARAMETER_NAME="target_result";
	
	private static final String SHOW_MESSAGE_DEFAULT_VALUE="false";
	private static final String MESSAGE_TEXT_DEFAULT_VALUE="Elaborazione in corso...";
	private static final String REPLACE_DEFAULT_VALUE="false";
	
	private static final String ONSUBMIT_ACTION="return ajaxSubmit(this,'@TARGET@',@REPLACE@,'@ADDRESS@','@TARGET_RESULT@',@SHOW_MESSAGE@,'@MESSAGE_CODE@');";
	private static final String ONCLICK_ACTION="return ajaxSubmit(this,'@TARGET@',@REPLACE@,'@ADDRESS@','@TARGET_RESULT@',@SHOW_MESSAGE@,'@MESSAGE_CODE@');";
	
	private static final String MESSAGE_SKELETON="<div class=\\'wait_message\\'>@MESSAGE_TEXT@</div>";
	
	
	@Override
	protected String getAttributeName() {
		return ATTRIBUTE_NAME;
	}

	@Override
	protected boolean isCandidateForTransform(HttpServletRequest request, TagNode tag){
		if(tag.getName().equals("form")||tag.getName().equals("a")){
			String isEnabled=getParameter(tag,"enabled","true");
			if((isEnabled!=null)&&isEnabled.equals("true"))
				return true;
		}
		return false;
	}
	
	@Override
	protected int transform(HttpServletRequest request, TagNode tag)
			throws WidgetException {
		
		boolean isForm=tag.getName().equals("form");
		
		String id=tag.getAttributeByName("id");
		
		if(id==null){
			id=generateRandomID();
			tag.addAttribute("id", id);
		}
		
		String target=getMandatoryParameter(tag, TARGET_PARAMETER_NAME);
		
		// With no target the tag gets no handler and 0 is returned. A completed transform returns
		// 1.
		if(target==null){
			LogService.getInstance().warn("[AjaxableWidget]target non specificato:"+target);
			return 0;
		}
		
		String replace=getParameter(tag, REPLACE_PARAMETER_NAME, REPLACE_DEFAULT_VALUE);
		
		// Se non trovo il target, do un warning, ma non mi blocco.
		TagNode target_tag=null;
		// Only an exception from the lookup is logged. The handler is built whether or not an
		// element with that id exists in the tree.
		try {
			target_tag=retrieveRoot(tag).findElementByAttValue("id", target, true, false);
		} catch (Exception e) {
			LogService.getInstance().warn("[AjaxableWidget]target non esistente:"+target);
		}
		
		String address=getParameter(tag, ADDRESS_PARAMETER_NAME, null);
		
		// Example: action "Index?q=x" becomes "ModuleIndex?q=x", "?q=x" also becomes
		// "ModuleIndex?q=x", and a missing or empty attribute gives "ModuleIndex".
		if(address==null){
			String orginal_address="";
			if(isForm){
				orginal_address=tag.getAttributeByName("action");
			}else{
				orginal_address=tag.getAttributeByName("href");
			}
			
			if(orginal_address==null)
				orginal_address="";
			
			// il check fatto naif su contesti in realta' banali...
			if(orginal_address.startsWith("Index"))
				address="Module"+orginal_address;
			else
				address="ModuleIndex"+orginal_address;
		}
		
		String target_result=getParameter(tag, TARGET_RESULT_PARAMETER_NAME, "");
		
		String show_message=getParameter(tag, SHOW_MESSAGE_PARAMETER_NAME,SHOW_MESSAGE_DEFAULT_VALUE);
		
		String message_code="";
		// Only the exact string "true" builds the wait message. Any other value leaves
		// message_code empty but is still written unquoted as the show-message argument.
		if("true".equals(show_message)){
			String message_text=getParameter(tag, MESSAGE_TEXT_PARAMETER_NAME, MESSAGE_TEXT_DEFAULT_VALUE);
			message_code= MESSAGE_SKELETON.replace("@MESSAGE_TEXT@", message_text);
		}
		
		String action="";
		
		if(isForm){
			action=ONSUBMIT_ACTION;
		}else{
			action=ONCLICK_ACTION;
		}
		
		action=action.replace("@TARGET@",target);
		action=action.replace("@REPLACE@",replace);
		action=action.replace("@ADDRESS@",address);
		action=action.replace("@TARGET_RESULT@",target_result);
		action=action.replace("@SHOW_MESSAGE@",show_message);
		action=action.replace("@MESSAGE_CODE@",message_code);
		
		if(isForm)
			tag.addAttribute("onsubmit", action);
		else
			tag.addAttribute("onclick", action);
		
		return 1;
	}
}
