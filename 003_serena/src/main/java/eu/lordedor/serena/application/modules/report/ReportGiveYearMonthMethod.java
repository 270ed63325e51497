package eu.lordedor.serena.application.modules.report;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.XSerenaResultOrganizer;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.DefaultTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Like the give method, but it splits the result by year and month. Each month's rows get leading
 * year and month columns, joined with a separator guessed from the template.
 */
public class ReportGiveYearMonthMethod extends DefaultMethod{
	
	private static final String CLASS_PARAM = "CLS";
	private static final String DOC_PARAM = "DOC";
	private static final String DATE_FROM_PARAM = "DATE_FROM";
	private static final String DATE_TO_PARAM = "DATE_TO";
	private static final String DATE_ATTR_PARAM = "DATE_ATTRIBUTE";
	private static final String DEFAULT_TYPE = "rtf";
	private static final String TYPE_PARAM = "TYPE";
	private static final String ConditionClassSeparator = ".";
	/**
	 * Shared by all instances: when true, every "." in a data row becomes ",".
	 */
	private static boolean DecimalSeparatorAsComma=true;
	private static String CandidateSeparators[]={";","#","\t","$"};
	
	/**
	 * Instance state, reset at the start of each call so only the first month writes its header
	 * line. It is valid for one doMethod call at a time.
	 */
	private boolean headerHasBeenAdded=false;
	
	private ComponentCreator cCreator = createComponentCreator();
	private PageComposer pc = new PageComposer(this.cCreator);

	
	public ReportGiveYearMonthMethod(DefaultModule theParentModule, 
			String[] theDefaultParameters) {
		super(theParentModule, theDefaultParameters);
	}
	
	/** Esegue il metodo. <br/>
	 * @param request - servlet request
	 * @param response - servlet response
	 */
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException {
		StringBuffer res = new StringBuffer();
		try {

			headerHasBeenAdded=false;
			String cls = getMethodParameter(request, CLASS_PARAM);
			String doc = getMethodParameter(request, DOC_PARAM);
			String type = getMethodParameter(request, TYPE_PARAM, DEFAULT_TYPE);
			if (!isSingleSegment(cls) || !isSingleSegment(doc)) {
				throw new SerenaException("[REPORT MODULE] Nome di classe o documento non valido");
			}

			String date_from = null;
			String date_to = null;
			// A missing or failing DATE_FROM or DATE_TO leaves that bound null, and any exception
			// from reading it is swallowed. DATE_ATTRIBUTE has no such guard.
			try {
				date_from = getMethodParameter(request, DATE_FROM_PARAM);
			} catch(Exception e) {
				// bypass default
				// OK, no from date defined
			}
			try {
				date_to = getMethodParameter(request, DATE_TO_PARAM);
			} catch(Exception e) {
				// bypass default
				// OK, no to date defined
			}
			
			String date_attribute = getMethodParameter(request, DATE_ATTR_PARAM);
			
			// estraggo la condizione in forma xml... con in piu' eventuali condizioni sulle date
			Element condition=createCondition(request,date_attribute,date_from,date_to);
		
			String templateDir = getParentModule().getName() + "/" +this.getName()+"/"+cls;//nella dir uso la classe ...
			String templateFile = doc; //...il nome del file e' stabilito dal doc
		
			String defaultTemplateDir = getParentModule().getDefaultName()+"/"+this.getName()+"/"+cls;
		
			this.setContentType("application/"+type);
			response.setHeader("Content-Disposition", "attachment; filename="+templateFile+"."+type);
			DefaultTemplate t = TemplateFactory.getTemplate(defaultTemplateDir, templateDir, templateFile);
			
			// Guessed before the query, so a template that cannot be read fails before any data is
			// fetched.
			String guessedSeparator=guessSeparatorFromTemplate(t);
			
			// estraggo i dati dal server applicativo e li preparo per la presentazione...
			Document docResponse = retrieveData(t, condition, request);
			Element data=ApplicationLibrary.prepareDataForPresentation(docResponse); // <message>
			XSerenaResultOrganizer aDataBreaker=new XSerenaResultOrganizer(data);
			
			TreeMap<Integer,TreeMap<Integer,Element>> yearTree = aDataBreaker.asYearMonthTree(cls,date_attribute);
			// When no year/month tree is built, the template is applied once to the whole result,
			// with no year or month columns.
			if (yearTree==null) { // applico comunque il template alla lista vuota e torno
				return pc.applyTemplate(t, data, request).replace("\\n", "\n");
			}
			// ho una mappa di mappe di <message>: scorro mese per mese e riempio il risultato
			for (Integer aYear : yearTree.keySet()) {
				TreeMap<Integer, Element> monthTree = yearTree.get(aYear);
				for (Integer aMonth : monthTree.keySet()) {
					// Each month is detached and prepared on its own document, so the template
					// sees only that month's data.
					data = monthTree.get(aMonth);
					data.setParent(null);
					data=ApplicationLibrary.prepareDataForPresentation(data.getDocument()); // processo solo questo mese!
					//elimino il nodo result, che sarebbe nella xserena (definizione di NULL!). Per il report lo tolgo perche' 
					//così non ne tengo conto nelle tabelle (non sempre e' facile modificare componente di generazione della griglia!)
					Element result=data.element("result");
					data.remove(result); // <result ....> il ritorno dell'update
					String monthRes=pc.applyTemplate(t, data, request).replace("\\n", "\n");
					// l'anno va solo sul primo mese dell'anno
					String anno=null;
					if (aMonth.equals(monthTree.firstKey())) {
						anno=aYear.toString();
					}
					res.append(addMonth(anno,aMonth.toString(),monthRes,guessedSeparator));						
				}
				
			}

		} catch(PermissionException e){
			throwException("[REPORT MODULE] Problemi con i permessi", e);
		} catch (DataManagerException e){
			throwException("[REPORT MODULE] Problemi con la query origine dei dati", e);
		} catch (TemplateException e){
			throwException("[REPORT MODULE] Problemi con i template", e);
		} catch (PageComposerException e){
			throwException("[REPORT MODULE] Problemi con page composer", e);
		}
		// Empty when the tree holds no months.
		return res.toString();
	}
	
	/**
	 * With separator ";", the first month m of year y (theYear not null) starts its first row with
	 * "y;m;" and a later month 3 with ";3;". Every later row of a month starts with ";;".
	 */
	protected String addMonth(String theYear, String theMonth, 
			String theMonthXml,String guessedSeparator) throws SerenaException {
		StringBuffer res = new StringBuffer();
		String first2columns=null;
		
		if (theYear != null) {
			first2columns=theYear+guessedSeparator+theMonth+guessedSeparator;
		} else {
			first2columns=guessedSeparator+theMonth+guessedSeparator;
		}
		// breakup XML string in righe
		String[] rows = theMonthXml.split("\n");
		// elimino i campi vuoti
		ArrayList<String> cleanRows=new ArrayList<String>();
		//la prima riga va elaborata a parte perche' mi serve cmq 
		//--- dovrebbe essere la riga delle intestazioni
		if (!headerHasBeenAdded) {
			// Line 0 of the first month is kept as the header. Line 0 of every later month is
			// dropped, because the row loop starts at 1.
			res.append(rows[0]+"\n");
			headerHasBeenAdded=true;
		}
		// tutte queste fuori dal primo for
		for (int i=1; i< rows.length ; i++) {
			// Empty lines are skipped. Each kept row gets its "\n" back before processRow.
			if (!rows[i].isEmpty()) 
				cleanRows.add(processRow(rows[i]+"\n")); 
		}
		boolean yearMonthAdded=false;
		for (String aRow : cleanRows) {
			if (!yearMonthAdded) {
				res.append(first2columns+aRow);
				first2columns=guessedSeparator+guessedSeparator; // non mi serve piu', cambio solo quello
				yearMonthAdded=true; // ma solo al primo giro
			} else {
				res.append(first2columns+aRow);						
			} 
		}
		return res.toString();
	}
	
	/**
	 * try each separator in the candidate list against the template
	 * and pick the one with most occurrences
	 * @param theTemplate
	 * @return
	 * @throws SerenaException
	 */
	protected String guessSeparatorFromTemplate(DefaultTemplate theTemplate) throws SerenaException {
		try {
			String contenuto=theTemplate.getContenuto();
			String winner=null;
			int maxOccurrences=-1;
			// String.split drops trailing empty strings, so a separator at the very end is not
			// counted. Ties keep the earlier candidate, so ";" wins when none occurs, since any
			// split length beats -1.
			for (String aCandidate : CandidateSeparators) {
				String[] test=contenuto.split(Pattern.quote(aCandidate));
				if (test.length>maxOccurrences) {
					winner=aCandidate;
					maxOccurrences=test.length;
				}
			}
			if (winner!=null) 
				return winner;
			throw new SerenaException("[ReportGiveYearMonthMethod]->guessSeparatorFromTemplate cannot guess!"); 
		} catch (Exception e) {
			LogService.getInstance().error("[ReportGiveYearMonthMethod]->guessSeparatorFromTemplate: "+e.toString());
			throw new SerenaException("[ReportGiveYearMonthMethod]->guessSeparatorFromTemplate: "+e.toString()); 
		}
	}
	
	
	/**
	 * processRow
	 * @param aRow
	 * @return la riga con la virgola come separatore decimale, se richiesto
	 */
	protected String processRow(String aRow) {
		if (DecimalSeparatorAsComma) {
			// Replaces every dot in the row, in text as well as numbers: "3.5" becomes "3,5".
			return aRow.replace(".", ",");
		}
		
		return aRow;
	}

	private static boolean isSingleSegment(String name) {
		return name != null && !name.contains("/") && !name.contains("\\")
				&& !name.equals("..") && !name.equals(".") && name.indexOf('\0') < 0;
	}
	
	/**
	 * createComponentCreator
	 * @return component creator per il modulo applicativo <br/>
	 */
	protected ComponentCreator createComponentCreator(){
		return new ReportComponentCreator(getParentModule().getName(), "");
	}
	
	/**
	 * createCondition
	 * @param request - servlet request <br/>
	 * This method just forward all extra parameters passed to the request
	 * as element in condition.
	 * NB: for parameters WITH 'ConditionClassSeparator' inside, a nested
	 * element is added for each part of the name.
	 */
	protected Element createCondition(HttpServletRequest request, String dateAttr, String dateFrom, String dateTo){
		Element ret=null;
		// Date bounds become two elements with the same name dateAttr, one with operator ">=" and
		// one with "<=". The condition stays null unless a date or an extra parameter is present.
		if (dateFrom!=null || dateTo!=null) {
			ret=DocumentHelper.createElement("condition");
		}
		if (dateFrom!=null) {
			Element c=ret.addElement(dateAttr);
			c.addAttribute("operator",">=");
			c.setText(dateFrom);
		}
		if (dateTo!=null) {
			Element c=ret.addElement(dateAttr);
			c.addAttribute("operator","<=");
			c.setText(dateTo);
		}
		
		HashMap<String, Vector<String>> params=ModuleLibrary.getParametersMap(request, getParentModule().getName(), getName());
		for (String key : params.keySet()) {
			if (!key.equals(CLASS_PARAM)&&
					!key.equals(DOC_PARAM)&&
					!key.equals(TYPE_PARAM)&&
					!key.equals(DATE_ATTR_PARAM)&&
					!key.equals(DATE_FROM_PARAM)&&
					!key.equals(DATE_TO_PARAM)){
				if (ret==null){
					ret=DocumentHelper.createElement("condition");
				}
				Element c=null;
				// Dotted keys are nested: "a.b.c" gives <a><b><c>value</c></b></a>. A key that
				// already contains "#" is split there too.
				if (key.contains(ConditionClassSeparator)) {
					String key2=key.replace(ConditionClassSeparator, "#"); // split() interpreta il punto come regex
					String[] vals=key2.split("#");
					c=ret.addElement(vals[0]);
					int i=1;
					while (i<vals.length) {
						c=c.addElement(vals[i++]);
					}
				} else {
					c=ret.addElement(key);
				}
				c.setText(params.get(key).firstElement());
			}
		}
		return ret;
	}
	
	/**
	 * retrieveData 
	 * @param template - template 
	 * @param condition - condition in formato xml
	 * @param request - servlet request <br/>
	 * @return dati 
	 */
	protected Document retrieveData(DefaultTemplate template, Element condition, HttpServletRequest request)
	throws DataManagerException, PermissionException{
		Document docRequest=null;
		if (condition!=null)
			docRequest=QueryFactory.createQueryGet(template, condition);
		else
			docRequest=QueryFactory.createQueryGet(template);
		
		Document ret=ApplicationLibrary.getData(docRequest, request);
		
		return ret;
		
		
	}
	/**
	 * getName 
	 * @return nome del metodo <br/>
	 */
	@Override
	protected String getName() {
		return "giveYearMonth";
	}
	
}
