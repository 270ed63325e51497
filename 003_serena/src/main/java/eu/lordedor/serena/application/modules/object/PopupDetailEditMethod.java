/*
 * Runs the detail-edit flow of DetailEditMethod in popup form, changing only the method name it
 * reports and the name its operation result is stored under. The component creator is built from
 * the parent module's names and the current class, as the base method does.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.object.components.ObjectDetailEditComponentCreator;

public class PopupDetailEditMethod extends DetailEditMethod {

	private static final String OPERATION_RESULT_NAME = "popup_operation_result";
	public static final String METHOD_NAME = "popup_detail_edit";
	
    public PopupDetailEditMethod(DefaultModule defaultModule, String[] defaultParameters) {
        super(defaultModule, defaultParameters);
    }

    @Override
    protected ObjectDetailEditComponentCreator createComponentCreator() {
        // super.getName() calls the parent's getName, so the creator receives the parent's method
        // name rather than popup_detail_edit.
        return new ObjectDetailEditComponentCreator(
	        		getParentModule().getDefaultName(),
	    	        getParentModule().getName(),
	    	        super.getName(),
	    	        getCurrentClass());
    }
    
	@Override
	protected String getName() {
		return METHOD_NAME;
	}
	
	@Override
	protected String getOperationResultName() {
		return OPERATION_RESULT_NAME;
	}
}
