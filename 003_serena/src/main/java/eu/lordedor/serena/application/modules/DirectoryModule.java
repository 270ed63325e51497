/*
 * Renders a list of links, one per value of a decode class, marking the value currently selected.
 * doMethod reads six default parameters: the template (0, 1), the target class (2), its field (3),
 * the decode class (4) and the decode type (5). It takes the selected value from the "p" request
 * parameter and fills one ITEM block per value. Values come from a TreeSet, so they appear in its
 * sorted order.
 */
package eu.lordedor.serena.application.modules;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.DecodingSystem;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryModule extends DefaultModule {
	
	private static final long serialVersionUID = -4718346038698913280L;
	private static final String MODULE_NAME = "directory";
	
	private static String CLASS_SELECTED = "class=\"directory-li-selected\"";
	private static String CLASS_UNSELECTED = "class=\"directory-li\"";

	@Override
	protected void setUpMethods() {}

	@Override
	public String doMethod(String parameter, HttpServletRequest request, HttpServletResponse response) throws SerenaException {

		try {
			String[] modulePars = getDefaultParameters();
			String theClass = modulePars[2];
			String theField = modulePars[3];
			String theDecodeClass = modulePars[4];
			String theDecodeType = modulePars[5];
			
			String currentValue = "";
			String valPar = request.getParameter("p");
			if (valPar != null) {
				// The value is whatever follows the first "_v_", so "cls/_a_f/_v_Big Town" selects
				// "Big Town". A "p" that starts with "_v_" is ignored, because the index must be
				// above zero.
				int _v_index = valPar.indexOf("_v_");
				if (_v_index > 0){
					currentValue = valPar.substring(_v_index + 3, valPar.length());	
				}
			}
			ActiveTemplate template = ActiveTemplate.load(modulePars[0], modulePars[1]);
			TreeSet<String> valueCollection = DecodingSystem.getInstance().getClassAsTreeSet("it", theDecodeClass);
			for (String aVal: valueCollection) {				
				String block = template.getBlockContent("ITEM");
				String link = new StringBuilder(theClass).append("/_a_").append(theField).toString();
				// Type "1" filters the field directly by the value. Any other type filters through
				// the `sd_description` of `_system_decode`.
				if (theDecodeType.equals("1")){
					link = new StringBuilder(link).append("/_v_").append(aVal).toString();
				} else {
					link = new StringBuilder(link).append("/_c__system_decode/_a_sd_description/_v_").append(aVal).toString();
				}
				// replace spaces with %20
				link = link.replace(" ", "%20");
				block = block.replace("@HREF_PARAMS@", link);
				block = block.replace("@TITLE@", aVal);
				block = block.replace("@LINK@", aVal);
				// The match is exact and case-sensitive, and at most one value can equal
				// `currentValue` because the set holds no duplicates.
				if (aVal.equals(currentValue)){
					block = block.replace("@CLASS@", CLASS_SELECTED);
				} else {
					block = block.replace("@CLASS@", CLASS_UNSELECTED);
				}
				template.insertBeforeBlock(block, "ITEM");
			}
			template.publish();
			return template.getContenuto();
		} catch (TemplateException e){
			e.printStackTrace();
			LogService.getInstance().error(new StringBuilder("[").append(DirectoryModule.class.getSimpleName()).append("] errore: impossibile reperire il template + ").append(e.toString()).toString());
			return "";
		} 
		catch (SerenaException e) {
			e.printStackTrace();
			LogService.getInstance().error(new StringBuilder("[").append(DirectoryModule.class.getSimpleName()).append("] errore: impossibile reperire decodifiche + ").append(e.toString()).toString());
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			LogService.getInstance().error(new StringBuilder("[").append(DirectoryModule.class.getSimpleName()).append("] errore: impossibile decodificare parametri di default+ ").append(e.toString()).toString());
			return "";
		}
	}

	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}	
}
