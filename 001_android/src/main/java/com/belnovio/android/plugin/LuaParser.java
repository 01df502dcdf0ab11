/*
 * Parses video URLs through Lua scripts. The constructor registers the manager's current package
 * with the Lua engine. parse2 obtains the current engine, runs the package's main file, and calls
 * the script's can_parse and parse_video functions with the source as JSON. The script's JSON
 * reply becomes a list of parse results, or a ParserException carrying its code. When testing is
 * enabled, m3u8 results are probed over HTTP and dropped if the probe fails.
 */
package com.belnovio.android.plugin;

import android.net.Uri;
import android.util.Log;

import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.util.LuaEngine;
import com.belnovio.android.util.LuaPackage;
import com.belnovio.android.util.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaParser implements IVideoParser {
	public static final String kLogTag = LuaParser.class.getSimpleName();
	private static int _currentVer = 1;
	static {
		if (!LuaEngine.globalInitial()) {
			Utility.LogE(kLogTag, "init lua engine failed");
		}
	}
	private static final String kParseFuncName = "parse_video";
	private static final String kCanParseFuncName = "can_parse";
	
	private LuaPackageManager mPkgManager;
	private boolean _isCancel;
	private boolean _needTestUrl = false;
	/**
	 * Hosts whose URLs are never probed by testContent; the constructor adds one fixed host.
	 */
	private List<String> _skipTestContentList = new ArrayList<String>();
	private static final int MAXRETRYTIMES = 1;
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECTION_TIMEOUT = 10000;

	public LuaParser(LuaPackageManager pkgMgr) {
		this.mPkgManager = pkgMgr;
		LuaPackage pkg = this.mPkgManager.getCurrentPkg();
		if(pkg != null)
			LuaEngine.addPkg(pkg.getInfo().getName(), pkg.getFullPath());
		_skipTestContentList.add("jobsfe.funshion.com");
	}
	
	@Override
	public void cancel() {
		_isCancel = true;
	}

	@Override
	public int getVersion() {
		return _currentVer;
	}
	
	@Override
	public boolean isCancel() {
		return _isCancel;
	}
	
	@Override
	public void setTestZeroUrlEnable(boolean enabled) {
		this._needTestUrl = enabled;
	}
	
	@Override
	public IParseResult parse(IParseSource source) throws ParserException {		
		throw new UnsupportedOperationException("deprecated");
	}
	
	@Override
	public List<IParseResult> parse2(IParseSource source, IParserContext context) throws ParserException {		
		Log.d(kLogTag, "--- begin open current thread lua engine");
		LuaEngine eng = LuaEngine.getCurrent();
		if(eng == null)
			throw new ParserException(6, "can not init lua engine");
		
		Log.d(kLogTag, "--- begin load main file");
		// The package's main file is run on every parse2 call, before any script function is
		// called.
		boolean mainLoad = this.mPkgManager.doMain(eng);
		if(!mainLoad)
			throw new ParserException(6, "can not load main file");
		
		Date startTime = new Date();
		String soureUrl = source.getParseSource();
		if (!Utility.isHttpUrl(soureUrl)) {
			throw new ParserException(5, "soureUrl format error");
		} else {
			Uri uri = Uri.parse(soureUrl);
			if(uri == null)
				throw new ParserException(5, "soureUrl format error");
			Log.d(kLogTag, "--- begin parser " + uri.toString());
			//serialize source to json
			String inputJson = null;
			try {
				// Produces a JSON object with "url" and "vd", the definition as an int; both
				// script functions receive it.
				inputJson = LuaParser.parseSource2Json(source);
			} catch (JSONException e) {
				throw new ParserException(6, "can not serialize source to json");
			}
			
			//if can not parse return false
			boolean canParse = canParse(eng, inputJson);
			if(!canParse) {
				throw new ParserException(7, "can not find lua parser for parsing " + uri.toString());
			}
			Log.d(kLogTag, "--- find parser success and try parse " + uri.toString());
			//begin to parse
			//src {"url":"xxxx", "vd":[1/2/3/4/5]}
			String retJson = parse(eng, inputJson);
			//result {"code":[0 means success, non-zero is parse error code], "msg":[error message when parse failed]}
			JSONObject retObj = null;
			try {
				retObj = new JSONObject(retJson);
			} catch (JSONException e) {
				throw new ParserException(6, "can not serialize result to json " + e.getMessage());
			}
			
			// A missing code reads as 0 and counts as success; any other code is rethrown with the
			// script's own message.
			int code = retObj.optInt("code");
			if (code != 0) {
				String msg = retObj.optString("msg");
				throw new ParserException(code, msg);
			} else {
				//result {"code":0, "list":[other need key, error]}
				JSONArray retJsonArray = retObj.optJSONArray("list");
				if (retJsonArray == null || retJsonArray.length() == 0) {
					throw new ParserException(6, "no video url can play");
				} else {
					List<IParseResult> resList = new ArrayList<IParseResult>();
					for (int i = 0; i < retJsonArray.length(); i++) {
						JSONObject urlInfoObj = retJsonArray.optJSONObject(i);
						String videoUrl = urlInfoObj.optString("url");
						VideoDefinition videoDef = VideoDefinition.valueOfInt(urlInfoObj.optInt("vd"));
						if (Utility.stringIsEmpty(videoUrl)) {
							// parse next
							continue;
						}

						ParseResultImp res = new ParseResultImp(videoUrl);
						res.setVideoDefinition(videoDef);
						Date duration = new Date();
						// The time is measured from before canParse up to this entry, so it
						// includes script time and any earlier probes. For example, 800 ms of
						// scripting plus a 200 ms probe of the first entry gives about 1000 ms for
						// the second.
						long diffInMilionSec = duration.getTime() - startTime.getTime();
						res.setParsDuration(diffInMilionSec);
						Log.d(kLogTag, "--- end parser " + uri.toString() + " dur: " + diffInMilionSec);
						
						ArrayList<String> failedList = new ArrayList<String>();
						// Probing needs the enable flag, an m3u8 URL and a host not on the skip
						// list; all other results are kept without a probe.
						boolean needTestUrl = _needTestUrl && videoUrl != null && videoUrl.contains("m3u8") && canTestContent(videoUrl);
						if(needTestUrl) {
							// A failed probe drops the entry, and a probed entry without a
							// definition is dropped too.
							if(!testContent(videoUrl)) {
								failedList.add(videoUrl);
								continue;
							}
							if(res.getDefine() == null)
								continue;
							resList.add(res);
						}
						else {
							resList.add(res);
						}
						
						if(failedList.size()>0) {
							
						}
						Log.d(kLogTag, "--- parser result " + String.format("%s: %s", videoDef, videoUrl));
					}
					// The list may be empty when every entry was skipped; only an absent or empty
					// script list throws.
					return resList;
				}
			}
		}
	}
	
	private boolean canTestContent(String videoUrl) {
		for(String skipTestContent : _skipTestContentList) {
			if(videoUrl.contains(skipTestContent)) {
				return false;
			}
		}
		return true;
	}

	private String parse(LuaEngine eng, String source) {
		LuaEngine.RunResult result = eng.callFunction(kParseFuncName, source);
		// A failed call yields an empty string, which then fails JSON parsing in parse2 and
		// surfaces as error 6.
		return result.ok() ? result.result.trim() : "";
	}
	
	private boolean canParse(LuaEngine eng, String source) {
		LuaEngine.RunResult result = eng.callFunction(kCanParseFuncName, source);
		// True only for a successful call whose trimmed reply is "true" in any letter case; an
		// empty reply or any other text gives false.
		return result.ok() && !Utility.stringIsEmpty(result.result) ? Boolean.parseBoolean(result.result.trim().toLowerCase()) : false; 
	}
	 
	public static String parseSource2Json(IParseSource source) throws JSONException {
		JSONObject obj = new JSONObject();
		// putOpt leaves out a key whose value is null.
		obj.putOpt("url", source.getParseSource()); 
		obj.putOpt("vd", VideoDefinition.intValue(source.getParseResolution()));
		return obj.toString();
	}
	
	public static boolean testContent(String videoUrl) {
		boolean result = true;
		HttpURLConnection urlConnection = null;
		// With MAXRETRYTIMES at 1 and a break on every path, the URL is requested exactly once.
		for(int i=0;i<MAXRETRYTIMES;i++) {
			try {
				URL url = new URL(videoUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Version", "HTTP/1.1");
				urlConnection.setRequestProperty("Accept", "*/*");
				urlConnection.setRequestProperty("Accept-Encoding", "deflate");
				urlConnection.setRequestProperty("Accept-Charset", "GB2312,utf-8");
				urlConnection.setRequestProperty("Connection", "keep-alive");
				// The connect timeout is three times the base value, 30000 ms, while reads time
				// out after 10000 ms.
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT * 3);// 30秒
				urlConnection.setReadTimeout(READ_TIMEOUT);
				
				// Any status of 400 or above fails, and so does a declared length of 1 to 6 bytes,
				// such as 5. An unknown length of -1, or a length of 0, passes.
				if(urlConnection.getResponseCode() >= 400) {
					result = false;
				} else {
					if(urlConnection.getContentLength() > 0 && urlConnection.getContentLength() < 7) {
						result = false;
					}
				}
				break;
				
			} catch (IOException e) {
				
				// Any I/O error, including a timeout, counts as a failed probe.
				result = false;
				e.printStackTrace();
				break;
			} finally {
				if(urlConnection != null)
					urlConnection.disconnect();
			}
		}
		
		return result;	
	}
}
