package eu.lordedor.serena.presentation.templates;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Output di un modulo con parti destinate ad altre posizioni del tema:
 * @TARGET_HEAD_MOD_n@ ... /@TARGET_HEAD_MOD_n@ va dopo @MOD_n@.
 */
public class TargetTemplate {

	private static final Pattern TARGET = Pattern.compile("@TARGET_HEAD_MOD_(\\d+)@(.*?)/@TARGET_HEAD_MOD_\\1@", Pattern.DOTALL);

	private String content;

	/** content null vale "". */
	public TargetTemplate(String content) {
		if (content == null) {
			this.content = "";
		} else {
			this.content = content;
		}
	}

	/** Blocchi destinati ad altre posizioni, nell'ordine del testo. */
	public List<TargetBlockTemplate> getTargetBlocks() {
		List<TargetBlockTemplate> ret = new ArrayList<TargetBlockTemplate>();
		Matcher m = TARGET.matcher(content);
		while (m.find())
			ret.add(new TargetBlockTemplate(Integer.parseInt(m.group(1)), m.group(2)));
		return ret;
	}

	/** Toglie i blocchi destinati ad altre posizioni. */
	public void publish() {
		content = TARGET.matcher(content).replaceAll("");
	}

	public String getContent() {
		return content;
	}

	public static class TargetBlockTemplate {
		private int modTargetIndex;
		private String content;

		TargetBlockTemplate(int modTargetIndex, String content) {
			this.modTargetIndex = modTargetIndex;
			this.content = content;
		}

		public int getModTargetIndex() {
			return modTargetIndex;
		}

		public String getContent() {
			return content;
		}
	}
}
