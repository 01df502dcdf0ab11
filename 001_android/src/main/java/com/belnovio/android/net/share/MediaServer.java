/*
 * Represents a UPnP media server whose root content node is titled after the device and has object
 * id "0". Browsing calls UpnpNativeHelper.refreshServerList with the handle returned by getCP,
 * either on a background task or on the caller's thread. Both forms skip the call when getCP
 * returns 0. Shortcuts are matched to the server by type 0, title and the "udn" extra. Device
 * equality is by UDN.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

public class MediaServer extends UpnpDevice implements NetShareDevice{
	
	private static final String kLogTag = MediaServer.class.getSimpleName();
	/**
	 * Created in the field initializer, before either constructor runs, which then set its title
	 * and root id.
	 */
	private UpnpDeviceContent mContentRoot = new UpnpDeviceContent(this);
	public MediaServer(String UDN, String tilte, int cp) {
		super(UDN, tilte, 1, cp);
		mContentRoot.setTitle(tilte);
		mContentRoot.setObjId("0");
	}
	public MediaServer(String UDN,String title)
	{
		super(UDN,title, 1);
		mContentRoot.setTitle(title);
		mContentRoot.setObjId("0");
	}
	
    public UpnpDeviceContent getContentRoot(){
    	return mContentRoot;
    }
	
	/**
	 * Returns before the refresh runs. Exceptions thrown inside the task are logged or printed,
	 * not rethrown.
	 */
	public void fectchServerContentAsync(final String objId, final Object cookies){
		if(getCP() != 0) {
			Utility.runInBackgroundAsync(new Runnable(){
				@Override
				public void run() {
					try {
						UpnpNativeHelper.refreshServerList(getCP(), getDeviceUDN(), objId, cookies);
					} catch(RejectedExecutionException e) {
						Utility.LogD(kLogTag, "max async task to throw RejectedExecutionException for fectchServerContentAsync");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Same call run on the caller's thread, so it returns only after refreshServerList does.
	 * Failures are logged or printed, not propagated.
	 */
	public void fectchServerContent(final String objId, final Object cookies){
		if(getCP() != 0) {
			try {
				UpnpNativeHelper.refreshServerList(getCP(), getDeviceUDN(), objId, cookies);
			} catch(RejectedExecutionException e) {
				Utility.LogD(kLogTag, "max async task to throw RejectedExecutionException for fectchServerContentAsync");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	  
	@Override
	public int getDeviceType(){
	    return 0;
	}
		
	@Override
	public String getTitle() {
		return super.getDeviceTitle();
	}
	
	@Override
	public String getDescription() {
		return super.getDeviceTitle();
	}
	
	/**
	 * A null argument returns the root, as does an UpnpDeviceContent equal to the root. Any other
	 * UpnpDeviceContent is searched for in the root's subtree and gives null if absent. Other
	 * types give null.
	 */
	@Override
	public DeviceContent getContent(DeviceContent contentRoot){
		if(contentRoot == null){
			return mContentRoot;
		}else if(contentRoot instanceof UpnpDeviceContent){
		    
		    UpnpDeviceContent upnpRoot = (UpnpDeviceContent) contentRoot;
		    if(upnpRoot.isEqualTo(mContentRoot)){
			return mContentRoot;
		    }
		    return mContentRoot.findChild(upnpRoot);
		}
		return null;
	}
	    
	/**
	 * 判断目录中是否有子目录
	 */
	@Override
	public boolean hasContent(){
	    return mContentRoot.hasChild();
	}
	
	
	@Override
	public boolean isUserAddDevice() {
		return false;
	}
	@Override
	public boolean hasShotcut() {
		// Only type-0 shortcuts are considered. A match needs both the title and the "udn" extra
		// to equal this device's values.
		List<NetShareShotcut> allSc = NetShareShotcutManager.getSingleton().getAllShotcut();
		for(NetShareShotcut sc:allSc){
			if(sc.getShortCutType() != 0){
				continue;
			}
			String lhsTitle = sc.getTitle();
			String lhsUDN = "";
			try {
				// When the "udn" entry is missing, the stack trace is printed and the default
				// value is compared instead.
				lhsUDN = sc.getExtraInfo().getString("udn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(lhsTitle.equals(this.getDeviceTitle()) && lhsUDN.equals(getDeviceUDN())){
				return true;
			}
		}
		return false;
	}
	@Override
	public NetShareShotcut createShortcut(){
		// Type 0 and the "udn" extra are the values that hasShotcut checks. The UDN is stored both
		// as the resource and in the extras.
		NetShareShotcut shotcut = new NetShareShotcut();
		shotcut.setResource(getDeviceUDN());
		shotcut.setTitle(getDeviceTitle());
		shotcut.setShortCutType(0);
		try {
			shotcut.getExtraInfo().put("udn", getDeviceUDN());
			shotcut.getExtraInfo().put("des", getDescription());
			shotcut.getExtraInfo().put("class", this.getClass().getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shotcut;
	}
	
	/**
	 * 
	 * @param o the object to compare
	 * @return true if equaled
	 */
	@Override
	public boolean equalTo(Object o){
		// Compares UDNs only, so two servers with the same UDN but different titles are equal.
		// Anything that is not a MediaServer gives false.
		if(o instanceof MediaServer ){
			MediaServer lhs = (MediaServer)o;
			return lhs.getDeviceUDN().equals(this.getDeviceUDN());
		}
		return false;
	}
}
