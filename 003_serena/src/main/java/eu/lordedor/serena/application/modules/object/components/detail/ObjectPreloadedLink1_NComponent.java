/*
 * Renders the one-to-many block of an object detail page. For each child element of the data that
 * is named after the target class, it fills a copy of the template's LINK_ITEM block with a detail
 * link, a label and a line of extra fields, then inserts that copy before the block. getContent
 * loads the skeleton, checks read permission on the class and calls drawPreloadedInstances.
 * drawPreloadedInstances reads the class's interface description from BeanCache to decide which
 * attributes form the label and which are shown as info. The block is published only when
 * something was drawn or the component is not empty; otherwise the asEmpty form is returned.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ObjectPreloadedLink1_NComponent extends ObjectComponent {
	
	private static final String COMPONENT_NAME = "preloaded-N-M-link";
	
	private static final String LABEL = "LABEL";
	private static final String NAME = "NAME";
	
	private static final String TITLE_LABEL = "@TITLE_LABEL@";
	private static final String INFO_DATA = "@INFO_DATA@";
	private static final String HREF="@OBJECT_DETAIL_LINK@";
	
	private static final String LINK_LABEL = "@LINK_LABEL@";
	private static final String LINK_ITEM = "LINK_ITEM";
	
	/**
	 * Longest attribute text kept in the info line; longer values are cut to this many characters
	 * and followed by " [...]".
	 */
	private static final int MAX_PRELOADED_TEXT_SIZE = 200;
	
	
	/*parametri veri*/
	private static final String MODULE_NAME_PARAM = "@MODULE@";
	private static final String PARAMS = "@params@";
	/**
	 * The "&amp;" is already escaped because the link is written straight into HTML markup.
	 */
	private static final String BASE_LINK = "?q="+MODULE_NAME_PARAM+"/detail&amp;p="+PARAMS;
	
	public ObjectPreloadedLink1_NComponent(String moduleName,  String componentsPath,Element data,String id,Element interfaceItem,Element entityItem,HttpServletRequest request){
		super(moduleName, componentsPath,data,id,interfaceItem,entityItem,request,COMPONENT_NAME);
	}
	
	public String getContent(){
		
		ActiveTemplate content = new ActiveTemplate(ComponentLibrary.getComponentSkeleton(getComponentsPath(),COMPONENT_NAME));
		String label = ComponentLibrary.getStringParam("detail", getInterfaceItem());
		String targetClass = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
		
		content.replaceTag(LABEL, label);
		
		boolean canRead = readPermissionOnClass(targetClass);
		// Short-circuit: without read permission no instances are drawn and BeanCache is not
		// consulted.
		boolean ret = canRead && drawPreloadedInstances(content, targetClass);

		// The block is published when the class is readable and either at least one instance was
		// drawn or isEmpty() is false. Otherwise the empty form is returned.
		if(canRead && (ret || !isEmpty())) {
			content.publish();
			content.replaceTag(NAME, getData().getName());
			return content.getContenuto();
		}
		// there is no data
		return asEmpty(content.getContenuto());

	}
	
	
	public boolean drawPreloadedInstances(ActiveTemplate content,String targetClass){
		boolean ret = true;
		try{
			// The one-link template is read before any copies are inserted, so each instance
			// starts from the same unfilled text.
			String instanceTpl = content.getBlockContent(LINK_ITEM);
			
			Element interfaceAttributes= BeanCache.getInstance().getInterfaceBean(targetClass).element("attributes");
			
			ArrayList<String> linkAttributes = new ArrayList<String> ();
			Hashtable<String, String> presentationAttributes = new Hashtable<String, String> ();
			// store in presentationAttributes hashtable a list of attribute that I'll display
			for(Iterator<Element> it = interfaceAttributes.elements("item").iterator(); it.hasNext(); ){
				Element itemElement = it.next();
					if (itemElement.element("description_field")!=null && itemElement.elementText("description_field").equals("1")) 
						linkAttributes.add(itemElement.elementText("name"));
				if (itemElement.element("list")!=null) {
					if(itemElement.elementText("detail")!=null) //in this case the list attributes must be displayed
						presentationAttributes.put(itemElement.elementText("name"),itemElement.elementText("detail"));
					else {
						presentationAttributes.put(itemElement.elementText("name"),"");
					}
				}
			}
			
			//Iterate through each instance of targetClass object 
			Collection<Element> instances = getData().elements(targetClass);
			// No instances yields false, so getContent then relies on isEmpty() alone to decide
			// whether to publish.
			if(instances.isEmpty())return false;
			
			for(Iterator<Element> j = instances.iterator(); j.hasNext(); ){
				Element anInstance = j.next();
				
				String infoData = "";
				String retlinkLabel = "";
				
				String idValue = anInstance.elementText("ID");
				boolean somethingFound = false;
				Collection<Element> attributes = anInstance.elements();
				for(Iterator<Element> attributesIterator=attributes.iterator();attributesIterator.hasNext();){
					Element anAttribute=attributesIterator.next();
					// The flag is reset for each attribute, so retlinkLabel collects one
					// space-prefixed piece per label attribute, e.g. " red large" from two
					// description fields.
					somethingFound=false;
					String linkLabel="";
					if (linkAttributes.contains(anAttribute.getName())) {
						somethingFound=true;
						linkLabel = escapeHtml(anAttribute.getText());
						// An empty label attribute is resolved through its codomain class, looked
						// up in the entity bean. The text of each description field of that class
						// found under the attribute is joined, each piece followed by a space. Any
						// failure in that lookup leaves the label empty.
						if(linkLabel.length() == 0) {
							//risolvo tutta la lista di descrizione del codominio
							try{
								String codomainClass = ((Element) BeanCache.getInstance().getEntityBean(targetClass).selectSingleNode(".//item/xml[name='" + anAttribute.getName() + "']" )).getParent().elementText("codomain");
								List<Element> descriptionFields = (List) BeanCache.getInstance().getInterfaceBean(codomainClass).selectNodes(".//item[description_field]");
								for (Element anElem : descriptionFields) {
									linkLabel = linkLabel + escapeHtml(anAttribute.selectSingleNode(".//" + anElem.elementText("name")).getText()) + " ";
								}
							}
							catch(Exception e)
							{
								//Nothing to do
							}
						}
					}
					else
					if (attributes.size()==1 && anAttribute.getName().equals("ID")) {
						somethingFound=true;
						linkLabel=targetClass;
					}
					
					else if (presentationAttributes.containsKey(anAttribute.getName())){
						// Fields listed as presentation attributes add to the info line. With
						// detail "Notes", the value "true" adds "Notes", "false" adds nothing, and
						// "abc" adds "Notes:abc".
						String attrVal = anAttribute.getText();
						if(attrVal!= null&&!attrVal.equals("")){
							if(attrVal.length() > MAX_PRELOADED_TEXT_SIZE)
								attrVal = attrVal.substring(0, MAX_PRELOADED_TEXT_SIZE)+" [...]";
							
							if(attrVal.equals("true"))
								attrVal =  presentationAttributes.get(anAttribute.getName());
							else if(attrVal.equals("false"))
								attrVal = "";
							else
								attrVal =   presentationAttributes.get(anAttribute.getName())+":"+escapeHtml(attrVal);
							
							if(!attrVal.equals(""))
								infoData +=attrVal+" ";
						}
					}
					
					if (somethingFound){
						retlinkLabel+=" "+linkLabel;
					}
				}
				//building object linked
				String paramsStr = targetClass+"/" ;
				paramsStr+= "_a_ID" ;
				paramsStr+= "/_v_"  +idValue;
				paramsStr+= "/_m_"  +targetClass;
				String linkStr = instanceTpl.replace(HREF, BASE_LINK);
				
				//se non ho trovato la description field uso il nome della tabella
				if(retlinkLabel.isEmpty()){
					retlinkLabel = targetClass;
				}
				
				// BASE_LINK is put into the template first so that its @MODULE@ and @params@
				// markers are replaced by the next two calls; the same label fills both the title
				// and the visible text.
				linkStr = linkStr.replace(MODULE_NAME_PARAM, getModuleName());
				linkStr = linkStr.replace(PARAMS, paramsStr);
				linkStr = linkStr.replace(TITLE_LABEL, retlinkLabel);
				linkStr = linkStr.replace(LINK_LABEL, retlinkLabel);
				linkStr = linkStr.replace(INFO_DATA, infoData);
				content.insertBeforeBlock(linkStr,LINK_ITEM);
			}
		}
		catch(DocumentException e){
			// A DocumentException from the bean or block lookups is logged and turns the result
			// into false, so getContent then publishes only if isEmpty() is false.
			LogService.getInstance().error("ObjeckPeloadedLink1-N cannot write nested classes"+e.toString());
			ret = false;
		}
		return ret;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". Null
	 * input returns null.
	 */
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
