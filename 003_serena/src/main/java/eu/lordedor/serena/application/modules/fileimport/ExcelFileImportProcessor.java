package eu.lordedor.serena.application.modules.fileimport;

import eu.lordedor.serena.exception.SerenaException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclasses are created by class name through a public no-argument constructor. doImport runs
 * first and getOutcome is then called on the same instance, so the outcome must be kept as
 * instance state.
 */
public abstract class ExcelFileImportProcessor {

    /**
     * Metodo da implementare che realizza la logica di importazione del file
     * 
     * @param request
     *            parametri http
     * @param fileContent
     *            contenuto del file su una matrice tridimensionale.
     *            Esempio: fileContent[0][2][1] e l'oggetto di colonna 1 contenuto nella riga 2 del foglio 0
     * @param override 
     *           parametro da impostare se si desidera che l'import sia fatto in modo da effettuare un override dei dati
     * @return true se l'import e andato a buon fine altrimenti false
     */
    public abstract boolean doImport(HttpServletRequest request, List<List<List<Object>>> fileContent, boolean override) throws SerenaException;

    /**
     * Ritorna l'esito dell'importazione
     * Una volta invocato il metodo doImport si puo richiedere all'istanza il valore del messaggio di esito
     * 
     * @return messagggio con l'esito dell'operazione
     */
    public abstract String getOutcome();

}
