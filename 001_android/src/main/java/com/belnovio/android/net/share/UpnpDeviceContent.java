/*
 * A node in a media server's browsed content tree, identified by object id, owning server UDN and
 * title, and carrying a resource URL, type, protocol info and timestamp. It converts to and from
 * two persisted forms, shortcuts and play-history entries, writing the same fields into their JSON
 * extra info and rebuilding nodes through SC_CREATOR and PLAYHISTORY_CREATOR. Children are loaded
 * by finding the owning MediaServer among the servers of the control point held by the UpnpManager
 * singleton and asking it to browse this node's object id.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

import java.util.List;

import org.json.JSONException;

public class UpnpDeviceContent extends DeviceContent {
	public final static int CDS_OBJECT_TYPE_CONTAINER = 1;
	public final static int CDS_OBJECT_TYPE_ITEM_VIDEO = 2;
	public final static int CDS_OBJECT_TYPE_ITEM_AUDIO = 3;
	public final static int CDS_OBJECT_TYPE_ITEM_IMAGE = 4;
	public final static int CDS_OBJECT_TYPE_ITEM_TEXT = 5;
	public final static int CDS_OBJECT_TYPE_ITEM_ANY = 6;
	private String objId = null;
	private String ownerId;
	private String title = null;
	private String resURL = null;
	/**
	 * Starts equal to CDS_OBJECT_TYPE_CONTAINER; only setResType also updates the base content
	 * type.
	 */
	private int resType = 1;
	private String protocol = "http-get:*:video/mp4:*";
	private String timeString = "2012-01-01T00:00:00";
	private static final long serialVersionUID = 6642132419011411375L;

	public UpnpDeviceContent() {
		
	}
	
	/**
	 * Ties the node to a server by copying its UDN as owner; all other fields keep their defaults.
	 */
	public UpnpDeviceContent(MediaServer ms) {
		setOwnerId(ms.getDeviceUDN());
	}
	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	/**
	 * Returns the decoded title, while getContentTitle, isEqualTo, the shortcut lookup and the
	 * history key use the raw stored value.
	 */
	public String getTitle() {
		return Utility.decode(title);
	}

	public void setTitle(String dcTitle) {
		this.title = dcTitle;
	}

	public String getResURL() {
		return resURL;
	}

	public void setResURL(String resUrl) {
		this.resURL = resUrl;
	}

	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
		// containers get content type 0, all items content type 1
		if(resType == CDS_OBJECT_TYPE_CONTAINER)
			setContentType(0);
		else
			setContentType(1);
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getTimeString() {
		return timeString;
	}

	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String owner_id) {
		this.ownerId = owner_id;
	}


	public final static String DEFAULT_VIDEO_PROTOCOL_INFO = "http-get:*:video/mp4:*";
	public final static String DEFAULT_TIME_STRING = "2012-01-01T00:00:00";
	@Override
	public String getContentTitle() {
		return title;
	}
	@Override
	public String getResource() {
		return resURL;
	}
	
	@Override
	public boolean isEqualTo(DeviceContent s) {
		if(s instanceof UpnpDeviceContent) {
			UpnpDeviceContent sxml = (UpnpDeviceContent)s;
			// Equal only when object id, owner and title all match; any other DeviceContent
			// subtype is never equal.
			return  sxml.objId.equals(objId) &&
				sxml.ownerId.equals(ownerId) &&
				sxml.title.equals(title);
		}
		return false;
	}
	
	@Override
	public NetShareShotcut createShortcut()
	{
		// Type 1 marks UPnP content shortcuts and getShotcut filters on the same value; the
		// resource is set to the owning server's display title when that server is currently
		// listed.
		NetShareShotcut shotCut = new NetShareShotcut();
		shotCut.setTitle( title);
		shotCut.setShortCutType(1);
		shotCut.setChildCount(children.size());
		try
		{
			shotCut.getExtraInfo().put("udn", ownerId);
			shotCut.getExtraInfo().put("objId", objId);
			shotCut.getExtraInfo().put("resType", resType);
			shotCut.getExtraInfo().put("protocol", protocol);
			shotCut.getExtraInfo().put("timeString", timeString);
			shotCut.getExtraInfo().put("class",  getClass().getName());
			UpnpControlPoint cp = UpnpManager.getInstance().getControlPoint();
			// A server matches when its UDN contains the trimmed owner id and the first match
			// wins, e.g. owner "uuid:1234 " trims to "uuid:1234" and matches a server with that
			// UDN.
			for(Device d: cp.getServers().values().toArray(new Device[]{}))
			{
				if(((UpnpDevice)d).getDeviceUDN().contains(getOwnerId().trim()))
				{
					shotCut.setResource(d.getDeviceTitle());
					break;
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return shotCut;
	}
	
	/**
	 * Rebuilds a node from a shortcut's title, resource and extra info; a missing or mistyped key
	 * makes it return null.
	 */
	public static final NetShareShotcut.ShotCutCreator<UpnpDeviceContent> SC_CREATOR = new NetShareShotcut.ShotCutCreator<UpnpDeviceContent>()
	{
		@Override
		public UpnpDeviceContent createFromShotcut(NetShareShotcut sc)
		{
			UpnpDeviceContent content = new UpnpDeviceContent();
			try
			{
				content.setTitle(sc.getTitle());
				content.setResURL(sc.getResource());
				content.setOwnerId(sc.getExtraInfo().getString("udn"));
				content.setObjId(sc.getExtraInfo().getString("objId"));
				content.setResType(sc.getExtraInfo().getInt("resType"));
				content.setProtocol(sc.getExtraInfo().getString("protocol"));
				content.setTimeString(sc.getExtraInfo().getString("timeString"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				content = null;
			}
			return content;
		}
	};
	@Override
	public NetShareShotcut getShotcut() {
		// Linear scan of all saved shortcuts; one matches when its type is 1 and its title, udn
		// and objId equal this node's raw title, owner and object id.
		List<NetShareShotcut> totalShotCut = NetShareShotcutManager.getSingleton().getAllShotcut();
		for(NetShareShotcut sc: totalShotCut)
		{
			if( sc.getShortCutType() != 1)
				continue;
			String sc_title = sc.getTitle();
			String sc_udn = "";
			String sc_object_id = "";
			try
			{
				
				sc_udn = sc.getExtraInfo().getString("udn");
				sc_object_id = sc.getExtraInfo().getString("objId");
			}
			catch (JSONException e)
			{
				
				e.printStackTrace();
			}
			if(sc_title.equals(title) && sc_udn.equals(ownerId) && sc_object_id.equals(objId))
				return sc;
		}
		return null;
	}
	
	@Override
	public void fetchChild()
	{
		// Items (content type 1) have no children, so only other nodes browse; the owning server
		// receives this node to fill through its async variant.
		if(getContentType() != 1)
		{
			UpnpControlPoint cp = UpnpManager.getInstance().getControlPoint();
			for(Device d: cp.getServers().values().toArray(new Device[]{}))
			{
				Utility.LogD("Debug", "fetch device " + ((UpnpDevice)d).getDeviceUDN() + " " + this.getOwnerId() );
				if(((UpnpDevice)d).getDeviceUDN().contains(getOwnerId().trim()))
				{
					((MediaServer)d).fectchServerContentAsync(getObjId(), this);
					break;
				}
			}
		}
	}
	
	@Override
	public void fetchChildSync()
	{
		// Same server lookup as fetchChild, but calls fectchServerContent instead of the async
		// variant.
		if(getContentType() != 1)
		{
			UpnpControlPoint cp = UpnpManager.getInstance().getControlPoint();
			for(Device d: cp.getServers().values().toArray(new Device[]{}))
			{
				Utility.LogD("Debug", "fetch device " + ((UpnpDevice)d).getDeviceUDN() + " " + this.getOwnerId() );
				if(((UpnpDevice)d).getDeviceUDN().contains(getOwnerId().trim()))
				{
					((MediaServer)d).fectchServerContent(getObjId(), this);
					break;
				}
			}
		}
	}
	@Override
	public DeviceContent clone()
	{
		// Copies fields one by one; children is shared by reference, so adding a child to the copy
		// also changes the original.
		UpnpDeviceContent r = new UpnpDeviceContent();
		r.children = children;
		r.contentType = contentType;
		r.objId = objId;
		r.ownerId = ownerId;
		r.protocol = protocol;
		r.resType = resType;
		r.resURL = resURL;
		r.timeString = timeString;
		r.title = title;
		return r;
	}
	
	@Override
	public NetSharePlayHistory creatPlayHistory()
	{
		// Mirrors createShortcut with history type 0 and the content key; an exception while
		// filling extra info is ignored, leaving a partly filled entry.
		NetSharePlayHistory playHistory = new NetSharePlayHistory();
		playHistory.setTitle(title);
		playHistory.setResource(resURL);
		playHistory.setContentKey(getPlayHistoryContentKey());
		playHistory.setPlayHistoryType(0);
		try
		{
			playHistory.getExtraInfo().put("udn", ownerId);
			playHistory.getExtraInfo().put("objId", objId);
			playHistory.getExtraInfo().put("resType", resType);
			playHistory.getExtraInfo().put("protocol", protocol);
			playHistory.getExtraInfo().put("timeString", timeString);
			playHistory.getExtraInfo().put("class",  getClass().getName());
			
		}
		catch (Exception e)
		{	
		}
		return playHistory;
	}
	
	public static final NetSharePlayHistory.PlayHistoryCreator<UpnpDeviceContent> PLAYHISTORY_CREATOR = new NetSharePlayHistory.PlayHistoryCreator<UpnpDeviceContent>()
	{
		@Override
		public UpnpDeviceContent createFromPlayHistory(NetSharePlayHistory sc)
		{
			// A null history yields null, as does any missing or mistyped field.
			if(sc == null)
				return null;
			UpnpDeviceContent content = new UpnpDeviceContent();
			try
			{
				content.setTitle(sc.getTitle());
				content.setResURL(sc.getResource());
				content.setOwnerId(sc.getExtraInfo().getString("udn"));
				content.setObjId(sc.getExtraInfo().getString("objId"));
				content.setResType(sc.getExtraInfo().getInt("resType"));
				content.setProtocol(sc.getExtraInfo().getString("protocol"));
				content.setTimeString(sc.getExtraInfo().getString("timeString"));
			}
			catch (Exception e)
			{
				content = null;
			}
			return content;
		}
	};
	@Override
	public NetSharePlayHistory getPlayHistory()
	{
		return NetSharePlayHistoryManager.getInstance().getHistory(getPlayHistoryContentKey());
	}

	/**
	 * Key is title-ownerId-objId-0, e.g. "Movies-uuid:1-64-0"; getPlayHistory looks up by exactly
	 * this string, so changing any of the three fields leaves earlier history unreachable.
	 */
	@Override
	public String getPlayHistoryContentKey()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(title).append("-").append(ownerId).append("-").append(objId).append("-").append(0);
		return sb.toString();
	}
	
}
