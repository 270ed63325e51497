/*
 * Renders the edit-mode widget for a 1-N link from the link1-N skeleton through an ActiveTemplate.
 * Label, help and popup dimensions are filled, preloaded instances are drawn unless no-preload is
 * set, and the EXISTING block is published. A new-instance link is offered when three conditions
 * hold: the user may write to the target class, no-link-new is absent or empty, and the target
 * class's bean in BeanCache does not show a 1-1 relation that already has an instance. The link's
 * a= parameter depends on whether the data's parent element is _system_decode.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.detail.ObjectPreloadedLink1_NComponent;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectLink1_NComponent extends ObjectPreloadedLink1_NComponent
{
  private static final String COMPONENT_NAME="link1-N";

  private static final String LABEL="LABEL";
  protected static final String NAME="NAME";
  private static final String TITLE_LABEL="TITLE_LABEL";

  private static final String MODULE_NAME_PARAM="@MODULE@";
  private static final String PARAMS="@params@";
  private static final String BASE_LINK_DETAIL_EDIT="?q=@MODULE@/detail_edit&amp;p=@params@";

  private static final String HELP="HELP";

  private static final String ExistingInstanceBlock="EXISTING";
  private static final String PopupNewInstanceBlock="NEW_POPUP";

  private static final String POPUP_DIMENSIONS="DIMENSIONS";

  public ObjectLink1_NComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
    {
    super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request);
    }

  public String getContent()
    {
    ActiveTemplate content=new ActiveTemplate(ComponentLibrary.getComponentSkeleton(this.getComponentsPath(),ObjectLink1_NComponent.COMPONENT_NAME));
    String label=ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
    String name=ComponentLibrary.getStringParam("name", getInterfaceItem());
    content.replaceTag(LABEL,label);
    content.replaceTag(TITLE_LABEL,label);

    String targetClass, targetAttribute;
    targetClass=ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
    targetAttribute=ComponentLibrary.getStringXSerenaParam("target", getEntityItem());
    String help=ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
    String popup=ComponentLibrary.getStringParam("popup_detail_edit", getInterfaceItem());
    //per permettere di nascondere il link per crearne uno nuovo
    String no_new=ComponentLibrary.getAttributeValue("detail_edit", getInterfaceItem(),"no-link-new");
    String no_preload =ComponentLibrary.getAttributeValue("detail_edit", getInterfaceItem(),"no-preload");
    if (popup!=null && !popup.equals(""))
      {
      content.replaceTag(POPUP_DIMENSIONS,popup);
      }

    if (help!=null)
      {
      content.replaceTag(HELP,help);
      }
    else
      {
      content.replaceTag(HELP,"");
      }
    // Any non-empty no-preload value disables preloading; an absent or empty attribute keeps it
    // on.
    boolean preloadesInstances = (no_preload==null || no_preload.isEmpty());
    boolean hasInstances=false;
	if (preloadesInstances)
      if (drawPreloadedInstances(content,targetClass))
        {
        hasInstances=true;
	  }
	// This publishBlock sits outside the if above, so EXISTING is published whether or not any
	// instance was drawn.
	content.publishBlock(ExistingInstanceBlock);
	
	boolean  drawNewLink= writePermissionOnClass(targetClass);
	// lettura attributi dalla classe di riferimento relazione
	try
        {
        // For target author this selects /bean/attributes/item/xml[name="author"] in the target
        // class's bean.
        String xPath = "/bean/attributes/item/xml[name=\""+ targetAttribute +"\"]";
        Element targetCodomainXmlElem = (Element) BeanCache.getInstance().getEntityBean( targetClass ).selectSingleNode( xPath );		
	  if (hasInstances && targetCodomainXmlElem.elementText("relationship").equals("1-1")) // se presente un valore non lo si sostituisce
	   	drawNewLink=false;
        }
      catch (Exception e)
        {
        // Any failure here, including a missing node or relationship element, only logs a warning
        // and leaves drawNewLink as the permission check set it.
        LogService.getInstance().warn("[ObjectLink1_NComponent]->getContent() cannot get info on codomain rel type");        
	  }
	
   if (drawNewLink && (no_new==null || no_new.isEmpty()))
     {
     String paramsStr1=targetClass;
     paramsStr1+="/_m_"+targetClass;
     String codomainAttribute=ComponentLibrary.getStringParam("to", getEntityItem());
     String domainAttribute=ComponentLibrary.getStringParam("from", getEntityItem());
     String paramsStr2="_a_";
      // Under a _system_decode parent the value goes straight to the codomain attribute, so
      // to=code with id 42 gives "_a_code/_v_42". Otherwise a parent Order with target lines gives
      // "_a_lines/_c_Order/_a_ID/_v_42".
      if (getData().getParent().getName().equals("_system_decode"))
        paramsStr2+=codomainAttribute;
      else
       {
        paramsStr2+=targetAttribute;
        paramsStr2+="/_c_"+getData().getParent().getName();
        paramsStr2+="/_a_"+"ID";
       }
      String id=getInstanceItem(domainAttribute).getText();
      if (id.isEmpty())
         {
         // correzione per link vuoto
         id="@ID@";
         }
      paramsStr2+="/_v_"+id;
      // Here params are substituted before the module name, so the module replace runs over the
      // whole URL.
      String tmpHref=ConstantsBaseLibrary.getBaseURL()+BASE_LINK_DETAIL_EDIT.replace(PARAMS,paramsStr1+"&amp;"+"a"+"="+paramsStr2);
      tmpHref=tmpHref.replace(MODULE_NAME_PARAM,getModuleName());
      // The stored from value is tested, so r=lnm is skipped when id was replaced by the "@ID@"
      // token.
      if (!getInstanceItem(domainAttribute).getText().isEmpty())
        tmpHref+="&amp;r=lnm";
      content.replaceTag("OBJECT_DETAIL_EDIT_LINK",tmpHref);
        // NAME gets the bare interface name, without the INP_ prefix the 1-1 component adds.
        content.replaceTag(NAME,name);
        if (popup!=null && !popup.equals(""))
            {
            //modifica per il popup
            content.publishBlock(PopupNewInstanceBlock);
            }
        else
            {
	content.publishBlock("NEW");
            }
        }
    return(content.getContenuto());
    }

}
