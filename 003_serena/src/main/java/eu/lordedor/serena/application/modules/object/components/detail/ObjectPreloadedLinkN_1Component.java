/*
 * Renders the many-to-one block of an object detail page: a single link to the first data child
 * named after the target class, plus one copy of the LINK_NOACTIVE block per non-empty info field.
 * getContent fills the label and name tags, checks read permission and calls
 * drawPreloadedInstance. drawPreloadedInstance reads the class's interface description from
 * BeanCache and sorts attributes into label fields and info fields before filling the link tags.
 * When nothing is drawn, permission is missing or a DocumentException occurs, an empty string is
 * returned instead of the template.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ObjectPreloadedLinkN_1Component extends ObjectComponent {
	
	private static final String COMPONENT_NAME = "preloaded-N-1-link";
	
	private static final String LABEL = "LABEL";
	private static final String NAME = "NAME";
	private static final String ITEM = "@ITEM@";
	
	/**
	 * These tag names, unlike those of the one-to-many component, carry no @ markers; they are
	 * given to ActiveTemplate.replaceTag rather than to String.replace.
	 */
	private static final String TITLE_LABEL = "TITLE_LABEL";
	private static final String HREF="OBJECT_DETAIL_LINK";
	
	private static final String LINK_LABEL = "LINK_LABEL";
	private static final String LINK_ITEM = "LINK_NOACTIVE";
	
	/*parametro veri*/
	private static final String MODULE_NAME_PARAM = "@MODULE@";
	private static final String PARAMS = "@params@";
	private static final String BASE_LINK = "?q="+MODULE_NAME_PARAM+"/detail&amp;p="+PARAMS;
	
	private static final int MAX_PRELOADED_TEXT_SIZE = 200;
	
	public ObjectPreloadedLinkN_1Component(String moduleName,  String componentsPath,Element data,String id,Element interfaceItem,Element entityItem,HttpServletRequest request){
		super(moduleName, componentsPath,data,id,interfaceItem,entityItem,request,COMPONENT_NAME);
	}
	
	
	public boolean drawPreloadedInstance(ActiveTemplate content,String targetClass, String label) throws DocumentException{
		//actual instance inititialization

		String instanceTpl = content.getBlockContent(LINK_ITEM);

		Element interfaceAttributes= BeanCache.getInstance().getInterfaceBean(targetClass).element("attributes");

		Hashtable<String, String> presentationAttributes = new Hashtable<String, String> ();
		Hashtable<String, String> linkAttributes = new Hashtable<String, String> ();
		
		// store in presentationAttributes hashtable a list of attribute that I'll display
		for(Iterator<Element> it = interfaceAttributes.elements("item").iterator(); it.hasNext(); ){
			Element itemElement = it.next();

			// An item is a label field when description_field or list_active_field is "1"; only
			// the key set of linkAttributes is read later. Items with a list child become info
			// fields, keyed by name and labelled by detail or by an empty string.
			if( (itemElement.element("description_field") != null && itemElement.elementText("description_field").equals("1")) || (itemElement.element("list_active_field") != null && itemElement.elementText("list_active_field").equals("1")) ) 
				linkAttributes.put(itemElement.elementText("name"), itemElement.elementText("detail"));
			if (itemElement.element("list")!=null) {
				if(itemElement.elementText("detail")!=null) //in this case the list attributes must be displayed
					presentationAttributes.put(itemElement.elementText("name"),itemElement.elementText("detail"));
				else {
					presentationAttributes.put(itemElement.elementText("name"),"");
				}
			}
		}
		// Only the first matching child is drawn; with none, false is returned and getContent
		// yields an empty string.
		Element anInstance = getData().element(targetClass);
		if(anInstance == null)	
			return false;


		String linkStr = "";
		String idValue = anInstance.elementText("ID");
		Collection<Element> attributes = anInstance.elements();
		
		// With label fields, the parameters end in "/_m_" plus the class, e.g.
		// "Order/_a_ID/_v_7/_m_Order", and the text of those fields forms the link label. Without
		// label fields, the parameters stop at the ID and the caller's label is used.
		if(!linkAttributes.isEmpty()){
			String paramsStr = targetClass+"/" ;
			paramsStr+= "_a_ID" ;
			paramsStr+= "/_v_"  +idValue;
			paramsStr+= "/_m_"  +targetClass;

			//A questo punto la base del link è pronta

			String href = BASE_LINK.replace(MODULE_NAME_PARAM, getModuleName());
			href = href.replace(PARAMS, paramsStr);
			content.replaceTag(HREF, href);
			// The @params@ tag is also replaced directly, so the skeleton can use the raw
			// parameter string outside the href.
			content.replaceTag("@params@", paramsStr);

			//iterate through each attribute of the object
			String theText = "";
			for(Element anAttribute : attributes){
				//keep in mind the label of the link and continue to construct the link itself
				if(linkAttributes.containsKey(anAttribute.getName())){
					// A field that is both a label field and an info field counts only as a label
					// field.
					theText= theText+" "+anAttribute.getText();
				}
				//keep append items in the link list  
				else if (presentationAttributes.containsKey(anAttribute.getName())){
					String attrVal = anAttribute.getText();
					if(attrVal!=null && !attrVal.equals("")){
						if(attrVal.length()>MAX_PRELOADED_TEXT_SIZE)
							attrVal = attrVal.substring(0, MAX_PRELOADED_TEXT_SIZE)+" [...]";
						// Info values follow the same mapping as in the one-to-many component, but
						// with ": " as separator; each non-empty result fills @ITEM@ in its own
						// copy of the block.
						if(attrVal.equals("true"))
							attrVal =  presentationAttributes.get(anAttribute.getName());
						else if(attrVal.equals("false"))
							attrVal = "";
						else
							attrVal =   presentationAttributes.get(anAttribute.getName())+": "+escapeHtml(attrVal);

						if(!attrVal.equals("")){
							linkStr += instanceTpl.replace(ITEM, attrVal);
						}
					}
				}
			}

			//Truncating the link label, falling back to the class name
			if(theText.length() > MAX_PRELOADED_TEXT_SIZE )
				theText = theText.substring(0, MAX_PRELOADED_TEXT_SIZE)+" [...]";
			if(theText.trim().equals(""))
				theText = targetClass;

			theText = escapeHtml(theText);
			content.replaceTag(TITLE_LABEL, theText);
			content.replaceTag(LINK_LABEL, theText);
		}
		else{
			String paramsStr = targetClass+"/" ;
			paramsStr+= "_a_ID" ;
			paramsStr+= "/_v_"  +idValue;

			String href = BASE_LINK.replace(MODULE_NAME_PARAM, getModuleName());
			href = href.replace(PARAMS, paramsStr);
			content.replaceTag(HREF, href);
			content.replaceTag("@params@", paramsStr);

			content.replaceTag(TITLE_LABEL, label);
			content.replaceTag(LINK_LABEL, label);
		}

		/*instance drawing*/
		content.insertBeforeBlock(linkStr, LINK_ITEM);

		return true;
	}

	@Override
	public String getContent(){

		ActiveTemplate content = new ActiveTemplate(ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME));
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		String targetClass = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
		content.replaceTag(LABEL, label);
		// NAME is filled before publish, whereas the one-to-many component fills it after.
		content.replaceTag(NAME, getData().getName());

		try{

			if(readPermissionOnClass(targetClass) && drawPreloadedInstance(content,targetClass, label)){
					content.publish();
					return content.getContenuto();	
			}else{
				return "";
			}

		}catch(DocumentException e){
			LogService.getInstance().error("ObjeckPeloadedLinkN-1 cannot write nested classes"+e.toString());
		}

		return "";
	}

	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
