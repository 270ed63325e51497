package eu.lordedor.serena.presentation.optionsparser;

/**
 * Parti opzionali della pagina: @OPTION(v)@ ... @/OPTION@ resta (senza marcatori) solo se v
 * vale "true" (es. il risultato di @FUN_IS_USER_IN(group=..)@ o un segnaposto gia' sostituito).
 * Le parti possono essere annidate.
 */
public class OptionParser {

	private static final String BEGIN = "@OPTION(";
	private static final String BEGIN_CLOSE = ")@";
	private static final String END = "@/OPTION@";

	public static String parse(String content) throws OptionTemplateException {
		if (content == null)
			return null;
		int e;
		while ((e = content.indexOf(END)) >= 0) {
			int b = content.lastIndexOf(BEGIN, e);
			int c = b < 0 ? -1 : content.indexOf(BEGIN_CLOSE, b);
			if (c < 0 || c > e)
				throw new OptionTemplateException("[OPTION PARSER] " + END + " senza " + BEGIN + "...)@");
			boolean keep = content.substring(b + BEGIN.length(), c).trim().equalsIgnoreCase("true");
			content = content.substring(0, b) + (keep ? content.substring(c + BEGIN_CLOSE.length(), e) : "") + content.substring(e + END.length());
		}
		if (content.contains(BEGIN))
			throw new OptionTemplateException("[OPTION PARSER] " + BEGIN + "...)@ senza " + END);
		return content;
	}
}
