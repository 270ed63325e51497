/*
 * Renders the edit-mode widget for a 1-N link whose target entity is reached through a
 * configurable domain attribute, reusing the link1-N skeleton through an ActiveTemplate. Label,
 * title, help and popup dimensions are filled first. Preloaded instances are drawn unless
 * no-preload has a value, and the @EXISTING@ block is published only when some were drawn. When
 * the user may write to the target class and no-link-new is absent or empty, a detail_edit link is
 * built and the NEW or NEW_POPUP block is published. The link is built from the target class, the
 * target attribute, the entity class and the domain_from attribute's current value.
 */
package eu.lordedor.serena.application.modules.object.components.detailEdit;

import eu.lordedor.serena.application.modules.object.components.detail.ObjectPreloadedLink1_NComponent;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

// class for links with more than one codomain entities

public class ObjectLink1_NMultiDomainComponent extends ObjectPreloadedLink1_NComponent {

    private static final String COMPONENT_NAME="link1-N";
    private static final String NEEDED="NEEDED";
    private static final String CHK_NOT_NULL="CHK_NOT_NULL";
    private static final String LABEL="LABEL";

    protected  static final String NAME="NAME";
    private static final String TITLE_LABEL="TITLE_LABEL";
    private static final String LINK_LABEL ="LINK_LABEL";

    private static final String MODULE_NAME_PARAM="@MODULE@";
    private static final String PARAMS="@params@";

    private static final String ExistingInstanceBlock="@EXISTING@";
    private static final String BASE_LINK_DETAIL_EDIT="?q=@MODULE@/detail_edit&amp;p=@params@";
    // blocco indicazioni pulsante
    private static final String HELP="HELP";
    private static final String PopupNewInstanceBlock="NEW_POPUP";

    private static final String POPUP_DIMENSIONS="DIMENSIONS";


    public ObjectLink1_NMultiDomainComponent(String moduleName, String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
    {
        super(moduleName, componentsPath, data, id, interfaceItem, entityItem, request);
    }



    public String getContent()
    {
        ActiveTemplate content=new ActiveTemplate(ComponentLibrary.getComponentSkeleton(this.getComponentsPath(),ObjectLink1_NMultiDomainComponent.COMPONENT_NAME));

        String label=ComponentLibrary.getStringParam("detail_edit", getInterfaceItem());
        content.replaceTag(LABEL,label);
        // The same label fills both the field label and the title.
        content.replaceTag(TITLE_LABEL,label);

        String targetClass = ComponentLibrary.getStringXSerenaParam("class", getEntityItem());
        String targetAttribute = ComponentLibrary.getStringXSerenaParam("target", getEntityItem());
        // recupero indicazioni da usare come help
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
				if(no_preload == null)
					no_preload = ""; // a missing attribute means instances are preloaded

        // After the null check above, preloading is off only when no-preload holds a non-empty
        // value.
        boolean preloadesInstances=no_preload.isEmpty();
        boolean hasInstances=false;
        // Unlike the plain 1-N component, EXISTING is published inside this branch, so it appears
        // only when drawPreloadedInstances reports drawn instances.
        if (preloadesInstances)
	if (drawPreloadedInstances(content,targetClass))
        {
            hasInstances=true;
            //Replico il blocco esistente
            content.publishBlock(ExistingInstanceBlock);

        }
	
        // No relation-type lookup is done here, so the new link depends only on write permission
        // and no-link-new, even when instances exist.
        boolean  drawNewLink= writePermissionOnClass(targetClass);

        if (drawNewLink && (no_new==null || no_new.isEmpty()))
                {
                        //	preparo i link per la aggiunta e la modifica
                        String paramsStr1=targetClass;
                        paramsStr1+="/_m_"+targetClass;
                        String paramsStr2="_a_"+targetAttribute;
                        paramsStr2+="/_c_"+ComponentLibrary.getXSerenaParamClass(getEntityItem());
                // domain_from names the instance attribute whose value identifies the record, so
                // domain_from code valued X7 appends "/_a_code/_v_X7".
                String domainAttribute=ComponentLibrary.getStringParam("domain_from", getEntityItem());
                        String id=getInstanceItem(domainAttribute).getText();
                        // An empty value becomes the "@ID@" token in paramsStr2, keeping a slot
                        // for it in the link.
                        if (id.isEmpty())
                        {
                                id="@ID@";
                        }
                        //vale anche qui il prefisso dell'attributo sul target
                        paramsStr2+= "/_a_"+domainAttribute;
                        paramsStr2+="/_v_"+id;
                        //preparo il parametro path dall'interface.xml
                        String attrName=ComponentLibrary.getStringParam("name", getInterfaceItem());
                        // paramsStr3 has the same shape as paramsStr2 but starts from the
                        // interface item's name and takes the raw domain value, without the "@ID@"
                        // token.
                        String paramsStr3="_a_"+attrName;
                        paramsStr3+="/_c_"+ComponentLibrary.getXSerenaParamClass(getEntityItem());
                        //vale anche qui il prefisso dell'attributo sul target
                        paramsStr3+= "/_a_"+domainAttribute;
                        paramsStr3+="/_v_"+getInstanceItem(domainAttribute).getText();

                        // The module name is substituted here before the params.
                        String tmpHref=ConstantsBaseLibrary.getBaseURL()+BASE_LINK_DETAIL_EDIT.replace(MODULE_NAME_PARAM,getModuleName());
                        // The link carries only paramsStr1 and paramsStr2, e.g.
                        // "?q=mod/detail_edit&amp;p=Book/_m_Book&amp;a=_a_author/_c_Shelf/_a_ID/_v_7".
                        // No r=lnm is ever appended here.
                        tmpHref=tmpHref.replace(PARAMS,paramsStr1+"&amp;"+"a"+"="+paramsStr2);
                        content.replaceTag("OBJECT_DETAIL_EDIT_LINK",tmpHref);
			
    		// The popup variant is chosen by a non-empty popup_detail_edit, the same test that
    		// filled the dimensions above.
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
        // The text is read straight from the template after the block publications.
        return(content.getContenuto());

    }



}
