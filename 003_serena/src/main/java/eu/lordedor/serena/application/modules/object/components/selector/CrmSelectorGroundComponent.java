/*
 * Chooses and renders the selector block for one field. The type number read from the field's
 * entity selects which component to build, and that component's content is copied once at
 * construction into the string that getContent returns. Plain, editor, encoded string and 1-to-n
 * decode fields share the base row block, and dates get the date block. N-to-m decode fields get
 * the decode block, and m-to-n link fields get the tag block only when the field is the tags slot.
 */
package eu.lordedor.serena.application.modules.object.components.selector;

import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.EmptyComponent;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.components.PageComponent;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * 
 * E' il gestore dei blocchi base da usare nel selettore. In questo caso è un
 * dispatcher per la scelta del giusto tipo di blocco da usare.
 * 
 * Il dispatching viene fatto usando il campo type
 * 
 */

public class CrmSelectorGroundComponent extends OldPageComponent {

	String content = "";

	public CrmSelectorGroundComponent(String moduleName, String compPath,
			Element originalDom, String id, Element entity,
			Element interfaceItem, HttpServletRequest request) {

		super(moduleName, compPath, originalDom, id, interfaceItem, entity,
				request, "");

		// The type comes from the entity definition, not from the interface item.
		int type = ComponentLibrary.getIntParam("type", entity);

		PageComponent componentResult;

		// gestisco il caso dei field
		switch (type) {

		case ConstantsEntityBean.CAMPO_STRINGA: // testo convenzionale
		case ConstantsEntityBean.CAMPO_EDITOR: // TODO testo convenzionale senza tagli
			componentResult = new CrmSelectorBaseRowComponent(getComponentsPath(),
					originalDom, id, interfaceItem, entity, request);

			break;
		case ConstantsEntityBean.CAMPO_DATA: // data
			componentResult = new CrmSelectorDateComponent(getComponentsPath(),
					originalDom, id, interfaceItem, entity, request);
			break;

		// fasce particolari
		case ConstantsEntityBean.CAMPO_LINKM_N:
		// Both m-to-n link types render the tag block only for the element named tags; any other
		// link field yields an EmptyComponent.
		case ConstantsEntityBean.CAMPO_LINKM_N_PRECARICATO: {
			// vado a risalire alla classe tag

			if (originalDom.getName().equals(TAG_SLOT_NAME))
				componentResult = new CrmSelectorTagComponent(getModuleName(),
						getComponentsPath(), originalDom, id, interfaceItem,
						entity, request);
			else
				componentResult = new EmptyComponent();

			break;

		}
		case ConstantsEntityBean.CAMPO_ENC_STRING: 
		{
				componentResult = new CrmSelectorBaseRowComponent(getComponentsPath(),
						originalDom, id, interfaceItem, entity, request);
			
			break;

		}
		
		case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
		{
			
			componentResult = new CrmSelectorBaseRowComponent(getComponentsPath(),
					originalDom, id, interfaceItem, entity, request);
		
		break;

		}
		
		case ConstantsEntityBean.CAMPO_DECODIFICAN_M:
		{

			componentResult = new CrmSelectorDecodeComponent(getModuleName(),
					getComponentsPath(), originalDom, id, interfaceItem,
					entity, request);

			break;
		

		}

		// An unknown type is logged as a warning with the field name and the type, and is rendered
		// as an EmptyComponent instead of failing.
		default:
			LogService.getInstance().warn(
					"[SelectorGroundComponent] componente non trovato per il campo "
							+ originalDom.getName() + " di tipo " + type);
			componentResult = new EmptyComponent();

		}

		// Every branch assigns componentResult, so the content is taken exactly once here and the
		// chosen component is not kept.
		content = componentResult.getContent();

	}

	@Override
	public String getContent() {

		return content;

	}

	public static final Object TAG_CLASS_NAME = "Tag";

	public static final Object TAG_SLOT_NAME = "tags";
}
