/*
 * Serves both the edit form for a complex object and the save of that form, choosing by HTTP
 * method. On GET it reads the class (CLS) and optional ID, loads the template for that class, and
 * builds a data document in retrieveData. That document holds either the rows from each split
 * sub-query or a blank generated instance. It then applies the template through a PageComposer and
 * fills the ACTION and HREF_DETAIL tags. Any other method builds an XML document from the posted
 * parameters and checks the single-use token that createActionUrl put into the form action. Only
 * then does it persist the data and render an operation-result page, or an error page when the
 * token check fails.
 */
package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.IndexQueryException;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.FormParamsParser;
import eu.lordedor.serena.application.modules.object.components.complexDetailEdit.ComplexDetailEditComponentCreator;
import eu.lordedor.serena.application.tokens.FailedTokenChekException;
import eu.lordedor.serena.application.tokens.SingleUseTokenService;
import eu.lordedor.serena.auth.PermissionsHandler;
import eu.lordedor.serena.auth.User;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsBaseLibrary;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.QueryFactory;
import eu.lordedor.serena.presentation.templates.TemplateException;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Inherits the current-class state and generateInstance from ComplexObjectMethod; retrieveData
 * updates that current class while it runs the sub-queries.
 */
public class ComplexDetailEditMethod extends ComplexObjectMethod {

    /**
     * Returned by getName and passed to the component creator as this method's name.
     */
    public static final String METHOD_NAME="complex_detail_edit";

	/**
	 * Request parameter names; CLS is read as required, while ID is optional and its absence means
	 * a new object.
	 */
	public static final String ID_PARAM = "ID";
    public static final String CLS_PARAM = "CLS";
    
    /**
     * Placeholders in LINK2DETAIL_SKELETON that postParseTemplate replaces with plain
     * String.replace.
     */
    private static final String MODULE_NAME_SKEL_PARAM = "@MODULE_NAME@";
    private static final String CLASS_NAME_SKEL_PARAM = "@CLASS_NAME@";
    private static final String ID_SKEL_PARAM = "@ID@";
    /**
     * With module "news", class "article" and ID 5, the skeleton becomes
     * "?q=news/detail&p=article/_a_ID/_v_5".
     */
    private static final String LINK2DETAIL_SKELETON = "?q="+MODULE_NAME_SKEL_PARAM+"/detail&p="+CLASS_NAME_SKEL_PARAM+"/_a_ID/_v_"+ID_SKEL_PARAM;

    public ComplexDetailEditMethod(DefaultModule parentModule, String[] defaultParameters){
        super(parentModule, defaultParameters);
    }
    
    @Override
	public ComponentCreator createComponentCreator(){
    	
        return new ComplexDetailEditComponentCreator(getParentModule().getDefaultName(), getParentModule().getName(), getName(), getCurrentClass());
    }

    @Override
	public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException{
        String ret="";
        try{
            
            // carico un pageComposer
            ComponentCreator cCreator=this.createComponentCreator();
            PageComposer pc = new PageComposer(cCreator);

            // Only GET renders the form; every other HTTP method goes down the save branch.
            if(request.getMethod().equals("GET"))
            { 
            	//get del parametro classe
            	String instanceClass = getMethodParameter(request, CLS_PARAM);
 
            	// Null here makes retrieveData generate an empty instance instead of querying.
            	String instanceId = getMethodOptionalParameter(request, ID_PARAM); 
            	
                // preparo il template
        		ActiveTemplate template=new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(), retrieveTemplateContext(), instanceClass, true));
            	
                //decido in base a CLS e/o a ID qual'è il dato da mostrare a schermo
                Document dataDoc=this.retrieveData(instanceClass, instanceId,template, request);

    	        // non formatto.
    	        // Il formatting è fatto su ogni componente per evitare problemi di parsing: potrebbero 
    	        // sorgere errori per caratteri non UTF8
                Element data=ApplicationLibrary.prepareDataForPresentation(dataDoc);
                
                // popolo il template
                ActiveTemplate finaliser=new ActiveTemplate(pc.applyTemplate(template, data, request));
		
                // The action URL carries a fresh single-use token, which the save branch checks
                // before persisting, so a resubmitted form is rejected.
                String action = createActionUrl(request);
                finaliser.replaceTag("ACTION", action);
                
                // Runs after ACTION is set and before publish, so HREF_DETAIL is also filled in
                // the published content.
                finaliser=postParseTemplate(request, finaliser);

                finaliser.publish();

                ret=finaliser.getContenuto();
            }
            else
            {
                //riceve il post del nuovo contenuto
                Document query=EditLibrary.createXML(request.getParameterMap(),request.getSession().getId());
                // Taken from the posted document before the token check, so the error page for a
                // failed check can still name the class.
                String instanceClass=XSerenaLibrary.selectFirstDataClass(query).getName();
                try{
                    // Checking the token before setData means a replayed post never reaches
                    // persistence; the failure is caught below and rendered as a page rather than
                    // thrown.
                    SingleUseTokenService.checkToken(request);
                    //è possible scatenare eccezione sia per il controllo dei permessi, sia per il validate
                    Document persistenceResult=ApplicationLibrary.setData(query, request, true);
                    
                    //dopo l'inserimento mostro il riepilogo di quanto fatto
                    ret=EditLibrary.buildOperationResult(request,
                                                            pc,
                                                            persistenceResult,
                                                            instanceClass,
                                                            retrieveDefaultTemplateContext("operation-result"),
                                                            retrieveTemplateContext("operation-result"),
                                                            EditLibrary.retrieveOperationType(request.getParameterMap()),
                                                            true);

                }catch(FailedTokenChekException e){
                    // The message tells the user the save may have been repeated with the browser
                    // back button or the session expired, and that entered data is lost.
                    ret=EditLibrary.buildOperationResultErrorTemplate(request,
                                                                        instanceClass,
                                                                        retrieveDefaultTemplateContext("operation-result"),
                                                                        retrieveTemplateContext("operation-result"),
                                                                        "non &egrave; stato possibile portare a termine con successo la richiesta." +
                                                                        "<br />Le possibili cause sono:" +
                                                                        "<br/><ul>" +
                                                                        "\t<li>Il salvataggio &egrave; stato ripetuto in seguito alla pressione del pulsante &quot;indietro&quot; del browser. <strong>Suggerimento: non utilizzare mai il tasto indietro del browser, ma i link e i bottoni presenti nell'applicazione!</strong></li>" +
                                                                        "\t<li>La sessione &egrave; scaduta per inattivit&agrave;: &egrave; necessario <strong>rifare logon.</strong></li>" +
                                                                        "</ul>" +
                                                                        "Purtroppo eventuali dati immessi andranno persi.",
                                                                        true);
                }

            }
            
        }
		
        catch(TemplateException e)
        { LogService.getInstance().error("[COMPLEX DETAIL EDIT] Problemi con i template",e); 
            // Template, permission, data manager and page composer errors are logged and rethrown
            // unchanged, while DocumentException and WrongParamsException are wrapped in a
            // SerenaException without logging here.
            throw e; 
        }
        catch(PermissionException e)
        { LogService.getInstance().error("[COMPLEX DETAIL EDIT] Problemi di permessi",e);
            throw e; 
        }
		
        catch(DataManagerException e)
        { LogService.getInstance().error("[COMPLEX DETAIL EDIT] Errore datamanager",e);    
            throw e;
        }
    	catch(DocumentException e)
	    { throw new SerenaException("[COMPLEX DETAIL EDIT] Problemi con la richiesta dati",e); 
    	}
    	catch(PageComposerException e)
    	{ LogService.getInstance().error("[COMPLEX DETAIL EDIT] Problemi con i template",e); 
    	  throw e;
    	}
        catch (FormParamsParser.WrongParamsException e){
            throw new SerenaException("[COMPLEX DETAIL EDIT] Parametri errati in salvataggio",e);
        }
        return ret;
    }
    
    /**
     * <p>
     * Costruisce la URL da usare come 'ACTION' del template a partire
     * dalla QueryString di request, aggiungendo il token monouso
     * </p>
     * @param request La request corrente
     * 
     * @return La URL per l'ACTION del form
     */
    public String createActionUrl(HttpServletRequest request)
    {
    	// Rebuilds the current request URL from the base URL plus "?" and the original query
    	// string, so the form posts back to the same method and parameters.
    	String ret = ConstantsBaseLibrary.getCorrectUrl(ConstantsBaseLibrary.getBaseURL() + "?" + request.getQueryString());
        
        // The token is stored against the session, so the check on submit depends on the same
        // session.
        ret = SingleUseTokenService.addTokenToQueryString(request.getSession(), ret);
        
    	return ret;
    }

	/**
	 * With an ID, the template's get query is split into one query per class and the rows of every
	 * result are merged under a single service element; without an ID, a blank instance is added
	 * instead.
	 */
	protected Document retrieveData(String instanceClass,String instanceId, ActiveTemplate template, HttpServletRequest request) throws DataManagerException, PermissionException, DocumentException, IndexQueryException {
		
        Document ret=XSerenaLibrary.createXSerenaDocument("response");
    	Element data=XSerenaLibrary.selectServiceElement(ret, true);
    	
		if(instanceId!=null){
			Document query=QueryFactory.createQueryGet(template,instanceId);
	
			for(Document q : QueryFactory.splitComplexQuery(query))
			{
				// Sets the inherited current class as a side effect, leaving it at the class of
				// the last sub-query once the loop ends.
				setCurrentClass(XSerenaLibrary.selectFirstDataClass(q).getName());
				
				Element condition=XSerenaLibrary.selectFirstDataClass(q).element("condition");
				// Only the sub-query for the requested class keeps its condition; sub-queries for
				// other classes run with their condition element removed.
				if (!getCurrentClass().equals(instanceClass)&&condition!=null)
				{
					condition.getParent().remove(condition);
				}
				
				Document currentData=ApplicationLibrary.getData(q, request);
				
		                //estraggo le tuple e le aggiungo al documento risultato
	            List<Element> partialDatas=XSerenaLibrary.selectDataClasses(currentData);
	            for(Element partialData : partialDatas)
	            {
	                // Detached from the result document it came from so it can be added under the
	                // merged service element.
	                partialData.setParent(null);
	            	data.add(partialData);
	            }
	            
			}
		}else{
			// With concrete set, generateInstance gives an ID such as "obj_1_NEWOBJ" from a shared
			// counter, plus an empty child element for each attribute except ID.
			data.add(generateInstance(instanceClass,true));
		}
		
		// Applied to both the loaded and the generated data, before the template sees it.
		filterActivationFlag(ret, request);
		
		return ret;
	}
	
	//Viene levato il campo activation_flag se l'utente non può pubblicare
	private void filterActivationFlag(Document data, HttpServletRequest request){
		// Looks only at the first data class; when it has no activation_flag child, no user lookup
		// happens.
		Element instance=XSerenaLibrary.selectFirstDataClass(data);
		Element activationFlag=instance.element("activation_flag");
        if (activationFlag!=null){
        	
        	//creo il ph normale perchè è più comodo di quello transient
        	User user=ApplicationLibrary.retrieveCurrentUser(request);
        	
        	PermissionsHandler ph=new PermissionsHandler(user);
        	// Removing the element hides the publish flag from users who may not publish this
        	// instance.
        	if (!ph.canPublish(instance, instance.getName())) {
    			activationFlag.getParent().remove(activationFlag);
			}	
		}
	}
	
	/**
	 * Serve per fare parsing su settaggi generici del template che non sono demandati
	 * all'interno dei componenti
	 * In definitiva setta la url per il detail in fondo
	 * @param request
	 * @param template
	 * @return
	 * @throws IndexQueryException 
	 */
	private ActiveTemplate postParseTemplate(HttpServletRequest request, ActiveTemplate template) throws IndexQueryException{

		// Works on a copy of the constant skeleton, so replacements never alter the shared string.
		String link2Detail = LINK2DETAIL_SKELETON;
		
		link2Detail = link2Detail.replace(MODULE_NAME_SKEL_PARAM, getParentModule().getName());
		link2Detail = link2Detail.replace(CLASS_NAME_SKEL_PARAM, getMethodParameter(request, CLS_PARAM));
		
		// Without an ID there is no saved object to link to, so the detail link becomes "#".
		if(getMethodOptionalParameter(request, ID_PARAM)==null){
			link2Detail="#";
		}else{
			//Modifico id
			link2Detail = link2Detail.replace(ID_SKEL_PARAM, getMethodParameter(request, ID_PARAM));
		}

		template.replaceTag("HREF_DETAIL", ConstantsBaseLibrary.getCorrectUrl(link2Detail));
	
		return template;
	}

    /**
     * Supplies METHOD_NAME.
     */
    @Override
    protected String getName() 
    { return METHOD_NAME ;}

}
