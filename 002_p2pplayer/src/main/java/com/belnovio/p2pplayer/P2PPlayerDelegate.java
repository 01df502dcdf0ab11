/*
 * Implements the plugin's player interface by routing each call to one of ten fixed PlayerSource
 * instances. The constructor builds them in a set order. Each per-URL call picks the first source
 * whose canHandle accepts the URL, so list order decides which source wins when several match.
 * init and destroy fan out to every source. Calls for URLs no source claims return null, false or
 * nothing.
 */
package com.belnovio.p2pplayer;

import com.belnovio.android.plugin.IP2PPlayer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class P2PPlayerDelegate implements IP2PPlayer {
	private ArrayList<PlayerSource> mPlayers = null;
	
	public P2PPlayerDelegate(){
		mPlayers = new ArrayList<PlayerSource>();
		mPlayers.add(new CntvPlayer());
		mPlayers.add(new PPliveParser());
		mPlayers.add(new PptvSource());
		mPlayers.add(new LetvParser());
		mPlayers.add(new MgtvParser());
		mPlayers.add(new VstLiveSource());
		mPlayers.add(new IjntvParser());
		mPlayers.add(new FjtvPlayer());
		mPlayers.add(new BrtnPlayer());
		mPlayers.add(new AhtvPlayer());
	}
	
	@Override
	public void destroy() {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				ps.destroy();
			}
		}
	}

	@Override
	public Map getHttpHeader(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				if(ps.canHandle(url)){
					return ps.getHttpHeader();
				}
			}
		}
		return null;
	}

	/**
	 * The log is the matching source's JSON plus sourceUrl, version and a success or fail result,
	 * where success means a non-empty parsedURL. If that key is absent, getString throws, and the
	 * loop moves on to the next source that also matches. It returns null if none produce a log.
	 */
	@Override
	public JSONObject getLog(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				if(ps.canHandle(url)){
					JSONObject jo = ps.getLog();
					try{
						if(jo != null){
							jo.put("sourceUrl", url);
							jo.put("version", getVersion());
							jo.put("result", jo.getString("parsedURL").length() > 0 ? "success" : "fail");
						}else{
							jo = new JSONObject();
							jo.put("sourceUrl", url);
							jo.put("version", getVersion());
							jo.put("result", "fail");
						}
						return jo;
					}catch(Exception e){
						// try the next matching source
					}
				}
			}
		}
		
		return null;
	}

	@Override
	public String getP2PUrl(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				if(ps.canHandle(url)){
					return ps.resolveUrl(url);
				}
			}
		}
		return null;
	}

	@Override
	public int getVersion() {
		return 201410270;
	}

	@Override
	public void init() {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				ps.init();
			}
		}
	}

	@Override
	public boolean isP2PUrl(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				if(ps.canHandle(url)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isP2PUrlReady(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				if(ps.canHandle(url)){
					return ps.isReady();
				}
			}
		}
		return false;
	}

	@Override
	public void startChannel(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				// break ensures only the first matching source starts the channel, matching the
				// lookup used by the other calls.
				if(ps.canHandle(url)){
					ps.startChannel(url);
					break;
				}
			}
		}
	}

	@Override
	public void stopChannel(String url) {
		if(mPlayers != null){
			for(PlayerSource ps : mPlayers){
				if(ps.canHandle(url)){
					ps.stopChannel(url);
					break;
				}
			}
		}
	}

}
