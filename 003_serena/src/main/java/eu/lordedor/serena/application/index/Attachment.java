/*
 * Serves attachment requests over HTTP. GET dispatches on the first slash-separated segment of q
 * to status, remove, prepare or get, while POST handles the upload and upload_pegoeditor methods.
 * Uploads parse multipart bodies with Commons FileUpload, copy the form fields into an
 * AttachmentBean, write the file under the bean's path with a free name, then save the record and
 * reply with its id. The session holds the shared state: prepare sets a file offset from the
 * session creation time, and each upload POST raises it by one. The progress listener stores
 * percentages under a key built from that offset, and status reads them back. Replies go through
 * rispondi as XML, optionally wrapped for DOJO clients.
 */
package eu.lordedor.serena.application.index;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.application.index.util.AttachmentBean;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XMessage;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.dataManager.DataManagerHome;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class Attachment extends SerenaServlet {
	
	
	
	private static final long serialVersionUID = 1914783328860192573L;
	protected static final String METHOD_UPLOAD = "upload";
	protected static final String METHOD_STATUS = "status";
	protected static final String METHOD_GET_FILE = "get";
	protected static final String METHOD_GET_ID = "getId";
	protected static final String METHOD_PREPARE = "prepare";
	protected static final String METHOD_REMOVE = "remove";
	protected static final String METHOD_PEGOEDITOR_UPLOAD = "upload_pegoeditor";
	
	//INPUT FIELDS
	protected static final String PARAMETER_ID = "id";
	protected static final String INPUT_LINK = "link";
	protected static final String INPUT_ALT = "title";
	protected static final String INPUT_TYPE = "type";
	protected static final String INPUT_CLASS = "class";
	protected static final String INPUT_INSTANCE = "instance";
	protected static final String INPUT_ID_ATTACH = "id_attachment";
	protected static final String PE_INPUT_DOJO = "DOJO";
	protected static final String PE_INPUT_TIPO = "TIPO_FILE";
	/**
	 * Prefix of the session keys that hold upload progress; the full key appends the numeric
	 * offset, e.g. offset 5001 gives _status5001.
	 */
	protected static final String SESSION_PREFIX_FOR_STATUS = "_status";
	protected static final String RESPONSE_OK = "1";
	protected static final String RESPONSE_ERROR = "0";
	protected static final String GRAPH_TAG = "@GRAPH";
	protected static final String DOJO_MESSAGE = "<textarea>@MESSAGE@</textarea>";
	/**
	 * Session key of the Long offset that prepare sets and each upload POST increments.
	 */
	private static final String SESSION_FILE_OFFSET = "file_offset";
	/**
	 * Only content types starting with application/ are written to the access log.
	 */
	private static final String CONTENT_TYPE_TO_LOG_REGEXP = "^application/(.*)";


	/**
	 * This class listen progress on uploading file. Every percentile of progress is stored
	 * in session.
	 */
	protected class MyProgressListener implements ProgressListener {
		private int soFar = 0;
		private int percentageStep = 1;
		private HttpServletRequest request = null;
		private long fileOffset = -1;
		public MyProgressListener(HttpServletRequest request, long fileOffset) {
			this.request = request;
			this.fileOffset = fileOffset;
		}
		public void update(long pBytesRead, long pContentLength, int pItems) {
			// Whole-number percentage of the request body read so far, e.g. 512 of 2048 bytes
			// gives 25.
			long percentage = pBytesRead * 100 / pContentLength;

			// Writes to the session only when progress has moved at least percentageStep points
			// past the last stored value, so chunks that do not change the whole-number percentage
			// cause no session write.
			if (percentage >= soFar +percentageStep) {
				// The key uses the offset fixed at construction, so a status request must rebuild
				// the same offset to find it.
				long realIndex = fileOffset;

				soFar = (int) percentage;
				LogService.getInstance().debug("->progress update("+realIndex+"): "+pBytesRead+"/"+pContentLength+"="+soFar);
				HttpSession session = request.getSession();
				session.setAttribute(SESSION_PREFIX_FOR_STATUS + realIndex, soFar);
			}
		}
	}

	public void init() throws ServletException {
		super.init();
	}


	/**
	 * usata per invocare il metodo preparatorio all'upload, che reimposta
	 * l'offset dei file in sessione.
	 */
	protected void prepareUpload(HttpServletRequest request) {
		HttpSession session = request.getSession();
		// The base is the session creation time in milliseconds. For a session created at 5000 the
		// base is 5000, the first upload then uses 5001, and its progress is queried with id=1.
		Long startOffset = generateStartOffset(request);

		session.setAttribute(SESSION_FILE_OFFSET, startOffset);
		LogService.getInstance().debug("Prepare upload: reset file offset.");


	}


	private Long generateStartOffset(HttpServletRequest request){
		return request.getSession().getCreationTime();
	}

	/**
	 * rimuove un file dato il suo id
	 */
	protected void removeFile(HttpServletRequest request, boolean dojo, HttpServletResponse response) throws IOException {
		String idFile = request.getParameter(PARAMETER_ID);
		LogService.getInstance().debug("REMOVE FILE "+idFile);
		// The bean receives only its id here; load fills in the path, file name and the other
		// fields.
		AttachmentBean anAttach = createAttachmentBean(request,getPersistence());  //carico l'attachment
		anAttach.setID(idFile);

		XMessage outputMess;
		try {
			if(anAttach.load(request)) {  //carico la scheda dell'allegato
				// The file is removed only after the record delete returns true, so when the
				// record delete fails the file stays on disk.
				File theFile = new File(anAttach.getMyPath()+anAttach.getSa_filename()); //il file si cancella solo dopo la scheda
				//effettuo la cancellazione della scheda dell'allegato
				if(anAttach.delete(request)){
					theFile.delete();
					outputMess = new XMessage("ok");
				}else{
					LogService.getInstance().error("Impossibile effettuare cancellazione attachment relativo al file "+anAttach.getSa_filename());
					outputMess = XMessage.getMessaggioErrore("Impossibile effettuare cancellazione attachment relativo al file "+anAttach.getSa_filename());
				}
			}else{
				LogService.getInstance().error("Impossibile effettuare cancellazione attachment relativo al file "+anAttach.getSa_filename());
				outputMess = XMessage.getMessaggioErrore("Impossibile caricare attachment relativo al file "+anAttach.getID());
			}
		} catch (Exception e) {
			LogService.getInstance().error("Impossibile effettuare cancellazione attachment relativo al file "+anAttach.getSa_filename(), e);
			outputMess = XMessage.getMessaggioErrore("Errore "+e.toString());
		}
		rispondi(outputMess,dojo,response);
	}


	/**
	 * restituisce un file dato il suo id
	 */
	protected void getFile(HttpServletRequest request,
			HttpServletResponse response, boolean dojo) throws IOException {
		String idFile = request.getParameter(PARAMETER_ID);
		// A missing or empty id is answered with an error message before any attachment is loaded.
		if (idFile == null || idFile.isEmpty()) {
			rispondi(XMessage.getMessaggioErrore("Id del file non specificata"), dojo, response);
			return;
		}

		// The stream is taken before loading, so the byte copy and any later error reply write to
		// the same stream.
		ServletOutputStream out = response.getOutputStream();
		AttachmentBean anAttach = createAttachmentBean(request,getPersistence());
		anAttach.setID(idFile);
		FileInputStream in = null;
		try {
			if (anAttach.load(request)) {
				// The access is logged before any bytes are sent.
				accessLog(request, anAttach);
				response.setContentType(anAttach.getSa_content_type());
				File attachFile = new File(anAttach.getMyPath(), anAttach.getSa_filename());
				try {
					// The file length is narrowed to int. A zero length leaves Content-Length
					// unset; File.length also returns 0 for a missing file.
					int size = new Long(attachFile.length()).intValue();
					if (size != 0) {
						response.setContentLength(size);
					}
				} catch (Exception e) {
					// non usare la content length
				}
				// This header makes the browser download the content under the stored file name.
				response.setHeader("Content-Disposition", "attachment; filename="
						+ anAttach.getSa_filename());
				 
				in = new FileInputStream(
						 anAttach.getMyPath() + anAttach.getSa_filename());
				 
				// Copies one byte at a time until read returns -1 at end of file.
				int c;
				while ((c = in.read()) != -1) {
					 out.write(c);
				}
				 // After a full copy the method returns, and the finally block still closes the
				 // input stream.
				 return;
			}
		} catch (FileNotFoundException fe) {
			LogService.getInstance().error("[ATTACHMENT] Errore durante la lettura del file: " + fe.getMessage());
			rispondi(XMessage.getMessaggioErrore("Errore in lettura del file"), dojo, response);
			return;
		} catch (Exception e) {
			LogService.getInstance().error("[ATTACHMENT] Errore durante la lettura del file" , e);
			rispondi(XMessage.getMessaggioErrore("Errore in lettura del file"), dojo, response);
			return;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * aggiunge alla tabella dei log gli accessi ai file, compresi
	 * i file di attachements 
	 * @param request
	 * @param anAttach
	 */
	private void accessLog(HttpServletRequest request, AttachmentBean anAttach) {
		//loggo solo gli allegati
		String contentType = anAttach.getSa_content_type();

		// For example, application/pdf is logged under the class name _system_attachment, while
		// image/png is not.
		if (contentType.matches(CONTENT_TYPE_TO_LOG_REGEXP) ) {
			String className = "_system_attachment";
			String id = anAttach.getID();
			ApplicationLibrary.accessLog(request, className, id, METHOD_GET_FILE);
		}

	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		boolean dojo = false;
		// DOJO=dojo switches every reply of this request to the textarea-wrapped form.
		if((request.getParameter("DOJO") != null)&&(request.getParameter("DOJO").equals("dojo"))){
			dojo = true;
		}

		ServletOutputStream out = response.getOutputStream();

		//q may have the form {method}/args
		String q = request.getParameter("q");
		// Only the first segment chooses the method: for q=get/extra the method is get and the
		// rest is ignored. A missing q gives an empty array, so qParam stays null.
		String[] qParams = q != null ? q.split("/") : new String[0];
		String qParam = null;

		if (qParams.length > 0) {
			qParam = qParams[0];
		}
		
		 
	
		if (qParam == null) {
			rispondi(XMessage.getMessaggioErrore("metodo non specificato"), dojo, response);
		} else if(qParam.equals(METHOD_STATUS)){
			String idParam = request.getParameter("id");
			HttpSession session = request.getSession();
			// Rebuilds the listener's key as creation time plus the client's upload number, which
			// matches the offset doPost gave that upload after prepare.
			Object obj = session.getAttribute(
					SESSION_PREFIX_FOR_STATUS+(session.getCreationTime()+Integer.parseInt(idParam)) );

			LogService.getInstance().debug("ricevuto richiesta status per: "+idParam);
			if(obj!=null){
				LogService.getInstance().debug("Rispondo: "+obj.toString());
				XMessage msg = new XMessage(METHOD_STATUS);
				msg.add("status", obj.toString());
				rispondi(msg,dojo,response);
			}else{
				LogService.getInstance().debug("Nessun file in sessione con id "+idParam);
				rispondi(XMessage.getMessaggioErrore("nessun file"), dojo, response);
			}
		} else if(qParam.equals(METHOD_REMOVE)){
			removeFile(request, dojo, response);
		} else if(qParam.equals(METHOD_PREPARE)){
			prepareUpload(request);
			rispondi(new XMessage("ok"), dojo, response);
		} else if(qParam.equals(METHOD_GET_FILE)){ //get file
			getFile(request, response, dojo);
		} else {
			response.setContentType("text/plain");
			// The unknown name is echoed back as plain text, and nosniff stops the browser from
			// treating it as another type.
			response.setHeader("X-Content-Type-Options", "nosniff");
			out.print("metodo non conosciuto: " + qParam);
		}
	}

	/**
	 * Sets text/xml and flushes the stream, which commits the response; every caller returns after
	 * calling it.
	 */
	protected void rispondi(XMessage message, boolean dojo, HttpServletResponse response) throws IOException {
		ServletOutputStream out = response.getOutputStream();
		response.setContentType("text/xml");
		if(dojo){
			out.print(DOJO_MESSAGE.replace("@MESSAGE@", message.asXML()));
		} else {
			out.print(message.asXML());
		}
		out.flush();
	}

	/**
	 * Returns false only for an empty or missing title, which makes standardUpload stop with an
	 * error; every other field, known or unknown, returns true.
	 */
	protected boolean processStandardFormField(FileItem item, AttachmentBean anAttach) {
		String name = item.getFieldName();
		String value = item.getString();

		LogService.getInstance().debug("--->processing form field " + name + ":" + value);

		if(name.equals(INPUT_ALT)){
			if(value==null||value.equals("")){
				return false;
			} else {
				anAttach.setSa_alt_text(value);
			}
		}
		// A non-empty id_attachment marks the bean to update that record; an empty value marks it
		// for insert.
		if(name.equals(INPUT_ID_ATTACH)){
			if(value!=null&&!value.equals("")){
				anAttach.setID(value);
				anAttach.setOperationUpdate();
			} else {
				anAttach.setOperationInsert();
			}
		}else if(name.equals(INPUT_LINK)){
			anAttach.setSa_link_text(value);
		} else if(name.equals(INPUT_TYPE)){
			anAttach.setSa_type(value);
		}else if(name.equals(INPUT_CLASS)){
			anAttach.setMy_class(value);
		}else if(name.equals(INPUT_INSTANCE)){
			anAttach.setMy_instance(value);
		}else{
			LogService.getInstance().warn("Attachment Servlet: input field "+name+" was unexpected...");
		}
		return true;
	}

	/**
	 * The part's content type and size are copied into the bean before checking whether a file was
	 * actually sent.
	 */
	protected void processStandardUploadedFile(FileItem item, AttachmentBean anAttach) throws IndexQueryException {
		String fieldName = item.getFieldName();
		String fileName = item.getName();
		anAttach.setSa_content_type(item.getContentType());
		anAttach.setSa_size(item.getSize());
		LogService.getInstance().debug("--->processing file field " + fieldName);

		// A file input left empty arrives with an empty name and size 0; the attachment is then
		// recorded as a link and nothing is written to disk.
		if(fileName.equals("")&&item.getSize()==0){
			//il campo file è vuoto
			anAttach.setSa_content_type("link");
		} else {
			try{
				String thePath = anAttach.getMyPath();

				//windows vede il path da C:\... devo togliere le cose inutili
				int pos;
				// Browsers may send a full client path, so everything up to the last separator is
				// dropped. For example, C:\docs\my file.pdf becomes my file.pdf and then
				// my_file.pdf.
				while((pos = fileName.indexOf("\\"))>-1){
					fileName = fileName.substring(pos+1,fileName.length());
				}
				//tolgo anche eventuali directory separate da /
				while((pos = fileName.indexOf("/"))>-1){
					fileName = fileName.substring(pos+1,fileName.length());
				}

				//rimuovo gli spazi nel nome file, li sostituisco con underscore
				fileName = fileName.replace(" ", "_");

				//scelta del nome e scrittura del file sono sincronizzate
				synchronized (Attachment.class) {
					int instanceCounter = 1;
					//verifico non ci sia un file con lo stesso nome
					String tryWith = fileName;
					// While a file with the name exists, a counter is inserted before the first
					// dot of the cleaned name. With report.tar.gz taken, the tries are
					// report1.tar.gz, report2.tar.gz and so on; a name without a dot gets the
					// number appended.
					while(new File(thePath+tryWith).exists()){
						int dotPos = fileName.indexOf(".");
						if(dotPos>-1){
							tryWith = fileName.substring(0,dotPos)+(instanceCounter++)+fileName.substring(dotPos,fileName.length());
						} else {
							tryWith = fileName + (instanceCounter++);
						}
					}
					// The chosen name is stored in the bean so that the saved record points to the
					// renamed file.
					anAttach.setSa_filename(tryWith);

					File uploadedFile = new File(thePath+tryWith);

					// Writing inside the lock stops another upload in this JVM from picking the
					// same free name before this file exists.
					item.write(uploadedFile);
				}
			}
			catch(SerenaException se){			
				// Both failure kinds are rethrown as IndexQueryException, and the callers turn it
				// into an error reply.
				throw new IndexQueryException("Errore in scrittura file: " + se.getMessage());
			} catch (Exception  e) {
				throw new IndexQueryException("Errore in scrittura file: " + e.toString());
			}


			LogService.getInstance().debug("->uploaded completed for " + fileName);
		}


	}

	/**
	 * Service the standard Java (web browser direct file upload) upload.
	 * Called by doPost(...) when input request contains just plain <form>
	 * file uploads.
	 * @param request
	 * @param response
	 * @param dojo
	 * @param fileOffset
	 * @throws IOException
	 */
	protected void standardUpload(HttpServletRequest request,
			HttpServletResponse response, boolean dojo, long fileOffset)  throws IOException, IndexQueryException {
		String attachId = "";
		LogService.getInstance().debug("->[standardUpload] POST RECEIVED - off set is " + fileOffset);

		// A POST that is not multipart skips all processing and replies with an empty attachment
		// id.
		if (ServletFileUpload.isMultipartContent(request))
		{
			try{
				//collegato a statistiche upload...
				FileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);

				// The listener is bound to this upload's offset, which the status request must
				// rebuild.
				ProgressListener progressListener = new MyProgressListener(request, fileOffset);
				upload.setProgressListener(progressListener);
				//preset
				request.getSession().setAttribute(SESSION_PREFIX_FOR_STATUS + fileOffset, 100);

				// parseRequest reads the whole body and fires the listener as it goes. The key is
				// preset to 100 just above, so a status query before the first update reads 100.
				List items = upload.parseRequest(request);

				Iterator iter = items.iterator();
				AttachmentBean anAttach = createAttachmentBean(request,getPersistence());
				// These defaults describe a link-only attachment and are kept when no file part
				// carries data.
				anAttach.setSa_content_type("link");
				anAttach.setSa_size(0);

				// The first pass applies only form fields, so id, title, type, class and instance
				// are on the bean before any file is written, whatever the order of the parts in
				// the body.
				while (iter.hasNext()) {
					FileItem item = (FileItem) iter.next();

					if (item.isFormField()) {
						if(!processStandardFormField(item, anAttach)) {
							rispondi(XMessage.getMessaggioErrore("titolo non specificato"), dojo, response);
							return;
						}
					}
				}
				iter = items.iterator();
				//now we can put our file
				while (iter.hasNext()) {
					FileItem item = (FileItem) iter.next();
					if (!item.isFormField()) {
						processStandardUploadedFile(item, anAttach);
					}

				}
				// Saves the bean and returns the id that the reply carries.
				attachId = anAttach.blindUpdate(request);
			}  catch (Exception e) {
				e.printStackTrace();
				rispondi(XMessage.getMessaggioErrore(" in scrittura del file. La scheda viene salvata ugualmente."), dojo, response);
				return;
			}
		}
		XMessage msg = new XMessage("attachId");
		msg.add("idAllegato", attachId);
		rispondi(msg,dojo,response);
	}

	protected void processPegoeditorFormField(FileItem item, AttachmentBean anAttach) {
		String name = item.getFieldName();
		String value = item.getString();
		
		String peTypeHome = "12";
		String peTypeCard = "20";

		LogService.getInstance().debug("--->pe upload is processing form field " + name + ":" + value);

		// Only TIPO_FILE is read: the value 2 sets type 12, while 3 and any other value set type
		// 20. Any other field is only logged.
		if(name.equals(PE_INPUT_TIPO)){
			if (value.equals("2")) {
				anAttach.setSa_type(peTypeHome); //vuol dire che e'un upload dall'home
			} else if (value.equals("3")) {
				anAttach.setSa_type(peTypeCard); //vuol dire che e'un upload da una scheda (o nuova o esistente)
			} else {
				anAttach.setSa_type(peTypeCard); //in every case goes to this
			}
		} else{
			LogService.getInstance().warn("Attachment Servlet: input field "+name+" was unexpected...");
		}
	}

	/**
	 * Unlike standardUpload, no progress listener is attached and fileOffset is only logged. Parts
	 * are handled in the order of the body, and the bean is always saved with insert.
	 */
	protected void pegoeditorUpload(HttpServletRequest request,
			HttpServletResponse response, ServletOutputStream out, boolean dojo, long fileOffset) throws IOException {
		String attachId = "";
		LogService.getInstance().debug("->[pegoeditorUpload] POST RECEIVED - off set is " + fileOffset);

		if (ServletFileUpload.isMultipartContent(request))
		{

			try{
				FileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);

				List items = upload.parseRequest(request);

				Iterator iter = items.iterator();
				AttachmentBean anAttach = createAttachmentBean(request,getPersistence());
				while (iter.hasNext()) {
					FileItem item = (FileItem) iter.next();

					if (item.isFormField()) {
						processPegoeditorFormField(item, anAttach);
					} else {
						processStandardUploadedFile(item, anAttach);
					}

				}

				attachId = anAttach.insert(request);

			} catch (FileUploadException e){
				rispondi(XMessage.getMessaggioErrore(e.toString()), dojo, response);
				LogService.getInstance().debug("ERRORE UPLOAD "+e.toString());
				return;
			} catch (PermissionException e){
				rispondi(XMessage.getMessaggioErrore(e.toString()), dojo, response);
				LogService.getInstance().debug("ERRORE PERMESSI "+e.toString());
				return;
			} catch (DataManagerException e){
				rispondi(XMessage.getMessaggioErrore(e.toString()), dojo, response);
				LogService.getInstance().debug("ERRORE UPLOAD "+e.toString());
				return;
			} catch (IndexQueryException i){
				rispondi(XMessage.getMessaggioErrore(i.toString()), dojo, response);
				LogService.getInstance().debug("ERRORE QUERY STRING "+i.toString());
				return;
			}
		}

		XMessage msg = new XMessage("attachId");
		msg.add("idAllegato", attachId);
		rispondi(msg,dojo,response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		boolean dojo = false;
		if((request.getParameter("DOJO") != null)&&(request.getParameter("DOJO").equals("dojo"))){
			dojo = true;
		}

		ServletOutputStream out = response.getOutputStream();
		// Stays -1 when prepare was never called in this session, so the progress key becomes
		// _status-1.
		long fileOffset = -1;


		String qParam = request.getParameter("q");


		if (qParam == null) {
			// A missing q is answered in plain text, not XML.
			out.print("metodo non specificato");
		} else if(  (qParam.equals(METHOD_UPLOAD))
				||(qParam.equals(METHOD_PEGOEDITOR_UPLOAD))
		) {
			try {
				//ad ogni upload l'offset dei file in sessione aumenta di 1

				Long offset = (Long)request.getSession().getAttribute(SESSION_FILE_OFFSET);

				// Each upload POST after prepare takes the next offset. For example, base 5000
				// gives 5001 and then 5002, matching status ids 1 and 2.
				if(offset!=null){
					fileOffset = offset+1;
					request.getSession().setAttribute(SESSION_FILE_OFFSET, new Long(fileOffset));
				}

				LogService.getInstance().debug("Ricevuto POST. Ora fileoffset="+fileOffset);

				if(qParam.equals(METHOD_UPLOAD)) {
					standardUpload(request,response,dojo,fileOffset);
				} else if (qParam.equals(METHOD_PEGOEDITOR_UPLOAD)){
					pegoeditorUpload(request, response, out, dojo, fileOffset);
				}
			} catch (IndexQueryException e) {
				LogService.getInstance().error("[Attachment] Errore " + e.toString());
				rispondi(XMessage.getMessaggioErrore("Errore: " + e.toString()), dojo, response);
			}

		}
	}

	/**
	 * Beans are created through this method, so a subclass can supply its own AttachmentBean.
	 */
	protected AttachmentBean createAttachmentBean(HttpServletRequest request, DataManagerHome persistence) {
		return new AttachmentBean(request,persistence);
	}

}
