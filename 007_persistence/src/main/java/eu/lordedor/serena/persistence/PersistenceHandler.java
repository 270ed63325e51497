/*
 * Base for persistence commands: it holds the current session and a per-run register of generated
 * ids, and builds XML result elements whose service name and default error code come from
 * myCommand and myErrorCode, which subclasses override. The get and set entry points throw
 * UnsupportedOperationException at this level.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.persistence.sql.GestoreDb;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PersistenceHandler extends DataManagerHome {
	private static final long serialVersionUID = 1L;
	protected Session          currentSession = null; 
	protected Hashtable        newIdRegister  = null;   

	protected static String    XPATH_AUTH     = "./service/auth";
	protected static String    XPATH_SYSTEM   = "./service/system";

	/**
	 * The session tag is removed after reading so later processing of the request no longer sees
	 * it; a missing tag throws.
	 */
	protected void setSessionId(Element theRoot) throws SerenaException{    	   
		Element sessionElement = theRoot.element("session");

		if(sessionElement == null) 
			throw new SerenaException("[PERSISTENCE HANDLER] Non ho trovato il tag session!");        	   

		String sessionId       = sessionElement.getTextTrim();

		currentSession         = new Session(sessionId);             

		XmlLibrary.removeElement(theRoot, "session");

	}    



	protected String myErrorCode(){ return "00" ; }
	protected String myCommand() {return "?";}


	/**
	 * The code is unified first. On success the result text is "1" and a non-empty message becomes
	 * an attribute name with generated as its value; on failure it is "0" plus an Error element
	 * with code, message and generated_by. The serena element is returned, not the document.
	 */
	protected Element buildResult(boolean esito,String message,String exCode,String generated){
		exCode = unifyErrorCode(exCode);

		Document document           = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element  serena             = document.addElement("serena");	     
		Element  root               = serena.addElement("service");
		root.addAttribute("name", myCommand());
		Element  result             = root.addElement("result");	 

		if (esito){
			result.setText("1");	    
			if(!"".equals(message))
				result.addAttribute(message, generated);
		}
		else{
			result.setText("0");
			Element error = root.addElement("Error");
			Element code = error.addElement("code");
			code.setText(exCode);
			Element messageElement = error.addElement("message");
			messageElement.setText(message);
			Element gen = error.addElement("generated_by");
			gen.setText(generated);
		}
		return serena;
	}
	protected Element buildResult(boolean esito,String message,int exCode,String generated){
		return buildResult(esito,message,new Integer(exCode).toString(),generated);
	}

	protected Element buildResult(boolean esito,String message,String generated){
		return buildResult(esito, message, myErrorCode(), generated);
	}    

	/**
	 * On SerenaException the code is returned unchanged.
	 */
	protected String unifyErrorCode(String exCode){
		try{ return GestoreDb.getInstance().getNewParametro().unifyErrorCode(exCode); }
		catch(SerenaException e){ e.printStackTrace(); }

		return exCode;
	} 
	/**
	 * newIdRegister must be assigned before the first call. The first request for a bean name asks
	 * the bean via setNewId, later ones just increment the stored value: 40, then 41, 42.
	 */
	protected int getNewIdForInstance(SerenaBeanLogic anInstance)
	throws SerenaException,SQLException{
		int theNewId     =  0;
		String theKey    = anInstance.getBeanDescription().getName();

		if(newIdRegister.containsKey(theKey)){
			theNewId = ((Integer)newIdRegister.get(theKey)).intValue() + 1;	
			newIdRegister.remove(theKey);
		}
		else
			theNewId = anInstance.setNewId();

		Integer idAsObject = new Integer(theNewId); 	      
		newIdRegister.put(theKey, idAsObject);

		return idAsObject;
	} 
	/**
	 * Produces one "key -> sql" line per entry, in the Hashtable's enumeration order.
	 */
	protected String squashParsedQuery(Hashtable objectConditions)
	throws SerenaException{
		String key;
		String res = "";
		Enumeration keys = objectConditions.keys();

		while(keys.hasMoreElements()){
			key = keys.nextElement().toString();
			res = res +key+" -> "+
			((SerenaBeanLogic)objectConditions.get(key)).dataProvider.asSql()
			+"\n"; 
		}
		return res;  
	}
	public Document get(Document query, Map<String, Object> params)
	throws DataManagerException
	{
		throw new UnsupportedOperationException();
	}

	public Document set(Document query, Map<String, Object> params)
	throws DataManagerException
	{
		throw new UnsupportedOperationException();
	}

}
