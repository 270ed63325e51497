/*
 * Reads a named set of string parameters from an XML file into a map. The constructor parses the
 * file with SAXReader, keeps its root element and then calls setParametri. That method copies each
 * text-only child of the PARAMETRI element, keyed by its NOME attribute. Lookups either throw
 * SerenaException or log a warning and fall back to a default, and setParametro adds or overrides
 * entries at runtime.
 */
package eu.lordedor.serena.common;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SerenaConfiguration {

    public static String ServerDirectory = ""; // Mappa su sistema dularetive alla root del server dove sono basati i
	                                           // path dei file di configurazione
	
	// String costants for xml tagss
    protected static final String PAR_LOG_FILE          = "LOG4J";
    protected static final String TAG_CONF              = "CONFIGURAZIONE";
    protected static final String TAG_PARAMETERS        = "PARAMETRI";
    protected static final String TAG_PARAMETER         = "PARAM";
    protected static final String TAG_PARAMETER_NAME    = "NOME";

    protected Element  xmlRoot      = null;
    protected HashMap<String, String> parametri;

    /**
     * The two parts are joined by plain concatenation, so one of them must supply the path
     * separator.
     */
    public static String MapServerDirectory(String dir)
    {
        return ServerDirectory + dir;
    }

    public SerenaConfiguration(String nomeFile)
    {
        this.parametri = new HashMap<String, String>();

        SAXReader reader = new SAXReader();
        // external entities and DTDs are never resolved
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LogService.getInstance().warn("Impossibile disabilitare le entita' esterne XML");
        }
        Document dom     = null;

        String message ="";
        try {
            dom = reader.read( new File(nomeFile) );

        } catch (DocumentException e) {
            message = "Errore nella lettura del file " + nomeFile + " contente il file con gli errori nella lingua selezionata";
            LogService.getInstance().error(message,e);
        }
        // When the read fails, xmlRoot keeps its null initial value.
        if ( dom == null ) {
            message = "Errore nella lettura del file " + nomeFile + " contente il file con gli errori nella lingua selezionata";
            LogService.getInstance().error(message);
        } else {
            xmlRoot = dom.getRootElement();
        }
        // This has to run after xmlRoot is assigned, because setParametri reads the tree from it.
        setParametri();
    }

    public void setParametro(String name, String value)
    {
        this.parametri.put(name,value);
    }

    public String getParametro(String name) throws SerenaException
    {
        String ret = null;
        // The check uses containsKey, so a key stored with a null value returns null instead of
        // throwing.
        if (this.parametri.containsKey(name) ) {
            ret = this.parametri.get(name);
        } else {
            String msg = "Parametro " + name + " non presente";
            throw new SerenaException(msg);
        }
        return ret;
    }

    public String getParametro(String name, String defaultValue)
    {
        String ret = null;
        if (this.parametri.containsKey(name) ) {
            ret = this.parametri.get(name);
        } else {
            String msg = "Parametro " + name + " non presente. Uso valore di default";
            LogService.getInstance().warn(msg);
            ret = defaultValue;
        }
        return ret;
    }

    protected void setParametri()
    {
        // Only direct children of PARAMETRI are read, whatever their tag name. Children that
        // contain elements are skipped. A missing NOME attribute gives a null key, and with a
        // duplicate NOME the later element wins.
        Element elementiParametri = xmlRoot.element(TAG_PARAMETERS);
        Collection<Element> params = elementiParametri.elements();
        String nome = null;
        String testo = null;

        for(Element message : params) {
            if (message.isTextOnly()) {
                nome = message.attributeValue(TAG_PARAMETER_NAME);
                testo = message.getText();
                this.parametri.put(nome, testo);
            }
        }

    }


    /**
     * The live map is returned, so changes made through it affect later lookups.
     */
    public HashMap<String, String> getParametri() {
        return parametri;
    }

    public void setParametri(HashMap<String, String> parametri) {
        this.parametri = parametri;
    }
}
