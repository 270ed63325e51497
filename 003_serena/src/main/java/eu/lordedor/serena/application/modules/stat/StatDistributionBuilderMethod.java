/*
 * Handles a distribution chart request from start to end: the parameter tree built from the
 * request becomes a select query, the data is fetched and N:M decodes are merged, StatFactory
 * turns data and filter paths into charts, and each chart is rendered as an image fragment plus a
 * table inside the method's template. doMethod drives the flow through buildParamsForDistribution,
 * which subclasses override to build the query differently, and createDistribution. Rendering uses
 * this class's own PageComposer, not the pc field of StatFilterMethod.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.modules.stat.builder.StatFactory;
import eu.lordedor.serena.application.modules.stat.distributionbuilder.StatDistributionBuilderComponentCreator;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreatorException;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StatDistributionBuilderMethod extends StatBuilderMethod{

	private static final long serialVersionUID = -7060646125108389421L;

	/**
	 * Request parameters bounding the creation date; createDistribution removes them from the
	 * query and turns them into creation_date conditions.
	 */
	private static final  String TAG_DATA_DAL = "data__FROM";
	private static final  String TAG_DATA_AL = "data__TO";
	private static final String TABLE_TAG = "table";
	private static final String ROWS_TAG = "rows";
	private static final String ROW_TAG = "row";
	private static final String METHOD_NAME = "distribution-build";


	private PageComposer pageComposer;
	private ComponentCreator componentCreator;

	public StatDistributionBuilderMethod(DefaultModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
		// Set up here, so initPageComposer, which the superclass constructor calls, stays empty
		// and pc is never set for this class.
		componentCreator = new StatDistributionBuilderComponentCreator(parentModule.getName(),getName());
		pageComposer= new PageComposer(componentCreator);
	}



	@Override
	protected void initPageComposer() {
		/* Nothing to do!*/
	}

	@Override
	protected String getName() {
		return METHOD_NAME;
	}


	@Override
	public String doMethod(HttpServletRequest request,
			HttpServletResponse response) throws SerenaException {

		Element params = buildParamsForDistribution(request);

		// A missing graph_type defaults to bar; any value other than bar, such as pie or xy, takes
		// the non-bar chart path.
		String type = request.getParameter(TAG_GRAPH_TYPE);

		if (type == null)
		{
			type=BAR_TYPE;
		}
		String ret ="";
		try {
			ret=createDistribution(request,"",type,params);
		} catch (PermissionException e) {
			throwException("[STAT DISTRIBUTION BUILDER] Problemi con i permessi",e);
		} catch (TemplateException e) {
			throwException("[STAT DISTRIBUTION BUILDER] Problemi con il template",e);
		} catch (PageComposerException e) {
			throwException("[STAT DISTRIBUTION BUILDER] Problemi con il pagecomposer",e);
		} catch (IndexQueryException e) {
			throwException("[STAT DISTRIBUTION BUILDER] Problemi nella lettura dell'url",e);
		} catch (IOException e) {
			throwException("[STAT DISTRIBUTION BUILDER] Problemi di I/O",e);
		}	
		return ret;
	}

	protected Element buildParamsForDistribution(HttpServletRequest request)
			throws SerenaException {
		// Every request parameter becomes part of the tree, including control values such as
		// graph_type, aggrega and the date bounds, which createDistribution later strips.
		Element params = requestUtils.createXML(request.getParameterMap(), "get");
		addCondition(params,request);
		return params;
	}


	/**Costruisce la distribuzione.
	 * @param request
	 * @param title
	 * @param params
	 * @param tipo Tipo di distribuzione [Istogramma/Torta/]
	 * @return
	 * @throws IndexQueryException
	 * @throws IOException
	 * @throws DataManagerException
	 * @throws TemplateException
	 * @throws PageComposerException
	 * @throws ComponentCreatorException
	 * @throws PermissionException
	 */
	private String createDistribution(HttpServletRequest request,String title, String tipo,Element params)
	throws IndexQueryException, IOException, DataManagerException, 
	TemplateException, PageComposerException, ComponentCreatorException, PermissionException {

		String retVal ="";
		StatFactory sf = new StatFactory(request.getSession());
		// Computed from the full tree; the aggregation mode is read from the request, not from the
		// tree.
		String[][] filtro = buildDistributionFilter(request,params);
		//tutti gli elementi da rimuovere quando si passa il params all'xquery
		Collection<Element> toRemove = (Collection) params.selectNodes("//"+TAG_GRAPH_TYPE);
		toRemove.addAll((Collection) params.selectNodes("//"+TAG_AGGREGATO));

		Element data_dal = (Element)params.selectSingleNode("//"+TAG_DATA_DAL);
		if(data_dal!=null){
			toRemove.add(data_dal);
		}
		Element data_al	= (Element)params.selectSingleNode("//"+TAG_DATA_AL);
		if(data_al!=null){
			toRemove.add(data_al);
		}
		for(Element rem : toRemove) {
			rem.getParent().remove(rem);
		}

		Element first_data = selectFirstDataClass(params);
		first_data.addAttribute("target-level","40");

		// Each bound present adds one creation_date condition on the select element: data__FROM
		// with value X gives operator >= X and data__TO with Y gives operator <= Y; with neither
		// bound no condition element is added here.
		if(data_dal!=null || data_al!=null){
			Element condition = first_data.addElement("condition");
			if(data_dal!=null){
				Element cdate = condition.addElement("creation_date");
				cdate.addAttribute("operator", ">=");
				cdate.setText(data_dal.getText());
			}
			if(data_al!=null){
				Element cdate = condition.addElement("creation_date");
				cdate.addAttribute("operator", "<=");
				cdate.setText(data_al.getText());
			}
		}

		Element data = getData(params, request);

		HashMap<String, Element> chart = null;
		if (tipo.equals(BAR_TYPE)) {
			chart = sf.createDistributionBar(data,filtro,title);
		} else {

			chart = sf.createDistribution(data,filtro,title);
		}

		// The template is looked up under module default name plus method name, e.g.
		// stat/distribution-build, for the class given by the CLS parameter.
		DefaultTemplate template = TemplateFactory.getTemplate(getParentModule()
				.getDefaultName()
				+ "/" + getName(), getParentModule().getName() + "/"+ getName(),getMethodParameter(request, "CLS"));
		
		
		pageComposer.applyTemplate(template, data, request);
		String img_base = ComponentLibrary.getComponentSkeleton(ComponentLibrary.COMPONENTS_DIR+ "/"
				+ getParentModule().getDefaultName(), "img_base");
		String imgage_graph="";
		String table="";
		
		// One image fragment and one table per chart file, concatenated; HashMap keeps no fixed
		// key order, so charts can appear in any order.
		for(String filename:chart.keySet()){
			//sostituisco i placeholder delle immagini
			imgage_graph =img_base.replace("@FILENAME@", filename);
			//genero le tabelle
			table = asTableElement(template,chart.get(filename),request);
			retVal = retVal + imgage_graph+ table; 
		}

		// The table marker left in the main content is blanked because the tables are already
		// inlined at @GRAPH_IMAGE@.
		return template.getContenuto().replace("@GRAPH_IMAGE@", retVal).replace("@tag_table_id_0@","");
	}


	protected Element getData(Element params,HttpServletRequest req) throws DataManagerException, PermissionException {

		// The data layer gets a detached copy, so params keeps its own parent and content.
		Document dataSourceRequest = DocumentHelper.createDocument((Element)params.clone());

		Document dataSourceResponse = ApplicationLibrary.getData(dataSourceRequest,req);
		// Merging runs on the raw response, before prepareDataForPresentation; the result child is
		// then dropped from the prepared element.
		splitDecodeNM(dataSourceResponse);
		Element ret = ApplicationLibrary
		.prepareDataForPresentation(dataSourceResponse);
		ret.remove(ret.element("result"));
		return ret;
	}


	/**Se il tag _system_decode contiene la descrizione di una relazione N:M, 
	 * espande tutti i singoli legami in un unico label con valori uniti dal "@val@".
	 * Es: Utente decoded [(1,pinco),(2,bincopalli),(3,panco)]->
	 * Utente_desc=pinco@val@bincopalli@val@panco
	 * @param data
	 */
	private void splitDecodeNM(Document data) {

		Collection<Element> decodifiche = (Collection) data.selectNodes("//_system_decode");

		// Decode nodes are listed before any removal, so removing them inside the loop does not
		// disturb iteration. Decodes without sd_description stay in place.
		for(Element decodifica : decodifiche) {
			Element value = (Element)decodifica.selectSingleNode("sd_description");
			if(value!=null){
				String testo = value.getText();
				Element parent = decodifica.getParent();
				parent.remove(decodifica);
				// The first description replaces empty parent text; later ones are appended after
				// @val@.
				String orig = parent.getText();
				if(!("".equals(orig)))
					orig = orig + "@val@" + testo;
				else
					orig = testo;
				parent.setText(orig);
			}
		}
	}


	/**Trasforma il corpus del sub_template in una tabella.
	 * @param template
	 * @param element
	 * @return
	 * @throws PageComposerException
	 * @throws ComponentCreatorException
	 */
	private String asTableElement(DefaultTemplate template, Element element,HttpServletRequest request)
	throws PageComposerException, ComponentCreatorException {

		String retval ="";
		Element parent = DocumentHelper.createElement("service");
		Element table = parent.addElement(TABLE_TAG);

		// Detached first, since dom4j refuses to add a node that still has a parent.
		element.setParent(null);
		table.add(element);

		element.setName(ROWS_TAG);
		DefaultTemplate tabletemplate = template.getSubentity("table_id_0");

		Collection<Element> rows = element.elements();
		// Each row must have a label child; the @val@ separators from splitDecodeNM show as
		// commas, so pinco@val@panco reads pinco, panco.
		for(Element row : rows) {
			row.setName(ROW_TAG);
			Element val = row.element("label");
			val.setText(val.getText().replace("@val@", ", "));
		}

		retval = pageComposer.applyTemplate(tabletemplate,table,request);
		return retval;
	}
}
