package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.modules.object.components.complexDetailEdit.ComplexDetailEditComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Crea una nuova istanza precompilata con i dati di quella selezionata
 */
public class ComplexCopyMethod extends ComplexDetailEditMethod {

	/**
	 * Copying only fills the form. The submitted copy is saved by the inherited detail-edit POST
	 * branch.
	 */
	private static final long serialVersionUID = 241634499485055463L;

	/**
	 * La URL per utilizzare questo metodo nell'applicazione web deve avere questa forma:
	 * <br/>?q=modulo/complex_copy&p=CLS/_cnome_classe/_aID/_vID<br/>
	 * Se il parametro ID è escluso, viene creata la pagina HTML per l'inserimento
	 * Se il parametro ID è impostato, vengono caricati i dati della classe associata e
	 * presentati all'utente per l'editing.
	 */
	static final String METHOD_NAME = "complex_copy";

	public ComplexCopyMethod(DefaultModule parentModule, String[] defaultParameters){
        super(parentModule, defaultParameters);
    }
	
    @Override
	protected String getName() {
        return METHOD_NAME ;
    }

    @Override
	public ComponentCreator createComponentCreator(){
    	
        // The creator gets the detail-edit method name, not "complex_copy", so the copy page uses
        // the edit page's components.
        return new ComplexDetailEditComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(), ComplexDetailEditMethod.METHOD_NAME, getCurrentClass());
    }
    
	@Override
	protected String retrieveDefaultTemplateContext(){
		// Templates are looked up under the detail-edit context, so the copy method needs no
		// templates of its own.
		return retrieveDefaultTemplateContext( ComplexDetailEditMethod.METHOD_NAME);
	}
	
	@Override
	protected String retrieveTemplateContext(){
		return retrieveTemplateContext( ComplexDetailEditMethod.METHOD_NAME);
		}
	
	/**
	 * Builds a new instance with a fresh generated ID and empty slots. It then fills it from the
	 * stored instance's slots, except ID and key attributes.
	 */
	@Override
	protected Document retrieveData(String instanceClass,String instanceId, ActiveTemplate template, HttpServletRequest request) throws DataManagerException, PermissionException, DocumentException, IndexQueryException {

		//Costruisco il contenuto base dell'istanza
		Element targetInstance=super.generateInstance(instanceClass, true);
		
		//Ottengo il dato dal db
		Document queryDoc=super.retrieveData(instanceClass, instanceId, template, request);
		// Only the first data class of the loaded data is copied. Related rows that
		// super.retrieveData adds are dropped.
		Element sourceInstance=XSerenaLibrary.selectFirstDataClass(queryDoc);
		
		
		// getCurrentClass() here holds whatever super.retrieveData left, which is the class of its
		// last sub-query.
		Element entityBean=BeanCache.getInstance().getEntityBean(getCurrentClass());
		// Names of attributes flagged key=1 in the entity bean. Their slots are not copied, so the
		// new instance keeps the empty generated slots.
		List<String> keyItems = (List) entityBean.selectNodes("string(/bean/attributes/item[key=1]/name)");
		
		// Popolo l'oggetto risultante togliendo la chiave oggetto e ID
		List<Element> sourceSlots=sourceInstance.elements();
		Element slot=null;
		for (Element sourceSlot : sourceSlots) {
			String slotName=sourceSlot.getName();
			// ID is skipped so the target keeps its new "obj_N_NEWOBJ" ID instead of the source's.
			if (!slotName.equals("ID")&&!keyItems.contains(slotName)) {
				try{
					slot=targetInstance.element(slotName);
					// gli elementi generati dinamicamente è possibile che non contengano l'elemento.
					// in quel caso viene generato lo slot.
					targetInstance.remove(slot);
				}catch (NullPointerException e) {
					// non ho ancora lo slot, ma lo aggiunggo subito 
				}
				// The cloned slot is appended after removal, so copied slots end up after the ones
				// left empty. Cloning leaves the source document untouched.
				targetInstance.add((Element)sourceSlot.clone());
			}
		}
		
		 //Costruisco il nuovo xml su cui creare l'istanza da creare 
         Document ret=XSerenaLibrary.createXSerenaDocument("response");
    	 Element data=XSerenaLibrary.selectServiceElement(ret, true);
                
    	 // The response contains only the target instance.
    	 data.add(targetInstance);
    	 
         return ret;
	}
}
