/*
 * Renders one instance of the stat distribution view. The constructor runs the nested template
 * through the PageComposer and stores the markup, and getContent wraps that markup in the
 * "istance" skeleton together with the component id.
 */
package eu.lordedor.serena.application.modules.stat.distribution;

import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionInstanceComponent extends OldPageComponent
{

  private String innerContent="";

  public StatDistributionInstanceComponent(String componentsPath, PageComposer composer, DefaultTemplate template, Element data, String id, Element entityItem , Element interfaceItem , Element entityBean, Element interfaceBean,  HttpServletRequest request) throws ComponentCreatorException {
    super(componentsPath, data, id , entityItem , interfaceItem , request, "");

    try {
      // Rendering happens during construction; a failure surfaces as a ComponentCreatorException
      // that carries the composer exception's localized message.
      innerContent = composer.applyTemplate(id, template, data, request);

    } catch (PageComposerException e){
      throw new ComponentCreatorException(e.getLocalizedMessage());
    }

  }

  @Override
  public String getContent()
  {
    String ret;
    ret = ComponentLibrary.getComponentSkeleton(getComponentsPath(), "istance");
    // @ID@ is filled before the inner markup is inserted, so any @ID@ text produced by the nested
    // template is left as it is rather than being turned into this instance's id.
    ret = ret.replace("@ID@", getId());
    ret = ret.replace("@CONTENUTO@", this.innerContent);
    return ret;
  }

}
