package eu.lordedor.serena.application.modules.fileimport;

import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Inserisce le righe del primo foglio come istanze della classe CLS del metodo
 * (import/excel/ID=n/CLS=Persona); la prima riga nomina gli attributi.
 */
public class RigheExcelFileImportProcessor extends ExcelFileImportProcessor {

	private String esito;

	@Override
	public boolean doImport(HttpServletRequest request, List<List<List<Object>>> fileContent, boolean override) throws SerenaException {
		String classe = ModuleLibrary.getMethodParameter(request, FileImportModule.DEFAULT_MODULE_NAME, "excel", "CLS", true);
		List<List<Object>> righe = fileContent.get(0);
		SimpleDateFormat formato = new SimpleDateFormat(ApplicationConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
		for (List<Object> riga : righe.subList(1, righe.size())) {
			Element istanza = ObjectUtils.getXserenaRequestStandardHeader(request.getSession().getId(), "set", classe);
			istanza.addAttribute("operation", "insert");
			for (int i = 0; i < riga.size(); i++) {
				Object valore = riga.get(i);
				// i numeri interi arrivano come Double (42.0), le date come Date
				if (valore instanceof Double && (Double) valore == Math.rint((Double) valore)) {
					valore = ((Double) valore).longValue();
				} else if (valore instanceof Date) {
					valore = formato.format((Date) valore);
				}
				// un valore null lascia l'attributo fuori dall'inserimento
				if (valore != null && i < righe.get(0).size() && righe.get(0).get(i) != null
						&& !righe.get(0).get(i).toString().trim().isEmpty()) {
					istanza.addElement(righe.get(0).get(i).toString()).setText(valore.toString());
				}
			}
			// alla prima riga non inserita l'import si ferma con il messaggio della persistenza
			String[] messaggi = { "", "" };
			if (ConstantsXSerena.getXserenaRequestResult(ApplicationLibrary.setData(istanza.getDocument(), request), messaggi, classe) != 1) {
				esito = messaggi[0];
				return false;
			}
		}
		esito = "Importate " + (righe.size() - 1) + " righe in " + classe;
		return true;
	}

	@Override
	public String getOutcome() {
		return esito;
	}
}
