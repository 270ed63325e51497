/*
 * Finishes the markup of an N-M filtered link in edit mode: it takes the text the parent component
 * has rendered, fills its @...@ placeholders and returns it. Popup dimensions are filled whenever
 * popup_detail_edit is set. The relation_edit and detail_edit links, and the markers around the
 * NEW or NEW_POPUP block, are filled only when the current user may write to the target class;
 * otherwise those placeholders stay in the text. The permission check builds a PermissionsHandler
 * from the user stored with the request.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class ObjectFilteredLinkN_MComponent extends eu.lordedor.serena.application.modules.object.components.common.ObjectFilteredLinkN_MComponent
{
  protected static final String NAME="@NAME@";

  private static final String MODULE_NAME_PARAM="@MODULE@";
  private static final String PARAMS="@params@";
  private static final String BASE_LINK_RELATION_EDIT="?q=@MODULE@/relation_edit&amp;p=@params@";
  private static final String BASE_LINK_DETAIL_EDIT="?q=@MODULE@/detail_edit&amp;p=@params@";

  private static final String PopupNewInstanceBlock="NEW_POPUP";

  private static final String POPUP_DIMENSIONS="@DIMENSIONS@";

  public ObjectFilteredLinkN_MComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
    {
    super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request);
    }

  public String getContent()
    {
        String tmpHref;
    // Starts from the parent's output, so every replace below works on markup the parent has
    // already produced.
    String content=super.getContent();
    String targetClass, targetAttribute;
    targetClass=ComponentLibrary.getStringXSerenaParam("class", getEntityItem());

    //dimensioni popup se necessario
    String popup=ComponentLibrary.getStringParam("popup_detail_edit", getInterfaceItem());
    if (popup!=null && !popup.equals(""))
        content=content.replace(POPUP_DIMENSIONS,popup);

    // With class Book, target author, entity class Order and domain_from ID valued 42, paramsStr1
    // becomes "Book/_m_Book" and paramsStr2 becomes "_a_author/_c_Order/_a_ID/_v_42".
    targetAttribute=ComponentLibrary.getStringXSerenaParam("target", getEntityItem());
    String paramsStr1=targetClass;
    paramsStr1+="/_m_"+targetClass;
    String paramsStr2="_a_"+targetAttribute;
    paramsStr2+="/_c_"+ComponentLibrary.getXSerenaParamClass(getEntityItem());
    String domainAttribute=ComponentLibrary.getStringParam("domain_from", getEntityItem());

    paramsStr2+="/_a_"+domainAttribute;
    paramsStr2+="/_v_"+this.getInstanceItem(domainAttribute).getText();

    String attrName=ComponentLibrary.getStringParam("name", getInterfaceItem());

    // paramsStr3 has the same shape as paramsStr2 but names the interface attribute instead of the
    // target one, and it goes only into the relation_edit link's a= parameter.
    String paramsStr3="_a_"+attrName;
    paramsStr3+="/_c_"+ComponentLibrary.getXSerenaParamClass(getEntityItem());
    paramsStr3+="/_a_"+domainAttribute;
    paramsStr3+="/_v_"+this.getInstanceItem(domainAttribute).getText();

    if (writePermissionOnClass(targetClass))
        {
        // The module name is substituted first and the params second; ampersands stay written as
        // &amp; because the link is placed into markup.
        tmpHref=ConstantsBaseLibrary.getBaseURL()+BASE_LINK_RELATION_EDIT.replace(MODULE_NAME_PARAM,getModuleName());
        tmpHref=tmpHref.replace(PARAMS,paramsStr1+"/"+paramsStr2+"&amp;a="+paramsStr3);
        content=content.replace("@OBJECT_RELATION_EDIT_LINK@",tmpHref);

        tmpHref=ConstantsBaseLibrary.getBaseURL()+BASE_LINK_DETAIL_EDIT.replace(MODULE_NAME_PARAM,getModuleName());
        tmpHref=tmpHref.replace(PARAMS,paramsStr1+"&amp;a="+paramsStr2);
        content=content.replace("@OBJECT_DETAIL_EDIT_LINK@",tmpHref);

        // Only the marker pair for the chosen block is removed, and the other pair stays in the
        // text.
        if (popup!=null && !popup.equals(""))
            {
            content=content.replace("@BLOCK_BEGIN_NEW_POPUP@","");
            content=content.replace("@BLOCK_END_NEW_POPUP@","");
            }
        else
            {
            content=content.replace("@BLOCK_BEGIN_NEW@","");
            content=content.replace("@BLOCK_END_NEW@","");
            }
        }
    return(content);
    }

  /**
   * Returns the "INP_" prefix, the same one the hidden component puts before the input name.
   */
  protected String getMyPrefix() {
  return("INP_");
    }

  /**
   * A new PermissionsHandler is built on each call, so the check uses the user retrieved from this
   * component's request at that moment.
   */
  protected boolean writePermissionOnClass(String theClass)
    {
        //verifica dei permessi utente
        //devo aver il permesso di scrivere nella classe da modificare
        PermissionsHandler ph=new PermissionsHandler(ApplicationLibrary.retrieveCurrentUser(getRequest()));
        boolean res=ph.classWriteAccessCheck(theClass);
        return(res);
    }

}
