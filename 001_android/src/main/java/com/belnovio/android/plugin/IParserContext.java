package com.belnovio.android.plugin;

import android.content.Context;

import java.util.Map;

public interface IParserContext {
	
	IPluginLoger getLoger();

	Context getContext();
	
	ClassLoader getClassLoader();

	/** Extra values the app hands to the parser; none by default. */
	default Map getExtraInfo() {
		return null;
	}

	/** Whether the parser runs for a server rather than a player; not by default. */
	default boolean isServerMod() {
		return false;
	}
}
