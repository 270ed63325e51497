/*
 * Builds the markup for a leaf element of the distribution builder view once, in the constructor,
 * and caches it for getContent. The type parameter of entityItem chooses how the flat rendering is
 * post-processed. Every branch renders through StatDistributionBuilderFlatComponent and the
 * branches differ only in how the table cell tags of that output are rewritten.
 */
package eu.lordedor.serena.application.modules.stat.distributionbuilder;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionBuilderGroundComponent extends OldPageComponent
{
  String content = "";
  public StatDistributionBuilderGroundComponent(String componentsPath , Element data, String id, Element entityItem, Element interfaceItem, HttpServletRequest request){

    super(componentsPath, data, id , interfaceItem , entityItem,  request, "");

    // type is compared with ConstantsEntityBean values, which have to be compile-time constants to
    // serve as case labels.
    int type = ComponentLibrary.getIntParam("type", entityItem);

    switch (type){

        case ConstantsEntityBean.CAMPO_STRINGA : {

          OldPageComponent result = new StatDistributionBuilderFlatComponent(getComponentsPath() , data , id ,interfaceItem , entityItem, request) ;
          content = result.getContent();

        break;

        }

        case ConstantsEntityBean.CAMPO_TESTO : {
            OldPageComponent result = new StatDistributionBuilderFlatComponent(getComponentsPath() , data , id ,interfaceItem , entityItem, request) ;
            String cc= result.getContent();
            // For text fields every <td> and </td> becomes <th> and </th>, so each value renders
            // as a header cell.
            cc = cc.replace("<td>", "<th>");
            cc = cc.replace("</td>", "</th>");
            content = cc;
        break;

        }

        default :{ 
          OldPageComponent result = new StatDistributionBuilderFlatComponent(componentsPath , data , id ,interfaceItem , entityItem, request) ;
          content = result.getContent();
          // An element named href loses all its <td> tags, so its values come out without cell
          // wrappers, e.g. <td>x</td> becomes x.
          if (data.getName().equals("href") ){
            content = content.replace("<td>", "");
            content = content.replace("</td>", "");
          }
          break;

        }

    }

  }

  @Override
  public String getContent(){
    // Returns the markup cached by the constructor; it is not rebuilt on later calls.
    return this.content;

  }

}
