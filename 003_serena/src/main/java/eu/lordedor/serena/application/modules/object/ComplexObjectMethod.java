package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.presentation.components.ComponentCreator;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Classe madre per i metodi complessi
 *
 */
public abstract class ComplexObjectMethod extends ObjectMethod {
	
	/**
	 * Shared by every method instance and never reset, so generated IDs are unique within one run.
	 * The first value is 1.
	 */
	private static long uniqueid = 0;
	private static BeanCache beanCache = BeanCache.getInstance();
	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param parentModule
	 * @param defaultParameters
	 */
	public ComplexObjectMethod(DefaultModule parentModule, String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}	
	
	/**
	 *Metodo che restituisce il creator
	 * 
	 * @return
	 */
	protected abstract ComponentCreator createComponentCreator();
	
	/**
	 * Genera un'istanza in base al tipo della classe
	 * @param entityItem
	 * @param concrete
	 * @return
	 * @throws DocumentException
	 */
	public static Element generateInstance(Element entityItem,boolean concrete) throws DocumentException{
		
		// Reads the class name from the item's xml/class element and delegates to the String
		// overload.
		String classe=entityItem.element("xml").elementText("class");
		return generateInstance(classe,concrete);
	}
	
	/**
	 * Genera un'istanza di tipo classe
	 * @param classe
	 * @param concrete
	 * @return
	 * @throws DocumentException 
	 */
	public static synchronized Element generateInstance(String classe,boolean concrete) throws DocumentException {
		
		// creo il bean dell'entityclass
		Element entityBean=beanCache.getEntityBean(classe);
		
		// The root is named from the bean's xml/class text, not directly from the argument.
		Element classeXML=DocumentHelper.createElement(entityBean.element("xml").elementText("class"));
		
		Element id = classeXML.addElement("ID");
		String idToSet = "";
		if(concrete){
			// With a counter value of 7, concrete gives "obj_7_NEWOBJ". Otherwise it gives
			// "obj_#NEWID_7#".
			idToSet = "obj_@ID@_NEWOBJ".replace("@ID@", getUniqueid()+"");
		}else{
			idToSet = "obj_#NEWID_@ID@#".replace("@ID@", getUniqueid()+"");
		}
		
		id.setText(idToSet);
		Element entityClasse=(Element)beanCache.getEntityBean(classe);
		Collection<Element> items=entityClasse.element("attributes").elements();
		
		//aggiungo un elemento vuoto per ogni attributo tranne ID
		for (Iterator<Element> iterator = items.iterator(); iterator.hasNext();) {
			Element item = iterator.next();
			String itemName=item.element("xml").elementText("name");			
			String tmp=itemName;
			// ID is skipped because it was already added and filled above.
			if(!tmp.equals("ID")){
					classeXML.addElement(tmp);
			}
		}
		return classeXML;
	}

	/**
	 * Increments before returning, so successive calls give 1, 2, 3 and so on.
	 */
	public static long getUniqueid() {
		uniqueid++;		
		return uniqueid;
	}
}
