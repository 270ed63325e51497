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

	/**
	 * Risolve le parti dalla piu' interna: ogni @/OPTION@ chiude l'ultimo @OPTION( che lo precede.
	 * Un marcatore senza il suo compagno e' un errore.
	 */
	public static String parse(String content) throws OptionTemplateException {
		if (content == null)
			return null;
		int e = content.indexOf(END);
		while (e >= 0) {
			int b = content.lastIndexOf(BEGIN, e);
			int c = -1;
			if (b >= 0) {
				c = content.indexOf(BEGIN_CLOSE, b);
			}
			if (c < 0 || c > e)
				throw new OptionTemplateException("[OPTION PARSER] " + END + " senza " + BEGIN + "...)@");
			boolean keep = content.substring(b + BEGIN.length(), c).trim().equalsIgnoreCase("true");
			String parte = "";
			if (keep) {
				parte = content.substring(c + BEGIN_CLOSE.length(), e);
			}
			content = content.substring(0, b) + parte + content.substring(e + END.length());
			e = content.indexOf(END);
		}
		if (content.contains(BEGIN))
			throw new OptionTemplateException("[OPTION PARSER] " + BEGIN + "...)@ senza " + END);
		return content;
	}
}
