package com.belnovio.android.common;

import com.belnovio.android.util.Utility;

public enum BuildType {
	None,
	Official,
	Beta,
	Dev,
	WorldCup;
	/**
	 * Empty or unknown text gives None; valueOf matches names case-sensitively.
	 */
	public static BuildType parse(String value){
		if(Utility.stringIsEmpty(value))
			return None;
		try{
			return BuildType.valueOf(value);
		}catch(Exception ex){
			return None;
		}
	}
}
