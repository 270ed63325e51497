/*
 * Serves paged search-engine hits by reusing the object list flow while swapping its data source.
 * The overrides default the current class to the search hit class, fix the target fields to a
 * constant list, drop ordering and force the object/list template. getResult then sets the target
 * list and page, takes the query from a POST or from the session, and parses the XML that
 * SearchEngineHome returns for one page window.
 */
package eu.lordedor.serena.application.modules.searchEngine;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.modules.object.ListMethod;
import eu.lordedor.serena.application.modules.object.ObjectQuery;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class FetchMethod extends ListMethod {

    private static final long serialVersionUID = 8726451733489399389L;
    private static final String METHOD_NAME="fetch";
    public static final String CLASS_NAME="_system_search_hit";
    private static final String PAR_LIST="sh_url,sh_subject,sh_body,sh_fragment";

    private SearchEngineHome searcher;

    public FetchMethod(SearchEngineHome searcher,DefaultModule pModule,String[] defPars) {
        super(pModule, defPars);
        this.setSearcher(searcher);
    }

    @Override
    public void setUpCurrentClass(HttpServletRequest request) {
        super.setUpCurrentClass(request);
        // Falls back to the search hit class only when the superclass set none.
        if (this.getCurrentClass()==null) {
            this.setCurrentClass(CLASS_NAME);
        }
    }

    @Override
    protected String setTargetAttributes(HttpServletRequest request) {
        HttpSession session=request.getSession();
        // Stored in the session under current_target_ plus the module name plus the hit class,
        // whatever the current class is.
        session.setAttribute("current_target_"+this.getParentModule().getName()+CLASS_NAME, PAR_LIST);
        return PAR_LIST;
    }

    @Override
    protected Document getResult(HttpServletRequest request,ObjectQuery pOq,ActiveTemplate pAt) throws IndexQueryException, DataManagerException {
        this.setTargetAttributes(request);
        this.setUpCurrentPage(request);

        String query=null;
        String type=null;
        if (request.getMethod().equals("POST")) {
            type=request.getParameter("type");
            query=request.getParameter("SearchQuery");
            if (type!=null && query!=null) {
                // For example, SearchQuery budget with type pdf gives "budget AND type:pdf";
                // without a type, the query is used as sent.
                query=query+" AND type:"+type;
            }
            // Saved so that later non-POST requests, such as page changes, repeat the same search.
            request.getSession().setAttribute("current_list_"+this.getParentModule().getName()+getCurrentClass(), query);
        }
        else {
            // Null when no POST has stored a query for this module and class.
            query=(String) request.getSession().getAttribute("current_list_"+this.getParentModule().getName()+getCurrentClass());
        }

        // Page 3 with a page size of 20 gives from 40 and to 60; page 1 starts at 0.
        int from=(this.getCurrentPage()-1)*this.getPageDimension();
        int to=(this.getCurrentPage())*this.getPageDimension();

        Map<String,Object> params=new HashMap<>();
        params.put("from",from);
        params.put("to",to);
        Document ret=null;
        try {
            // A reply that is not well-formed XML becomes a DataManagerException carrying the
            // parse message.
            ret=DocumentHelper.parseText(this.getSearcher().get(query, params));
        }
        catch (DocumentException e) {
            throw new DataManagerException(e.getMessage());
        }
        return ret;
    }

    @Override
    protected ActiveTemplate createActiveTemplate(String defaultTemplate,String context,String entita) throws TemplateException {
        // The given default template is ignored.
        return super.createActiveTemplate("object/list",context,entita);
    }

    @Override
    public ComponentCreator createComponentCreator(String currentClass) {
        return new SearchEngineListComponentCreator(this.getParentModule().getName(),this.getName());
    }

    private void setUpCurrentPage(HttpServletRequest request) {
        int currentPage=1;
        try {
            // A missing or non-numeric page leaves 1; zero or negative values are kept as given.
            currentPage = new Integer(request.getParameter("page"));
        }
        catch (Exception e) {
        }
        this.setCurrentPage(currentPage);
    }

    @Override
    protected String retrieveOrderQuery(HttpServletRequest request) {
        // Search results get no ordering clause.
        return "";
    }

    private SearchEngineHome getSearcher() {
        return searcher;
    }

    private void setSearcher(SearchEngineHome searcher) {
        this.searcher = searcher;
    }

    @Override
    protected String getName() {
        return METHOD_NAME;
    }
}
