/*
 * Runs the Excel import for one _system_file_import instance, chosen by the ID in the "q"
 * parameter. addConditionFromQS narrows the query, and the instance found gives the processor
 * class, the override flag and the attachment file name. getAttachmentPath turns that name into a
 * path, and ExcelFileReader loads the file as sheets of rows of cells. importFile then runs the
 * named ExcelFileImportProcessor by reflection, and updateFileImportInstance writes the done flag
 * and the outcome message back to the same instance. The template block that gets published shows
 * which stage was reached.
 */
package eu.lordedor.serena.application.modules.fileimport;

import eu.lordedor.serena.application.core.modules.DefaultMethod;
import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.core.modules.ModuleLibrary;
import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.ExcelFileReader;
import eu.lordedor.serena.application.modules.object.ObjectUtils;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateFactory;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class ExcelImportMethod extends DefaultMethod
{
        /**
         * Also selects the template: getName returns this name and doMethod passes it to
         * TemplateFactory.
         */
        private static final String METHOD_NAME="excel";

	
	/**
	 * Names of the data class and its fields as they appear in the request and result XML; the
	 * file name sits under sfi_file, inside a nested _system_attachment element.
	 */
	private static final String SystemImportClass = "_system_file_import";
	private static final String SystemImportID			= "ID"; 
	private static final String SystemImportProcessorClass 		= "sfi_import_class";
	private static final String SystemImportResult 		= "sfi_res";
	private static final String SystemImportOverride 	= "sfi_override";
	private static final String SystemImportDone 	= "sfi_done";
	private static final String SystemImportFilePath = "sfi_file";
	private static final String SystemAttachment = "_system_attachment";
	private static final String SystemAttachmentFileName = "sa_filename";
	private static final String TPL_SUCCESS_BLOCK = "RESULT_SUCCESS";
	private static final String TPL_ERROR_BLOCK = "RESULT_SUCCESS";
	private static final String TPL_EMPTY_BLOCK = "RESULT_EMPTY";
	private static final String TPL_CANT_READ_FILE_BLOCK = "CANT_READ";
	private static final String TPL_CANT_IMPORT_FILE_BLOCK = "CANT_IMPORT";
	private static final String TPL_MESSAGE = "MESSAGE";
	private static final String TPL_ID = "ID";
	/**
	 * These are looked up by reflection in importFile, so they must keep matching the abstract
	 * methods of ExcelFileImportProcessor.
	 */
	private static final String ProcessorImportMethod ="doImport";
	private static final String ProcessorGetOutcomeMethod ="getOutcome";


	
	
	public ExcelImportMethod(DefaultModule parentModule_, String[] defaultParameters_){
    	super(parentModule_,defaultParameters_);
   }
	

    @Override
    public String doMethod(HttpServletRequest request, HttpServletResponse response) throws SerenaException
    {
        String result = "";

        try
        {
                // Filled by getXserenaRequestResult; messages[0] carries the error text used when
                // the query fails.
                String[] messages = {"",""};
                Document queryData = null;
                Element data = null;
                ActiveTemplate template = new ActiveTemplate(TemplateFactory.getTemplate(retrieveDefaultTemplateContext(), retrieveTemplateContext(), getName()));
                //recupero le istanze dalla import
                Element currentElement = ObjectUtils.getXserenaRequestStandardHeader(request.getSession().getId(),
                                    "get",
                                    SystemImportClass);
                
                // Must run before getData, so that the query selects only the instance named in
                // the query string.
                addConditionFromQS(request,currentElement);
		Document resultData = ApplicationLibrary.getData(currentElement.getDocument(), request);
                data = ApplicationLibrary.prepareDataForPresentation(resultData);

                //prendo il codice di uscita dall'xserenarequestresult
                int res = ConstantsXSerena.getXserenaRequestResult(data, messages, SystemImportClass);
                
                // Result codes are 0 for a query error, -1 for no matching instance and 1 for
                // found; any other value publishes none of the result blocks, and only the bare
                // template is returned.
                if (res == 0)   {   
                    throw new SerenaException(messages[0],"generic_sql_error");
                }
                else if (res == -1)     { 
                	template.publishBlock(TPL_EMPTY_BLOCK);  
                }
                else if (res== 1 )   {   //SUCCESS
                	// Only the first matching instance anywhere under data is processed; the ID
                	// condition added earlier narrows the query to the requested one.
                	Element theSystemImportInstance = (Element) data.selectSingleNode(".//"+SystemImportClass);
                	String theProcessorClass = theSystemImportInstance.elementText(SystemImportProcessorClass);
                	// If the sfi_file or attachment element is missing, this chain throws and the
                	// method ends in the outer catch.
                	String theFilePath = theSystemImportInstance.element(SystemImportFilePath).element(SystemAttachment).elementText(SystemAttachmentFileName);
                	String override = theSystemImportInstance.elementText(SystemImportOverride);
                	String theImportID = theSystemImportInstance.elementText(SystemImportID);
                	
                                        //ricostruisco il percorso
                                        theFilePath = getAttachmentPath(theFilePath);
                                                
                                        //istanzio il lettore di excel
                                        ExcelFileReader efr = new ExcelFileReader();
                                        //effettuo la lettura
                                        List<List<List<Object>>> theFile3dMap=null;
                                        try
                                        {
                                            // Read errors are caught here instead of ending the
                                            // method. The failure is stored on the instance, the
                                            // CANT_READ block shows the reader's message, and
                                            // theFile3dMap stays null, so the import below is
                                            // skipped.
                                            theFile3dMap = efr.fileAsMatrix(theFilePath);
                                        }
                                        catch (Exception e)
                                        {
                                            //non sono riuscito a leggere il file
                                            updateFileImportInstance(request,theImportID,false,"Impossibile leggere il file");
                                            LogService.getInstance().error("[ExcelImportMethod]->doMethod cannot read file "+theFilePath+ " as excel :"+e.getMessage());
                                            template.replaceTagInBlock(TPL_MESSAGE, TPL_CANT_READ_FILE_BLOCK,e.getMessage());
                                            template.publishBlock(TPL_CANT_READ_FILE_BLOCK);
                                           
                                        }
                                                
                                                
                                        //importo il file (solo se si e' letto)
                                        if (theFile3dMap != null) try{
                                        	// The override text becomes true only for "true" in
                                        	// any letter case; null or any other text gives false.
                                        	String importRes = importFile(request,theProcessorClass,theFile3dMap,new Boolean(override));
                                                // On success the processor's outcome is stored as
                                                // the result message with done set to 1, and the
                                                // same text is shown together with the instance ID.
                                                updateFileImportInstance(request,theImportID,true,importRes);
                                                template.replaceTagInBlock(TPL_MESSAGE, TPL_SUCCESS_BLOCK, importRes);
                                                template.replaceTagInBlock(TPL_ID, TPL_SUCCESS_BLOCK, theImportID);
                                                template.publishBlock(TPL_SUCCESS_BLOCK);
                                        }
                                        catch(SerenaException f)
                                        {	// non sono riuscito ad importare il file
                                        	// importFile wraps every failure in a SerenaException,
                                        	// including doImport returning false, so any processor
                                        	// error lands here and the instance gets done 0.
                                        	updateFileImportInstance(request,theImportID,false,"Impossibile importare il file");
                                        	template.publishBlock(TPL_CANT_IMPORT_FILE_BLOCK);
                                         }
                 
                }       
                        template.publish();
                        return template.getContenuto();

        }
        catch (Exception e)
        {
        	// Any other failure in the body, such as a query error, a malformed query string or a
        	// template problem, is logged and rethrown with its message prefixed.
        	LogService.getInstance().error("[ExcelImportMethod]->doMethod: "+e.getMessage());
        	throw new SerenaException("Errore lettura file excel:"+e.getMessage());
        }
    }

	
	/**
	 * Builds a "set" request with operation "update" that writes sfi_done and sfi_res to the
	 * instance with the matching ID. Example: imported false, msg "x" and ID 7 give sfi_done 0,
	 * sfi_res x and condition ID 7.
	 */
	protected void updateFileImportInstance(HttpServletRequest request, String theImportID, boolean imported,String msg) throws SerenaException
	{
		Element xqueryUpdate = ObjectUtils.getXserenaRequestStandardHeader(request.getSession().getId(),"set",SystemImportClass);
		xqueryUpdate.addAttribute("operation", "update");
		Element currentEl = xqueryUpdate.addElement(SystemImportDone);
		currentEl.setText(imported?"1":"0");
		currentEl = xqueryUpdate.addElement(SystemImportResult);
		currentEl.setText(msg);
		currentEl = xqueryUpdate.addElement("condition");
		currentEl = currentEl.addElement(SystemImportID);
		currentEl.setText(theImportID);
		
		try
		{
			// Save failures are only logged, so the caller still publishes its block even when the
			// status was not stored.
			ApplicationLibrary.setData(xqueryUpdate.getDocument(), request);
		}
		catch (Exception e)
		{
			LogService.getInstance().error("[ExcelImportMethod]->updateFileImportInstance cannot insert instance: "+e.toString());
		}
	}
	
	/**
	 * Expects the third "/"-separated part of "q" to contain "ID" and takes the text after its
	 * first "=" as the value. Example: "import/excel/ID=42" adds the condition ID 42 to the query.
	 * A missing "q", fewer than three parts or no "=" all end as a SerenaException.
	 */
	protected void addConditionFromQS(HttpServletRequest request, Element theQuery) throws SerenaException
	{
		try{
			String paramsStr = ModuleLibrary.getParam(request,"q");
			String[] splittedParamStr = paramsStr.split("/");
			String idCond = splittedParamStr[2];
			if(idCond==null || !idCond.contains(SystemImportID))
				throw new SerenaException("[ExcelImportMethod]->addConditionFromQS: unexpected QS");
			String idVal = idCond.split("=")[1];
			Element idElem = theQuery.addElement("condition").addElement(SystemImportID);
			idElem.setText(idVal);
		}
		catch(Exception e)
		{
			throw new SerenaException("[ExcelImportMethod]->addConditionFromQS: unexpected QS:"+e.getMessage());
		}
	}
	
	/**
	 * theProcessor must name a class that extends ExcelFileImportProcessor and has a public
	 * no-argument constructor, because it is created with newInstance and cast to that type.
	 */
	protected String importFile(HttpServletRequest request, String theProcessor,List<List<List<Object>>> theFile3dMap, boolean override) throws SerenaException
	{
		boolean res = false;

		try{
			Class theClass = Class.forName(theProcessor);

			ExcelFileImportProcessor theProcessorInst = (ExcelFileImportProcessor)theClass.newInstance();
			Method toBeCalled = theClass.getMethod(ProcessorImportMethod,HttpServletRequest.class,List.class,boolean.class);
			Object[] arglist = new Object[3];
			arglist[0] = request;
			arglist[1] = theFile3dMap;
			// The boolean is boxed here, and invoke unboxes it to match the boolean.class
			// parameter used in the lookup.
			arglist[2] = override;
			res = (Boolean)toBeCalled.invoke(theProcessorInst,arglist);
			// A false result is turned into an exception, so getOutcome is read only after a
			// successful doImport.
			if(!res)
				throw new SerenaException("Cannot import file: error form doImport");
			
			toBeCalled = theClass.getMethod(ProcessorGetOutcomeMethod);
			return (String)toBeCalled.invoke(theProcessorInst);
			
				
			
		}
		catch(Throwable e) 
		{
			// Any Throwable, including reflection errors and exceptions raised inside doImport or
			// getOutcome, is logged and replaced by a SerenaException that carries no cause.
			LogService.getInstance().error("[ExcelImportMethod]->importFile: "+e.getMessage());
			throw new SerenaException("[ExcelImportMethod]->importFile");
		}

	}
	
	protected String getAttachmentPath(String fileName) throws SerenaException
	{
		String path=null;
		try {
				path=ApplicationConfiguration.GetInstance().getParametro("ATTACHMENT_REPOSITORY");
		}
		catch (Exception e)
		{
			LogService.getInstance().error("AttachmentBean: non trovo parametro ATTACHMENT_REPOSITORY",e);
			e.printStackTrace();
			throw new SerenaException("[AttachmentBean] getSa_path cannot read upload path");
		}
		// The configured repository path and the file name are joined with no separator, so the
		// parameter must end with one. Example: "/data/att/" and "a.xls" give "/data/att/a.xls".
		return path+fileName;
	}
	

	/**
	 * @return ritorna il nome di questo metodo
	 */
	@Override
	protected String getName() {
		return METHOD_NAME;
	}


}
