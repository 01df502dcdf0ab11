package com.belnovio.android.plugin;

public interface IPlugin {
	
	boolean load();
	
	void unLoad();
	
	//sync from server to local meta data
	boolean sync(long version, String downloadUrl);
	
	void setLoger(IPluginLoger _loger);	
}
