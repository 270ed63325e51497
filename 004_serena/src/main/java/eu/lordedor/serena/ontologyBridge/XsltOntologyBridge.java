/*
 * Converts dom4j documents by applying an XSLT stylesheet, using conversionFrom.xsl for one
 * direction and conversionTo.xsl for the other. Each call resolves the file under
 * ConstantsBaseLibrary.realpath, builds a new Transformer from it and writes the result into a
 * fresh document. Failures are rethrown as OntologyBridgeException.
 */
package eu.lordedor.serena.ontologyBridge;

import eu.lordedor.serena.constants.ConstantsBaseLibrary;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public class XsltOntologyBridge extends OntologyBridge {

	private static final String CONVERSION_FROM_FILE_NAME = "conversionFrom.xsl";
	private static final String CONVERSION_TO_FILE_NAME = "conversionTo.xsl";

	@Override
	public Document convertFromOut(Document docToConvert)
			throws OntologyBridgeException {
		File xsltFile = retrieveXsltFile(CONVERSION_FROM_FILE_NAME);
		try {
			return processXslt(docToConvert, xsltFile);
		} catch (Exception e) {
			// Any exception from the transform, checked or unchecked, is wrapped here.
			throw new OntologyBridgeException(e);
		}
	}

	@Override
	public Document convertToOut(Document docToConvert)
			throws OntologyBridgeException {
		File xsltFile = retrieveXsltFile(CONVERSION_TO_FILE_NAME);
		try {
			return processXslt(docToConvert, xsltFile);
		} catch (TransformerException e) {
			// Only TransformerException is wrapped here; unchecked exceptions leave this method as
			// they are.
			throw new OntologyBridgeException(e);
		}
	}

	private File retrieveXsltFile(final String fileBaseName) {
		// With realpath "/app", the base name "conversionTo.xsl" resolves to
		// "/app/conf/remote/conversionTo.xsl".
		String fileName = (ConstantsBaseLibrary.realpath + "/conf/remote"
				+ "/" + fileBaseName);
		return new File(fileName);
	}

	/**
	 * Applies the given stylesheet; if the stylesheet file does not exist the
	 * document is returned unchanged.
	 */
	private Document processXslt(Document docToConvert, File xsltFile)
			throws TransformerException {
		Document ret = null;
		if (xsltFile.exists()) {
			// The factory and Transformer are built on every call, so the stylesheet is read and
			// compiled again for each conversion.
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(
					xsltFile));
			DocumentSource source = new DocumentSource(docToConvert);
			DocumentResult result = new DocumentResult();
			transformer.transform(source, result);
			ret = result.getDocument();
		} else
			ret = docToConvert;
		return ret;
	}
}
