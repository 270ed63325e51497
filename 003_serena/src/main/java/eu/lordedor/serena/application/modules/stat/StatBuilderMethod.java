/*
 * Turns the statistics request's parameter tree into distribution filters and merges the user's
 * filter conditions into the select query. buildDistributionFilter walks each child of the service
 * element that names a known entity, asks buildAggregateFilter for the dotted paths of its
 * selected slots, and groups them per class or one per row depending on the aggrega request
 * parameter. addCondition finds the select element with selectFirstDataClass, copies in the
 * condition built by retrieveCondition, then parses the client's condition parameter and appends
 * its slots as well.
 */
package eu.lordedor.serena.application.modules.stat;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.modules.stat.builder.RequestUtils;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;

import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class StatBuilderMethod extends StatFilterMethod{

	private static final long serialVersionUID = -5420865446356982847L;

	private static final String CONDITION_PARAM = "condition";

	public static final String BAR_TYPE="bar"; 
	public static final String PIE_TYPE="pie";
		
	public static final String XY_TYPE="xy";
	public static final String TAG_GRAPH_TYPE="graph_type";
	public static final String TAG_AGGREGATO="aggrega";
	public static final String VALUE_AGGREGA="aggrega";
	public static final String VALUE_NON_AGGREGA="non_aggrega";
	/**
	 * Text a leaf slot must hold exactly for buildSlotFilter to count it as selected; any other
	 * text, including empty, drops that leaf.
	 */
	private static final String SLOT_SELECTED = "on";
	protected RequestUtils requestUtils=new RequestUtils();

	public StatBuilderMethod(DefaultModule parentModule,
			String[] defaultParameters) {
		super(parentModule, defaultParameters);
	}

	/**
	 * Recupera i filtri dell'utente dai parametri della request
	 * 
	 * @param request
	 * @param params
	 * @return
	 */
	public String[][] buildDistributionFilter(HttpServletRequest request,Element params) {
		String[] clsFilter = null;
		String aggregato=null;
		Vector<String[]> ret = new Vector<String[]>();
		// recupera lo slot gerarchico della classe
		for( Element cls : params.element("service").elements()) {
			// A missing aggrega parameter means grouping per class. Any value other than the two
			// known ones adds no row for any class, so the result is then empty.
			aggregato=request.getParameter(TAG_AGGREGATO);
			if (aggregato == null)
			{
				aggregato="aggrega";
			}

			if(isAClass(cls.getName())){
				clsFilter =  buildAggregateFilter(cls);

				// With class C selecting slots a and b, aggrega yields the single row {C.a, C.b},
				// while non_aggrega yields the two rows {C.a} and {C.b}.
				if (aggregato.equals(VALUE_AGGREGA) && clsFilter!=null)
				{
					ret.add(clsFilter);
				}else if (aggregato.equals(VALUE_NON_AGGREGA) && clsFilter!=null){
					//aggiungo l'array composto da un solo elemento per ogni filtro ottenuto
					for(String fil:clsFilter)
					{	
						String[] res= new String[1];
						res[0]=fil;
						ret.add(res);	
					}
				}
			}
		}
		return ret.toArray(new String[ret.size()][]);
	}


	/**Verifica se il nome passato alla funzioni sia o meno il nome di una classe
	 * @param name nome da verificare
	 * @return ritorna true se il nome era valido
	 */
	private boolean isAClass(String name) {
		// Children of service that the bean cache does not know as entities, or whose lookup
		// throws, count as non-classes and are skipped by the caller.
		try {
			if(BeanCache.getInstance().getEntityBean(name)!=null)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Prefixes each selected path of each slot with the class name, so a selected leaf eta under
	 * Utente gives Utente.eta; returns an empty array, not null, when nothing is selected.
	 */
	protected String[] buildAggregateFilter(Element cls)
	{
		String sfilter = null;
		String[] slotFilter = null; 
		Vector<String> ret = new Vector<String>();
		for(Element slot : cls.elements()){
			slotFilter = buildSlotFilter(slot);			
			if(slotFilter!=null)
			{
				for(String s : slotFilter) 
				{
					sfilter =s;
					ret.add(cls.getName() + "." + sfilter);				
				}
			}
		}	
		String[] arr=new String[ret.size()];

		return ret.toArray(arr);
	}

	private String[] buildSlotFilter(Element slot){

		Vector<String> res = new Vector<String>();
		// A condition subtree holds query criteria, not chosen slots, so it contributes nothing
		// and returns null.
		if(slot.getName().equals(CONDITION_PARAM))
		{
			res=null;
		}
		else
		{

			Collection<Element> children = slot.elements();
			if(!children.isEmpty()) {
				// Recursion yields dotted paths: sesso containing a leaf M with text on gives
				// sesso.M. Children returning null are skipped, so a parent whose children are all
				// unselected gives an empty array.
				for( Element child : children) {
					String[] childRet = buildSlotFilter(child);
					if(childRet!=null){
						for(String cret : childRet){
							if(cret != null){
								res.add(slot.getName() + "." + cret);
							}
						}

					}
				}
			} else {
				if(slot.getText().equals(SLOT_SELECTED))
					res.add(slot.getName());
				else res = null;
			}
		}
		if (res == null)
		{
			return null;
		}

		String[] arr = new String[res.size()];

		return res.toArray(arr);
	}

	/**aggiunge alla query le condizioni di filtro
	 * @param params
	 * @param request 
	 */
	protected void addCondition(Element params,HttpServletRequest request) {

		try {
			Element instance = selectFirstDataClass(params);

			try {
				Element conditionFromFilter = retrieveCondition(instance.getName(),request);
				List<Element> conditions = conditionFromFilter.elements();
				for(Element aCondition: conditions){
					// Clones because a dom4j node that already has a parent cannot be added under
					// another one. Any failure in this block is ignored, so the hidden-parameter
					// step below still runs.
					XSerenaLibrary.addCondition(instance, (Element)aCondition.clone());
				}
			} catch (Exception e) {
			}

			Element conditionFromHiddenParam = XSerenaLibrary.selectConditionElement(instance, false);

			String conditionParam = request
					.getParameter(CONDITION_PARAM);

			if (conditionParam != null && !conditionParam.isEmpty()) {
				// Escapes bare comparison operators inside quoted attribute values so the string
				// parses as XML, e.g. operator="<=" becomes operator="&lt;=". Only these exact
				// quoted forms are rewritten.
				conditionParam = conditionParam.replace("\"<\"", "\"&lt;\"");
				conditionParam = conditionParam.replace("\">\"", "\"&gt;\"");
				conditionParam = conditionParam.replace("\"<=\"", "\"&lt;=\"");
				conditionParam = conditionParam.replace("\">=\"", "\"&gt;=\"");
				if (conditionParam.startsWith("<![CDATA[")) {
					conditionParam = conditionParam.substring("<![CDATA[".length(),conditionParam.length() - "]]>".length());
				}
				// il parametro arriva dal client: niente DOCTYPE ne' entita' esterne
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Element filterCondition = reader.read(new StringReader(conditionParam)).getRootElement();

				List<Element> slots = filterCondition.elements();

				for (Element slot : slots) {
					// Each child of the parsed root is cloned into the select element's condition
					// element; the root itself only wraps them.
					conditionFromHiddenParam.add((Element)slot.clone());
				}
			}

		} catch (Exception e) {
			throw new IllegalArgumentException("Impossibile applicare le condizioni di filtro", e);
		}
	}

	/**Seleziona il primo elemento dell'xquery, ovvero l'elemento con l'attributo operazione=select
	 * @param xquery
	 * @return
	 */
	protected  Element selectFirstDataClass(Element xquery ) {
		// The path is absolute, so it searches from the root of the document holding xquery, which
		// must be a serena element; dom4j returns null when no child of service has
		// operation="select".
		return 
		(Element)xquery.selectSingleNode("/serena/service/*[@operation = \"select\"]");
	}


}
