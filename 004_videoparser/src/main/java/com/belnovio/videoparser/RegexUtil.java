package com.belnovio.videoparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RegexUtil {
	/**
	 * The first match of regex in text: [0] the whole match, then each group. When nothing
	 * matches, every entry is "", and there is always a [1].
	 */
	static String[] findGroups(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		boolean found = m.find();
		String[] groups = new String[Math.max(2, m.groupCount() + 1)];
		for (int i = 0; i < groups.length; i++)
			groups[i] = found && i <= m.groupCount() && m.group(i) != null ? m.group(i) : "";
		return groups;
	}

	static String[] matchGroups(String regex, String text) {
		return findGroups(regex, text);
	}
}
