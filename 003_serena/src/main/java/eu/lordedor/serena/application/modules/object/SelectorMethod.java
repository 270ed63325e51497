/*
 * Renders a selector page for the class named by the CLS parameter. The template is resolved from
 * a default and a module-specific context, and a get query is built from it. The page composer,
 * created once in the constructor, fills in the template from that query's service element. The
 * @CLS@ and @TARGET_ID@ placeholders are then replaced with HTML-escaped parameter values.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.object.components.selector.CrmSelectorComponentCreator;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class SelectorMethod extends DefaultMethod {
	
	private static final long serialVersionUID = 4634957967106770491L;
	public static final String METHOD_NAME = "selector";
	private static final String CLS_PARAM = "CLS";
	private static final String TARGET_ID_PARAM = "DEST";
	private static final String TARGET_ID_TAG = "@TARGET_ID@";
	
	/**
	 * Built once in the constructor with a selector component creator and reused for every request
	 * this instance serves.
	 */
	private PageComposer pageComposer;
		
	public SelectorMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
		ComponentCreator ccreator = new CrmSelectorComponentCreator(parentModule.getDefaultName(), parentModule.getName(), getName());
		pageComposer = new PageComposer(ccreator);
	}

	@Override
	public String doMethod(HttpServletRequest request,HttpServletResponse response) throws SerenaException {
		// Clears any stored filter-selection data before each selector is rendered.
		request.getSession().removeAttribute("dataForFilterSelection");
		
		String ret = "";
		
		String[] params = null;
		String cls = "";	
		String targetId="";
		
		cls = getMethodParameter(request, CLS_PARAM);
		// DEST is optional and defaults to an empty string, which leaves the placeholder blank.
		targetId = getMethodParameter(request, TARGET_ID_PARAM,"");
		
		ret = getFilter(request, cls, params);
		// getFilter returns null on any template or composition failure, which becomes a
		// SerenaException here.
		if (ret == null) {
			throw new SerenaException("[SELECTOR METHOD] Impossibile comporre il selettore");
		}
		// Both values come from the request and go into HTML, so they are escaped first, e.g. a<b
		// becomes a&lt;b.
		ret=ret.replace("@CLS@",escapeHtml(cls));

		ret=ret.replace(TARGET_ID_TAG,escapeHtml(targetId));
		
		return ret;
	}

	/**
	 * Null gives an empty string; each of the five special characters becomes its entity and every
	 * other character is copied unchanged.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getFilter(HttpServletRequest request, String cls, String[] params) {
		DefaultTemplate template =null;
		
			try {
				// The first context is built from the module's default name and the second from
				// its current name, both ending in the method name.
				template = TemplateFactory.getTemplate(getParentModule().getDefaultName()+"/"+getName(), getParentModule().getName ()+"/"+getName(),cls);
			} catch (TemplateException e) {			
				e.printStackTrace();
				return null;
			}
		
		Document data = QueryFactory.createQueryGet(template);
		
		try {
			// The composer receives a copy of the query's service element rather than the element
			// itself.
			String ret = pageComposer.applyTemplate(template, (Element)XSerenaLibrary.selectServiceElement(data).clone(), request);
			return ret;
		} catch (PageComposerException e) {
			e.printStackTrace();
		} catch (ComponentCreatorException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getName() {
		return METHOD_NAME;
	}
}
