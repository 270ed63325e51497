package eu.lordedor.serena.application.modules.login;

import eu.lordedor.serena.application.core.modules.DefaultModule;

/**
 * Questo modulo gestisce l'accesso al sistema. Registra tutti i metodi associati all'accesso
 * al sistema.
 * 
 */

public class LoginModule extends DefaultModule{

	private static final long serialVersionUID = -1002631566684546339L;

	protected static final String BASE_CALL = "      <input type=\"hidden\" name=\"@PARAM@\" value=\"@VALUE@\" />\n";


    /**
	 * Registra i metodi associati a questo modulo.     
	 */
	@Override
	protected void setUpMethods(){		
		
        addMethod(new CallMethod(this, getDefaultParameters()));
        addMethod(new LoginMethod(this, getDefaultParameters()));
        addMethod(new LogoutMethod(this, getDefaultParameters()));
    }
    
    /**
     * Ritorna il nome di default di questo modulo.
     */
    @Override
    public String getDefaultName(){
        return "login";
    }
    
    
    
}
