/*
 * Acts as the entry point of the persistence layer. Each operation first calls initCheck, which
 * starts the back end from the configuration directory, and only when that returns no error
 * element does it pass the XML query to a getter, the setter, a synchronizer or the mapper. One
 * PersistenceMapper instance is shared by all of them, so identifier pairs recorded in one call
 * remain visible to later calls. get stores its result in currentDbAsXml and mapIdentifiers reads
 * that stored tree, so get must run before mapIdentifiers. The String overloads parse text,
 * delegate to the Element versions and return the result as XML text.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PersistenceHome extends PersistenceHandler
{
    private static final long serialVersionUID = 1L;
    /**
     * Last tree produced by get, used by mapIdentifiers as the database side; null until get has
     * run.
     */
    private Element currentDbAsXml = null;
    private String configDir = null;
    private PersistenceMapper myPersistenceMapper = null;
    private PersistenceSetter myPersistenceSetter = null;

	/**
	 * Costruttore
	 * @param myconfigDir: directory dove si trova il file di configurazione
	 */
    public PersistenceHome(String myconfigDir)
    {
        super();

        myPersistenceMapper = new PersistenceMapper();
        myPersistenceSetter = new PersistenceSetter(myPersistenceMapper);
        configDir = myconfigDir;
		LogService.getInstance().debug("[PersistenceHome] - chiamato il costruttore. Dir is "+configDir);

    }

    /**
     * Only the mapper is created here: configDir and myPersistenceSetter stay null.
     */
    public PersistenceHome()
    {
        super();
        myPersistenceMapper = new PersistenceMapper();

    }

    @Override
    protected String myErrorCode()
    { return "01"; }

    @Override
    protected String myCommand()
    { return "init"; }

    /**
     * Returns null when the back end started; otherwise an error element, which every caller
     * returns as its answer instead of running the query.
     */
    private Element initCheck()
    {
        Element ret = null;

        try
        {
            if (configDir == null)
                ret = buildResult(false, "Manca la config dir", PersistenceHome.class.getName()  );
            Starter.init(configDir);
        }
        catch(SerenaException e)
        {
            ret = buildResult(false, e.toString(), PersistenceHome.class.getName()  );
        }

        return ret;
    }

    @Override
    public Document get(Document query, Map<String, Object> unusefulParams)
    {
        Element ret = initCheck();

        if (ret == null)
        {
            LogService.getInstance().debug("[PERSISTENCE HOME] Query get: " + query.asXML());

            ret = new PersistenceGetter(myPersistenceMapper).getFromXml(query.getRootElement());
            currentDbAsXml = ret;
        }

        // The clone keeps the returned document from sharing nodes with currentDbAsXml, which
        // still holds the original element.
        return DocumentHelper.createDocument((Element) ret.clone());
    }

    @Override
    public Document set(Document query, Map<String, Object> unusefulParams)
    {
        Element ret = initCheck();

        if (ret == null)
        {
            LogService.getInstance().debug("[PERSISTENCE HOME] Query set: " + query.asXML());

            myPersistenceSetter.init();
            ret = myPersistenceSetter.updateFromXml(query.getRootElement());
        }

        return DocumentHelper.createDocument((Element) ret.clone());
    }

    public Element synchronise(Element query)
    {
        Element ret = initCheck();

        if (ret == null)
        {
            LogService.getInstance().debug("[PERSISTENCE HOME] Query synchronize: " + query.asXML());

            // The synchronizer gets a copy, so nothing it does to the tree touches the caller's
            // element.
            ret = new PersistenceSynchronizer(myPersistenceMapper).synchronizeFromXml((Element)query.clone());
        }

        return ret;
    }

    public Element mapIdentifiers(Element query)
    {
        Element ret = initCheck();

        if (ret == null)
        {
            LogService.getInstance().debug("[PERSISTENCE HOME] Query mapIdentifiers: " + query.asXML());

            // If get has not run yet, currentDbAsXml is null; the mapper then catches the
            // resulting exception and returns a failure element rather than throwing.
            ret = myPersistenceMapper.mapIdentifiers((Element)query.clone(), currentDbAsXml);
        }

        return ret;
    }

    /**
     * Chiama synchronise(Element query) passando l'xml in ingresso sotto forma di stringa
     * @throws DataManagerException se l'xml e' malformato
     */
    public String synchronise(String xml) throws DataManagerException
    {
        Element xmlElement = null;
        try{
            // Only the root element is kept. A parse error is logged and rethrown as
            // DataManagerException with a fixed message, which drops the parser's detail.
            xmlElement = DocumentHelper.parseText(xml).getRootElement();
        }catch (DocumentException e) {
            String errorMsg="L'xml della query e' malformato";
            LogService.getInstance().error("[PERSISTENCE HOME] "+errorMsg);
            throw new DataManagerException(errorMsg);
        }
        return synchronise(xmlElement).asXML();
    }

    /**
     * Chiama mapIdentifiers(Element query) passando l'xml in ingresso sotto forma di stringa
     * @throws DataManagerException se l'xml e' malformato
     */
    public String mapIdentifiers(String xml) throws DataManagerException
    {
        Element xmlElement = null;
        try{
            xmlElement = DocumentHelper.parseText(xml).getRootElement();
        }catch (DocumentException e) {
            String errorMsg="L'xml della query e' malformato";
            LogService.getInstance().error("[PERSISTENCE HOME] "+errorMsg);
            throw new DataManagerException(errorMsg);
        }
        return mapIdentifiers(xmlElement).asXML();
    }

	public PersistenceMapper getMyPersistenceMapper()
	{
		return myPersistenceMapper;
	}

	/**
	 * Replacing the mapper does not reach myPersistenceSetter, which keeps the instance it was
	 * given in the constructor.
	 */
	public void setMyPersistenceMapper(PersistenceMapper myPersistenceMapper)
	{
		this.myPersistenceMapper = myPersistenceMapper;
	}
}
