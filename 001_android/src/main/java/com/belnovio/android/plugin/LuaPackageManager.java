/*
 * Chooses which Lua parser package is active. A package downloaded into the app data path is
 * preferred, and a default copied from the APK assets into the files directory is the fallback.
 * The constructor refreshes that default copy and selects a package at once. sync downloads a
 * newer package synchronously, validates it by opening it, and then selects again. The selected
 * package is read and used under the instance lock through getCurrentPkg, getCurrentVersion and
 * doMain.
 */
package com.belnovio.android.plugin;

import android.content.Context;
import android.content.res.AssetManager;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.LuaEngine;
import com.belnovio.android.util.LuaPackage;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

public class LuaPackageManager implements IPlugin {	
	public static final String kLogTag = LuaPackageManager.class.getSimpleName();
	//internal default plugin name
	public static final String kDefaultPkgName = "LuaVideoParser";
	public static final String kZipSuffix = ".pkg";
	
	private final Context _context;
	//plugin runable file(zip file) download from server using when download complete.
	private File _downloadPkgFile = null;
	//internal default plugin file (copied from the apk assets)
	private File _defaultPkgFile = null;

	//current use plugin in manager, when it is load success
	private LuaPackage mCurPkg = null;

	public LuaPackageManager(Context context) {
		this._context = context;
		String path = null;
		
		path = BaseSetting.getAppDataPath();
		String fileName = kDefaultPkgName + kZipSuffix;
		path += "/" + fileName;
		_downloadPkgFile = new File(path);

		
	    // The default copy lives at the files directory under plugin, named like the asset that
	    // loadDefaultPkg copies from.
	    path = this._context.getFilesDir().getPath() + "/plugin";
	    fileName = kDefaultPkgName + kZipSuffix;
	    path += "/" + fileName;
		_defaultPkgFile = new File(path);
		
		// The asset copy must happen before load so that the fallback file exists on first run.
		loadDefaultPkg();
		
	    if(!load()) {
	    	Utility.LogE(kLogTag, "can not load lua parser plugin");
	    }
	}
	
	public synchronized LuaPackage getCurrentPkg() {
		return mCurPkg;
	}	
	
	private void loadDefaultPkg() {
	    //copy lua plugin from assets to the app's plugin folder
	    AssetManager am = this._context.getAssets();
	    InputStream is = null;
	    String fn = kDefaultPkgName + kZipSuffix;;
		try {
			is = am.open(fn);	
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(is != null) {
			boolean replace = false;
			// replace becomes true only when the existing copy's MD5 equals the asset's, so the
			// copy below runs only when the file is missing or differs.
			if (is != null && _defaultPkgFile.exists()) {  
				String a = MD5Util.getFileMD5Checksum(_defaultPkgFile);  
				String b = MD5Util.getAssetsMD5Checksum(fn, this._context);  
				replace = a.equals(b);
			}  
			
			boolean failOneHappen = false;
			FileOutputStream fos = null;
		    try {
		    	
				if (is != null && !_defaultPkgFile.exists() || !replace) {
		    		String dir = _defaultPkgFile.getParent();
		    		File fd = new File(dir);
		    		if (!fd.exists())
		    			fd.mkdir();
		    		fos = new FileOutputStream(_defaultPkgFile, false);
					byte[] buffer = new byte[4096];
					int count;
					while ((count = is.read(buffer)) != -1)
						fos.write(buffer, 0, count);
					is.close();
					fos.close();
					is = null;
				}
		    } catch(IOException e) {
		    	Utility.LogE(kLogTag, e.getMessage());
		    	failOneHappen = true;
		    } finally {
		   		try {
		   			if(is != null)
		   				is.close();
					is = null;
					if(fos != null)
						fos.close();
					fos = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		    
		    // A copy that failed partway may leave a partial file, so it is deleted rather than
		    // offered to setCurrentPackage.
		    if(failOneHappen && _defaultPkgFile.exists()) {
		    	_defaultPkgFile.delete();
		    }
		}
	}
	
	private synchronized boolean setCurrentPackage() {
		// The downloaded package wins; the default is tried only if the download is absent or
		// cannot be opened.
		mCurPkg = tryGetPkgFile(_downloadPkgFile);
		if(mCurPkg == null)
			mCurPkg = tryGetPkgFile(_defaultPkgFile);
		return mCurPkg != null;
	}
	
	public synchronized int getCurrentVersion() {
		// This is 0 when no package is selected, so any positive server version triggers an update
		// in sync.
		int version = 0;
		if(mCurPkg != null) {
			version = mCurPkg.getInfo().getVersion();
		}
		return version;
	}
	
	public synchronized boolean doMain(LuaEngine engine) {
		if(mCurPkg == null) {
			return false;
		} else {
			return mCurPkg.doMain(engine);
		}
	}

	@Override
	public void setLoger(IPluginLoger _loger) {
	}

	@Override
	public boolean load() {
		return setCurrentPackage();
	}

	@Override
	public void unLoad() {
		mCurPkg = null;
	}

	@Override
	public boolean sync(long version, String downloadUrl) {
		boolean result = true;
		int curVer = getCurrentVersion();
		// When the offered version is not newer, sync returns false without touching any file.
		boolean needUpdate = curVer < version;
		if(needUpdate) {
			if(_downloadPkgFile.exists()) {
				 boolean deleteSuccess = _downloadPkgFile.delete();
				 if(!deleteSuccess) {
					 Utility.LogE(kLogTag, "can not delete download plugin file for downloading new one.");
					 result = false;
				 }
			}

			// With an empty URL nothing is downloaded, and once the old download has been deleted,
			// the selection below falls back to the default package.
			if (downloadUrl != null && downloadUrl.length() > 0) {
				boolean downLoadSuccess = HttpRequest.downloadFile(downloadUrl, _downloadPkgFile.getAbsolutePath());
				if(downLoadSuccess) {
					Utility.LogD(kLogTag,"download plugin file " + downloadUrl + " success!");
					
					//vaild the plugin
					LuaPackage pkg = tryGetPkgFile(_downloadPkgFile);
					if(pkg == null) {
						Utility.LogD(kLogTag, "vaild download plugin failed, try to delete file");
						// An unreadable download is left for deletion at exit, and the current
						// package stays selected.
						_downloadPkgFile.deleteOnExit();
						result = false;
					}
					
				} else {
					Utility.LogD(kLogTag, "download plugin file " + downloadUrl + " error!");
					result = false;
				}
			}
			
			if(result) {
				setCurrentPackage();
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	private static final LuaPackage tryGetPkgFile(File dFile) {
		LuaPackage result = null;
		if(dFile == null) {
			result = null;
		} else {
			// A missing file or a directory yields null, as does any zip, I/O or argument error
			// while opening, so callers see only null for unusable packages.
			if (dFile.exists() && !dFile.isDirectory()) {
				try {
					result = new LuaPackage(dFile);
				} catch (ZipException e) {
					result = null;
					e.printStackTrace();
				} catch (IOException e) {
					result = null;
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					result = null;
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
