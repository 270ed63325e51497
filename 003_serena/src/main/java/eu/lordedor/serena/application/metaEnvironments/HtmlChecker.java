/*
 * Cleans a page's HTML in three passes: drops li, ul, p, strong and span tags holding only
 * whitespace, rewrites <br> as <br />, and maps curly quotes and dashes to ASCII and the euro sign
 * to &euro;.
 */
package eu.lordedor.serena.application.metaEnvironments;

public class HtmlChecker {
	
	public static String doMethod(String ret){
		//elimina elementi vuoti
		ret = ret.replaceAll("<li>[\t\n\r\f ]*</li>", "");
		// Runs after the empty-li pass, so "<ul> <li></li> </ul>" first becomes "<ul>  </ul>" and
		// is then removed here.
		ret = ret.replaceAll("<ul>[\t\n\r\f ]*</ul>", "");
		ret = ret.replaceAll("<p>[\t\n\r\f ]*</p>", "");
		ret = ret.replaceAll("<strong>[\t\n\r\f ]*</strong>", "");
		ret = ret.replaceAll("<span>[\t\n\r\f ]*</span>", "");
		
		//tag standardizzati
		ret = ret.replace("<br>", "<br />");
		
		//special chars
		ret = ret.replace("\u2019", "'");
		ret = ret.replace("\u2018", "'");
		ret = ret.replace("\u2013", "-");
		ret = ret.replace("\u2014", "-");
		ret = ret.replace("\u201c", "\"");
		ret = ret.replace("\u201d", "\"");
		ret = ret.replace("\u20ac", "&euro;");
		
		return ret;
	}
}
