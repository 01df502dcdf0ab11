/*
 * Orders strings with a Chinese collation rule set, either as a Comparator for sorting or as a
 * Comparable bound to one fixed string.
 */
package com.belnovio.android.util;

import java.text.RuleBasedCollator;
import java.util.Comparator;

public class ChineseGB2312Comparator implements Comparator<String> ,Comparable<String>{
	private String str1="";
	
	private RuleBasedCollator GB2312Collator = ChineseGB2312Collator.getFixedGB2312Collator(); //建立中文规则校对
	
	public ChineseGB2312Comparator() {
		super();
	}
	public ChineseGB2312Comparator(String str1) {
		super();
		this.str1 = str1;
	}
	@Override
	public int compare(String str1, String str2) {
		return GB2312Collator.compare(str1, str2);//正向顺序排列
	}
	
	/**
	 * Compares the string given at construction against the argument; that string is empty when
	 * the no-argument constructor was used.
	 */
	@Override
	public int compareTo(String str2) {
		return GB2312Collator.compare(str1, str2);
	}
}
