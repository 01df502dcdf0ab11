/*
 * Wraps a UPnP rendering device and forwards playback control for one rendering session to native
 * helpers, keyed by the device UDN and a connection id. StartRendering opens the session and
 * records its id, and a nonzero id is what enables the other control calls. Position and duration
 * are cached in fields. When an OOBCommandServer connection announced the same id, relative volume
 * changes are also sent to it as JSON.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RenderServer extends UpnpDevice {
	/**
	 * Zero means no active session; set by StartRendering and reset by stopRendering.
	 */
	private int mConnectionId = 0;
	private int mCurrentPos = 0;
	private int mCurrentDuration = 0;
	private boolean mUseOOBService = false;
	/**
	 * Held weakly so this device does not keep the command server alive.
	 */
	private WeakReference<OOBCommandServer> mOOBServer = null;
	public RenderServer(String UDN, String title) {
		super(UDN, title, 2);
	}
	
	public RenderServer(String UDN, String title, int cp) {
		super(UDN, title, 2, cp);		
	}
	
	public void setUseOOBService(boolean value) {
		mUseOOBService = value;
	}
	
	public boolean isUseOOBService() {
		return mUseOOBService;
	}
	
	public boolean IsUdnRenderable() {
		return UpnpNativeHelper.IsUdnRenderable(getCP(), getDeviceUDN()) != 0;
	}
	

	public boolean isRendering() {
		return mConnectionId != 0;
	}
	
	public int StartRendering(OOBCommandServer server, int cp, String serverUDN, final String fid, final String filePath, final String title, final int ishttp, String oobsrv, int use_cache, String uid) {
		mOOBServer = new WeakReference<OOBCommandServer>(server);
		mCurrentDuration = 0;
		// A nonzero result means success, and only then is the session id looked up.
		int bsuc = UpnpNativeHelper.StartRendering(getCP(), cp, getDeviceUDN(), serverUDN, fid, filePath, title, ishttp, oobsrv, use_cache, uid);
		if(bsuc != 0) {
			mConnectionId = UpnpNativeHelper.RenderingGetConnectionId(getCP(), getDeviceUDN());
		}
		return bsuc;
	}
	
	public void stopRendering() {
		if(mConnectionId != 0) {
			// The native stop runs off the calling thread; mConnectionId is cleared only after it
			// returns without an exception.
			Utility.runInBackground(new Runnable(){
				@Override
				public void run() {
					try {
						UpnpNativeHelper.RenderingStop(getCP(), getDeviceUDN(), mConnectionId);
						OOBCommandServer server = mOOBServer.get();
						if ( null != server ) {
							// Detaches the handler before closing so no further commands reach
							// this session.
							server.setOOBCommandServerHandler ( null );
							server.CloseOOBSock();
						}
						mConnectionId = 0;
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}			
			});
		}
	}
	
	public int getConnectionId() {
		return mConnectionId;
	}
	
	public void seekTo(int nsec) {
		mCurrentPos = nsec;
		UpnpNativeHelper.RenderingSeek(getCP(), getDeviceUDN(), mConnectionId, mCurrentPos);
		Utility.LogD("UpnpTrace", "Render server seek to " + nsec);
	}
	
	public void play() {
		UpnpNativeHelper.RenderingPlay(getCP(), getDeviceUDN(), mConnectionId);
	}
	
	public void pause() {
		UpnpNativeHelper.RenderingPause(getCP(), getDeviceUDN(), mConnectionId);
	}
	
	public int getDuration() {
		if(mConnectionId != 0) {
			// The first positive duration is cached until StartRendering resets it; a zero result
			// is asked for again on the next call.
			if(mCurrentDuration > 0) {
				return mCurrentDuration;
			}
			mCurrentDuration = UpnpNativeHelper.RenderingGetDuration(getCP(), getDeviceUDN(), mConnectionId);
			return mCurrentDuration;
		}
		return 0;
	}
	
	public void setPos(int nsec) {
		mCurrentPos = nsec;
	}
	
	public int GetPos() {
		if(mConnectionId != 0) {
			// With the command channel in use, the position comes from setPos or seekTo instead of
			// being polled from the native layer.
			if(isUseOOBService()) {
				return mCurrentPos;
			}
			mCurrentPos = UpnpNativeHelper.RenderingGetPos(getCP(), getDeviceUDN(), mConnectionId);
			return mCurrentPos;
		}
		return 0;
	}
	
	public void RenderVolumeRel(int nVol) {
		if(isRendering()) {
			OOBCommandServer server = mOOBServer.get();
			// The command is sent only if the connected client announced this session id; the
			// native call below runs either way.
			if ( null != server && server.canSendOOBCommand(mConnectionId)) {
				String buffer = createVolumeRelCommand(nVol);
				server.SendOOBCommand(buffer);
			}
			UpnpNativeHelper.RenderingSetVolumeRel(getCP(), getDeviceUDN(), mConnectionId, nVol);
		}
	}
	
	/**
	 * Example: id 5 and volume -2 give a JSON object with "id":5 and "vol":-2, the same "id" key
	 * the receiver parses; null if building it fails.
	 */
	private String createVolumeRelCommand(int volume) {
		JSONObject obj = new JSONObject();
		String ret = null;
		try {
			obj.put("id", mConnectionId);
			obj.put("vol", volume);
			ret = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
