/*
 * Builds the markup for a leaf element of the stat distribution view once, in the constructor, and
 * caches it in content for getContent.
 */
package eu.lordedor.serena.application.modules.stat.distribution;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionGroundComponent extends OldPageComponent
{
  String content = "";
  public StatDistributionGroundComponent(String componentsPath , Element data, String id, Element entityItem, Element interfaceItem, HttpServletRequest request){

    super(componentsPath, data, id , interfaceItem , entityItem,  request, "");

    ObjectComponent optional = null;
      // The type parameter is read from entityItem, but the switch has only a default branch, so
      // every type is rendered by StatDistributionFlatComponent.
      int type = ComponentLibrary.getIntParam("type", entityItem);

    switch (type){

        default :{ 
          // The flat component takes interfaceItem before entityItem, which is the order its
          // constructor declares.
          ObjectComponent result = new StatDistributionFlatComponent(getComponentsPath() , data , id ,interfaceItem , entityItem, request) ;
          this.content = result.getContent();

          if (optional != null ) this.content += optional.getContent();

          break;
        }

    }

  }

  @Override
  public String getContent(){
    // Returns the markup cached by the constructor; it is not rebuilt if the data element changes
    // afterwards.
    return this.content;

  }

}
