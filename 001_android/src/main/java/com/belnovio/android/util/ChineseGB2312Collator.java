package com.belnovio.android.util;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

/**
 * The collation that sorts Chinese text in GB2312 (pinyin) order, for ChineseGB2312Comparator.
 */
public class ChineseGB2312Collator {

	public static RuleBasedCollator getFixedGB2312Collator() {
		return (RuleBasedCollator) Collator.getInstance(Locale.SIMPLIFIED_CHINESE);
	}
}
