package eu.lordedor.serena.messages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Componente di accesso ai binari contenenti i messaggi in lingue variabili
 */
public class Messages {
	  // Lingue supportate dall'applicazione
	  public Locale[] SUPPORTED_LOCALES = { 
	      Locale.ITALIAN
	  };

	  // Lingua di default nel caso di errori
	  private static final Locale DEFAULT_LOCALE = Locale.ITALIAN;


	  private static Messages instance = null;
	  
	  // Pool di bundle gia' caricati
	  private Map<String, ResourceBundle> bundles;

	  // Lingua correntemente in uso
	  private Locale locale;


	/**
	 * The locale is fixed here, and getInstance() always passes DEFAULT_LOCALE, so every bundle is
	 * loaded for Locale.ITALIAN.
	 */
	private Messages(Locale currentLocale) {
	    this.setBundles(new HashMap<String, ResourceBundle>());
	    this.setLocale(currentLocale);
	  }
	  
	  private Messages() {
		  this(DEFAULT_LOCALE);
	  }

	/**
	 * restituisce l'istanza singleton
	 *
	 */
	public static Messages getInstance() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}

	// ----------------------------------
	// Restituisce il messaggio
	// ----------------------------------
	public String getString(String key) {
	    return getString("eu.lordedor.serena.constants.messages", key);
	  }

	  // ----------------------------------
	  // Restituisce il messaggio in base al bundle
	  // ----------------------------------
	  public String getString(String bundleName, String key) {
	    try {
	      return getABundle(bundleName).getString(key);
	    } catch (MissingResourceException e) {
	      // A missing key comes back as a visible marker, e.g. "Foo" becomes "!Foo!". A missing
	      // bundle also throws MissingResourceException, so it gives the same marker.
	      return '!' + key + '!';
	    }
	  }


	  // ----------------------------------
	  // Restituisce il bundle richiesto
	  // ----------------------------------
	  private ResourceBundle getABundle(String bundleName)
	  {
	    // The cache is keyed by bundle name only, which holds because the locale never changes
	    // after construction.
	    ResourceBundle result = getBundles().get(bundleName);
	    if (result == null)
	    {
	      // If getBundle throws, nothing is cached and the next call tries to load the bundle
	      // again.
	      result = ResourceBundle.getBundle(bundleName, getLocale());
	      getBundles().put(bundleName, result);
	    }
	    return result;
	  }

	  private Map<String, ResourceBundle> getBundles()
	  {
	    return bundles;
	  }

	  private void setBundles(Map<String, ResourceBundle> bundles)
	  {
	    this.bundles = bundles;
	  }

	  private Locale getLocale()
	  {
	    return locale;
	  }

	  private void setLocale(Locale locale)
	  {
	    this.locale = locale;
	  }

}
