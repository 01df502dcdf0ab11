package com.belnovio.android.net.share;

import android.content.Context;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SambaManager implements NetShareDeviceProxy.NetShareDeviceOperator {
	public static final int SAMBA_ERRORCODE_EACCESS = 13;
	public static final int SAMBA_ERRORCODE_ETIMEDOUT = 60;
	public static final int SAMBA_ERRORCODE_ECONNREFUSED = 61;
	private static final String TAG_LOG = "Samba";
	
	private static SambaManager sInstance = null;
	private static Object _lockSmbObject = new Object();
	
	/**
	 * Negative means not initialized; isRunning tests for >= 0.
	 */
	private int _initRet = -1;
	private DeviceList mSambaDevice = new DeviceList();
	/**
	 * IP captured by start; checkNetwork restarts the client when the current IP differs from it.
	 */
	private String _currentIP = null;
	/**
	 * Static and shared by every caller, so it only reflects the most recent isAuthValid call.
	 */
	public static int ErrorCode = 0;
	
	/**
	 * Created lazily under the class lock. The constructor creates SambaAuthorizeManager first.
	 */
	public static SambaManager getInstance() {
		if(sInstance == null) {
			synchronized (SambaManager.class) {
				if(sInstance == null) {
					sInstance = new SambaManager();
				}
			}
		}
		return sInstance;
	}
	
	private SambaManager() {
		SambaAuthorizeManager.getInstance();
	}
	
	public void start() {
		synchronized (_lockSmbObject) {
			// When already initialized, this returns from start entirely and also skips
			// refreshShareDevice.
			if(_initRet >= 0) return;
			InetAddress netAddress = Utility.getCurrentIp();
			_currentIP = netAddress == null ? null : netAddress.getHostAddress();
			// Without an IP nothing is initialized or refreshed, and _currentIP stays null, so the
			// next checkNetwork triggers a restart.
			if(Utility.stringIsEmpty(_currentIP)) return;
			copySmbConfig();
			try {
				_initRet = SambaNativeHelper.sambaInit(this, BaseSetting.getAppFilePath());
			} catch (Throwable e) {
				// If the native library is not loaded, it is loaded through the provider and init
				// is retried once; an error from the retry propagates out of start.
				if (e instanceof UnsatisfiedLinkError && BaseContentProvider.Default != null) {
					BaseContentProvider.Default.loadPlayerLibrary();
					_initRet = SambaNativeHelper.sambaInit(this, BaseSetting.getAppFilePath());
				}
			}
			if(_initRet < 0) {
				Utility.LogD(TAG_LOG, "failed to call sambaInit: " + String.valueOf(_initRet));
			}
		}
		// Runs outside the lock even when init failed. In that case fetchChildren returns null, so
		// only devices stored in the database are added.
		refreshShareDevice();
	}
	
	public void stop() {
		synchronized (_lockSmbObject) {
			// Devices are cleared before native teardown.
			clearSambaDevice();
			if(_initRet >= 0) {
				SambaNativeHelper.sambaDestroy();
				_initRet = -1;
			}
		}
	}
	
	public boolean isRunning() {
		return _initRet >= 0;
	}
	
	public void checkNetwork() {
		// Runs in the background. It restarts when there is no IP or the IP has changed; with no
		// IP, start returns early after stop, so the client stays stopped.
		Utility.runInBackground(new Runnable() {
			@Override
			public void run() {
				InetAddress netAdd = Utility.getCurrentIp();
				String ip = netAdd == null ? null : netAdd.getHostAddress();
				if(ip == null) {
					reStart();
				}else {
					if(_currentIP == null || !ip.equals(_currentIP)) {
						reStart();
					}
				}
			}
		});
	}
	
	public void reStart() {
		stop();
		start();
	}
	
	private void copySmbConfig() {
		if(BaseContentProvider.Default == null) return;
		// Config lives at <app files>/.smb/smb.conf.
		String confDir = Utility.combinePath(BaseSetting.getAppFilePath(), ".smb");
		String target = Utility.combinePath(confDir, "smb.conf");
		// Debug builds delete the config first so that a fresh copy is made on each start.
		if(Utility.DEBUG) {
			Utility.deleteFile(new File(target));
		}
		// An existing copy is kept as is.
		if(Utility.isFileExists(target)) return;
			
		Context context = Utility.getContext();
		if(context == null) return;
			
		File dir = new File(confDir);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		File targetFile = new File(target);
		try {
			// The empty file is created first; if that fails, nothing is copied.
			targetFile.createNewFile();
		}catch(Exception ex) {
			return;
		}
		InputStream is = null;
		FileOutputStream fos = null;
		boolean success = false;
		
		try
		{
			is = BaseContentProvider.Default.getSmbConf();
			if(is != null) {
				fos = new FileOutputStream(target);
				byte[] buf = new byte[1024];
				int len = 0;
				// Copies in 1024-byte chunks until read returns zero or less.
				while(true) {
					len = is.read(buf);
					if(len <= 0) break;
					fos.write(buf, 0, len);
				}
				success = true;
				Utility.LogD(TAG_LOG, "copy smb.conf successfully :" + target);
			} else {
				success = false;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try {
				if (fos != null) {
					fos.close();
				}
				if(is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// On any failure, or when the provider has no config stream, the possibly partial file is
		// deleted so that the next start tries again.
		if(!success) {
			try {
				targetFile.delete();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public SambaDevice addNewDevice(String basePath) {
		// Deduplicates by path without regard to case; an existing device is returned without a
		// database write.
		SambaDevice sd = findDevice(basePath);
		if(sd == null) {
			sd = SambaDevice.addDeviceToDB(basePath);
			if(sd != null) {
				mSambaDevice.addDevice(sd);
				NetShareDeviceProxy.getInstance().addDevice(sd);
			}
		}
		return sd;
	}
	
	public void removeSambaDeviceFromDB(SambaDevice sd) {
		if(sd != null) {
			SambaDevice.removeDeviceFromDB(sd);
			if(sd != null) {
				mSambaDevice.removeDevice(sd);
				NetShareDeviceProxy.getInstance().removeDevice(sd);
			}
		}
	}
	
	public SambaDevice findDevice(String smbPath) {
		// Iterates over a snapshot array instead of the live collection.
		Device[] devices = mSambaDevice.values().toArray(new Device[0]);
		SambaDevice sd = null;
		for(Device dev : devices) {
			if(!(dev instanceof SambaDevice)) continue;
			sd = (SambaDevice) dev;
			if(sd.getSambaPath().equalsIgnoreCase(smbPath)) {
				return sd;
			}
		}
		return null;
	}
	
	public boolean existServer(String serverName) {
		Device[] devices = mSambaDevice.values().toArray(new Device[0]);
		SambaDevice sd = null;
		for(Device dev : devices) {
			if(!(dev instanceof SambaDevice)) continue;
			sd = (SambaDevice) dev;
			if(sd.getServerName().equalsIgnoreCase(serverName)) {
				return true;
			}else if(sd.getContent(null).hasChild()){
				for(DeviceContent dc : sd.getContent(null).clone().children) {
					if(((SambaDeviceContent)dc).getServerName().equalsIgnoreCase(serverName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public void fetchDevices() {
		List<SambaDevice> sds = SambaDevice.getDeviceFromDB();
		if(sds != null) {
			for(SambaDevice sd : sds) {
				mSambaDevice.addDevice(sd);
				NetShareDeviceProxy.getInstance().addDevice(sd);
				// Starts a background listing of each root that has no children yet.
				if(!sd.getContent(null).hasChild()) {
					sd.getContent(null).fetchChild();
				}
			}
		}
		
		String res = fetchChildren("smb://", null);
		Object o = Utility.parseJSONObject(res);
		if(o != null && o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			for(int i=0;i<ja.length();i++) {
				try{
					Object obj = ja.get(i);
					if(obj instanceof JSONObject) {
						JSONObject jo = (JSONObject) obj;
						int v_type = Utility.parseInt(jo.getString("type"));
						String v_name = jo.getString("name");
						SambaDevice sd = new SambaDevice(v_name, v_type);
						mSambaDevice.addDevice(sd);
						NetShareDeviceProxy.getInstance().addDevice(sd);
						if(!sd.getContent(null).hasChild()) {
							sd.getContent(null).fetchChild();
						}
					}
				}catch(Exception ex) {}
			}
		}
	}
	
	public static String fetchChildren(String basePath, SambaAuthorize authorize) {
		String result = null;
		synchronized (_lockSmbObject) {
			// Returns null when not running, which callers treat as having no children.
			if(!SambaManager.getInstance().isRunning()) return result;
			int dirId = 0;
			try {
				dirId = SambaNativeHelper.sambaOpendir(basePath, Utility.checkNullString(authorize == null?null:authorize.UserName), Utility.checkNullString(authorize == null ? null : authorize.Password));
			} catch (Throwable e) {
				if (e instanceof UnsatisfiedLinkError && BaseContentProvider.Default != null) {
					BaseContentProvider.Default.loadPlayerLibrary();
					dirId = SambaNativeHelper.sambaOpendir(basePath, Utility.checkNullString(authorize == null?null:authorize.UserName), Utility.checkNullString(authorize == null ? null : authorize.Password));
				}
			}
			// A positive directory id means the open succeeded. An empty listing becomes "[]" so
			// callers parse an empty array; closedir runs whatever the id is.
			if(dirId > 0) {
				result = SambaNativeHelper.sambaGetdents(dirId);
				if(Utility.stringIsEmpty(result)) {
					result = "[]";
				}
			}
			SambaNativeHelper.sambaClosedir(dirId);
		}
		Utility.LogD(TAG_LOG, "fetchChildren: " + result);
		return result;
	}
	
	public static boolean isAuthValid(String basePath, SambaAuthorize authorize) {
		int dirID = 0;
		// Reset so that a code from an earlier probe does not survive this one.
		ErrorCode = 0;
		synchronized (_lockSmbObject) {
			if(!SambaManager.getInstance().isRunning()) {
				ErrorCode = SAMBA_ERRORCODE_ECONNREFUSED;
				return false;
			}
			try {
				dirID = SambaNativeHelper.sambaOpendir(basePath, Utility.checkNullString(authorize == null ? null : authorize.UserName), Utility.checkNullString(authorize == null ? null : authorize.Password));
			} catch (Throwable e) {
				if (e instanceof UnsatisfiedLinkError && BaseContentProvider.Default != null) {
					BaseContentProvider.Default.loadPlayerLibrary();
					dirID = SambaNativeHelper.sambaOpendir(basePath, Utility.checkNullString(authorize == null ? null : authorize.UserName), Utility.checkNullString(authorize == null ? null : authorize.Password));
				}
			}
			// The error is read right after the open, before the close.
			ErrorCode = SambaNativeHelper.sambaGetLastError();
			SambaNativeHelper.sambaClosedir(dirID);
		}
		// Valid only when the open returned a positive directory id.
		return dirID > 0;
	}
	
	public static boolean isFileConnected(String resource) {
		synchronized(_lockSmbObject) {
			return HttpRequest.checkHttpConnected(resource);
		}
	}
	
	public static boolean isAuthValid(String smbPath) {
		boolean result = false;
		if(!Utility.stringIsEmpty(smbPath) && smbPath.length() > 6 && smbPath.startsWith("smb://")) {			
			SambaAuthorize authorize = SambaAuthorizeManager.getInstance().findSambaAuthorize(smbPath, false);
			result = SambaManager.isAuthValid(smbPath, authorize);
		} else {
			ErrorCode = SAMBA_ERRORCODE_ECONNREFUSED; 
		}
		return result;
	}
	
	@Override
	public int getManagerType() {
		// Type value this operator reports to the proxy.
		return 1;
	}
	
	@Override
	public void refreshShareDevice() {
		// Full rebuild: every device is dropped, then reloaded from the database and the network.
		clearSambaDevice();
		fetchDevices();
	}
	
	@Override
	public List<NetShareDevice> getShareDevice() {
		Device[] values = mSambaDevice.values().toArray(new Device[0]);
		List<NetShareDevice> result = new ArrayList<NetShareDevice>();
		for(Device device : values) {
			if(device instanceof NetShareDevice) {
				result.add((NetShareDevice)device);
			}
		}
		return result;
	}
	
	private void clearSambaDevice() {
		Device[] values = mSambaDevice.values().toArray(new Device[0]);
		for(Device device : values) {
			// Each device is removed from the proxy before the local list is cleared; the cast
			// expects every stored device to be a NetShareDevice.
			NetShareDeviceProxy.getInstance().removeDevice((NetShareDevice) device);
		}
		mSambaDevice.clear();
	}
}
