/*
 * Renders the edit-mode widget for a 1-1 link from the link1-1 skeleton through an ActiveTemplate.
 * Help, label and the INP_-prefixed name are filled first. Then the EXISTING block is published
 * when the parent's drawPreloadedInstance draws a linked instance. Otherwise the NEW or NEW_POPUP
 * block is published, if the user may write to the target class and no-link-new is absent or
 * empty. A failure reading nested data falls back to the same new-link choice. Last, the
 * detail_edit link is built with the domain attribute fixed to ID, and the template is published
 * and its text returned.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.detail.ObjectPreloadedLinkN_1Component;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ObjectLink1_1Component extends ObjectPreloadedLinkN_1Component
{
  private static final String COMPONENT_NAME="link1-1";

  protected static final String LABEL="LABEL";
  protected static final String NAME="NAME";

  private static final String MODULE_NAME_PARAM="@MODULE@";
  private static final String PARAMS="@params@";
  private static final String BASE_LINK_DETAIL_EDIT="?q=@MODULE@/detail_edit&amp;p=@params@";

  private static final String HELP="HELP";

  private static final String ExistingInstanceBlock="EXISTING";
  private static final String PopupNewInstanceBlock="NEW_POPUP";

  private static final String POPUP_DIMENSIONS="DIMENSIONS";

  public ObjectLink1_1Component(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
    {
    super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request);
    }

  public String getContent()
    {
    ActiveTemplate content=new ActiveTemplate(ComponentLibrary.getComponentSkeleton(this.getComponentsPath(),ObjectLink1_1Component.COMPONENT_NAME));
    String label=ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
    String name=ComponentLibrary.getStringParam("name", getInterfaceItem());
    String help=ComponentLibrary.getStringParam("detail_help", getInterfaceItem());
    String popup=ComponentLibrary.getStringParam("popup_detail_edit", getInterfaceItem());
    String no_new=ComponentLibrary.getAttributeValue("detail_edit", getInterfaceItem(),"no-link-new");
    if (popup!=null && !popup.equals(""))
      {
      content.replaceTag(POPUP_DIMENSIONS,popup);
      }

    // An absent help param fills HELP with an empty string rather than leaving the tag unreplaced.
    if (help!=null)
      {
      content.replaceTag(ObjectLink1_1Component.HELP,help);
      }
    else
      {
      content.replaceTag(ObjectLink1_1Component.HELP,"");
      }
    content.replaceTag(LABEL,label);
    content.replaceTag(NAME,"INP_"+name);
    String targetClass, targetAttribute;
    targetClass=ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
    try
      {

      // EXISTING and the new-link blocks exclude each other: once an instance is drawn, no new
      // link is offered.
      if (drawPreloadedInstance(content,targetClass,label))
        {
	content.publishBlock(ExistingInstanceBlock);
	}
      else if (writePermissionOnClass(targetClass) &&(no_new==null || no_new.isEmpty()))
        {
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
      }
    catch (DocumentException e)
      {
      // On a DocumentException no existing instance is shown, but the new-link choice below
      // repeats the one in the try, so the user can still create one.
      LogService.getInstance().error("ObjectLink1_1Component cannot write nested classes"+e.toString());
      if (writePermissionOnClass(targetClass) &&(no_new==null || no_new.isEmpty()))
        {
        if (popup!=null && !popup.equals(""))
            {
	content.publishBlock(PopupNewInstanceBlock);
            }
        else
            {
	content.publishBlock("NEW");
            }
        }
      }
    targetAttribute=ComponentLibrary.getStringXSerenaParam("target", getEntityItem());
    String paramsStr1=targetClass;
    paramsStr1+="/_m_"+targetClass;
    String paramsStr2="_a_"+targetAttribute;
    paramsStr2+="/_c_"+ComponentLibrary.getXSerenaParamClass(getEntityItem());
    String domainAttribute="ID";
    // The instance's own ID is the link value, so 42 gives "_v_42". An empty ID is replaced by the
    // "@ID@" token so the link keeps a slot for it.
    String id=getInstanceItem(domainAttribute).getText();
    if (id.isEmpty())
       {
       // correzione per link vuoto
       id="@ID@";
       }
    paramsStr2+="/_a_"+domainAttribute;
    paramsStr2+="/_v_"+id;
    String tmpHref;

    tmpHref=ConstantsBaseLibrary.getBaseURL()+BASE_LINK_DETAIL_EDIT.replace(MODULE_NAME_PARAM,getModuleName());
    // Example: "Book/_m_Book&amp;a=_a_author/_c_Order/_a_ID/_v_42".
    tmpHref=tmpHref.replace(PARAMS,paramsStr1+"&amp;"+"a"+"="+paramsStr2);
    // This test reads the stored ID, not id, so r=lnm is appended only for a saved instance and
    // never when the "@ID@" token was used.
    if (!getInstanceItem(domainAttribute).getText().isEmpty())
        tmpHref+="&amp;r=lnm";

    content.replaceTag("OBJECT_DETAIL_EDIT_LINK",tmpHref);
    // publish runs after every tag and block is set, and getContenuto is read only after it.
    content.publish();

    String ret;
    ret=content.getContenuto();
    return(ret);
    }
}
