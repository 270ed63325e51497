package eu.lordedor.serena.persistence;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Keeps the maps between Serena names and database names. The class and attribute maps are static
 * and shared by every instance. The id map belongs to each instance.
 */
public class PersistenceMapper extends PersistenceHandler
{
    private static final long serialVersionUID = 1L;

	
    @Override
    protected String myErrorCode()
    { return "05"; }
    
    @Override
    protected String myCommand()
    { return "map"; }
    
    
	/**
	 * Hashmap per i nomi delle tabelle del db (chiave classe serena, valore nome tabella)
	 */
    private static Hashtable<String, String> ClassMapper = new Hashtable<String, String>();
	
    /**
     * Hashmap per i nomi degli attributi di ogni classe e delle tabelle del db
     */
    private static Hashtable<String, String> AttributeMapper = new Hashtable<String, String>();
    /**
     * Attribute keys are class and attribute joined by this separator, for example class "Person"
     * with attribute "name" gives "Person@name".
     */
    private static final String MapperSeparator = "@";
    
    /**
     * Hashmap per gli id recuperati dal db (chiave id serena, valore id db)
     */
    private Hashtable<String, String> IdMapper = new Hashtable<String, String>();
    
    /**
     * Hashmap temporaneo: chiave classe, valore coda degli id serena delle entry di quella classe
     */
    private Hashtable<String, Vector> tmpMapper = null;

    /**
     * Database entries carry their id in an "ID" child element, while Serena entries use "id".
     */
    public static final String IdPeristenza = "ID";
    public static final String IdSerena = "id";
    public static final int NoInsertionPerformed = -1;
    public static final String IdUndefined = "undefined";


    /**
     * Fornisce il nome della tabella del db associato alla classe passata in ingresso
     */
    public static String GetPersistenceClassFor(String serenaClass)
    {

        if (serenaClass != null)
        {

            return ClassMapper.get(serenaClass);
        }
        else
            return null;
    }

    /**
     * Inserisce una coppia di valori (nome tabella di serena,nome tabella del db)
     */
    public static void SetPersistenceClassFor(String serenaclass, String persistenceClass)
    {
        // The first mapping for a class wins, and later ones are ignored. As a Hashtable, it
        // throws NullPointerException for a null key or value.
        if (!ClassMapper.containsKey(serenaclass))
            ClassMapper.put(serenaclass, persistenceClass);
    }

    /**
     * Fornisce l'id del db associato all'id di serena passato in ingresso
     */
    public String GetPersistenceIdFor(String serenaId)
    {

        // The guard is needed because Hashtable.get(null) throws NullPointerException.
        if (serenaId != null)
            return IdMapper.get(serenaId);
        else
            return null;
    }

    /**
     * Inserisce una coppia di valori (id serena,id del db)
     */
    public void SetPersistenceIdFor(String serenaId, String persistenceId)
    {
        // Unlike the class and attribute maps, this overwrites an existing entry.
        IdMapper.put(serenaId, persistenceId);
    }

    /**
     * Recupera l'attributo della tabella dato in ingresso un attributo di serena;
     * se non mappato restituisce l'attributo di serena stesso
     */
    public static String GetPersistenceAttributeFor(String serenaClass, String serenaAttribute)
    {

        if (serenaAttribute != null)
        {
            String theActualKey = serenaClass + MapperSeparator + serenaAttribute;
            String res = AttributeMapper.get(theActualKey);
            // An unmapped attribute falls back to its Serena name, with a warning.
            if(res==null){
                LogService.getInstance().warn("-->[Persistence Mapper] Attenzione attributo "+serenaAttribute+" di classe "+serenaClass+" non trovato nell'entity");
                return serenaAttribute;
            }
            else
                return res;
        }
        else
            return null;
    }

    /**
     * Recupera l'attributo di serena dato in ingresso un attributo della tabella
     */
    public static String GetSerenaAttributeFor(String serenaClass, String persistenceAttribute)
    {

        if (persistenceAttribute != null)
        {
            // Linear scan of every key. If two attributes map to the same column, Hashtable
            // enumeration order decides which is returned.
            String startWith = serenaClass + MapperSeparator;
            Enumeration e = AttributeMapper.keys();
            while (e.hasMoreElements())
            {
                String theKey = e.nextElement().toString();
                if (theKey.startsWith(startWith))
                {
                    if (AttributeMapper.get(theKey).equals(persistenceAttribute))
                        return theKey.replace(startWith, "");
                }
            };
            return null;
        }
        else
            return null;
    }

    /**
     * Inserisce una coppia di valori nella mappa
     */
    public static void SetPersistenceAttributeFor(String serenaClass,
                                                  String serenaAttribute, String persistenceAttribute)
    {
        String theActualKey = serenaClass + MapperSeparator
            + serenaAttribute;
        if (!AttributeMapper.containsKey(theActualKey))
        {
            AttributeMapper.put(theActualKey, persistenceAttribute);
        }

    }


    /**
     * Insersce nell'hashmap IdMapper le coppie id serena di una classe , id del db corrispondente
     */
    public Element mapIdentifiers(Element serenaRoot, Element persistentRoot)
    {
        Element ret = null;

        try
        {   tmpMapper=new Hashtable<String, Vector>();
            navigateSerenaDoc(serenaRoot);
            navigatePersistentDoc(persistentRoot);
            ret = buildResult(true, null, null);
        }
        catch (SerenaException aE)
        {
            ret = buildResult(false, aE.toString(), PersistenceMapper.class.getName());
        }catch (Exception aE)
        {
            ret = buildResult(false, aE.toString(), PersistenceMapper.class.getName());
        }



        return ret;
    }

    /**
     * Inserisce tutti gli id delle entries serena nell'apposita tabella
     */
    private void navigateSerenaDoc(Element serenaNode) throws SerenaException
    {
        String serenaId = null;
        String nodeName = serenaNode.getName();
        if (ClassMapper.containsKey(nodeName))
        {
            // If there is no "id" child this is null, and the put below throws. That exception is
            // caught in mapIdentifiers as a failure.
            serenaId = serenaNode.elementText(IdSerena);

            //inserisce nella coda per la classe
            if (!tmpMapper.containsKey(nodeName) )
            {
                Vector tmp=new Vector();
                tmpMapper.put(nodeName,tmp);
            }
            tmpMapper.get(nodeName).add(serenaId);
            // Placeholder until a database entry is paired. Entries left unpaired keep it.
            IdMapper.put(serenaId, IdUndefined);

        }

        // Depth-first, in document order. The n-th entry of a class is paired with the n-th
        // database element of the same name that has an ID.
        int size = serenaNode.nodeCount();
        for (int i = 0; i < size; i++)
        {
            Node n = serenaNode.node(i);
            if (n instanceof Element)
                navigateSerenaDoc((Element) n);
        }

    }

    /**
     * Aggiorna l'hashmap con gli id presi dal db
     */
    private void navigatePersistentDoc(Element persistentNode) throws SerenaException
    {
        String persistentId;
        Element nodeId = persistentNode.element(IdPeristenza);
        if(nodeId!=null){
            persistentId = persistentNode.element(IdPeristenza).getText();
            // The database element name is used directly as the queue key, without going through
            // ClassMapper.
            String serenaClass = persistentNode.getName();
            String serenaId = null;

            try{

                // A missing queue or an empty queue both throw here, and are reported as a
                // mismatch between the two documents.
                Vector v=tmpMapper.get(serenaClass);
                //recupera il primo id di serena dalla coda e lo cancella
                serenaId=v.firstElement().toString();
                v.remove(v.firstElement());
            }catch (Exception unexp){
                throw new SerenaException("Id Serena mancante o file Serena file db non corrispondenti per classe "+ serenaClass+" e persisntentId="+persistentId);
            }

            IdMapper.remove(serenaId);
            IdMapper.put(serenaId, persistentId);
        }

        int size = persistentNode.nodeCount();
        for (int i = 0; i < size; i++)
        {
            Node n = persistentNode.node(i);
            if (n instanceof Element)
                navigatePersistentDoc((Element) n);
        }

    }
}
