package com.belnovio.android.plugin;

import android.content.Context;

public interface IParserContext {
	
	IPluginLoger getLoger();

	Context getContext();
	
	ClassLoader getClassLoader();
}
