/*
 * Builds the three kinds of page component used by the distribution builder view and returns them
 * as PageComponent. The container and the instance render nested content through a PageComposer
 * and a template, while the ground component renders a single leaf data element. Each method only
 * forwards its arguments, plus the components path held by the base class, to the matching
 * constructor, so construction errors reach the caller unchanged.
 */
package eu.lordedor.serena.application.modules.stat.distributionbuilder;

import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionBuilderComponentCreator
  extends ComponentCreator
{
  private static final long serialVersionUID = -5299188883142368716L;
  
  private static final String DEFAULT_MODULE_NAME = "stat";
  
  public StatDistributionBuilderComponentCreator(String module, String method)
  {
    super(module, method);
  }
  
  public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request)
    throws ComponentCreatorException
  {
    // The container constructor takes separate item and bean elements, but entityItem and
    // interfaceItem are passed for both, so its bean parameters see the same elements as its item
    // parameters.
    StatDistributionBuilderContainerComponent ret = new StatDistributionBuilderContainerComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityItem, interfaceItem, request);
    
    return ret;
  }
  
  public PageComponent createGroundComponent(String className, Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request)
    throws ComponentCreatorException
  {
    // Ground components get no composer or template; their markup depends only on the leaf element
    // and the type parameter of entityItem.
    StatDistributionBuilderGroundComponent ret = new StatDistributionBuilderGroundComponent(getComponentsPath(), data, prefissoId, entityItem, interfaceItem, request);
    
    return ret;
  }
  
  public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request)
    throws ComponentCreatorException
  {
    // The instance receives the real entityBean and interfaceBean; a template failure during its
    // construction propagates as ComponentCreatorException.
    StatDistributionBuilderInstanceComponent ret = new StatDistributionBuilderInstanceComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request);
    
    return ret;
  }
  
  public String getDefaultModuleName()
  {
    // Reports the module name as a literal that matches DEFAULT_MODULE_NAME, so a rename has to
    // touch both.
    return "stat";
  }
}
