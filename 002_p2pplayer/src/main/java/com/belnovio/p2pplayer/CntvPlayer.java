package com.belnovio.p2pplayer;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.cntv.cbox.player.core.CBoxP2PCore;
import com.belnovio.android.net.util.HttpRequest;
import com.belnovio.android.util.Utility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CntvPlayer extends BaseParser implements HttpRequest.OnRequestComplete{
	static int initialized = 0;
	static CBoxP2PCore core = null;
	private static String clientId = null;
	private static String bufferQuery = null;
	private static String streamUrl = null;
	// 1 once a VDN url has been resolved, else 0
	private static int playState = 0;
	private static String resolvedUrl = null;
	
	private static String prepareVDN(String channelId){
		String url = channelId;
		if(channelId.startsWith("pa://")){
			// Math.random() is in [0,1), so the numeric part runs from 1 to 100000000.
			clientId = "cntv.cn." + (int)(1 + (Math.random() * 100000000));
			String port = core.InstanceGetP2PState("GetWebPort:void");
			bufferQuery = "GetBufferState:ClientID=" + clientId + "&ChannelID=" + channelId + "&Ver=0&";
			url = "http://127.0.0.1:" + port + "/plug_in/M3u8Mod/LiveStream.m3u8?ClientID=" + clientId + "&ChannelID=" + channelId;
			streamUrl = url;
		}
		return url;
	}
	
	private static void notifyPlay(String channelId) {
		if(channelId.startsWith("pa://") && core != null){
			String query = "SetGSInfor:state=" + channelId + "+play";
			core.InstanceGetP2PState(query);
		}
	}

	/**
	 * It also resets playState, so isReady stops pinning resolvedUrl until a new one arrives.
	 */
	private static void releaseChannel(String channelId) {
		if(core != null && channelId.startsWith("pa://")){
			stopStream(channelId);
			resolvedUrl = null;
			playState = 0;
		}
	}
	
	/**
	 * Clearing clientId and bufferQuery means queryState has no valid query until prepareVDN runs
	 * again.
	 */
	private static void stopStream(String channelId){
		if(core != null && channelId.startsWith("pa://")){
			String query = "StopChannel:ClientID=" + clientId + "&ChannelID=" + channelId;
			core.InstanceGetP2PState(query);
			query = "SetGSInfor:state=" + channelId + "+end";
			core.InstanceGetP2PState(query);
			clientId = null;
			bufferQuery = null;
		}
	}
	
	/**
	 * Each request takes the next number; a reply is applied only if no newer request has started.
	 * For example, if channel A sends 1 and channel B sends 2, A's late reply is dropped. Errors
	 * are passed on without this check.
	 */
	private static int requestSeq = 0;
	private void requestLiveUrl(String chid){
		parseInfo.requestTime = System.currentTimeMillis() / 1000;
		final int seq = ++requestSeq;
		if(chid != null)
			HttpRequest.asyncRequest("http://vdn.live.cntv.cn/api2/live.do?channel=" + chid + "&client=iosapp", null, new HttpRequest.OnRequestComplete(){
				@Override
				public void onComplete(int status_code, Map header, byte[] data) {
					if(seq == requestSeq)
						CntvPlayer.this.onComplete(status_code, header, data);
				}
				@Override
				public void onError(Exception e) {
					CntvPlayer.this.onError(e);
				}
			});
	}
	
	static Handler handler = null;
	static Runnable pollTask = null;
	/**
	 * Handler and task are created lazily and once, so the task stays bound to the first instance.
	 * Removing before posting keeps at most one poll pending, 300 ms out.
	 */
	private void schedulePoll() {
		if(handler == null)
			handler = new Handler(Looper.getMainLooper());
		if(pollTask == null)
			pollTask = new CntvPollTask(this);
		if(handler != null){
			handler.removeCallbacks(pollTask);
			handler.postDelayed(pollTask, 300);
		}
	}
	
	/**
	 * Any startup failure is swallowed and can leave core null, which the callers check.
	 */
	private static void startCore(){
		if(initialized != 1){
			try{
				String dataPath = Environment.getDataDirectory().getAbsolutePath() +"/data/com.molitv.android";
				String sysPath = Environment.getDataDirectory().getAbsolutePath() +"/data/";
				String path = "SD=" + dataPath + "&SYS=" + sysPath + "com.molitv.android";
				core = CBoxP2PCore.getInstance(null, null);
				core.InstanceAutoStart(path);
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Returns 0 when there is no core or the reply is not an integer; isReady treats only 200 as
	 * ready.
	 */
	private static int queryState()
	{
		int ret = 0;
		try{
			if (core != null) {
				ret = Integer.parseInt(core.InstanceGetP2PState(bufferQuery));
			}
		}catch(Exception e){
			Utility.LogD("cntvplayer", " error:" + e.getMessage());
		}
		return ret;
	}
	
	private static void stopCore(){
		if(core != null){
			core.InstanceAutoStop();
		}
	}

	@Override
	public final boolean isReady() {
		boolean bret = true;
		// Once a resolved URL exists, playState is set to 1 and stays there until releaseChannel.
		if(resolvedUrl != null){
			playState = 1;
		}else{
			if(queryState() != 200)
				bret = false;
		}
		return bret;
	}

	@Override
	public final boolean canHandle(String url) {
		return url != null && url.startsWith("pa://");
	}
	
	@Override
	public final void init() {
	}

	@Override
	public final void destroy() {
		super.destroy();
		if(core != null)
			core.InstanceAutoStop();
	}

	@Override
	public final void startChannel(String url) {
		super.startChannel(url);
		
		// Old URLs are cleared so isReady cannot report the previous channel's result before the
		// new reply lands.
		if(resolvedUrl != null)
			resolvedUrl = null;
		if(streamUrl != null)
			streamUrl = null;
		
		requestLiveUrl(url);
	}

	@Override
	public final void stopChannel(String url) {
		super.stopChannel(url);
	}
	
	@Override
	public final String resolveUrl(String url) {
		String ret = null;
		if(playState == 1){
			// Reaching this branch stops the P2P stream for the URL, since the resolved URL is
			// used instead.
			stopStream(url);
			ret = resolvedUrl;
		}else{
			notifyPlay(url);
			ret = streamUrl;
		}
		return ret;
	}
	
	@Override
	public final Map getHttpHeader() {
		return null;
	}
	
	@Override
	public void onComplete(int status_code, Map header,
			byte[] data) {
		if (data != null) {
			JSONObject jo = null;
			try {
				String temp = new String(data, "UTF-8");
				Utility.LogD("Debug", "json = " + temp);
				jo = new JSONObject(temp);
			}catch(Exception e){
				
			}
			JSONObject hls_url = null;
			JSONObject flv_url = null;
			String hls2 = null;
			String hls3 = null;
			String ret = null;
			String flv2 = null;
			
			if (jo != null) {
				try {
					hls_url = (JSONObject) jo.get("hls_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					flv_url = (JSONObject) jo.get("flv_url");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (hls_url != null) {
					try {
						hls2 = hls_url.getString("hls2");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						hls3 = hls_url.getString("hls3");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (hls2 != null) {
						if (hls2.length() > 7) {
							ret = hls2;
						}
					}
					if (ret == null) {
						if (hls3 != null) {
							if (hls3.length() > 7) {
								ret = hls3;
							}
						}
					}
				}
				if(flv_url != null){
					if(ret == null){
						try{
							flv2 = flv_url.getString("flv2");
						}catch (JSONException e) {
							e.printStackTrace();
						}
						if(flv2 != null){
							if (flv2.length() > 7) {
								ret = flv2;
							}
						}
					}
				}
			}
			if(ret != null && ret.endsWith(".mp4")){
				// .mp4 results are dropped
				ret = null;
			}
			
			// Each non-empty Set-Cookie value is stored in the WebView CookieManager under the
			// chosen stream URL.
			if(header != null && ret != null){
				List cookie = (List) header.get("Set-Cookie");
				if(cookie != null){
					String cookiestr = "";
					Iterator cooki = cookie.iterator();
					while(cooki.hasNext()){
						cookiestr = (String)cooki.next();
						if(cookiestr.length() > 0)
							CookieManager.getInstance().setCookie(ret, cookiestr);
					}
				}
			}
			resolvedUrl = ret;
			
			parseInfo.resultTime = System.currentTimeMillis() / 1000;
			parseInfo.resultUrl = resolvedUrl == null ? "" : resolvedUrl;
			parseInfo.playerName = CntvPlayer.class.getSimpleName();
			parseInfo.sourceType = "vdn";
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
