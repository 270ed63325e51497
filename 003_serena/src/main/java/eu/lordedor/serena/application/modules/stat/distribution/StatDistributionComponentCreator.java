/*
 * Builds the three kinds of page component used by the stat distribution view and returns them as
 * PageComponent. The container and the instance render nested content through a PageComposer and a
 * template, while the ground component renders a single leaf data element. Each method only
 * forwards its arguments, plus the components path held by the base class, to the matching
 * constructor, so construction errors from those constructors reach the caller unchanged.
 */
package eu.lordedor.serena.application.modules.stat.distribution;

import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.PageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

public class StatDistributionComponentCreator
  extends ComponentCreator
{
  private static final long serialVersionUID = -5408598392024154052L;
  
  private static final String DEFAULT_MODULE_NAME = "stat";
  
  public StatDistributionComponentCreator(String module, String method)
  {
    super(module, method);
  }
  
  public PageComponent createContainerComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request)
    throws ComponentCreatorException
  {
    // The container constructor takes separate item and bean elements, but entityItem and
    // interfaceItem are passed for both here, so its bean parameters see the same elements as its
    // item parameters.
    StatDistributionContainerComponent ret = new StatDistributionContainerComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityItem, interfaceItem, request);
    
    return ret;
  }
  
  public PageComponent createGroundComponent(String className, Element data, String prefissoId, Element entityItem, Element interfaceItem, HttpServletRequest request)
    throws ComponentCreatorException
  {
    // Ground components get no composer or template; their markup comes from the leaf data element
    // and its entity and interface items alone.
    StatDistributionGroundComponent ret = new StatDistributionGroundComponent(getComponentsPath(), data, prefissoId, entityItem, interfaceItem, request);
    
    return ret;
  }
  
  public PageComponent createInstanceComponent(String className, PageComposer composer, DefaultTemplate template, Element data, String prefissoId, Element entityItem, Element interfaceItem, Element entityBean, Element interfaceBean, HttpServletRequest request)
    throws ComponentCreatorException
  {
    // Unlike the container, the instance receives the real entityBean and interfaceBean; a
    // template failure during its construction propagates as ComponentCreatorException.
    StatDistributionInstanceComponent ret = new StatDistributionInstanceComponent(getComponentsPath(), composer, template, data, prefissoId, entityItem, interfaceItem, entityBean, interfaceBean, request);
    
    return ret;
  }
  
  public String getDefaultModuleName()
  {
    // Reports the module name as a literal that matches DEFAULT_MODULE_NAME, so a rename has to
    // touch both.
    return "stat";
  }
}
