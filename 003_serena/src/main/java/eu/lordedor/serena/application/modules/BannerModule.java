/*
 * Renders the active banners as HTML from a template. doMethod parses a fixed select query for
 * active banners ordered by `_sb_order`, runs it through ApplicationLibrary.getData and checks the
 * outcome with ConstantsXSerena.getXserenaRequestResult. On success it fills an IMAGE or FLASH
 * block per banner, inserts each copy into the template, publishes it and returns the content.
 * When no banners are found it returns a fixed message. Any other outcome, or any exception, is
 * logged and yields an empty string.
 */
package eu.lordedor.serena.application.modules;

import eu.lordedor.serena.application.core.modules.DefaultModule;
import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.constants.ConstantsXSerena;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BannerModule extends DefaultModule {

	private static final long serialVersionUID = 5991045511498399560L;
	private static final String MODULE_NAME = "banner";
	
	/**
	 * The loop below reads `_sb_attachment/_system_attachment` children two levels under each
	 * banner, and `target-levels="2"` is the depth this request asks for.
	 */
	private static final String QUERY_LOAD = "<serena><service name=\"get\"><_system_banner operation=\"select\" " + 
                                             "target=\"*\" order-by=\"_sb_order\" target-levels=\"2\"><condition><_sb_is_active>1</_sb_is_active>" + 
                                             "</condition></_system_banner></service></serena>";
	private static final String BANNER_CLASS = "_system_banner";
	/**
	 * A `_sb_type` text equal to this value selects the IMAGE block; any other value selects
	 * FLASH.
	 */
	private static final String IMAGE_BANNER = "immagine";
	private static final String DEFAULT_BG_COLOR = "#fff";

	@Override
	protected void setUpMethods() {

	}

	@Override
	public String doMethod(String parameter, HttpServletRequest request, HttpServletResponse response) throws SerenaException{
		
		try {
			// Elements 0 and 1 name the template to load. A shorter or missing array throws, and
			// the final catch turns that into an empty result.
			String[] modulePars = getDefaultParameters();
			ActiveTemplate template = ActiveTemplate.load(modulePars[0], modulePars[1]);
			String xmlRequest = QUERY_LOAD;
			Document documentRequest = DocumentHelper.parseText(xmlRequest);
			Document xmlResponse = ApplicationLibrary.getData(documentRequest, request);
			// getXserenaRequestResult fills this array; only `messages[0]` is used, in the error
			// log of the last branch.
			String[] messages = {"",""};
			// Result 1 renders the banners, -1 logs and returns a fixed message, and every other
			// value logs `messages[0]` and returns an empty string.
			int res = ConstantsXSerena.getXserenaRequestResult(xmlResponse, messages, BANNER_CLASS);
			if (res == 1){
				// The counter is shared by IMAGE and FLASH blocks, so three banners get `@INDEX@`
				// values 1, 2 and 3 whatever their types.
				int index = 1;
				Element result = XSerenaLibrary.selectServiceElement(xmlResponse);
				List<Element> banners = result.elements(BANNER_CLASS);
				for (Element aBanner : banners) {
					String aBannerBlock = "";
					String blockName = "";
					
					// A banner without `_sb_type` gives null text here, and the resulting
					// NullPointerException aborts the whole rendering through the final catch.
					if (aBanner.elementText("_sb_type").equals(IMAGE_BANNER)){
						blockName = "IMAGE";
					} else {
						blockName = "FLASH";
					}
					
					/** get the template block */
					aBannerBlock = template.getBlockContent(blockName);
					
					/** replace the index */
					aBannerBlock = aBannerBlock.replace("@INDEX@", new Integer(index++).toString());
					
					/** replace the background color */
					if (aBanner.element("_sb_bgcolor") != null){
						// An `_sb_bgcolor` element that is present but empty yields an empty
						// colour. Only a missing element falls back to the default.
						aBannerBlock = aBannerBlock.replace("@BG_COLOR@", aBanner.elementText("_sb_bgcolor"));
					} 
					else {
						aBannerBlock = aBannerBlock.replace("@BG_COLOR@", DEFAULT_BG_COLOR);						
					}					
					
					/** replace the href */
					aBannerBlock = aBannerBlock.replace("@HREF@", aBanner.elementText("_sb_link"));
					
					/** replace the src */
					aBannerBlock = aBannerBlock.replace("@SRC@", new StringBuilder("@CONTEXT@/Attachment?q=get&amp;id=").append(
							aBanner.element("_sb_attachment").element("_system_attachment").elementText("ID")).toString());
					
					/** replace the alt text */
					aBannerBlock = aBannerBlock.replace("@ALT@", aBanner.element("_sb_attachment").element("_system_attachment").elementText("sa_alt_text"));
					
					// The block text is fetched fresh for each banner, so replacements never carry
					// over between banners. Each filled copy goes in before its IMAGE or FLASH
					// block. The `@CONTEXT@` placed in `@SRC@` is not replaced in this method.
					template.insertBeforeBlock(aBannerBlock, blockName);
				}
				// The publish call must come before getContenuto, because the returned content is
				// read from the published template.
				template.publish();
				
				return template.getContenuto();
			} 
			else if (res == -1){
				LogService.getInstance().error(new StringBuilder("[").append(
						BannerModule.class.getSimpleName()).append("] -> module is active, but no banners were found").toString());
				return "Nessun banner trovato";	
			}
			else {
				LogService.getInstance().error(new StringBuilder("[").append(
						BannerModule.class.getSimpleName()).append("] -> errore: ").append(messages[0]).toString());
				return "";
			}
		} catch (DocumentException e) {
			LogService.getInstance().error(new StringBuilder("[").append(
					BannerModule.class.getSimpleName()).append("] -> errore: ").append(e.toString()).toString());
			return "";
		} catch (PermissionException e) {
			LogService.getInstance().error(new StringBuilder("[").append(
					BannerModule.class.getSimpleName()).append("] -> errore: ").append(e.toString()).toString());
			return "";
		} catch (TemplateException e) {
			LogService.getInstance().error(new StringBuilder("[").append(
					BannerModule.class.getSimpleName()).append("] -> errore: ").append(e.toString()).toString());
			return "";
		}
		catch (Exception e) {
			LogService.getInstance().error(new StringBuilder("[").append(
					BannerModule.class.getSimpleName()).append("] -> errore (").append(
					"allegato non provato): ").append(e.toString()).toString());
			return "";
		}
	}
	
	@Override
	public String getDefaultName() {
		return MODULE_NAME;
	}
}
