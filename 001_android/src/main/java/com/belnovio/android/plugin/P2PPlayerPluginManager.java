/*
 * Runs a P2P player whose code lives in a separately loaded jar. The constructor copies the
 * bundled jar from assets to private storage, and getP2PPlayer builds a class loader, loads the
 * delegate class by name and caches one IP2PPlayer instance. isP2P remembers a url the player
 * accepts, and prepareP2PPlayer starts that channel. A 500 ms timer then waits for the player to
 * report it ready and hands the resolved url to the callback. sync downloads a newer jar when the
 * requested version is higher and rebuilds the player. The cached loader, class, version and
 * player are shared by all these calls, and clearing them makes the next getP2PPlayer load again.
 */
package com.belnovio.android.plugin;

import android.content.Context;
import android.content.res.AssetManager;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class P2PPlayerPluginManager implements IPlugin
{
    public static final String kLogTag = P2PPlayerPluginManager.class.getSimpleName();
    public static final String kDefaultPluginName = "MoliTVP2PPlayer";

    /**
     * Copy of the asset jar under the app's files dir; the class loader falls back to it when the
     * downloaded jar is absent or fails validation.
     */
    private File _defaultPlugin;
    /**
     * Jar written by sync under the app data path; the class loader tries it first.
     */
    private File _downloadPlugin;
    private ClassLoader _classLoader;
    /**
     * Url last accepted by isP2P; once the timer sees it ready it is replaced with the url the
     * player resolves it to.
     */
    private String _p2pUrl;

    private Class<IP2PPlayer> _p2pPlayerClass;
    private IP2PPlayerReadyCallback _callback;
    private IP2PPlayer _mPlayer;
    private final Context _context;
    /**
     * 0 means unknown; getCurrentVersion fills it from the player on demand.
     */
    private int _currentVersion = 0;

    /**
     * Guards the timer/task pair, which is touched both by callers and by the task itself on the
     * Timer thread.
     */
    private Object _startTimerLock = new Object();

    private Timer _mLoadTimer = null;
    private TimerTask _mLoadTask = null;

    public P2PPlayerPluginManager(Context context)
    {
        _downloadPlugin = null;
        _defaultPlugin = null;
        _classLoader = null;
        _p2pUrl = null;
        _p2pPlayerClass = null;
        _callback = null;
        _mPlayer = null;
        _context = context;

        String downloadFolder = BaseSetting.getAppDataPath();
        String downloadPath = downloadFolder + "/" + kDefaultPluginName + ".jar";
        _downloadPlugin = new File(downloadPath);

        String pluginFolder = context.getFilesDir().getPath() + "/plugin";
        String pluginPath = pluginFolder + "/" + kDefaultPluginName + ".jar";
        _defaultPlugin = new File(pluginPath);
        // Must run before any class loader is built, since getClassLoader falls back to this file.
        loadDefaultPlugin();

        // Only clears cached state; no player exists until init, isP2P or getP2PPlayer creates
        // one.
        load();
    }

    @Override
    public void setLoger(IPluginLoger loger)
    {
    }

    @Override
    public synchronized boolean load()
    {
        clearCachedClass();
        return  true;
    }

    @Override
    public synchronized void unLoad()
    {
        clearCachedClass();
    }

    /**
     * Zeroing the version makes getCurrentVersion query the player again.
     */
    private void clearCachedClass()
    {
        _p2pPlayerClass = null;
        _classLoader = null;
        _currentVersion = 0;
    }

    @Override
    public boolean sync(long version, String pluginUrl)
    {
        boolean optSuccess = true;
        if(null == _mPlayer)
        {
            optSuccess = false;
        }
        else
        {
            int currentVersion = getCurrentVersion();
            boolean needUpdate = currentVersion < version;
            if(needUpdate)
            {
                if(_downloadPlugin.exists())
                {
                    // If the old jar cannot be deleted the result is false, but the download below
                    // is still attempted.
                    boolean success = _downloadPlugin.delete();
                    if(!success)
                    {
                        Utility.LogE(kLogTag, "can not delete download plugin file for downloading new one.");
                        optSuccess = false;
                    }
                }

                if(null != pluginUrl && pluginUrl.length() > 0)
                {
                    boolean downloadSuccess = HttpRequest.downloadFile(pluginUrl, _downloadPlugin.getAbsolutePath());
                    if (downloadSuccess)
                    {
                        Utility.LogD(kLogTag, "download plugin file " + pluginUrl + " success!");
                        // A file that does not open as a dex is marked for deletion at process
                        // exit and the sync reports failure, so no reload happens.
                        if (!PluginHelper.validDownloadedPlugin(_downloadPlugin.getAbsolutePath()))
                        {
                            Utility.LogD(kLogTag, "vaild download plugin failed, try to delete file");
                            _downloadPlugin.deleteOnExit();
                            optSuccess = false;
                        }
                    }
                    else
                    {
                        Utility.LogD(kLogTag, "download plugin file " + pluginUrl + " error!");
                        optSuccess = false;
                    }
                }

                if(optSuccess)
                {
                    // Reload comes first because it zeroes _currentVersion; assigning afterwards
                    // keeps the requested version. The long is truncated to int.
                    reloadP2PPlayer();
                    _currentVersion = (int) version;
                }
            }
            else
            {
                optSuccess = false;
            }
        }
        return optSuccess;
    }
    private void reloadP2PPlayer()
    {
        // Cached loader and class are cleared before init so getP2PPlayer builds them from the
        // current jars; destroy nulls _mPlayer so a new instance is created.
        clearCachedClass();
        destroy();
        init();
    }

    public int getCurrentVersion()
    {
        // Stays 0 while no player exists.
        if(_currentVersion == 0 && null != _mPlayer)
        {
            _currentVersion = _mPlayer.getVersion();
        }
        return _currentVersion;
    }

    public void init()
    {
        // Creates the player lazily; does nothing if the plugin could not be loaded.
        IP2PPlayer player = getP2PPlayer();
        if (null != player)
        {
            player.init();
        }
    }

    public void destroy()
    {
        // The polling task is stopped first so it no longer calls the player being destroyed.
        stopLoadTimer();
        if (null != _mPlayer)
        {
            _mPlayer.destroy();
        }
        _mPlayer = null;
    }

    public void stopP2PPlayer()
    {
        stopLoadTimer();
        // Stops only the remembered channel, and only if the player still claims that url.
        if (null != _mPlayer && _mPlayer.isP2PUrl(_p2pUrl))
        {
            _mPlayer.stopChannel(_p2pUrl);
        }
    }

    public boolean isP2P(String url)
    {
        // Rebuilds the player when none exists, then cancels any pending poll; a false result
        // leaves _p2pUrl unchanged.
        if(_mPlayer == null)
            reloadP2PPlayer();
        stopLoadTimer();
        if (null != _mPlayer && _mPlayer.isP2PUrl(url))
        {
            _p2pUrl = url;
            return true;
        }
        return false;
    }

    public void setPreparedCallback(IP2PPlayerReadyCallback callback)
    {
        _callback = callback;
    }

    public void prepareP2PPlayer()
    {
        // Requires a url stored by a successful isP2P.
        if (null != _p2pUrl && _p2pUrl.length() > 0 && null != _mPlayer)
        {
            stopLoadTimer();
            // The task polls this captured instance even if _mPlayer is later replaced.
            final IP2PPlayer p2p = _mPlayer;
            _mPlayer.startChannel(_p2pUrl);
            starLoadTimer(p2p);
        }
    }

    // Polls the player every 500 ms until the P2P url is ready, then notifies the callback.
    private void starLoadTimer(final IP2PPlayer p2p)
    {
        // Cancels any previous pair so new ones are created; a cancelled TimerTask cannot be
        // scheduled again.
        stopLoadTimer();
        synchronized(_startTimerLock)
        {
            if(null == _mLoadTimer)
            {
                _mLoadTimer = new Timer();
            }

            if(_mLoadTask == null)
            {
                _mLoadTask = new TimerTask()
                {
                    public void run()
                    {
                        // Runs on the Timer thread.
                        if (p2p.isP2PUrlReady(_p2pUrl))
                        {
                            // Stopped first so the callback fires once.
                            stopLoadTimer();
                            // Headers are read with the original url before _p2pUrl is overwritten
                            // with the resolved one.
                            Map<String, String> header = p2p.getHttpHeader(_p2pUrl);
                            _p2pUrl = p2p.getP2PUrl(_p2pUrl);
                            if(_callback != null)
                            {
                                // Players above this version get the header-aware callback, with
                                // an empty header map passed as null; older players get the
                                // url-only callback.
                                if(getCurrentVersion() > 201409210)
                                {
                                    if(header != null && header.size() > 0)
                                        _callback.P2PPlayerReadyCallbackWithHttpHeader(_p2pUrl, header);
                                    else
                                        _callback.P2PPlayerReadyCallbackWithHttpHeader(_p2pUrl, null);
                                }
                                else
                                    _callback.P2PPlayerReadyCallback(_p2pUrl);
                            }
                        }
                    }
                };
            }
            if (null != _mLoadTimer && null != _mLoadTimer)
            {
                // First check after 500 ms, then every 500 ms.
                _mLoadTimer.schedule(_mLoadTask, 500, 500);
            }
        }
    }

    private void stopLoadTimer()
    {
        synchronized(_startTimerLock)
        {
            if (null != _mLoadTimer)
            {
                _mLoadTimer.purge();
                _mLoadTimer.cancel();
            }
            _mLoadTimer = null;
            if(_mLoadTask != null)
                _mLoadTask.cancel();
            _mLoadTask = null;
        }
    }

    private String getPluginClassName()
    {
        // Fixed class name the plugin jar must contain.
        return "com.belnovio.p2pplayer.P2PPlayerDelegate";
    }

    public ClassLoader getClassLoader()
    {
        // Stays null when neither jar exists or creation throws, and a later call tries again.
        if(_classLoader == null)
            _classLoader = PluginHelper.getClassLoader(_context, _defaultPlugin, _downloadPlugin);
        return _classLoader;
    }

    public synchronized IP2PPlayer getP2PPlayer()
    {
        IP2PPlayer player = null;
        ClassLoader loader = getClassLoader();
        if (loader != null)
        {
            if (null == _p2pPlayerClass)
            {
                _p2pPlayerClass = PluginHelper.loadClass(loader, getPluginClassName());
                if(_p2pPlayerClass == null || !IP2PPlayer.class.isAssignableFrom(_p2pPlayerClass))
                {
                    Utility.LogD(kDefaultPluginName, "can't load " + getPluginClassName());
                    return player;
                }
            }

            if (null == _mPlayer)
            {
                // Uses the class's public no-argument constructor.
                _mPlayer = PluginHelper.getInstance(_p2pPlayerClass, new Object[]{});
            }
            player = _mPlayer;
        }
        return player;
    }

    // Copies the bundled plugin from assets unless an identical copy already exists.
    private synchronized void loadDefaultPlugin()
    {
        if (null == _context)
        {
            return;
        }

        String defName = kDefaultPluginName + ".jar";
        AssetManager assetManager = _context.getAssets();
        int pluginSize = 0;
        InputStream pluginReader = null;
        try
        {
            pluginReader = assetManager.open(defName);
            // available() is used only as a buffer size.
            pluginSize = pluginReader.available();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        boolean md5Success = false;
        if (pluginReader != null && _defaultPlugin != null)
        {
            if (_defaultPlugin.exists())
            {
                // Checksums are compared only when a copy already exists; otherwise md5Success
                // stays false.
                String left = MD5Util.getFileMD5Checksum(_defaultPlugin);
                String right = MD5Util.getAssetsMD5Checksum(defName, _context);
                md5Success = left.equals(right);
            }
            FileOutputStream writer = null;
            try
            {
                // In effect the copy is rewritten when it is absent or its checksum differs from
                // the asset.
                if (pluginReader != null && !_defaultPlugin.exists() || !md5Success)
                {
                    String folder = _defaultPlugin.getParent();
                    File folderFile = new File(folder);
                    if (!folderFile.exists())
                    {
                        // mkdir creates only the last folder level.
                        folderFile.mkdir();
                    }
                    writer = new FileOutputStream(_defaultPlugin, false);
                    // At least one byte, because reading into an empty buffer returns 0 and the
                    // loop would never reach -1.
                    byte[] buffer = new byte[Math.max(pluginSize, 1)];
                    int len;
                    while ((len = pluginReader.read(buffer)) != -1)
                    {
                        writer.write(buffer, 0, len);
                    }
                    pluginReader.close();
                    pluginReader = null;
                    writer.close();
                    writer = null;

                }
            } catch (IOException e)
            {
                e.printStackTrace();
                // A partial copy is removed so getClassLoader cannot load a truncated jar.
                _defaultPlugin.delete();
            } finally
            {
                // Closes whichever streams were not closed and nulled on the success path.
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                if (pluginReader != null)
                {
                    try
                    {
                        pluginReader.close();
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    public JSONObject getP2PLog()
    {
        // Returns the player's log only when its version is at least this value and both a url and
        // a player exist; otherwise null.
        return (getCurrentVersion() >= 201410150 && _p2pUrl != null && _p2pUrl.length() > 0 && _mPlayer != null) ? _mPlayer.getLog(_p2pUrl) : null;
    }
}
