package eu.lordedor.serena.persistence;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Carica le tabelle di decodifica
 */
public class DecodingSystem {
    /**
     * Null until the first getInstance call, and again after Reset; the next getInstance then
     * builds and loads a new instance.
     */
    private static DecodingSystem TheSingleton=null;

    /**
     * One row of _system_decode. The same object sits both in its class map, keyed by value, and
     * in allBeansById, keyed by id, so changes made through the id index show up in class lookups.
     */
    private class DecodeBean {
        public String id=null;
        public String description=null;
        public String locale=null;
        public String value=null;
        public boolean is_deleted=false;
    }

    //A cache of all decode tables, key is the locale
    private HashMap<String, HashMap<String, TreeMap<String,DecodeBean>>> allLocalesChache = null;
    //a cache of all decode beans accessed by id - used by remove/update/add operations
    private HashMap<String, DecodeBean> allBeansById = null;
    
    public DecodingSystem(){
        allLocalesChache = new HashMap<String, HashMap<String, TreeMap<String,DecodeBean>>>();
        allBeansById = new HashMap<String, DecodeBean>();
    }

    public static DecodingSystem getInstance() {
        // Loads the "it" locale when no instance exists yet.
        return DecodingSystem.getInstance("it");
    }
    
    //Should ensure only one instance
    public static DecodingSystem getInstance(String aLocale)  {
        // Only the first call loads; a later call with another locale gets the existing instance
        // and that locale is not loaded.
        if(TheSingleton==null){
            TheSingleton = new DecodingSystem();
            try{
                TheSingleton.loadForLocale(aLocale);
            } catch (SerenaException ex){
                LogService.getInstance().error("[DecodingSystem] Cannot instanciate DecodingSystem: "+ex.toString(),ex);
                TheSingleton = null;
                return null;
            }
        }
        return TheSingleton;
    }

    /**
     * reset the singleton and reload it with the default locale "it"
     *
     * @return true if the reload succeeded
     */
    public static boolean Refresh() throws SQLException {
        return DecodingSystem.Refresh("it");
    }
    
    //clears the singleton, so that the next getInstance call reloads it
    public static void Reset(){
        TheSingleton = null;
    }

    /**
     * reset the singleton and reload it; the reload always uses the default
     * locale, aLocale is not used
     *
     * @param aLocale
     * @return true if the reload succeeded
     * @throws SQLException
     */
    public static boolean Refresh(String aLocale) throws SQLException {
        // Reset must come first, otherwise getInstance returns the current instance without
        // reading the table again.
        DecodingSystem.Reset();
        DecodingSystem newdec = getInstance();
        if (newdec != null) {
            return true;
        } else {
            return false;
        }
    }

    private void loadForLocale(String theLocale) throws SerenaException {
        // A locale already cached is not read again.
        if(!allLocalesChache.containsKey(theLocale)){
            //Process every record in the decode table, order by class
            QueryResult aQueryResult = null;
            try{
                //This hashmap will store Class-name:TreeMap<DecodeBean> cache
                HashMap<String,TreeMap<String,DecodeBean>> thisLocaleCache = new HashMap<String, TreeMap<String,DecodeBean>>();
                allLocalesChache.put(theLocale, thisLocaleCache);
                SerenaBeanLogic dsInstance = new SerenaBeanLogic("_system_decode");
                // Sorting by sd_class first is required: the loop opens a new class map whenever
                // sd_class changes, so rows of one class arriving apart would replace the earlier
                // map for that class.
                dsInstance.dataProvider.setOrderBy("sd_class asc,sd_notes asc,sd_description asc");
                aQueryResult = dsInstance.loadByQuery();
                String currentClass = "";
                TreeMap<String,DecodeBean> thisClassCache = null;
                //loop though all rows in the _system_decode table (all locales and all classes)
                for(int i=0;i<aQueryResult.numeroRighe();i++){
                    String theActualClass = aQueryResult.getCampo(i,"sd_class").toString();
                    //if we switch to a new class, declare a new hash for this class
                    if (!currentClass.equals(theActualClass)) {
                        currentClass = theActualClass;
                        thisClassCache = new TreeMap<String, DecodeBean>();
                        thisLocaleCache.put(currentClass, thisClassCache);
                    }
                    DecodeBean theBean = new DecodeBean();
                    theBean.id = aQueryResult.getCampo(i, "ID").toString();
                    theBean.value = aQueryResult.getCampo(i, "sd_value").toString();
                    theBean.description = aQueryResult.getCampo(i, "sd_description").toString();
                    // new Boolean(String) is true only for "true" in any letter case; any other
                    // text, such as "1", reads as not deleted.
                    theBean.is_deleted = new Boolean(aQueryResult.getCampo(i, "deletion_flag").toString());
                    // sd_locale may be null, leaving locale null. It is only stored, never used to
                    // filter rows, so every row goes into theLocale's cache.
                    if (aQueryResult.getCampo(i, "sd_locale") != null) {
                        theBean.locale = aQueryResult.getCampo(i, "sd_locale").toString();
                    }
                    // Two rows with the same sd_value in one class: the later one in the sort
                    // order replaces the earlier.
                    thisClassCache.put(theBean.value, theBean);
                    // Index used by removeInstance and updateInstanceForClass; a repeated ID keeps
                    // the last bean.
                    allBeansById.put(theBean.id, theBean);
                }
                aQueryResult.close();
            } catch (SQLException ex) {
                // The result is closed on the failure path as well before the error is wrapped.
                if (aQueryResult!=null) aQueryResult.close();
                throw new SerenaException(ex.getMessage(),ex);
            }
        }
    }

    /**
     * get the bean description and decide if return the description or "" if
     * is_deleted
     *
     * @param theClass
     * @param theValueId
     * @return
     */
    public String getDescription(String theLocale, String theClass, String theValueId) {
        // A null or empty value gives "", the same as an unknown value, an unknown class or a
        // deleted entry.
        if (theValueId == null || theValueId.equals("")) {
            return "";
        }
        if(theLocale==null) theLocale = "it";
        TreeMap<String, DecodeBean> classCache = null;
        try {
            classCache = getClass(theLocale, theClass);
        } catch (SerenaException ex) {
            // An unknown locale or class gives "" here; getClass has already logged it.
            return "";
        }
        DecodeBean theBean = classCache.get(theValueId);
        if (theBean == null) {
            return "";
        } else {
            return theBean.is_deleted ? "" : theBean.description;
        }
    }

    /**
     * Never returns null: throws SerenaException when the locale was not loaded or has no such
     * class. The returned map is the cache itself, not a copy.
     */
    public TreeMap<String, DecodeBean> getClass(String theLocale,String theClass) throws SerenaException {
        TreeMap<String,DecodeBean> ret = null;
        if(theLocale==null) theLocale = "it";
        //1. get the locale cache
        HashMap<String, TreeMap<String,DecodeBean>> localeCache = allLocalesChache.get(theLocale);
        //2. get the class cache and return it
        if(localeCache!=null) ret = localeCache.get(theClass);
        if (ret == null) {
            LogService.getInstance().error("[DecodingSystem] DecodingSystem has receive a call for " + theLocale + "." + theClass + ", which it could not retrieve");
            throw new SerenaException("[DecodingSystem] Class not found: " + theLocale + "." + theClass);
        }
        return ret;
    }

    //returns the descriptions of a class, alphabetically ordered
    public TreeSet<String> getClassAsTreeSet(String theLocale, String theClass) throws SerenaException {
        // Deleted entries are included, and equal descriptions collapse into one element.
        TreeSet<String> theDescriptions = new TreeSet<String>();
        for (DecodeBean theBean: getClass(theLocale, theClass).values()) {
            theDescriptions.add(theBean.description);
        }
        return theDescriptions;
    }

    /*
     * Looks for the VALUE whose description equals theDescription:
     * it is the opposite of getDescription. Returns "-1" if not found or deleted.
     */
    public String getValue(String theLocale, String theClass, String theDescription) throws SerenaException{
        if(theLocale==null) theLocale = "it";
        // theDescription must not be null. An empty description returns "" rather than "-1".
        if (theDescription.equals("")) {
            return theDescription;
        } else {
            //searching in the appropriate table
            TreeMap<String, DecodeBean> classCache = getClass(theLocale, theClass);
            //iterating over classCache keys
            Iterator<String> it = classCache.keySet().iterator();
            // Keys are visited in String order, e.g. "1", "10", "2", and the first matching
            // description wins; if that match is deleted the result is "-1" even when a later
            // entry with the same description is live.
            while (it.hasNext()) {
                String thisKey = it.next();
                DecodeBean  theBean = classCache.get(thisKey);
                if (theBean.description.equals(theDescription)) {
                    if(!theBean.is_deleted) return thisKey;
                    else{
                        LogService.getInstance().warn("[DecodingSystem] Request value for deleted decode: " + theLocale + "." + theClass + "." + theDescription);
                        return "-1";
                    }
                }
            }
            LogService.getInstance().warn("[DecodingSystem] Key not found: " + theLocale + "." + theClass + "." + theDescription);
            return "-1";
        }
    }

    /*
     * Deprecated alias of getValue.
     */
    @Deprecated
    public String getId(String theLocale, String theClass, String theDescription) throws SerenaException{
        return getValue(theLocale, theClass, theDescription);
    }

    /*
     * Deprecated: looks for the VALUE whose description equals theDescription,
     * wrapping every error in a SerenaException.
     */
    @Deprecated
    public String getIdAsLike(String theLocale,String theClass, String theDescription) throws SerenaException{
        // Any exception, including class not found or a null theDescription, becomes a
        // SerenaException with a "key not found" message and no cause. Matching is exact equality,
        // as in getValue, and a deleted match returns "-1" without a warning.
        try {
            if(theLocale == null) theLocale = "it";
            if (theDescription.equals("")) {
                return theDescription;
            } else {
                //searching in the appropriate table
                TreeMap<String, DecodeBean> classCache = getClass(theLocale,theClass);
                //iterating over classCache keys
                Iterator<String> it = classCache.keySet().iterator();
                while (it.hasNext()) {
                    String thisKey = it.next().toString();
                    DecodeBean  theBean = classCache.get(thisKey);
                    if(theBean.description.equals(theDescription)){
                        if (!theBean.is_deleted){
                                  return thisKey;
                        }else{
                            return "-1";
                        }
                    }
                }
                LogService.getInstance().warn("DecodingSystem: key not found: " + theLocale + "." + theClass + "." + theDescription);
                return "-1";
            }
        } catch (Exception e) {
            throw new SerenaException("DecodingSystem: key not found: " + theLocale + "." + theClass + "." + theDescription);
        }
    }

    /**
     * return the next valid value for an instance of the class, validity is
     * 'computed' using the greatest value for the class
     *
     * @param theClass the class we are going to work for
     * @return the next valid value
     */
    public String getNextValueFor(String theLocale,String theClass) throws SerenaException {
        // Starting at 0 makes a class with no entries give "1"; keys all below 1 also give "1".
        int maxValue = 0;
        if(theLocale==null) theLocale = "it";
        TreeMap<String, DecodeBean> tmClass = getClass(theLocale, theClass);
        //if there are not elements for this table, start from one
        if (tmClass == null) {
            return "1";
        }
        //find the greatest value 
        for (String key : tmClass.keySet()) {
            int currentValue = 0;
            // Keys are parsed because String order would rank "9" above "10": keys "2", "10", "7"
            // give "11". A non-numeric key throws NumberFormatException, which is not wrapped.
            currentValue = Integer.parseInt(key);
            if (currentValue > maxValue) {
                maxValue = currentValue;
            }
        }
        return (new Integer(maxValue + 1)).toString();
    }

    /**
     * Add a new value to a class. It can be used for getId()
     * and getDescription()
     *
     * @param theId db id of the instance
     * @param theClass the class we are going to work for
     * @param theValue the next valid value for this class
     * @param theDescription the description of the class
     */
    public String addInstanceForClass(String theId, String theLocale, String theClass, String theValue, String theDescription) throws SerenaException {
        if(theLocale==null) theLocale = "it";
        // getClass throws when the class is absent, so this only adds to an existing class.
        TreeMap<String, DecodeBean> tmClass = getClass(theLocale, theClass);
        DecodingSystem.DecodeBean theBean = new DecodingSystem.DecodeBean();
        theBean.id = theId;
        theBean.value = theValue;
        theBean.locale = theLocale;
        theBean.description = theDescription;
        theBean.is_deleted = false;
        if (tmClass == null) {
            tmClass = new TreeMap<String, DecodeBean>();
            theBean.value = theValue;
            tmClass.put(theValue, theBean);
            allLocalesChache.get(theLocale).put(theClass, tmClass);
        } else {
            // Only the in-memory cache changes. An entry with the same value is replaced, since
            // theValue is not checked; getNextValueFor gives one not in use.
            tmClass.put(theValue, theBean);
            // Indexed by id so removeInstance and updateInstanceForClass can find the new entry.
            allBeansById.put(theBean.id, theBean);
        }
        return theValue;
    }

    /**
     * Mark the instance with the given id as deleted
     *
     * @param theId db id of the instance
     */
    public void removeInstance(String theId) throws SerenaException {
        //lookup the bean from the beanbyid hashtable
        DecodeBean theBean = allBeansById.get(theId);
        // Soft delete: the entry stays cached, getDescription then returns "" and getValue "-1".
        // An unknown id is ignored.
        if (theBean != null) {
            theBean.is_deleted = true;
        }
    }

    /**
     * Update the description of the instance with the given id
     *
     * @param theId db id of the instance
     * @param theDescription the new description
     */
    public void updateInstanceForClass(String theId, String theDescription) throws SerenaException {
        //Updates the description of the bean in the hashmap with id theId
        DecodingSystem.DecodeBean theBean = allBeansById.get(theId);
        // An unknown id is ignored. The bean is shared with its class map, so getDescription and
        // getValue see the new description at once.
        if (theBean != null) {
            theBean.description = theDescription;
        }
    }
}
