package eu.lordedor.serena.common;

import eu.lordedor.serena.exception.XMessageException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Wraps a serena response document whose service element, named "ajax", holds one _system_message
 * element. The message field always points inside the document field, so the two are set together.
 */
public class XMessage {
	
	////////////////////////////////////////////////////////////////////
	// Nomi tag base utilizzati
	private static final String MESSAGE_TAG = "_system_message";
	private static final String TYPE_TAG = "type";
	public static final String HTML_TAG = "html";
	
	////////////////////////////////////////////////////////////////
	// Tipi di messaggio prestabiliti
	public static final String OK_TYPE = "ok";
	public static final String ERROR_TYPE = "error";
	
	/////////////////////////////////////////////////////////////////
	// Tag di messaggio
	private static final String ERROR_TAG = "error";

	
	/////////////////////////////////////////////
	// Parametri di ricerca
	private static final String ERROR_TEXT_PARAM = "@ERROR_TEXT@";
	
	
	/////////////////////////////////////////////
	// Skeleton messaggi vari
	private static final String ERROR_MSG_SKELETON = "<div class='ServerError'>[SERVER ERROR]<br />"+ERROR_TEXT_PARAM+"</div>";

	private Document document;
	private Element message;
	
	/**
	 * Crea un {@link XMessage} vuoto. Da utilizzare quando si stanno leggendo gli XMessage (v. parseXMessage)
	 */
	private XMessage()
	{
		document = null;
		message = null;
	}

	/**
	 * Crea un {@link XMessage} del tipo voluto
	 * @param type Il tipo dell'XMessage. I principali sono: {@link #OK_TYPE}, {@link #ERROR_TYPE}
	 */
	public XMessage(String type)
	{
		Document doc = XSerenaLibrary.createXSerenaDocument("response");
		doc = XSerenaLibrary.addService(doc, "ajax");	
		Element serviceElement = XSerenaLibrary.selectServiceElement(doc);
		Element message = serviceElement.addElement(MESSAGE_TAG);
		Element typeElement = XmlLibrary.createCDataElement(TYPE_TAG, type);
		message.add(typeElement);
		setDocument(doc);
		setMessage(message);
	}
	
	
	/**
	 * The error text is stored twice: as is under "error", and inside the HTML skeleton under
	 * "html". For example, "x" gives "<div class='ServerError'>[SERVER ERROR]<br />x</div>". A
	 * null errorText makes replace throw NullPointerException.
	 */
	public static XMessage getMessaggioErrore(String errorText)
	{
		XMessage msg = new XMessage(ERROR_TYPE);
		msg.add(ERROR_TAG, errorText);
		
		String msgStr = ERROR_MSG_SKELETON.replace(ERROR_TEXT_PARAM, errorText);
		msg.add(HTML_TAG, msgStr);
		
		return msg;
	}
	
	/**
	 * Aggiunge un elemento all'XMessage
	 * @param node
	 */
	public void add(Element node)
	{
		getMessage().add(node);
	}	
	
	/**
	 * Aggiunge un elemento al messaggio, con un nome e un contenuto predefinito.
	 * Il contenuto viene inserito in una sezione CDATA, quindi e' sicuro anche se contiene codice XML o HTML | ATTENZIONE: Una CDATA NON PUO' contenere se stessa!!
	 * @param name
	 * @param content
	 */
	public void add(String name, String content)
	{
		Element itemElement = XmlLibrary.createCDataElement(name, content);
		add(itemElement);
	}
	
	/**
	 * Appends the root element of the parsed text. Malformed XML throws DocumentException and
	 * leaves the message unchanged.
	 */
	public void addXml(String xml) throws DocumentException
	{
		add(DocumentHelper.parseText(xml).getRootElement());
	}
	
	
	public String asXML()
	{
		return getDocument().asXML();
	}
	
	/**
	 * Returns the live document, not a copy, so changes made through it show up in this message.
	 */
	public Document asXSerena()
	{
		return document;
	}
	
	@Override
	public String toString()
	{
		return asXML();
	}

	/**
	 * @return the document
	 */
	private Document getDocument() {
		return document;
	}

	/**
	 * @param document the document to set
	 */
	private void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * @return the message
	 */
	private Element getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	private void setMessage(Element message) {
		this.message = message;
	}
	
	public static XMessage parseXMessage(String msg) throws XMessageException
	{
		XMessage ret = new XMessage();
		SAXReader XMLReader = new SAXReader();
		// Le entita' esterne non vengono risolte
		XMLReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		Document doc;
		try
		{
			doc = XMLReader.read(new StringReader(msg));
		} catch (DocumentException e) {
			throw new XMessageException("Unparsable XMessage", e);
		}
		Element root = doc.getRootElement();
		ret.setDocument(doc);
		// The path is relative to the root element, so any root name is accepted. Input without
		// service/_system_message is rejected like malformed XML.
		Element message = (Element) root.selectSingleNode("service/"+MESSAGE_TAG);
		if(message == null) throw new XMessageException("Unparsable XMessage");
		ret.setMessage(message);
		
		return ret;
	}
	
	/**
	 * Needs a type child under the message. Parsed messages may lack one, and then getText is
	 * called on null.
	 */
	public String getType() {
		return message.selectSingleNode(TYPE_TAG).getText();
	}
	
	public void setType(String type)
	{
		message.selectSingleNode(TYPE_TAG).setText(type);
	}
	
	/**
	 * The element argument is an XPath relative to the message element. An absent element throws
	 * rather than returning null.
	 */
	public String getContentOf(String element) throws XMessageException
	{
		Element e = (Element) message.selectSingleNode(element);
		if(e == null) throw new XMessageException("Requested element not present in the message: "+element);
		
		return e.getText();
	}
	
	public Element getElement(String element) throws XMessageException
	{
		Element e = (Element) message.selectSingleNode(element);
		if(e == null) throw new XMessageException("Requested element not present in the message: "+element);
		
		return e;
	}
}
