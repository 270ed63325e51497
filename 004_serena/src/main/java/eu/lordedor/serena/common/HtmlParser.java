package eu.lordedor.serena.common;

import eu.lordedor.serena.exception.SerenaException;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CleanerTransformations;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Abstract class to parse HTML
 * <p>
 * This abstract class provides basic methods to parse HTML documents, providing methods like
 * {@link #parseHtml(String)} and {@link #filter(HttpServletRequest)}, which are public.
 * <p>A derived class must define two methods:
 * 		{@link #doFilterTagNode(HttpServletRequest, TagNode)}
 * and {@link #doFilterText(ContentNode, TagNode)}, which traverse the DOM tree
 * and are called respectively on any node and text of the html structure it loaded
 * from parseHtml().
 * 
 * Both these method return an integer with the added elements; this way, if necessary,
 * the iteration is started again from the point where the added elements have been inserted
 * 
 */
public abstract class HtmlParser {
	
	//////////////////////////////////////////////////////////////////////////
	
	protected HtmlCleaner cleaner;
	/**
	 * Set by loadHtml or parseHtml; filter, asHtml and asText need one of them to have run first.
	 */
	protected TagNode rootNode;
	
	private boolean hasBodyTag;
	
	//////////////////////////////////////////////////////////////////////////
	
	public HtmlParser() {
		cleaner = new HtmlCleaner();
		
		// These overridable hooks run inside the constructor, before any subclass field
		// initializers.
		setCleanerProperties(cleaner.getProperties());		
		setCleanerTransformations(cleaner.getTransformations());
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	public void loadHtml(Reader reader) throws IOException {		
		// hasBodyTag is not updated here, so asHtml keeps whatever the last parseHtml left, false
		// on a fresh instance.
		rootNode = cleaner.clean(reader);		
	}
	//////////////////////////////////////////////////////////////////////////
	
	public void parseHtml(String html) throws IOException {		
		rootNode = cleaner.clean(html);		
		hasBodyTag = html.matches("<body");
	}
		
	//////////////////////////////////////////////////////////////////////////
	
	public void filter(HttpServletRequest request)  throws SerenaException {		
		traverseAll(request, rootNode, 0);
	}
	
	//////////////////////////////////////////////////////////////////////////
						
	public String asHtml() {
		
		String ret = "";
		
		// With the flag set, the whole cleaned tree is returned, dropping only an empty head.
		if (hasBodyTag)
			ret = cleaner.getInnerHtml(rootNode)
								 .replace("<head />", "");
		else  {
			try {
				// Only the contents of the first body element are returned; any failure, such as
				// no body, falls back to the whole tree.
				Object[]	nodes = rootNode.evaluateXPath("//body");										
				TagNode body = (TagNode)nodes[0];               
				ret = cleaner.getInnerHtml(body); 								
			} catch  (Exception ex) {
				ret = cleaner.getInnerHtml(rootNode)
				 				   .replace("<head />", "");
			}	
		}
		
		// Undo apostrophe escaping and drop the CDATA markers placed around script and style.
		ret = ret.replaceAll("&apos;", "'");
		ret = ret.replace("<![CDATA[", "");
		ret = ret.replace("]]>", "");
		
		return ret;

	}
	
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the whole document, without any more tags, i.e. only text
	 */
	public String asText() {
		return new String(rootNode.getText());
	}
	
	
	//////////////////////////////////////////////////////////////////////////
		
	/**
	 * This method stops filtering or the list of children when a token is added;
	 * 
	 * Thus the next call to this method will be done on a list with one more element, which might lead
	 * to the original element (the one that produced added tokens) being filtered again. It is up to the 
	 * implementor of the {@link #doFilterTagNode(HttpServletRequest, TagNode)} and 
	 * {@link #doFilterText(ContentNode, TagNode)} methods to prevent this from happening.
	 * 
	 * @param request
	 *            request
	 * @param parent
	 *            the current parent   
	 * @param offset
	 * 			  an offset inside the child list to start from           
	 */
	private void traverseAll(HttpServletRequest request, TagNode parent, int offset) throws SerenaException {
		
		// The return value is ignored, and the tag filter runs again on parent each time scanning
		// restarts below.
		doFilterTagNode(request, parent);
		
		List<BaseToken> children = parent.getChildren();
		
		// size() is read on each pass, so the loop sees children added to the list.
		for (int i = offset; i < children.size(); i++)  {
			
			BaseToken bt = children.get(i);

			if (bt instanceof TagNode) { 
				traverseAll(request, (TagNode)bt, 0);					
			} else if (bt instanceof ContentNode) {									
				int newElements = doFilterText((ContentNode) bt, parent);				
				// as no str manip... enough to stop the procedure here
				if (newElements > 0) {
					// Scanning resumes newElements past the text token; a token at index 2
					// reporting 3 resumes at index 5, and earlier children are not revisited.
					traverseAll(request, parent, i + newElements);
					// The restarted call has handled the rest of the list, so this loop must not
					// continue on shifted indexes.
					return;
				}									
			}
		}
	}	
	
	//////////////////////////////////////////////////////////////////////////
	
	protected void replaceTokenWithList(List<BaseToken> list, List<BaseToken> replacement, int index) {
		
		// The replacement fills index to index + n - 1, so the list grows by n - 1.
		list.remove(index);
		list.addAll(index, replacement);
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Override this method to set the desired HtmlCleaner properties.
	 * The following list provides an overview of properties and default setting:  
	 * ==========================
	 * omitDoctypeDeclaration
	 * omitXmlDeclaration
	 * omitXmlnsAttribute
	 * recognizeUnicodeChars
	 * translateSpecialEntities
	 * treatUnknownTagsAsContent
	 * treatDeprecatedTagsAsContent
	 * omitHtmlEnvelope
	 * omitHeadTag
	 * omitComments
	 * omitHtmlEnvelope
	 * omitUnknownTags
	 * allowMultiWordAttributes
	 * allowHtmlInsideAttributes
	 * treatUnknownTagsAsContent
	 * omitXmlDeclaration
	 * omitDoctypeDeclaration
	 * treatDeprecatedTagsAsContent
	 * namespacesAware
	 * transResCharsToNCR
	 * hyphenReplacementInComment
	 * useEmptyElementTags
	 * advancedXmlEscape
	 * =========================
	 * 
	 * @param properties
	 */
	protected void setCleanerProperties(CleanerProperties properties) {
		properties.setUseEmptyElementTags(false);
		properties.setUseCdataForScriptAndStyle(false);
		properties.setTranslateSpecialEntities(true);
		properties.setRecognizeUnicodeChars(false);
		properties.setAllowHtmlInsideAttributes(true);
		// This later call wins over the one above, so script and style content is emitted inside
		// CDATA.
		properties.setUseCdataForScriptAndStyle(true);
	}
	
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set your own cleaner transformations
	 * 
	 */
	protected void setCleanerTransformations(CleanerTransformations transformations) {
	}
	
	//////////////////////////////////////////////////////////////////////////
			
	/**
	 * This method is called on any tag node of document loaded by parseHtml(). The method is called
	 * by traverseAll(), so it is called on every node of the DOM tree
	 * <p>
	 * The method has to return the added elements, thus preventing
	 * from problems with string manipulation.   
	 *      
	 * @param request
	 *            request
	 * @param parent
	 *            the current parent   
	 * @return the number of added child elements or 0 if nothing went added
	 */
	protected abstract int doFilterTagNode(HttpServletRequest request, TagNode parent) throws SerenaException;
	
	
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * This method is called on any ContentNode of document loaded by parseHtml(). The method is called
	 * by traverseAll(), so it is called on every ContentNode of the DOM tree
	 * <p>
	 * The method has to return the added elements, thus preventing
	 * from problems with string manipulation.   
	 * 
	 *      
	 * @param token
	 *            the string token inside an html tag
	 * @param parent    
	 * 
	 * @return the number of added child elements or 0 if nothing went added
	 */
	protected abstract int doFilterText(ContentNode token, TagNode parent) throws SerenaException;
	
	//////////////////////////////////////////////////////////////////////////
	
	public TagNode getRootNode() {
		return rootNode;
	}
	
	//////////////////////////////////////////////////////////////////////////
}
