package com.belnovio.videoparser;

import android.net.Uri;

import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.common.BuildType;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HunanTvParser extends AbstractVideoParser {
	
	public HunanTvParser() {
		super();
		http().setUserAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36");
	}
	
	/**
	 * Attempts are numbered from the caller's start value; parse passes 1, so there are at most
	 * three fetches (1, 2, 3) before the fourth call throws code 8. Only ParserException triggers
	 * a retry.
	 */
	private String fetchWithRetry(String url, int maxRetryNum){
		if(maxRetryNum > 3)
			 throw new ParserException(8, "Retry number Max");
		try {
			return http().get(url);
		} catch (ParserException e) {
			return fetchWithRetry(url, maxRetryNum+1);
		} 
	}
	
	private static String extractField(String key, String info) {
		String keyValue = null;
		// The key is inserted into the regex unescaped. The value runs to the first quote or
		// comma, so `vid: "12345",` yields 12345 and a value containing a comma is cut short.
		String pattern = String.format("['\"]?%s[\"']?[\\s]?:[\\s]?[\"']?([^\"',]+)[\"']?", key);
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(info);
		// Only the first match counts; returns null when the key is absent.
		if (m != null && m.find() && m.groupCount() > 0) {
			keyValue = m.group(1);
		}
		return keyValue;
	}

	@Override
	public boolean canParse(Uri videoUri) {
		String host = videoUri.getHost().toLowerCase();
		// This is a substring test, so any host that contains this text is accepted, including
		// subdomains.
		return host.indexOf("hunantv.com") >= 0;
	}
	
	/**
	 * Nothing is stored if the map is empty or if any value contains an http URL with a numeric
	 * IPv4 host. One such entry blocks the whole map.
	 */
	private static void cacheResult(Uri videoUri, HashMap videoList){
		if(videoList==null||videoList.size()==0) return ;
		ResultCache rc = new ResultCache();
		// results that point at raw IP addresses are not cached
		String errText = "http://([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)";
		Pattern pat = Pattern.compile(errText);
		Iterator it = videoList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			if(pat.matcher((String) pairs.getValue()).find()){
				return ;
			}
		}
		// Keyed by the full page URI string; 1800 is passed to ResultCache as the lifetime.
		rc.put(videoUri.toString(), videoList, 1800);
	}
	
	/**
	 * Never returns null: a miss, an empty entry, or any IP-host value all give an empty map.
	 */
	private static HashMap loadCachedResult(Uri videoUri){
		HashMap videoList = new HashMap();
		ResultCache rc = new ResultCache();
		videoList = rc.get(videoUri);
		if(videoList==null||videoList.size()==0) return new HashMap();
		// cached results that point at raw IP addresses are discarded
		String errText = "http://([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)";
		Pattern pat = Pattern.compile(errText);
		Iterator it = videoList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			if(pat.matcher((String) pairs.getValue()).find()){
					return new HashMap();
			}
		}
		return videoList;
	}
	/**
	 * Only err_code 200 is accepted. Every source URL is fetched a second time and must report
	 * status ok. Anything thrown inside the try, including the ParserExceptions here, leaves as
	 * code 9. Entries added before a failure stay in videoList.
	 */
	private void parseVideoApi(VideoInfo videoInfo,HashMap videoList){
		String apiVideo
             = "http://pad.api.hunantv.com/video/getById?" +
               "appVersion=4.1&device=iPad&osType=ios&osVersion=8.1.3&ticket=&videoId=" +
               videoInfo.vid;
		String jsonVideo = http().get(apiVideo);
		try {
			JSONObject video = new JSONObject(jsonVideo);
			int err_code = video.optInt("err_code");
			if (err_code == 200) {
				JSONObject jsonData = video.optJSONObject("data");
		        if (jsonData != null) {
				    JSONArray jsonVideoUrls = jsonData.optJSONArray("videoSources");
				    if (jsonVideoUrls != null && jsonVideoUrls.length() > 0) {
				    	for(int i=0; i< jsonVideoUrls.length(); i++) {
				    		JSONObject jsonVideoUrl = jsonVideoUrls.getJSONObject(i);
				    		if (jsonVideoUrl != null) {
				    			int definition = jsonVideoUrl.optInt("definition");
				    			String url = jsonVideoUrl.optString("url");
				    			if (!Utility.stringIsEmpty(url)) {
				    				String playUrl = http().get(url);
				    				if (Utility.stringIsEmpty(playUrl))
				    					throw new ParserException(10, url + " result empty");
				    				String status = extractField("status", playUrl);
				    		        if (Utility.stringIsEmpty(status) || !status.equalsIgnoreCase("ok"))
				    		        	throw new ParserException(10, url);
				    		        
				    		        String playUrlResult = extractField("info", playUrl);
				    				if (Utility.stringIsEmpty(playUrlResult))
				    					throw new ParserException(10, url);
				    				
				    				// Definitions 1, 2 and 3 map to SD, HD and HD2. Other values
				    				// are dropped, and a repeated definition overwrites the
				    				// earlier URL.
				    				if (definition == 1) {
				    					videoList.put(VideoDefinition.VideoDefinition_SD, playUrlResult);
				    				} else if (definition == 2) {
				    					videoList.put(VideoDefinition.VideoDefinition_HD, playUrlResult);
				    				} else if (definition == 3) {
				    					videoList.put(VideoDefinition.VideoDefinition_HD2, playUrlResult);
				    				}
				    			}
				    		}
				    	}
				    }
			     }
			} else {
				throw new ParserException(10, "err_code " + err_code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ParserException(9, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParserException(9, e.getMessage());
		}
		
	}
	private void parseSourceApi(VideoInfo videoInfo,HashMap videoList){
		// random device id sent as the mac parameter
	      String did = "i";
			final String CHARS = "1234567890abcdef";
			Random random = new Random(System.nanoTime());
			did += String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())),
			                    CHARS.charAt(random.nextInt(CHARS.length())));

			
		String videoId = videoInfo.vid;
		
		String apiSource = String.format("http://mobile.api.hunantv.com/v2/video/getSource?"+
				"userId=&osVersion=4.4.4&device=MI+PAD&appVersion=4.4.2&"+
				"videoId=%s&ticket=&channel=mgtv&mac=%s&osType=android", videoId, did);
		apiSource = http().get(apiSource);
		
		if(Utility.stringIsEmpty(apiSource))
			throw new ParserException(8, "apiSource is empty");
		try {
			JSONObject sourceJSON = new JSONObject(apiSource);
			JSONObject sourceJSONData = sourceJSON.optJSONObject("data");
			if(sourceJSONData == null)
				throw new ParserException(10, "data is null");
			JSONArray jsonArray = sourceJSONData.optJSONArray("videoSources");
			if(jsonArray == null)
				throw new ParserException(10, "videoUrlList is null");
			// Unlike parseVideoApi, a source with no url, an empty response or no info is skipped
			// rather than failing the call. Only JSON errors abort it.
			for(int i=0;i<jsonArray.length();i++){
				
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if(jsonObject == null) {continue;}
				String url = jsonObject.optString("url");
				String definition = jsonObject.optString("definition");
				if(Utility.stringIsEmpty(url) ){ continue; }
				String content = http().get(url);
				if(Utility.stringIsEmpty(content)) continue;
				JSONObject jsons = new JSONObject(content);
				String info = jsons.optString("info");
				if(Utility.stringIsEmpty(info)) continue;
				// Here the definition is compared as a string, so "1", "2" and "3" map to SD, HD
				// and HD2.
				if(definition.equals("1"))
					videoList.put(VideoDefinition.VideoDefinition_SD, info);
				else if(definition.equals("2"))
					videoList.put(VideoDefinition.VideoDefinition_HD, info);
				else if(definition.equals("3"))
					videoList.put(VideoDefinition.VideoDefinition_HD2, info);
					
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ParserException(9,"json parser fail");
		} 
	}
	
	@Override
	public HashMap parse(Uri videoUri) {
		// Any build other than Beta is refused before any network access.
		if (BaseSetting.getBuildType() != BuildType.Beta) throw new ParserException(17, "deny");
		ParserException exception = null;
		HashMap videoList = new HashMap();		
		String html = fetchWithRetry(videoUri.toString() , 1);
		int startIndex = html.indexOf("window.VIDEOINFO");
		// A marker at index 0 is treated the same as a missing one.
		if (startIndex > 0) {
			try {
				VideoInfo videoInfo = null;
				
				String videoInfoJS = html.substring(startIndex);
				if (Utility.stringIsEmpty(videoInfoJS))
		          throw new ParserException(8, "videoArea is empty");
				// Only the text up to the first "}" is searched, so every field read below must
				// appear before it.
				int endIndex = videoInfoJS.indexOf("}");
				if (endIndex > 0) {
					videoInfoJS = videoInfoJS.substring(0, endIndex);
					
					String pageUrl = videoUri.toString();
					if (Utility.stringIsEmpty(videoInfoJS)) {
						videoInfo = null;
					} else {
					    videoInfo = new VideoInfo(this);
						videoInfo.type = HunanTvParser.extractField("type", videoInfoJS);
						videoInfo.year = HunanTvParser.extractField("year", videoInfoJS);
						videoInfo.site= HunanTvParser.extractField("site", videoInfoJS);
						videoInfo.path= HunanTvParser.extractField("path", videoInfoJS);
						videoInfo.vid= HunanTvParser.extractField("vid", videoInfoJS);
						videoInfo.cid= HunanTvParser.extractField("cid", videoInfoJS);
						videoInfo.playerTid= HunanTvParser.extractField("player_tid", videoInfoJS);
						videoInfo.playerCid= HunanTvParser.extractField("player_cid", videoInfoJS);
						videoInfo.playerFid= HunanTvParser.extractField("player_fid", videoInfoJS);
						videoInfo.definition= HunanTvParser.extractField("definition", videoInfoJS);
						videoInfo.code= HunanTvParser.extractField("code", videoInfoJS);
						videoInfo.file= HunanTvParser.extractField("file", videoInfoJS);
						videoInfo.limitRate = HunanTvParser.extractField("limit_rate", videoInfoJS);
						videoInfo.nextUrl = HunanTvParser.extractField("next_url", videoInfoJS);
						videoInfo.pageUrl = pageUrl;
					}
					// limit_rate, code and file are required by the vod.do fallback.
					if (videoInfo == null || Utility.stringIsEmpty(videoInfo.limitRate) 
							|| Utility.stringIsEmpty(videoInfo.code) 
							|| Utility.stringIsEmpty(videoInfo.file)) {
						throw new ParserException(8, "video info content error");
					}
					
					// Sources are tried in order: video API, then vod.do, then the source API.
					// Each later step runs only while videoList is still empty. Only the video API
					// result is written to the cache.
					try{
						parseVideoApi(videoInfo,videoList);
						cacheResult(videoUri,videoList);
			        } catch(ParserException e) {
			          // exception keeps the most recent failure and is rethrown only if the cache
			          // is also empty.
			          exception = e;
			        }
					
					try {
						if (videoList.size() == 0) {
							// Truncated after scaling, e.g. 1000 becomes 1200 and 833 becomes 999.
							int limitRate = (int)(Utility.parseInt(videoInfo.limitRate) * 1.2);
							String[] match = RegexUtil.findGroups("fhv\\s*=\\s*video_url\\+'([^']+)", html);
							String extraParams = match[1];
							if (Utility.stringIsEmpty(extraParams) ) {
								// Default query tail when the page supplies none.
								extraParams = "&fmt=2&pno=1";
							}
					        String host = "pcvcr.cdn.imgo.tv";
					        if (!Utility.stringIsEmpty(html) ) {
					          startIndex = html.indexOf("playbox-watch-box");
					          if (startIndex > 0 ) {
					        	  String watchBoxJS = html.substring(startIndex);
					        	  match = RegexUtil.findGroups("d\\s*=\\s*'([^']+)", watchBoxJS);
					        	  String hostValue = match[1];
					        	  if (!Utility.stringIsEmpty(hostValue)) host = hostValue;
					          }
					        }
							String playUrl = "http://"+host+"/ncrs/vod.do?fid="+videoInfo.code
							      +"&limitrate="+limitRate+"&file="+videoInfo.file
							      +extraParams+"&callback=";
							String playUrlJson = http().get(playUrl);
							if (Utility.stringIsEmpty(playUrlJson))
								throw new ParserException(10, playUrl + " result empty");
							String status = extractField("status", playUrlJson);
					        if (Utility.stringIsEmpty(status) || !status.equalsIgnoreCase("ok"))
					        	throw new ParserException(10, playUrl);
					        
					    	String playUrlResult = extractField("info", playUrlJson);
							if (Utility.stringIsEmpty(playUrlResult))
								throw new ParserException(10, playUrl);
							HashMap headers = new HashMap();
							headers.put("X-Requested-With", "ShockwaveFlash/15.0.0.239");
							headers.put("Referer", videoInfo.pageUrl);
							headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36");
							// The stored SD entry is the response to this request, sent with
							// page-like headers and the page as Referer.
							playUrlResult = fetchWithHeaders(playUrlResult, headers);
							videoList.put(VideoDefinition.VideoDefinition_SD, playUrlResult);
						}				
					} catch(ParserException e) {
						exception = e;
					}
					if(videoList.size()==0){
						// Failures here are not kept in the inner try, so they reach the outer
						// catch.
						parseSourceApi(videoInfo,videoList);
					}
				}
			} catch(ParserException e) {
				exception = e;
				e.printStackTrace();
			}
		}
		
		// Whatever failed above, a cached result for the same URI is returned in its place.
		// Without one, the last failure is thrown, or code 6 if none was recorded.
		if(videoList.size()==0){
			videoList = loadCachedResult(videoUri);
			if(videoList==null||videoList.size()<=0){
			if(exception != null) throw exception;
				throw new ParserException(6, "result is zero");
			}
		}
		return videoList;
	}
}
