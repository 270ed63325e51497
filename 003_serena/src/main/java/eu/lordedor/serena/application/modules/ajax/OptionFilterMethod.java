/*
 * Answers an Ajax request for dependent select options. From the cls, controller and optional
 * value parameters, it finds the controller field's item in the class's controller bean. For each
 * controlled entry whose action is populate, it builds the options HTML for the target field. The
 * result is an XML reply with one control element (action, target, html) per populated target. A
 * lookup error instead returns an error message, dropping any controls already built.
 */
package eu.lordedor.serena.application.modules.ajax;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XMessage;
import eu.lordedor.serena.constants.ConstantsController;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Metodo per OptionFilter
 */
public class OptionFilterMethod extends DefaultMethod {

	private static final long serialVersionUID = 6861167285792563175L;

	private static final String METHOD_NAME = "optionfilter";

	public OptionFilterMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}

	/**
	 * Restituisce, per ogni campo controllato dal controller indicato, le
	 * opzioni da popolare.
	 * 
	 * @throws SerenaException
	 */
	@Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		XMessage msg = null;

		String cls = null;
		String controller = null;
		String value = null;
		String prefix = "";

		msg = new XMessage("reply");
		Element controls = DocumentHelper.createElement("controls");
		msg.add(controls);
		cls = getMethodParameter(request, "cls");
		controller = getMethodParameter(request, "controller");
		value = getMethodOptionalParameter(request, "value");
		/*
		 * controller può arrivare con un prefisso (INP_, KEY_ oppure #ID_...
		 * fino all'ultimo punto) che va tolto per ottenere il nome del campo.
		 */
		if (controller.startsWith("INP_")) {
			prefix = "INP_";
		} else if (controller.startsWith("KEY_")) {
			prefix = "KEY_";
		} else if (controller.startsWith("#ID_")) {
			// For #ID_ the prefix runs through the last dot: "#ID_3.country" gives the prefix
			// "#ID_3." and the field "country".
			prefix = controller.substring(0, controller.lastIndexOf(".") + ".".length());
		}
		// replace removes every occurrence of the prefix, not just the leading one. The prefix is
		// added back to each target name, so a target comes back as, for example, "#ID_3.region".
		controller = controller.replace(prefix, "");
		Element controllerBean = null;
		try {
			controllerBean = BeanCache.getInstance().getControllerBean(cls);
		} catch (DocumentException e) {
			msg = XMessage.getMessaggioErrore("[OptionFilterMethod] Impossibile trovare il ControllerBean di " + cls);
			LogService.getInstance().error("[OptionFilterMethod] Impossibile trovare il ControllerBean di " + cls, e);
			return msg.asXML();
		}

		// Only controlled entries under the matched item's controls element are considered.
		Element controllerItem = findItemByName(controllerBean, controller);
		Collection<Element> controlleds = (Collection) controllerItem.selectNodes("./controls/controlled");
		// Se il campo è il controller di un filtro associato...
		for (Element el : controlleds) {
			String targetName = el.elementText(ConstantsController.TARGET_SLOT);
			String action = el.elementText("action");
			if ("populate".equals(action)) {
				try {
					String options = "";
					String realValue = value;
					// With no value, the target gets the empty-option markup for the controller
					// field; otherwise its options are filtered by the value.
					if (value != null && !"".equals(value)) {
						Element entityItemPadre = BeanCache.getInstance().getEntityItem(cls, controller);
						int parentType = Integer.parseInt(entityItemPadre.selectSingleNode("./type").getText());
						switch (parentType) {
						// For a decoded field, the submitted value is translated to its real id
						// using the session LANGUAGE in lower case and the field's decode_class.
						case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
							// campo decodificato: si risale all'id reale del valore
							String language = (String) request.getSession()
									.getAttribute("LANGUAGE");
							String decodeClass = entityItemPadre.selectSingleNode("./decode_class").getText();
							realValue = ObjectUtils.getDecodeRealId(request, language.toLowerCase(), decodeClass, value);
							break;
						default:
							break;
						}
						options = ObjectUtils.getOptions(request, cls, targetName,
								el.elementText(ConstantsController.FIELD_SLOT), realValue, "");
					} else {
						options = ObjectUtils.Get_selected_empty_option(cls, controller);
					}
					// Each populated target adds one control element whose texts are CDATA
					// sections, so the options markup passes through unescaped.
					Element control = controls.addElement("control");
					control.addElement("action").addCDATA(action);
					control.addElement("target").addCDATA(prefix + targetName);
					control.addElement("html").addCDATA(options);
				} catch (DocumentException e) {
					// Any of these errors replaces the whole reply with an error message,
					// discarding controls already added for earlier targets.
					msg = XMessage.getMessaggioErrore("[OPTION FILTER] Document Exception");
					LogService.getInstance().error("[OPTION FILTER] Document Exception", e);
					return msg.asXML();
				} catch (PermissionException e) {
					msg = XMessage.getMessaggioErrore("[OPTION FILTER] Permission Exceptionr");
					LogService.getInstance().error("[OPTION FILTER] Permission Exception", e);
					return msg.asXML();
				} catch (SerenaException e) {
					msg = XMessage.getMessaggioErrore("[OPTION FILTER] Serena Exception: " + e.getMessage());
					LogService.getInstance().error("[OPTION FILTER] Serena Exception", e);
					return msg.asXML();
				}
			}
		}
		return msg.asXML();
	}

	/**
	 * Returns the first item anywhere under the bean that has a name child whose text equals name,
	 * or null when none does.
	 */
	private static Element findItemByName(Element bean, String name) {
		for (Object node : bean.selectNodes(".//item")) {
			Element item = (Element) node;
			for (Object child : item.elements("name")) {
				if (name.equals(((Element) child).getStringValue())) {
					return item;
				}
			}
		}
		return null;
	}

}
