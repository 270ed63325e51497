/*
 * Serves the timeseries-build request by turning request parameters into an XML query, fetching
 * the matching data and rendering it as chart images inside the module template. doMethod builds
 * the query from radio and check parameters through the inherited requestUtils and hands its root
 * element to createTimeseries. That method strips chart-control tags, queries the data layer,
 * marks data-source elements with time-series roles taken from the parameters, derives axis labels
 * and asks StatFactory for the chart files. Only the graph type "xy" produces a chart; any other
 * type leaves the image markup empty.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.stat.builder.StatFactory;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StatTimeseriesBuilderMethod extends StatBuilderMethod {

    private static final long serialVersionUID = 4891657477713050428L;

    /**
     * Attribute name written onto data-source elements by buildDataSourceAttributes; retriveAsseX
     * searches for this same name written out literally, so both must change together.
     */
    private static final String TIMESERIES_ATTR = "time-series-attr";
    /**
     * Radio parameter whose values become element names; it is excluded from the check-style
     * parameters so it does not also appear as a plain element.
     */
    private static final String ATTR_DATA = "date";;

    /** Nome del tag da rimpiazzare con l'immagine */
    private static final CharSequence TAG_IMMAGINE = "@IMG@";

    public StatTimeseriesBuilderMethod(DefaultModule parentModule, String[] defaultParameters) {
	super(parentModule, defaultParameters);
    }

    /** Nessun pageComposer da inizializzare per questo metodo **/
    protected void initPageComposer() {
    }

    /** Ritorna il nome del metodo **/
    protected String getName() {
	return "timeseries-build";
    }

    @Override
    public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {

	// A radio value becomes an element named after it: parameter date=amount gives the map
	// {amount: [date]} and so an element amount with text date, which buildDataSourceAttributes
	// reads later.
	Element radioParams = requestUtils.createXMLFromRadio(request.getParameterMap(), new String[] { ATTR_DATA }, "get");

	Element checkParams = requestUtils.createXMLFromCheck(request.getParameterMap(), new String[] { ATTR_DATA }, "get");

	// Check elements form the base and radio elements are merged into it by tag name, so the date
	// selection sits next to the other filters.
	Document params = requestUtils.mergeXMLFilter(checkParams, radioParams);

	addCondition(params.getRootElement(), request);

	String ret = "";
	try {
	    
	    // Defaults to "xy" when the request names no graph type, and "xy" is the only type
	    // createTimeseries draws.
	    String type = request.getParameter("graph_type");
	    if(type == null)
		type = "xy";
	    
	    ret = createTimeseries(request, "", type, params.getRootElement());
	} catch (IndexQueryException e) {
	    // Both failure kinds go to throwException; if that returns, ret stays "".
	    throwException("", e);
	} catch (IOException e) {
	    throwException("", e);
	}

	return ret;
    }

    protected String createTimeseries(HttpServletRequest request, String title, String tipo, Element params)
	    throws IndexQueryException, IOException, SerenaException {

	StatFactory sf = new StatFactory(request.getSession());
	// The query is cloned before graph_type and aggrega are removed, so those tags stay in the
	// data request and are dropped only from params, which later drives buildDataSourceAttributes.
	Document dataSourceRequest = DocumentHelper.createDocument((Element) params.clone());

	// Every graph_type and aggrega element in the params document is collected first and removed
	// afterwards, so removal does not disturb the node search.
	Collection<Element> toRemove = (Collection) params.selectNodes("//graph_type");
	toRemove.addAll((Collection) params.selectNodes("//aggrega"));

	for (Element rem : toRemove)
	    rem.getParent().remove(rem);
	// imposta il target-level della select
	((Element) dataSourceRequest.selectSingleNode("/serena/service/*[@operation = \"select\"]")).addAttribute(
		"target-level", "40");

	// rimuovo gli elementi KEY_ dalla richiesta
	List<Element> elementsToRemove = (List<Element>) (List) dataSourceRequest
		.selectNodes("/serena/service/*[starts-with(name(), 'KEY_')]");
	// Drops the KEY_ elements under service, selected just above, from the data request only;
	// params keeps them.
	for (Element elementToRemove : elementsToRemove) {
	    elementToRemove.getParent().remove(elementToRemove);
	}

	Element dataSource = null;
	try {
	    dataSource = ApplicationLibrary.getData(dataSourceRequest, request).getRootElement();
	} catch (Exception e) {
	    throwException("[StatTimeseriesBuilder] Errore nella selezione dei dati", e);
	}
	// buildDataSourceAttributes changes dataSource in place and returns it, so
	// dataSourceWithAttributes and dataSource are the same tree.
	Element dataSourceWithAttributes = buildDataSourceAttributes(params, dataSource);

	// The result element is removed from service before service goes to createXYGraph and before
	// the axis search below, which runs on the same tree.
	Element service = dataSource.element("service");
	service.remove(service.element("result"));

	// The X label is the tag name of the first element marked time-series-attr="date", or "Data";
	// the Y label is always "Valore".
	String assex = retriveAsseX(dataSourceWithAttributes);
	String assey = retriveAsseY(dataSourceWithAttributes);

	Vector<String> chart = null;

	if (tipo.equals("xy")) {
	    chart = sf.createXYGraph(service, title, assex, assey);
	}

	// The img_base skeleton of the parent module is repeated once per chart file with @FILENAME@
	// replaced each time, so two files give two concatenated copies.
	String img_base = ComponentLibrary.getComponentSkeleton(ComponentLibrary.COMPONENTS_DIR + "/"
		+ getParentModule().getDefaultName(), "img_base");
	String returnString = "";

	if (chart != null) {
	    for (String filename : chart) {
		returnString += img_base.replace("@FILENAME@", filename);
	    }
	}

	DefaultTemplate t = null;

	try {
	    // Template lookup takes a path under the module's default name, one under its name, and
	    // the CLS method parameter; the template's @IMG@ tag then receives the image markup.
	    t = TemplateFactory.getTemplate(getParentModule().getDefaultName() + "/" + getName(), getParentModule().getName()
		    + "/" + getName(), getMethodParameter(request, "CLS"));
	} catch (TemplateException e) {
	    throwException("", e);
	}

	// Without a template the bare image markup is returned.
	if (t != null)
	    returnString = t.getContenuto().replace(TAG_IMMAGINE, returnString);

	return returnString;
    }

    protected String retriveAsseY(Element datasource) {
	return "Valore";
    }

    protected String retriveAsseX(Element datasource) {
	// Searches the whole document for the first element whose time-series-attr equals "date".
	Element d = (Element) datasource.selectSingleNode("//*[@time-series-attr= \"date\"]");

	if (d != null)
	    return d.getName();
	else
	    return "Data";
    }

    /**
     * Riporta il contenuto del tag sull'attributo della datasource
     */
    protected Element buildDataSourceAttributes(Element params, Element dataSource) {
	// Walks dataSource and params in step by tag name: each data-source child takes the text of
	// the first params child with the same name as its time-series-attr value when that text is
	// not empty, and recursion continues only where such a child exists. Example: params child
	// amount with text date and data-source child amount give amount time-series-attr="date"; a
	// data-source child with no match keeps no attribute and its subtree is skipped.
	for (Element dataSourceElement : dataSource.elements()) {
	    String elemName = dataSourceElement.getName();
	    Element pElem = params.element(elemName);

	    if ((pElem != null) && !pElem.getText().equals("")) {
		dataSourceElement.addAttribute(TIMESERIES_ATTR, pElem.getText());
	    }

	    if (pElem != null)
		buildDataSourceAttributes(pElem, dataSourceElement);
	}

	return dataSource;
    }
}
