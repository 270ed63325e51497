/*
 * Keeps the columns of one attachment row and turns them into XML set/get requests for the
 * "_system_attachment" class, sent through ApplicationLibrary.setData and getData. insert, update,
 * delete and load each build a request header from the session of the request given to the
 * constructor, add attributes or an ID condition, and then send it together with the request
 * passed to the method. load copies the stored columns back into the fields, so a bean can be
 * loaded, changed and then passed to update, which uses the same ID. getMyPath separately resolves
 * the storage directory for the file, and creates it if it is missing.
 */
package eu.lordedor.serena.application.index.util;

import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/*
 *
 *  tags:
 *  ID
 *  sa_alt_text
 *  sa_link_text
 *  sa_content_type
 *  sa_filename
 *  sa_type
 *  sa_size
 * my_class
 *	my_instance
 */
public class AttachmentBean {

    /**
     * Used both as the class of every request and as the element name that load reads from the
     * result's service element.
     */
    public static final String _my_xserena_class = "_system_attachment";
    public static final String LINK_CONTENT_TYPE = "link";
    /**
     * Only sa_type has a start value (""), so getMyPath sees a non-numeric type on a new bean; the
     * others stay null until set or loaded, and insert skips some of the null ones. my_class and
     * my_instance are never written by insert or update.
     */
    protected String ID,
            sa_alt_text,
            sa_link_text,
            sa_content_type,
            sa_filename,
            sa_type = "",
            sa_size,
            my_class,
            my_instance;

    /**
     * Stays 0 until one of the setOperation methods is called, and blindUpdate then takes its
     * default branch, which inserts.
     */
    protected int operation;
    private static final int OPERATION_INSERT = 1;
    private static final int OPERATION_UPDATE = 2;

    /**
     * Supplies the session id for every request header, so insert, update, delete and load need a
     * bean built with the two-argument constructor; with the no-argument one, insert and update
     * fail with an IndexQueryException, while delete and load throw a NullPointerException.
     */
    protected HttpServletRequest currentRequest = null;
    protected DataManagerHome persistenceHome = null;

    public AttachmentBean() {
        // nothing to do
    }

    public AttachmentBean(HttpServletRequest request, DataManagerHome pHome) {
        currentRequest = request;
        persistenceHome = pHome;
    }

	/** Ritorna il path dell'archivio in cui salvare il file. Questo
     * è inteso assoluto e si basa sull'impostazione
     * ATTACHMENT_REPOSITORY o VIDEO_STREAMING_REPOSITORY del file config_application */
    public String getMyPath() throws SerenaException {
        String path = "";

        // Kept when sa_type is not a number; with the default "" sa_type, parseInt throws and the
        // switch runs on this preset value.
        int type = 20;
        try {
            type = Integer.parseInt(sa_type);

        } catch (Exception e) {
        }
        switch (type) {
            case ConstantsEntityBean.CAMPO_VIDEO:
                // video per streaming
                // cerco path VIDEO_STREAMING_REPOSITORY
                try {
                    // A video that cannot get its own repository falls back to
                    // ATTACHMENT_REPOSITORY, and only a failure of both throws.
                    path = ApplicationConfiguration.GetInstance().getParametro("VIDEO_STREAMING_REPOSITORY");

                } catch (Exception e) {
                    LogService.getInstance().error("AttachmentBean: non trovo parametro VIDEO_STREAMING_REPOSITORY, uso ATTACHMENT_REPOSITORY", e);
                    try {
                        path = ApplicationConfiguration.GetInstance().getParametro("ATTACHMENT_REPOSITORY");
                    } catch (Exception e1) {
                        LogService.getInstance().error("AttachmentBean: non trovo parametro ATTACHMENT_REPOSITORY", e1);
                		e1.printStackTrace();
                        throw new SerenaException("[AttachmentBean] getSa_path cannot read upload path", e1);
                    }

                }
                break;
            default:
                // in altri casi usa path ATTACHMENT_REPOSITORY
                try {
                    path = ApplicationConfiguration.GetInstance().getParametro("ATTACHMENT_REPOSITORY");

                } catch (Exception e) {
                    LogService.getInstance().error("AttachmentBean: non trovo parametro ATTACHMENT_REPOSITORY", e);
            		e.printStackTrace();
                    throw new SerenaException("[AttachmentBean] getSa_path cannot read upload path");
                }
        }

        //verifico esistenza del path
        try {
            // Any exception here is logged and rethrown as SerenaException, so callers only get a
            // path after the directory check has run.
            createPathIfNotExists(path);

            return path;
        } catch (Exception e) {
            LogService.getInstance().error("[AttachmentBean] getSa_path cannot read upload path", e);
    		e.printStackTrace();
            throw new SerenaException("[AttachmentBean] getSa_path cannot read upload path");
        }
    }

    /** Crea il path nel caso in cui non esistesse già */
    private void createPathIfNotExists(String path) {
        File pathFile = new File(path);

        // mkdirs also creates missing parent folders; an existing path, even one that is a regular
        // file, is left as it is.
        if (!pathFile.exists()) {
            LogService.getInstance().warn("[ATTACHMENT BEAN] Il path " + path + " non esiste: lo creo");
            pathFile.mkdirs();
        }

    }
    // get e set

    public String getID() {
        return ID;
    }

    public void setID(String id) {
        ID = id;
    }

    public String getSa_alt_text() {
        return sa_alt_text;
    }

    public void setSa_alt_text(String sa_alt_text) {
        this.sa_alt_text = sa_alt_text;
    }

    public String getSa_content_type() {
        return sa_content_type;
    }

    public void setSa_content_type(String sa_content_type) {
        this.sa_content_type = sa_content_type;
    }

    public String getSa_filename() {
        return sa_filename;
    }

    public void setSa_filename(String sa_filename) {
        this.sa_filename = sa_filename;
    }

    public String getSa_link_text() {
        return sa_link_text;
    }

    public void setSa_link_text(String sa_link_text) {
        this.sa_link_text = sa_link_text;
    }

    public String getSa_size() {
        return sa_size;
    }

    public void setSa_size(String sa_size) {
        this.sa_size = sa_size;
    }

    /** Imposta il size a partire da un valore numerico */

    public void setSa_size(long sa_size) {
        // Stores the decimal text of the number, e.g. 2048 becomes "2048", because every column is
        // sent as element text.
        this.sa_size = new Long(sa_size).toString();
    }

    public String getSa_type() {
        return sa_type;
    }

    public void setSa_type(String sa_type) {
        this.sa_type = sa_type;
    }

    /*
     * Inserisce un nuovo allegato
     */
    public String insert(HttpServletRequest request) throws IndexQueryException, DataManagerException, PermissionException {
        Element currentElement;
        try {
            // Uses the session of the constructor's request; the request argument is only passed
            // on to set, which takes the user for the permission check from it.
            currentElement = ObjectUtils.getXserenaRequestStandardHeader(this.currentRequest.getSession().getId(), "set", _my_xserena_class);

            currentElement.addAttribute("operation", "insert");
            LogService.getInstance().debug("[AttachmentBean.insert]->" + sa_alt_text);
            Element aNewAttribute = null;
            // Alt text, link text and filename are sent only when they are not null, while content
            // type, type and size are always added, even when they are null.
            if (sa_alt_text != null) {
                aNewAttribute = currentElement.addElement("sa_alt_text");
                aNewAttribute.setText(sa_alt_text);
            }

            if (sa_link_text != null) {
                aNewAttribute = currentElement.addElement("sa_link_text");
                aNewAttribute.setText(sa_link_text);
            }
            aNewAttribute = currentElement.addElement("sa_content_type");
            aNewAttribute.setText(sa_content_type);
            if (sa_filename != null) {
                aNewAttribute = currentElement.addElement("sa_filename");
                aNewAttribute.setText(sa_filename);
            }
            aNewAttribute = currentElement.addElement("sa_type");
            aNewAttribute.setText(sa_type);

            aNewAttribute = currentElement.addElement("sa_size");
            aNewAttribute.setText(sa_size);

        } catch (Exception e) {
            // Any failure while building the document, including a missing currentRequest, comes
            // out as an IndexQueryException with the cause text.
            throw new IndexQueryException("[AttachmentBean] Errore in attribute setting: " + e.toString());
        }

        //invio la richiesta e controllo il risultato
        Document xmlRequest = currentElement.getDocument();
        Document res = set(xmlRequest, request);
        String[] messages = {"", ""};
        // The messages array is passed to the result helper; any non-zero result counts as success
        // and returns its second entry, and zero throws with the first entry as the message.
        if (ConstantsXSerena.getXserenaRequestResult(res, messages, _my_xserena_class) != 0) {
            return messages[1];
        } else {

            throw new IndexQueryException(messages[0]);
        }

    }

    /*
     * Aggiorna l'allegato identificato da ID
     */
    public String update(HttpServletRequest request) throws IndexQueryException, DataManagerException, PermissionException {
        Element currentElement;
        try {
            currentElement = ObjectUtils.getXserenaRequestStandardHeader(this.currentRequest.getSession().getId(), "set", _my_xserena_class);

            // Alt text and link text change here, and a newly uploaded file replaces the stored
            // one (name, content type, size); all other stored columns keep their values.
            currentElement.addAttribute("operation", "update");
            // The update targets only the row whose ID equals this.ID, so ID must be set, e.g. by
            // load or setID, before calling.
            Element conditionElement = currentElement.addElement("condition");
            conditionElement = conditionElement.addElement("ID");
            conditionElement.addText(ID);
            Element aNewAttribute = null;
            LogService.getInstance().debug("[AttachmentBean.update]->" + sa_alt_text);
            if (sa_alt_text != null) {
                aNewAttribute = currentElement.addElement("sa_alt_text");
                aNewAttribute.setText(sa_alt_text);
            }

            if (sa_link_text != null) {
                aNewAttribute = currentElement.addElement("sa_link_text");
                aNewAttribute.setText(sa_link_text);
            }
            // A new filename means a new file was uploaded, so its content type and size are
            // written together with it; without a filename these three columns are left out of the
            // request.
            if (sa_filename != null) {
                currentElement.addElement("sa_filename").setText(sa_filename);
                currentElement.addElement("sa_content_type").setText(sa_content_type);
                currentElement.addElement("sa_size").setText(sa_size);
            }

        } catch (Exception e) {
            throw new IndexQueryException("[AttachmentBean] Errore in attribute setting: " + e.toString());
        }

        //invio la richiesta e controllo il risultato
        Document xmlRequest = currentElement.getDocument();
        Document res = set(xmlRequest, request);
        String[] messages = {"", ""};
        if (ConstantsXSerena.getXserenaRequestResult(res, messages, _my_xserena_class) != 0) {
            // Returns the bean's own ID rather than a message, so callers get the same key back on
            // any non-zero result.
            return ID;
        } else {
            throw new IndexQueryException(messages[0]);
        }

    }

    /*
     * Esegue insert o update in base all'operazione impostata
     */
    public String blindUpdate(HttpServletRequest request) throws IndexQueryException, DataManagerException, PermissionException {

        // The operation flag is chosen beforehand through setOperationInsert or
        // setOperationUpdate; any other value, including the default 0, inserts.
        switch (operation) {

            case OPERATION_INSERT:
                return insert(request);
            case OPERATION_UPDATE:
                return update(request);
            default:
                return insert(request);
        }

    }

    /* Elimina l'istanza identificata da this.ID
     */
    public boolean delete(HttpServletRequest request) throws IndexQueryException, DataManagerException, PermissionException {

        //costruisco il documento
        Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(this.currentRequest.getSession().getId(), "set", _my_xserena_class);
        currentElement.addAttribute("operation", "delete");
        Element conditionElement = currentElement.addElement("condition");
        conditionElement = conditionElement.addElement("ID");
        conditionElement.setText(ID);

        //invio la richiesta e controllo il risultato
        Document xmlRequest = currentElement.getDocument();
        Document res = set(xmlRequest, request);
        String[] messages = {"", ""};
        // Unlike insert and update, which accept any non-zero result, delete counts only a result
        // of exactly 1 as success and returns false otherwise instead of throwing.
        if (ConstantsXSerena.getXserenaRequestResult(res, messages, _my_xserena_class) == 1) {
            return true;
        } else {
            return false;
        }

    }

    public boolean load(HttpServletRequest request) throws IndexQueryException, DataManagerException, PermissionException {

        //costruisco il documento
        Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(this.currentRequest.getSession().getId(), "get", _my_xserena_class);
        currentElement.addAttribute("operation", "select");
        // Asks for all columns ("*") at depth "0" of the single row whose ID matches.
        currentElement.addAttribute("target", "*");
        currentElement.addAttribute("target-levels", "0");
        // currentElement moves down to the condition's ID element; getDocument below still returns
        // the whole request, because the element stays attached to the same tree.
        currentElement = currentElement.addElement("condition");
        currentElement = currentElement.addElement("ID");
        currentElement.setText(ID);
        //invio la richiesta e controllo il risultato
        Document xmlRequest = currentElement.getDocument();
        Document res = get(xmlRequest, request);
        String[] messages = {"", ""};
        // Only a result of exactly 1 fills the fields; on any other result the bean keeps its
        // previous values and load returns false.
        if (ConstantsXSerena.getXserenaRequestResult(res, messages, _my_xserena_class) == 1) {
            //ora mi metto in grado di rispondere
            Element data = XSerenaLibrary.selectServiceElement(res);
            // Expects the row under a "_system_attachment" child of the service element; my_class
            // and my_instance are not read back.
            data = data.element(_my_xserena_class);
            this.sa_alt_text = data.elementText("sa_alt_text");
            this.sa_link_text = data.elementText("sa_link_text");
            this.sa_content_type = data.elementText("sa_content_type");
            this.sa_filename = data.elementText("sa_filename");
            this.sa_type = data.elementText("sa_type");
            this.sa_size = data.elementText("sa_size");
            return true;
        } else {

            return false;
        }

    }

    public String getMy_class() {
        return my_class;
    }

    public void setMy_class(String my_class) {
        this.my_class = my_class;
    }

    public String getMy_instance() {
        return my_instance;
    }

    public void setMy_instance(String my_instance) {
        this.my_instance = my_instance;
    }

    /**
     * Makes the next blindUpdate run update, which needs ID set.
     */
    public void setOperationUpdate() {
        this.operation = OPERATION_UPDATE;
    }

    public void setOperationInsert() {
        this.operation = OPERATION_INSERT;
    }

    /**
     * Goes through ApplicationLibrary.setData, which adds the current user to the persistence
     * parameters and turns some error codes into ObjectIsInconsistantException or
     * ObjectAlreadyExistsException; subclasses can override this to send requests elsewhere.
     */
    protected Document set(Document xmlRequest, HttpServletRequest request) throws DataManagerException, PermissionException {

        return ApplicationLibrary.setData(xmlRequest,
                request);
    }

    /**
     * Read counterpart of set, used by load; it sends the query with the current user from the
     * request but does not map error codes to exceptions.
     */
    protected Document get(Document xmlRequest, HttpServletRequest request) throws DataManagerException, PermissionException {

        return ApplicationLibrary.getData(xmlRequest,
                request);
    }
}
