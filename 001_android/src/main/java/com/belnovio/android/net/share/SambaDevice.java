package com.belnovio.android.net.share;

import com.belnovio.android.common.BaseContentProvider;
import com.belnovio.android.util.DBApi;
import com.belnovio.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class SambaDevice extends Device implements NetShareDevice {

	private String mTitle;
	private String mBasePath;
	private SambaDeviceContent mRootContent;
	private boolean mUserAddDevice = false;
	public SambaDevice ( String path ) {
		mBasePath = path;
		mTitle = path.substring(6);
		mRootContent = new SambaDeviceContent("smb://", mTitle, 2);
	}
	
	public SambaDevice(String title, int upnpType) {
		mTitle = title;
		mBasePath = "smb://"+mTitle;
		mRootContent = new SambaDeviceContent("smb://", mTitle, upnpType);
	}
	
	public SambaDevice ( String path, boolean userAddDevice) {
		mUserAddDevice = userAddDevice;
		mBasePath = path;
		mTitle = path.substring(6);
		mRootContent = new SambaDeviceContent("smb://", mTitle, 2);
	}
	
	@Override
	public boolean isUserAddDevice() {
		return mUserAddDevice;
	}
	
	@Override
	public String getTitle() {
		return Utility.decode(mTitle);
	}

	@Override
	public String getDescription() {
		return getTitle();
	}
	
	@Override
	public boolean hasContent() {
		return true;
	}

	@Override
	public int getDeviceType() {
		return 1;
	}

	@Override
	public DeviceContent getContent(DeviceContent parent){
		// The parent is ignored; every request gets the same root object.
		return mRootContent;
	}
	
	@Override
	public NetShareShotcut createShortcut() {
		NetShareShotcut shortcut = new NetShareShotcut();
		shortcut.setResource(mBasePath);
		shortcut.setTitle(getTitle());
		shortcut.setShortCutType(3);
		try {
			shortcut.getExtraInfo().put("smb", mBasePath);
			shortcut.getExtraInfo().put("des", getDescription());
			shortcut.getExtraInfo().put("class", getClass().getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shortcut;
	}

	@Override
	public boolean hasShotcut() {
		List<NetShareShotcut> scs = NetShareShotcutManager.getSingleton().getAllShotcut();
		for (NetShareShotcut sc : scs) {
			if(sc.getShortCutType() != 3) {
				continue;
			}
			String title = sc.getTitle();
			String udn = "";
			try {
				// A shortcut without an "smb" entry keeps the empty string and so fails the path
				// match below.
				udn = sc.getExtraInfo().getString("smb");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both the decoded title and the base path must match for the shortcut to belong to
			// this device.
			if(title.equals(getTitle()) && udn.equals(mBasePath)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean equalTo(Object object) {
		boolean result = false;
		if(object != null && object instanceof SambaDevice) {
			String thisTitle = getDeviceTitle();
			String oTitle = ((SambaDevice) object).getDeviceTitle();
			// Devices are equal when their decoded titles match; base paths are not compared.
			if(thisTitle.equals(oTitle))
				result = true;
		}
		return result;
	}

	@Override
	public String getDeviceTitle() {
		return getTitle();
	}

	public String getSambaPath() {
		return mBasePath;
	}
	
	public String getServerName() {
		return mRootContent.getServerName();
	}
	public static SambaDevice addDeviceToDB ( String path ) {
		SambaDevice device = null;
		// Returns null without writing when no provider or database is available.
		if ( null != BaseContentProvider.Default ) {
			DBApi helper = BaseContentProvider.Default.getDB ();
			if ( null != helper ) {
				String sql = "insert into SambaDevice(Path) values(?)";
		 		helper.executeNonQuery ( sql, new String[] { path } );
		 		// The helper is closed right after each use, so every call opens it fresh through
		 		// getDB.
		 		helper.close ( );
		 		device = new SambaDevice ( path, true);
			}
		}
		return device;
	}
	
	public static void removeDeviceFromDB ( SambaDevice device) {
		// An empty base path is never sent as a delete key.
		if ( null != device && ! Utility.stringIsEmpty ( device.mBasePath ) ) {
			if ( null != BaseContentProvider.Default ) {
				DBApi helper = BaseContentProvider.Default.getDB ();
				if ( null != helper ) {
					String sql = "delete from SambaDevice where Path=?";
					helper.executeNonQuery ( sql, new String[] { device.mBasePath } );
					helper.close ( );
				}
			}
		}
	}
	
	public static List<SambaDevice> getDeviceFromDB ( ) {
		List<SambaDevice> smbs = new ArrayList<SambaDevice> ( );
		if ( null != BaseContentProvider.Default ) {
			DBApi helper = BaseContentProvider.Default.getDB ();
			if ( null != helper ) {
				ArrayList<HashMap<String, Object>> result = null;
				String sql = "select Path from SambaDevice";
				result = helper.query ( sql );
				helper.close ( );
				if ( null != result ) {
					for ( HashMap<String, Object> data : result ) {
						String path = (String)data.get ( "Path" );
						// Every stored row comes back as a user-added device; with no provider,
						// database or result the list is empty.
						SambaDevice device = new SambaDevice ( path, true );
						smbs.add ( device );
					}
				}
			}
		}
		return smbs;
	}

}
