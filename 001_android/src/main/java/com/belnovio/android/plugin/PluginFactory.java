/*
 * Creates and caches one plugin manager per id, mapping each of the three id constants to its
 * manager class. single() lazily builds a shared factory bound to Utility's context, and unloadAll
 * unloads and forgets every cached manager.
 */
package com.belnovio.android.plugin;

import android.content.Context;

import com.belnovio.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

public final class PluginFactory
{
    public  static final String kVideoParserId     = "video_parser";
    public  static final String kP2PPlayerId       = "P2P_Player";
    public  static final String kLuaParserId       = "lua_parser";

    private static PluginFactory _instance;

    private HashMap<String, IPlugin> _pluginList;
    private Context _context;

    /**
     * Each factory built directly keeps its own cache, separate from the one behind single().
     */
    public PluginFactory(Context context)
    {
        _pluginList = new HashMap<String, IPlugin>();
        _context = context;
    }

    public static final synchronized PluginFactory single()
    {
        if(null == _instance)
        {
            _instance = new PluginFactory(Utility.getContext());
        }
        return  _instance;
    }

    public VideoParserPluginManager getParserPlugin()
    {
    	return (VideoParserPluginManager)create(kVideoParserId);
    }

    public P2PPlayerPluginManager getP2PPlugin()
    {
    	return (P2PPlayerPluginManager)create(kP2PPlayerId);
    }

    public LuaPackageManager getLuaPkgManager()
    {
        return (LuaPackageManager) create(kLuaParserId);
    }

    public synchronized IPlugin create(String pluginName)
    {
        IPlugin plugin = null;
        if(_pluginList.containsKey(pluginName))
        {
            plugin = _pluginList.get(pluginName);
        }
        else if(pluginName.equals(kVideoParserId))
        {
            plugin = new VideoParserPluginManager(_context);
            _pluginList.put(pluginName, plugin);
        }
        else if(pluginName.equals(kP2PPlayerId))
        {
            plugin = new P2PPlayerPluginManager(_context);
            _pluginList.put(pluginName, plugin);
        }
        else if (pluginName.equals(kLuaParserId)) {
            plugin = new LuaPackageManager(_context);
            _pluginList.put(pluginName, plugin);
        }
        return plugin;
    }

    public void unloadAll()
    {
        // Each cached manager is unloaded before the map is cleared; the next create builds new
        // managers.
        for(Map.Entry<String, IPlugin> item : _pluginList.entrySet())
        {
            item.getValue().unLoad();
        }
        _pluginList.clear();
    }
}
