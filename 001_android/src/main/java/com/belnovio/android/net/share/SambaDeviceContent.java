package com.belnovio.android.net.share;

import android.net.Uri;

import com.belnovio.android.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SambaDeviceContent extends DeviceContent {

	/**
	 * Type codes as they appear in the native listing's "type" field and in stored extras; only
	 * WORKGROUP, SERVER and FILE change behaviour in this class.
	 */
	public static final int SMBC_WORKGROUP = 1;
	public static final int SMBC_SERVER = 2;
	public static final int SMBC_FILE_SHARE = 3;
	public static final int SMBC_PRINTER_SHARE = 4;
	public static final int SMBC_COMMS_SHARE = 5;
	public static final int SMBC_IPC_SHARE = 6;
	public static final int SMBC_DIR = 7;
	public static final int SMBC_FILE = 8;
	public static final int SMBC_LINK = 9;
	
	private static final long serialVersionUID = -5852084465344365987L;
	
	/**
	 * Rebuilds a node from the "parentPath" and "type" extras and the shortcut title; a missing
	 * key raises JSONException, which is caught, and the method then returns null.
	 */
	public static final NetShareShotcut.ShotCutCreator<SambaDeviceContent> SC_CREATOR = new NetShareShotcut.ShotCutCreator<SambaDeviceContent>() {
		@Override
		public SambaDeviceContent createFromShotcut(NetShareShotcut nssc) {
			SambaDeviceContent result = null;
			try{
				
				String _title = nssc.getTitle();
				String _parentPath = nssc.getExtraInfo().getString("parentPath");
				int _type = nssc.getExtraInfo().getInt("type");
				result = new SambaDeviceContent(_parentPath, _title, _type);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	};
	
	/**
	 * Returns null when the history is null or when any exception occurs while reading the extras,
	 * such as a missing key.
	 */
	public static final NetSharePlayHistory.PlayHistoryCreator<SambaDeviceContent> PLAYHISTORY_CREATOR = new NetSharePlayHistory.PlayHistoryCreator<SambaDeviceContent>() {
		@Override
		public SambaDeviceContent createFromPlayHistory(NetSharePlayHistory nsph) {
			SambaDeviceContent result = null;
			if(nsph != null) {
				try {
					String _title = nsph.getTitle();
					String _parentPath = nsph.getExtraInfo().getString("parentPath");
					int _type = nsph.getExtraInfo().getInt("type");
					result = new SambaDeviceContent(_parentPath, _title, _type);
				} catch (Exception e) {
				}
			}
			return result;
		}
	};
	
	private String mTitle = null;
	private String mBasePath = null;
	private String mParentPath = null;
	private String mResoure = null;
	private int mType;
	
	/**
	 * Set while a listing is running, so a second fetchChild or fetchChildSync call on this node
	 * skips the listing instead of starting another.
	 */
	private boolean _isFetchingChild = false;
	
	public SambaDeviceContent(String parentPath, String title , int type) {
		mParentPath = parentPath;
		mType = type;
		mTitle = title;
		if(mType == SMBC_WORKGROUP || mType == SMBC_SERVER) {
			mBasePath = String.format("smb://%s", mTitle);
		}else {
			mBasePath = String.format("%s/%s", mParentPath.endsWith("/")?mParentPath.substring(0, mParentPath.length() - 1):mParentPath, title);
		}
		// Only files get content type 1, and getResource keys off this value.
		this.contentType = mType == SMBC_FILE?1:0;
	}
	
	@Override
	public DeviceContent clone() {
		SambaDeviceContent result = new SambaDeviceContent(mParentPath, mTitle, mType);
		// The clone holds the same children list object, so adding a child through either node is
		// visible in both.
		result.children = this.children;
		return result;
	}
	
	@Override
	public NetShareShotcut createShortcut() {
		NetShareShotcut nssc = new NetShareShotcut();
		nssc.setResource(getServerName());
		nssc.setTitle(mTitle);
		nssc.setChildCount(this.children.size());
		// Type 3 marks Samba shortcuts, and getShotcut only considers shortcuts of this type.
		nssc.setShortCutType(3);
		try {
			// getShotcut matches on "smb", while SC_CREATOR reads back "parentPath" and "type".
			nssc.getExtraInfo().put("smb", mBasePath);
			nssc.getExtraInfo().put("parentPath", mParentPath);
			nssc.getExtraInfo().put("type", mType);
			nssc.getExtraInfo().put("class", this.getClass().getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nssc;
	}
	
	@Override
	public NetShareShotcut getShotcut() {
		List<NetShareShotcut> shotcuts = NetShareShotcutManager.getSingleton().getAllShotcut();
		String scTitle, scUDN;
		NetShareShotcut result = null;
		// Linear scan in which both the title and the stored smb path must match exactly, with
		// case counted. A shortcut without "smb" is compared as "" and cannot match, because a
		// base path is never empty.
		for (NetShareShotcut nssc : shotcuts) {
			if(nssc.getShortCutType() != 3) {
				continue;
			}
			scTitle = nssc.getTitle();
			scUDN = "";
			try {
				scUDN = nssc.getExtraInfo().getString("smb");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(scTitle.equals(mTitle) && scUDN.equals(mBasePath)) {
				result = nssc;
				break;
			}
		}
		return result;
	}


	@Override
	public String getContentTitle() {
		// The title is decoded only for display; paths and keys use the raw title.
		return Utility.decode(mTitle);
	}
	
	@Override
	public String getResource() {
		if(contentType == 1) {
			// The wrapped resource is built on the first call and cached, so later calls do not
			// consult the web root again.
			if(mResoure == null) {
				String webRoot = UpnpManager.getInstance().getLocalMediaServer().getMediaWebRoot();
				mResoure = SambaNativeHelper.sambaWrapfile(Utility.encodeURI(mBasePath), webRoot);
			}
			return mResoure;
		}else {
			return "";
		}
	}
	
	@Override
	public boolean isEqualTo(DeviceContent dc) {
		if(dc instanceof SambaDeviceContent) {
			// Paths are compared without regard to case, unlike the exact match in getShotcut.
			return mBasePath.equalsIgnoreCase(((SambaDeviceContent)dc).getBasePath());
		}else {
			return false;
		}
	}
	
	@Override
	public void fetchChild() {
		if(mType == SMBC_FILE) {
			//samba file should not have child
			return;
		}
		
		// The flag and hasChild checks run inside the background task, so this call returns at
		// once and children arrive later through addChild.
		Utility.runInBackgroundAsync(new Runnable() {
			public void run() {
				// Nodes that already have children are never listed again, so existing children
				// are not refreshed here.
				if(!_isFetchingChild && !hasChild()) {
					_isFetchingChild = true;
					SambaAuthorize authorize = SambaAuthorizeManager.getInstance().findSambaAuthorize(mBasePath, false);
					// If the manager is not running the listing is null. Anything that does not
					// parse to a JSONArray leaves the node with no children.
					String res = SambaManager.fetchChildren(mBasePath, authorize);
					Object o = Utility.parseJSONObject(res);
					if(o != null && o instanceof JSONArray) {
						JSONArray ja = (JSONArray) o;
						for(int i=0;i<ja.length();i++) {
							// Entries that lack "type" or "name" throw and are skipped one at a
							// time, without stopping the loop.
							try{
								Object obj = ja.get(i);
								if(obj instanceof JSONObject) {
									JSONObject jo = (JSONObject) obj;
									int v_type = Utility.parseInt(jo.getString("type"));
									String v_name = jo.getString("name");
									SambaDeviceContent sdc = new SambaDeviceContent(mBasePath, v_name, v_type);
									addChild(sdc);
								}
							}catch(Exception ex) {
								
							}
						}
					}
					_isFetchingChild = false;
				}
			}
		});
	}
	
	@Override
	public void fetchChildSync() {
		if(mType == SMBC_FILE) {
			//samba file should not have child
			return;
		}
		
		if(!_isFetchingChild && !hasChild()) {
			_isFetchingChild = true;
			SambaAuthorize authorize = SambaAuthorizeManager.getInstance().findSambaAuthorize(mBasePath, false);
			String res = SambaManager.fetchChildren(mBasePath, authorize);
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
							SambaDeviceContent sdc = new SambaDeviceContent(mBasePath, v_name, v_type);
							addChild(sdc);
						}
					}catch(Exception ex) {
						
					}
				}
			}
			_isFetchingChild = false;
		}
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	public String getServerName() {
		Uri uri = Uri.parse(mBasePath);
		return uri.getHost();
	}
	
	public boolean isAuthorized() {
		// Workgroups and nodes that already have children count as authorized without a network
		// check. Otherwise the stored credentials are probed by opening the directory, which also
		// updates SambaManager.ErrorCode.
		if(mType == SMBC_WORKGROUP || hasChild()) 
			return true;
		SambaAuthorize authorize = SambaAuthorizeManager.getInstance().findSambaAuthorize(mBasePath, false);
		return SambaManager.isAuthValid(mBasePath, authorize);
	}
	
	@Override
	public NetSharePlayHistory creatPlayHistory() {
		NetSharePlayHistory nsph = new NetSharePlayHistory();
		nsph.setResource(mBasePath);
		nsph.setTitle(mTitle);
		nsph.setContentKey(getPlayHistoryContentKey());
		// History type 1; the same 1 ends the content key.
		nsph.setPlayHistoryType(1);
		try {
			nsph.getExtraInfo().put("smb", mBasePath);
			nsph.getExtraInfo().put("parentPath", mParentPath);
			nsph.getExtraInfo().put("type", mType);
			nsph.getExtraInfo().put("class", this.getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nsph;
	}
	
	@Override
	public NetSharePlayHistory getPlayHistory() {
		return NetSharePlayHistoryManager.getInstance().getHistory(getPlayHistoryContentKey());
	}
	
	@Override
	public String getPlayHistoryContentKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(mTitle).append("-").append(mBasePath).append("-").append(1);
		return sb.toString();
	}
}
