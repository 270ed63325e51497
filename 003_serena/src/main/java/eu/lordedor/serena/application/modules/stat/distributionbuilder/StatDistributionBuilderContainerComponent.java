/*
 * Wraps the output of a nested template in the module's "container" skeleton for the distribution
 * builder view. The constructor renders the template at once through the PageComposer and keeps
 * the markup, so getContent only performs a placeholder replacement and can be called repeatedly
 * without running the template again.
 */
package eu.lordedor.serena.application.modules.stat.distributionbuilder;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionBuilderContainerComponent extends OldPageComponent
{


  private String innerContent="";

  public StatDistributionBuilderContainerComponent(String componentsPath, PageComposer composer, DefaultTemplate template, Element data, String id, Element entityItem , Element interfaceItem , Element entityBean, Element interfaceBean,  HttpServletRequest request) throws ComponentCreatorException {
    super(componentsPath, data, id , entityItem , interfaceItem , request, "" );
    try {
        // Rendering happens during construction; a PageComposerException is rethrown as a
        // ComponentCreatorException with an empty message, and the component is not created.
        innerContent = composer.applyTemplate(id , template, data, request);
    } catch (PageComposerException e){
      throw new ComponentCreatorException("");

    }
  }

  @Override
  public String getContent()
  {
    String ret;
    ret = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "container");
    // Every @CONTENUTO@ occurrence in the skeleton is replaced by the markup rendered in the
    // constructor.
    ret = ret.replace("@CONTENUTO@", this.innerContent);
    return ret;
  }

}
