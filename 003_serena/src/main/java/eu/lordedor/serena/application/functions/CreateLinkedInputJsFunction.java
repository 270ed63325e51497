/*
 * Builds an HTML script block that registers two form inputs as linked through lordedor.ajaxUtils
 * and hands it a ModuleIndex URL that calls create_decode_component for the target. The from and
 * to parameters name "class.slot" pairs. Their parts, together with the optional key prefix,
 * module and method, fill the placeholders of LINK, and the key prefix also builds the element ids
 * passed to the script.
 */
package eu.lordedor.serena.application.functions;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.functions.DefaultFunction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CreateLinkedInputJsFunction extends DefaultFunction {
	private static final String FUNCTION_NAME = "FUN_CREATE_LINKED_INPUT_JS";
	
	private static final String FROM_PARAM = "from";
	private static final String TO_PARAM = "to";
	private static final String KEY_PREFIX_PARAM = "key_prefix";
	private static final String KEY_PREFIX_DEFAULT = "KEY_";
	private static final String MODULE_PARAM = "module";
	private static final String MODULE_DEFAULT = "object";
	private static final String METHOD_PARAM = "method";
	private static final String METHOD_DEFAULT = "filter";
	
	/**
	 * #VALUE# is the only placeholder never replaced here, so it reaches the script unchanged.
	 */
	private static final String LINK = "/ModuleIndex?q=object/create_decode_component/FROM_CLASS=@FROM_CLASS@/FROM_SLOT=@FROM@/FROM_VALUE=#VALUE#/TO_CLASS=@TO_CLASS@/TO_SLOT=@TO@/KEY_PREFIX=@KEY_PREFIX@/MODULE=@MODULE@/METHOD=@METHOD@";
	
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String doMethod(HttpServletRequest request, Map<String, String> params) throws SerenaException {
		String fromClass = "";
		String from = "";
		String toClass = "";
		String to = "";
		String keyPrefix = null;
		String moduleName = null;
		String methodName = null;
		
		try{
			// A missing from or to throws a NullPointerException, and a value without a dot throws
			// an index error. Both land in the catch, and the function returns "". Any parts after
			// a second dot are ignored.
			fromClass = params.get(FROM_PARAM).split("\\.")[0];
			from = params.get(FROM_PARAM).split("\\.")[1];
			toClass = params.get(TO_PARAM).split("\\.")[0];
			to = params.get(TO_PARAM).split("\\.")[1];
			keyPrefix = retrieveParam(params, KEY_PREFIX_PARAM, KEY_PREFIX_DEFAULT);
			moduleName = retrieveParam(params, MODULE_PARAM, MODULE_DEFAULT);
			methodName = retrieveParam(params, METHOD_PARAM, METHOD_DEFAULT);
		}
		catch(Exception e){
			//se sbagliato torna ""
			LogService.getInstance().error("Error parsing CREATE_LINK_MODULE function: " + e.toString());
			return "";
		}
		
		String link = LINK;
		link = link.replace("@FROM_CLASS@", fromClass);
		link = link.replace("@TO_CLASS@", toClass);
		link = link.replace("@FROM@", from);
		link = link.replace("@TO@", to);
		link = link.replace("@KEY_PREFIX@", keyPrefix);
		link = link.replace("@MODULE@", moduleName);
		link = link.replace("@METHOD@", methodName);

		// getContextPath is "" for the root context, so the link stays "/ModuleIndex?...".
		link = request.getContextPath() + link;
		// Example: from "Person.city", to "Person.zip" and the default prefix give the ids
		// "KEY_city" and "DIV_KEY_zip", while the link holds FROM_SLOT=city and TO_SLOT=zip
		// without the prefix.
		from = keyPrefix + from;
		to = "DIV_" + keyPrefix + to;
		
		StringBuilder jscode = new StringBuilder()
		.append("<script type=\"text/javascript\">\n")
		.append("\tlordedor.syncLoadScript('serena/AjaxUtils',true);\n")	
		.append("\tlordedor.ajaxUtils.registerLinkedInput('" + from + "','" + to + "','" + link + "');\n")
		.append("</script>\n");

		return jscode.toString();
	}
}
