package eu.lordedor.serena.nodes;

import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.exception.NoServiceException;
import eu.lordedor.serena.exception.NoXmlException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.exception.WrongSerenaRootTagException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Default node base class
 * 
 * 
 * 
 */
public abstract class DefaultNode extends HttpServlet {
	private static final long serialVersionUID = 9077178077281761381L;
	/**
	 * Created at class load, before init(). The message constants below are resolved then, and any
	 * missing key shows as "!Key!".
	 */
	private static Messages msgs = Messages.getInstance();
	/**
	 * Shared by all node servlets; stays null until the first init() runs.
	 */
	private static LogService log;

	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	private URL nodeUri;
	private String description;
	private String owner;
	/**
	 * Set by doGet to the last request handled, shared by all threads. Service methods read the
	 * request of their own thread through getRequest().
	 */
	protected HttpServletRequest request;

	/*
	 * Define general node messages
	 * 
	 * 
	 */
	public static final String PARSING_ERROR_MSG = msgs
			.getString("ParsingError");
	/**
	 * Appended to the lower-cased service name: service "PING" calls pingService.
	 */
	public static final String SERVICE_FUNCTION = "Service"; // Suffisso alla
																// chiamata
	public static final String NO_XML_ERROR_MSG = msgs.getString("NoXmlError");
	public static final String UNKNOWN_SERVICE_ERROR_MSG = msgs
			.getString("UnknownServiceError");
	public static final String NO_SERENA_TAG_ERROR_MSG = msgs
			.getString("NoSerenaTagError");
	public static final String NO_SERVICE_TAG_ERROR_MSG = msgs
			.getString("NoServiceTagError");
	public static final String GENERIC_ERROR_MSG = msgs
			.getString("GenericNodeError");

	public static final String XML_PARAMETER = "xml";
	private static final String CONFIG_FILE_PATH = "/conf/system/"
			+ "/config_node.xml";
	private static final String XPATH_CONFIG_NODE = "/serena/Node_configuration";

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// The real path must be set before LogService.getInstance() and before the config file is
		// read, because both build their paths from ConstantsBaseLibrary.realpath.
		super.init(servletConfig);
		setUpRealPath();
		log = LogService.getInstance();
		try {
			setUpFromConfigurationFile();
		} catch (DocumentException e) {
			log.error(
					"[DEFAULT NODE] Problemi durante la lettura del file di configurazione",
					e);
			// The cause is only logged; the ServletException carries no message, and the servlet
			// is not put into service.
			throw new ServletException();
		} catch (SerenaException e) {
			log.error(
					"[DEFAULT NODE] Problemi durante la lettura del file di configurazione",
					e);
			throw new ServletException();
		}
	}

	/**
	 * Setup the ConstantsBaseLibrary's value
	 * 
	 * 
	 */
	private void setUpRealPath() {
		// replace() is case sensitive: "c:\web\" becomes "c:/web/", then "//web/", then
		// "//web/app/". A drive written "C:" is left in place.
		String realpath = getServletContext().getRealPath("/");
		// Convert windows absolute path to relative path
		realpath = realpath.replace("\\", "/");
		realpath = realpath.replace("c:", "/");
		realpath = realpath + "app/";
		ConstantsBaseLibrary.setRealPath(realpath);
	}

	/**
	 * Handle Servlet HttpRequest
	 * 
	 * 
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Headers and content type must be set before getWriter() and before any output.
		response = initResponse(response);

		setRequest(request);
		String xml = retrieveXml(request);
		// parseRequest turns failures into an error reply document rather than throwing.
		String reply = parseRequest(xml).asXML();
		currentRequest.remove();

		PrintWriter out = response.getWriter();
		out.println(reply);
	}

	/**
	 * Handle Servlet HttpRequest
	 * 
	 * 
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Retrieve the xml sent with the GET/POST request
	 * 
	 * 
	 */

	private String retrieveXml(HttpServletRequest request) {
		// ret must start non-null: a missing parameter throws NullPointerException, which leaves
		// ret empty for the length check below.
		String ret = ""; // NON TOGLIERE QUESTO!

		// The parameter value is turned into bytes and back with the same charset, ISO-8859-1.
		try {
			// Get the http request parameter: xml
			ret = new String(request.getParameter(XML_PARAMETER).getBytes(
					"ISO-8859-1"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			LogService.getInstance().error(
					"[DEFAULT NODE] Impossibile riconoscere l'encoding dei dati ricevuti",
					e);

		} catch (NullPointerException e) {
			// Don't do anything
		}
		// If parameter is missing or empty, read input stream
		if (ret.length() == 0) {
			ret = ""; // Serve anche quello!!!
			try {
				// Lines are URL-decoded and joined without separators, then the first four
				// characters are dropped. For example, body "xml=%3Cserena%2F%3E" gives
				// "<serena/>". On any failure, ret keeps the value it had when the failure
				// occurred.
				BufferedReader br = request.getReader();

				String thisLine;
				while ((thisLine = br.readLine()) != null) {
					ret = ret
							+ URLDecoder.decode(thisLine, "ISO-8859-1" //$NON-NLS-1$
							);
				}

				// Remove "xml=" from httpParameters
				ret = ret.substring((XML_PARAMETER.length()) + 1);
			} catch (Exception e) {
				// Don't do anything
			}
		}

		// If empty ensure that method returns null
		if (ret.length() == 0) {
			// An empty value becomes null, which parseRequest reports as NoXmlException.
			ret = null;
		}
		return ret;
	}

	/**
	 * Converts this node to the standard Serena xml
	 * 
	 * 
	 */
	public Element asXMLElement() {

		Element nodeElement = DocumentHelper.createElement("Node");
		Element nodeUriElement = nodeElement.addElement("uri");
		nodeUriElement.setText(getNodeUri().toString());

		Element interfaceElement = nodeElement.addElement("interface");

		// Put the nodes' services list into the interface element
		try {
			// Called with a null request, so overrides must accept null. The service children of
			// the reply are copied into interface; a missing service element or an unsupported list
			// leaves interface empty.
			List<Element> supportedServiceElements = list_servicesService(null)
					.getRootElement().element("service").elements();

			for (Element supportedServiceElement : supportedServiceElements) {
				interfaceElement.add(supportedServiceElement.createCopy());
			}
		}
		// for null response or no list_services implemetation
		catch (UnsupportedOperationException | NullPointerException ex) {
			// Don't do anything
		}

		return nodeElement;
	}

	/**
	 * Setup the current node from the configuration file
	 * 
	 * 
	 */
	private void setUpFromConfigurationFile() throws DocumentException,
			SerenaException {
		File configFile = new File(ConstantsBaseLibrary.realpath
				+ CONFIG_FILE_PATH);
		SAXReader reader = new SAXReader();
		Document configDoc = reader.read(configFile);
		Element nodeConfigElement = (Element) configDoc
				.selectSingleNode(XPATH_CONFIG_NODE);
		// nodeConfigElement must be non-null; selectSingleNode returns null when
		// /serena/Node_configuration is absent.
		setUpFromConfigurationElement(nodeConfigElement);
	}

	/**
	 * Setup the current node from the configuration file
	 * 
	 * 
	 */
	protected void setUpFromConfigurationElement(Element nodeConfigElement)
			throws SerenaException {
		// Setup node uri
		Element nodeUriElement = nodeConfigElement.element("uri");
		try {
			// uri is required, and a malformed value ends init with a SerenaException. Description
			// and owner are optional and default to empty strings.
			setNodeUri(new URL(nodeUriElement.getText()));
		} catch (MalformedURLException e) {
			String errorMsg = "Nel file di configurazione l'url del nodo e' malformato";
			log.error("[DEFAULT NODE] " + errorMsg, e);
			throw new SerenaException(errorMsg);
		}

		// Setup node description
		String description = "";
		Element nodeDescriptionElement = nodeConfigElement
				.element("description");
		if (nodeDescriptionElement != null) {
			description = nodeDescriptionElement.getText();
		}
		setDescription(description);

		// Setup node owner
		String owner = "";
		Element nodeOwnerElement = nodeConfigElement.element("owner");
		if (nodeOwnerElement != null) {
			owner = nodeOwnerElement.getText();
		}
		setOwner(owner);
	}

	/**
	 * Init the HttpServletResponse
	 * 
	 * 
	 */
	private HttpServletResponse initResponse(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "" + System.currentTimeMillis());
		response.setContentType("text/xml");
		return response;
	}

	/**
	 * Handle XML Document request
	 * 
	 * 
	 */
	private Document parseRequest(String xml) {
		Document ret = null;

		try {
			// Checks run in order: text present, root tag serena, a service element, then a method
			// matching the service name.
			if (xml == null) {
				throw new NoXmlException();
			}

			Document req = parseXmlText(xml);
			if (!req.getRootElement().getName().equals("serena")) {
				throw new WrongSerenaRootTagException();
			}

			Element serviceElement = XSerenaLibrary.selectServiceElement(req);

			if (serviceElement == null) {
				throw new NoServiceException();
			}

			String serviceName = serviceElement.attributeValue("name");
			Method methodToInvoke = retrieveMethod(serviceName);

			// The service method receives the whole request document. Exceptions it throws arrive
			// wrapped in InvocationTargetException and end in the generic catch.
			ret = (Document) methodToInvoke.invoke(this, req);
		} catch (NoXmlException ex) {
			String errorMsg = NO_XML_ERROR_MSG;
			log.error(errorMsg, ex);
			ret = NodeLibrary.createErrorReply(errorMsg);
		} catch (WrongSerenaRootTagException ex) {
			String errorMsg = NO_SERENA_TAG_ERROR_MSG;
			log.error(errorMsg, ex);
			ret = NodeLibrary.createErrorReply(errorMsg);
		} catch (NoServiceException ex) {
			String errorMsg = NO_SERVICE_TAG_ERROR_MSG;
			log.error(errorMsg, ex);
			ret = NodeLibrary.createErrorReply(errorMsg);
		} catch (DocumentException ex) {
			String errorMsg = PARSING_ERROR_MSG;
			log.error(errorMsg, ex);
			ret = NodeLibrary.createErrorReply(errorMsg);
		} catch (NoSuchMethodError ex) {
			// NoSuchMethodError is an Error, not an Exception, so the last catch would not handle
			// it; this case is not logged.
			String errorMsg = UNKNOWN_SERVICE_ERROR_MSG;
			ret = NodeLibrary.createErrorReply(errorMsg);
		} catch (Exception ex) {
			String errorMsg = GENERIC_ERROR_MSG;
			log.error(errorMsg, ex);
			ret = NodeLibrary.createErrorReply(errorMsg);
		}
		return ret;
	}

	/**
	 * Parse the request text without resolving external entities or DTDs
	 * 
	 * 
	 */
	private static Document parseXmlText(String xml) throws DocumentException,
			SAXException {
		// External general and parameter entities and external DTD loading are turned off, so
		// request text cannot make the parser fetch files or URLs. A parser lacking one of these
		// features throws SAXException, which is reported as a generic error.
		SAXReader reader = new SAXReader();
		reader.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		reader.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		return reader.read(new StringReader(xml));
	}

	/**
	 * Retrieve the service name between the defined methods
	 * 
	 * 
	 */
	private Method retrieveMethod(String serviceName) {
		Method ret = null;
		// getMethods() lists public methods, inherited ones included, and the first name match
		// wins. Because the name is lower-cased, a method with capitals before "Service" is never
		// reached; "list_services" maps to list_servicesService. A null name ends in the generic
		// error.
		Method methods[] = getClass().getMethods();
		for (Method aMethod : methods) {
			if (aMethod.getName().equals(
					serviceName.toLowerCase() + SERVICE_FUNCTION)) {
				ret = aMethod;
				break;
			}
		}

		if (ret == null) {
			throw new NoSuchMethodError();
		}
		return ret;
	}

	/**
	 * Node Service: Default Ping service
	 * 
	 * 
	 */
	public Document pingService(Document requestElement) {
		// Answers every request with success, naming the service PING.
		Document ret = NodeLibrary.createXSerenaResponseDocument();
		ret = XSerenaLibrary.addService(ret);
		ret = XSerenaLibrary.setResultValue(ret, true);
		Element pingElement = XSerenaLibrary.selectServiceElement(ret);
		pingElement.addAttribute("name", "PING");

		return ret;
	}

	/**
	 * list_serviceService method Return the service list supported by the
	 * current node
	 * 
	 * 
	 */
	public Document list_servicesService(Document requestElement) {
		// The defaults below reply with an error; a subclass overrides the services it offers.
		return NodeLibrary.createErrorReply(
				UNKNOWN_SERVICE_ERROR_MSG);
	}

	/**
	 * infoService method Return the current node info
	 * 
	 * 
	 */

	public Document infoService(Document requestElement) {
		return NodeLibrary.createErrorReply(
				UNKNOWN_SERVICE_ERROR_MSG);
	}

	/**
	 * Set unknown service
	 * 
	 * 
	 */
	public Document getService(Document requestElement) {
		return NodeLibrary.createErrorReply(
				UNKNOWN_SERVICE_ERROR_MSG);
	}

	/**
	 * Set unknown service
	 * 
	 * 
	 */
	public Document setService(Document requestElement) {
		return NodeLibrary.createErrorReply(
				UNKNOWN_SERVICE_ERROR_MSG);
	}

	/**
	 * Set unknown service
	 * 
	 * 
	 */

	public Document loginService(Document requestElement) {
		return NodeLibrary.createErrorReply(
				UNKNOWN_SERVICE_ERROR_MSG);
	}

	/**
	 * Set unknown service
	 * 
	 * 
	 */
	public Document logoutService(Document request) {
		return NodeLibrary.createErrorReply(
				UNKNOWN_SERVICE_ERROR_MSG);
	}

	/**
	 * @return the nodeUri
	 */
	private URL getNodeUri() {
		return nodeUri;
	}

	/**
	 * @param nodeUri
	 *            the nodeUri to set
	 */
	private void setNodeUri(URL nodeUri) {
		this.nodeUri = nodeUri;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	private void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	private void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the request
	 */
	protected HttpServletRequest getRequest() {
		return currentRequest.get();
	}

	/**
	 * @param request
	 *            the request to set
	 */
	protected void setRequest(HttpServletRequest request) {
		this.request = request;
		currentRequest.set(request);
	}

}
