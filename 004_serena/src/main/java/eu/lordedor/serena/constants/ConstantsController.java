/*
 * String keys for controller slots plus the populate action; TARGET_SLOT and FIELD_SLOT are not
 * final, so any code can reassign them.
 */
package eu.lordedor.serena.constants;

public class ConstantsController {
	public final static String CONTROLS_SLOT = "controls";
	public final static String CONTROLLED_INSTANCE = "controlled";
	public final static String ACTION_SLOT = "action";
	public static String TARGET_SLOT = "target";
	public static String FIELD_SLOT = "field";

	
	public final static String ACTION_POPULATE = "populate";

}
