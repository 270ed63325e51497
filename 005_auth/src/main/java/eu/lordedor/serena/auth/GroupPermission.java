package eu.lordedor.serena.auth;

import java.util.Collection;
import java.util.HashSet;

/*
 * Questa classe encapsula il concetto di permessi sulla classe
 */
public class GroupPermission {
	/**
	 * Levels per scope are merged across groups by keeping the maximum. Digits are read in user,
	 * colleagues, everyone order, so "310" means user 3, colleagues 1, everyone 0.
	 */
	public String rawValue;
	public int everyone=0;
	public int colleagues=0;
	public int user=0;
	public boolean direct_publishing = false;
	
	private boolean has_class_value = false;
	
	public HashSet<String> instances = new HashSet<String>();

	
	public boolean hasInstances = false;
	
	/**
	 * True when wider scopes never exceed narrower ones: "321" and "111" pass, "123" fails.
	 */
	public boolean consistencyCheck(){
		if (this.everyone<=this.colleagues && this.colleagues<=this.user)
			return true;
		else
			return false;
	}
	
	/**
	 * imposta un nuovo valore raw e restituisce true in caso di successo
	 * @param aRawValue
	 */
	public boolean newClassValue(String aRawValue){
		
		//TODO: gestione delle eccezioni
		
		if (aRawValue.length()!=3)
			return false;
		
		// The first class value replaces the levels outright; later ones merge by maximum. A
		// non-digit character throws NumberFormatException.
		if (this.has_class_value){
			return tryNewRawValue(aRawValue, true);
		}
		else{
			this.user = new Integer(aRawValue.substring(0, 1)).intValue();
			this.colleagues = new Integer(aRawValue.substring(1, 2)).intValue();
			this.everyone = new Integer(aRawValue.substring(2, 3)).intValue();
			this.has_class_value=true;
			return true;
		}
	}
	
	/**
	 * analizza il valore ricevuto:
	 * 1. se è superiore a quello ottenuto fino a quel momento lo prende ed aggiorna il corrispondente diritto elementare
	 * 2. restituisce il valore booleano della operazione di valutazione e applicazione del nuovo valore
	 * @param aRawValue
	 * @return
	 */
	public boolean tryNewRawValue(String aRawValue){
		// Instance-level variant.
		return tryNewRawValue(aRawValue, false);
	}
	
	public boolean tryNewRawValue(String aRawValue, boolean atClassLevel){
		
		boolean res=false;

		// Only three-character values count. Once a class value is set, instance values are
		// ignored and reported as applied.
		if (aRawValue.length()!=3)
			return res;
	
		//se sono a livello di istanza e durante l'appartenenza ad un gruppo ho già ottenuto un valore a livello di classe
		//vuol dire che si sono valutati permessi ottenuti 
		if (this.has_class_value && !atClassLevel)
			return true;
		
		// Current 210 with raw 121 gives 221 and returns true; raw 100 changes nothing and returns
		// false.
		int u = new Integer(aRawValue.substring(0, 1)).intValue();
		int c = new Integer(aRawValue.substring(1, 2)).intValue();
		int e = new Integer(aRawValue.substring(2, 3)).intValue();
		
		//estraggo i trittici e li piazzo al proprio posto
		if (u > this.user){ 
			this.user=u;
			res=true;
		} 
		if (c > this.colleagues) {
			this.colleagues=c;
			res=true;
		}
		if (e > this.everyone) {
			this.everyone=e;
			res=true;
		}
		return res;
	}

	/**
	 * Inverse of the parsing: levels 2, 1, 0 give "210".
	 */
	public String asTriple() {
		return 
		new Integer(this.user).toString() +
		new Integer(this.colleagues).toString() +
		new Integer(this.everyone).toString();
	}

	/**
	 * Only ever switches on; false leaves the flag as it is.
	 */
	public void tryNewPublishValue(boolean aValue) {
		if (aValue == true)
			this.direct_publishing = true;
	}

	public void addInstances(Collection<String> aCollection) {
		this.instances.addAll(aCollection);
		this.hasInstances = true;
	}

	/**
	 * Clears hasInstances on any removal, even if other keys remain in the set.
	 */
	public void removeInstances(String aKey) {
		this.instances.remove(aKey);
		this.hasInstances = false;
	}

	/**
	 * hasFullPermissions, hasNothing and isAtMostReadOnly test all three levels: all 3, all 0, and all below
	 * 2 respectively.
	 */
	public boolean hasFullPermissions(){
		if (this.everyone==PermissionsHandler.AUTH_PUBLISH && this.colleagues==PermissionsHandler.AUTH_PUBLISH && this.user==PermissionsHandler.AUTH_PUBLISH)
			return true;
		else
			return false;
	}
	
	public boolean hasNothing(){
		if (this.everyone==PermissionsHandler.AUTH_NOTHING && this.colleagues==PermissionsHandler.AUTH_NOTHING && this.user==PermissionsHandler.AUTH_NOTHING)
			return true;
		else
			return false;
				
	}

	public boolean isAtMostReadOnly(){
		if (this.everyone<PermissionsHandler.AUTH_WRITE && this.colleagues<PermissionsHandler.AUTH_WRITE && this.user<PermissionsHandler.AUTH_WRITE)
			return true;
		else
			return false;
				
	}

}
