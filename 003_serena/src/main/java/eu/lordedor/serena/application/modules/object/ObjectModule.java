/*
 * Builds the "object" module by registering its methods with it; ListEditMethod, among others,
 * reads this module's default name through getParentModule().getDefaultName() when building
 * component paths.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.object.ajax.CreateDecodeComponentMethod;
import eu.lordedor.serena.application.modules.object.ajax.DetailEditAsXmlMethod;
import eu.lordedor.serena.application.modules.object.ajax.FilteredListMethod;
import eu.lordedor.serena.application.modules.object.stat.FilterDistributionMethod;

public class ObjectModule extends DefaultModule {

	/** universal id */
	private static final long serialVersionUID = 4742433402137688152L;
	public static final String MODULE_NAME = "object";
	
	/**
	 * Every method is built with this module as parent and the result of getDefaultParameters(),
	 * so all of them share the same parent and default parameters.
	 */
	protected void setUpMethods() {
		this.addMethod(new ListMethod(this, this.getDefaultParameters()));
		this.addMethod(new DetailMethod(this, this.getDefaultParameters()));
		this.addMethod(new FilterMethod(this, this.getDefaultParameters()));
		this.addMethod(new SimpleFilterMethod(this, this
				.getDefaultParameters()));
		this.addMethod(new DetailEditMethod(this, this.getDefaultParameters()));
		this.addMethod(new ComplexDetailEditMethod(this, this.getDefaultParameters()));
		this.addMethod(new ComplexDetailMethod(this, this.getDefaultParameters()));
		this.addMethod(new ComplexCopyMethod(this, this.getDefaultParameters()));
		// ListEditMethod renders the list on GET; on any other HTTP method it updates the posted
		// instances and deletes those whose ID appears in the post_delete parameter.
		this.addMethod(new ListEditMethod(this, this.getDefaultParameters()));
		this.addMethod(new RelationEditMethod(this, this
				.getDefaultParameters()));
		this.addMethod(new UndeleteMethod(this, this.getDefaultParameters()));
		this.addMethod(new ReplaceMethod(this, this.getDefaultParameters()));
		this.addMethod(new PopupDetailEditMethod(this, this.getDefaultParameters()));
		this.addMethod(new InputMethod(this, this.getDefaultParameters()));
		this.addMethod(new InstanceAuthEditMethod(this, this.getDefaultParameters()));
		this.addMethod(new ContactMethod(this, this.getDefaultParameters()));
		this.addMethod(new CreateDecodeComponentMethod(this, this.getDefaultParameters()));
		this.addMethod(new DetailEditAsXmlMethod(this, this.getDefaultParameters()));
		this.addMethod(new FilteredListMethod(this, this.getDefaultParameters()));
		this.addMethod(new SelectorMethod(this, this.getDefaultParameters()));
		this.addMethod(new FilterDistributionMethod(this, this.getDefaultParameters()));
	}

	/**
	 * Returns "object", the same value ObjectIndexer uses as Default_Module in search URLs when
	 * the interface bean has no module element.
	 */
	public String getDefaultName() {
		return MODULE_NAME;
	}

}
