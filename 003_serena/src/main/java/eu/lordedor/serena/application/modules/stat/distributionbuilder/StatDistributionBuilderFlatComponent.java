/*
 * Renders the text of a data element as a sequence of "labelflat" skeletons, one per value packed
 * into the text with the /@/@ separator.
 */
package eu.lordedor.serena.application.modules.stat.distributionbuilder;

import eu.lordedor.serena.application.modules.object.components.ObjectComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionBuilderFlatComponent extends ObjectComponent
{
  private static final String COMPONENT_NAME = "labelflat";

  private static final String VALUE_PARAM = "@CONTENUTO@";

  public StatDistributionBuilderFlatComponent(String componentsPath, Element data, String id, Element interfaceItem, Element entityItem, HttpServletRequest request)
  {
    super(componentsPath, data, id, interfaceItem, entityItem, request, "labelflat");
  }

  @Override
  public String getContent()
  {
    String content = "";

    // split takes a regular expression, but /@/@ has no special characters and matches literally;
    // "a/@/@b" gives two pieces, trailing empty pieces are dropped, and empty text still yields
    // one empty piece.
    String[] values = getData().getText().split("/@/@" );

    for (String val : values  ){

      // The skeleton is fetched again for each value, and the filled copies are appended in the
      // order of the values.
      String c = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "labelflat");
      c = c.replace("@CONTENUTO@", val);
      content += c;

    }

    return content;
  }
}
