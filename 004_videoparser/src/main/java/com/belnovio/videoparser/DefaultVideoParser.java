/*
 * Resolves a page URL into a list of playable video URLs by handing it to the first registered
 * site parser that accepts it, then wrapping each definition-to-URL entry in a parse result.
 * Callers enter through parse2 or internalParse2, which run internalParse and report success or
 * failure through a ParseReporter. internalParse stores the caller's context in a thread-local, so
 * static helpers such as getContext, getExtraInfo, isServerMod and parserLog can reach it from
 * parsers running on the same thread. The trace and proxy flags are static and shared by every
 * instance, while the m3u8 probe switch and the cancel flag belong to one instance.
 */
package com.belnovio.videoparser;

import android.net.Uri;
import android.util.Log;

import com.belnovio.android.common.AppType;
import com.belnovio.android.common.BaseSetting;
import com.belnovio.android.model.VideoDefinition;
import com.belnovio.android.plugin.IParseResult;
import com.belnovio.android.plugin.IParseSource;
import com.belnovio.android.plugin.IParserContext;
import com.belnovio.android.plugin.IPluginLoger;
import com.belnovio.android.plugin.IVideoParser;
import com.belnovio.android.plugin.ParseResultImp;
import com.belnovio.android.plugin.ParserException;
import com.belnovio.android.util.Utility;
import com.molitv.android.statistic.AutoStatGateway;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultVideoParser implements IVideoParser {

	/**
	 * Holds one IParserContext per thread; a thread that never called internalParse or setContext
	 * sees null.
	 */
	private static ThreadLocal _localThreadData = new ThreadLocal();
	/**
	 * When true, internalParse appends each non-empty result set to a per-day file in the temp
	 * path; being static, it applies to every instance and thread.
	 */
	private static boolean _needTrace = false;
	/**
	 * Only stored here and returned through isProxyEnable; it defaults to true and is shared by
	 * all instances.
	 */
	private static boolean _enableProxy = true;
	/**
	 * Per-instance switch for probing m3u8 URLs before they are returned; off by default.
	 */
	private boolean _needTestUrl = false;
	private boolean _isCancel;
	@SuppressWarnings("rawtypes")
	private List _skipTestContentList = new ArrayList();
	/**
	 * Ordered parser chain: lookups stop at the first parser whose canParse accepts the URI, so an
	 * earlier parser wins over later ones that would also match.
	 */
	private ArrayList mParserList = null;
	public static final String kLogTag = DefaultVideoParser.class.getName();

	public DefaultVideoParser() {
		super();
		// Insertion order is the matching priority, so moving an entry can change which parser
		// handles a URL that several parsers accept.
		mParserList = new ArrayList();
		mParserList.add(new SiteParser01());
		mParserList.add(new DefaultSiteParser());
		mParserList.add(new SiteParser03());
		mParserList.add(new JsonUrlParser());
		mParserList.add(new SiteParser05());
		mParserList.add(new SiteParser06());
		mParserList.add(new PageUrlParser());
		mParserList.add(new QqParser());
		mParserList.add(new SiteParser09());
		mParserList.add(new SiteParser10());
		mParserList.add(new SiteParser11());
		mParserList.add(new SiteParser12());
		mParserList.add(new SiteParser13());
		mParserList.add(new SiteParser14());
		mParserList.add(new SiteParser15());
		mParserList.add(new SiteParser16());
		mParserList.add(new IfengParser());
		mParserList.add(new SiteParser18());
		mParserList.add(new SiteParser19());
		mParserList.add(new KankanParser());
		mParserList.add(new SiteParser21());
		mParserList.add(new HunanTvParser());
		mParserList.add(new SiteParser23());
		mParserList.add(new SiteParser24());
		mParserList.add(new SiteParser25());
		mParserList.add(new SiteParser27());
		mParserList.add(new SiteParser28());
		mParserList.add(new AcfunVideoParser());
		mParserList.add(new SiteParser30());
		mParserList.add(new SiteParser31());
		mParserList.add(new SiteParser32());
		mParserList.add(new SiteParser33());
		mParserList.add(new SiteParser34());
		mParserList.add(new SiteParser35());
		mParserList.add(new SiteParser36());
		mParserList.add(new SiteParser37());
		mParserList.add(new SiteParser38());
		mParserList.add(new SiteParser39());
		// A single host substring whose URLs skip the m3u8 probe.
		_skipTestContentList.add("jobsfe.funshion.com");
	}
	
	/**
	 * Performs the same first-match search as internalParse without parsing. A null URI, or a null
	 * or empty host, throws ParserException code 5, and null is returned when no parser accepts
	 * the URI.
	 */
	public AbstractVideoParser getParserByUrl(Uri sourceUri) {
		if (sourceUri == null) {
			throw new ParserException(5,
				"soureUrl format error");
		}
		if (Utility.stringIsEmpty(sourceUri.getHost()))
			throw new ParserException(5,
				"pageuri.gethost is empty");
		Log.d(kLogTag, "--- get parser by url " + sourceUri.toString());
		for (Iterator i$ = mParserList.iterator(); i$.hasNext();) {
			AbstractVideoParser parser = (AbstractVideoParser)i$.next();
			if (parser.canParse(sourceUri))
				return parser;
		}
		return null;
	}

	/**
	 * Returns false as soon as the URL contains any skip entry; with an empty skip list, every URL
	 * may be tested.
	 */
	private boolean canTestContent(String url) {
		for (Iterator i$ = _skipTestContentList.iterator(); i$.hasNext();) {
			String str = (String)i$.next();
			if (url.contains(str))
				return false;
		}
		return true;
	}

	public static IParserContext getContext() {
		return (IParserContext)_localThreadData.get();
	}

	/**
	 * getExtraInfo is looked up reflectively first. If the context class lacks it, getMethod
	 * throws NoSuchMethodException, which is caught here and gives null. Null is also returned
	 * when no context is set on this thread.
	 */
	public static Map getExtraInfo() {
		IParserContext context = getContext();
		Map map = null;
		Class cls;
		if (context != null) {
			try {
				cls = context.getClass();
				if (cls.getMethod("getExtraInfo", new Class[0]) != null)
					map = context.getExtraInfo();
			} catch (NoSuchMethodException e) {
				map = null;
			}
		}
		return map;
	}

	public int getVersion() {
		return 201605061;
	}

	/**
	 * Any Throwable from Utility.getAppType is swallowed and reported as false; the other is*
	 * checks below follow the same pattern with a different AppType.
	 */
	public static boolean isCIBN() {
		boolean result = false;
		try {
			if (Utility.getAppType() == AppType.MoliTVCIBN)
				result = true;
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	public static boolean isFreshVideo() {
		boolean result = false;
		try {
			if (Utility.getAppType() == AppType.MoliFreshVideo)
				result = true;
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	public static boolean isMoliExercise() {
		boolean result = false;
		try {
			if (Utility.getAppType() == AppType.MoliExercise)
				result = true;
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	public static boolean isMoliTV() {
		boolean result = false;
		try {
			if (Utility.getAppType() == AppType.MoliTV)
				result = true;
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	public static boolean isMoliTVHD() {
		boolean result = false;
		try {
			if (Utility.getAppType() == AppType.MoliTVHD)
				result = true;
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	public static boolean isMoliVideo() {
		boolean result = false;
		try {
			if (Utility.getAppType() == AppType.MoliVideo)
				result = true;
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}
	
	public static boolean isProxyEnable() {
		return _enableProxy;
	}

	/**
	 * Defaults to false when this thread has no context, or when its class has no public
	 * isServerMod, which getMethod signals by throwing.
	 */
	public static boolean isServerMod() {
		boolean result = false;
		
		IParserContext context = getContext();
		if (context != null) {
			try {
				Class cls = context.getClass();
				if (cls.getMethod("isServerMod", new Class[0]) != null)
					result = context.isServerMod();
			} catch (NoSuchMethodException e) {}
		}
		return result;
	}

	public static boolean needTrace() {
		return _needTrace;
	}

	/**
	 * Requires a context set on this thread, because getContext() is dereferenced directly; a null
	 * loger just drops the entry.
	 */
	public static void parserLog(JSONObject json) {
		IPluginLoger loger = getContext().getLoger();
		if (loger != null) {
			loger.log(json);
		}
	}

	public static void setContext(IParserContext context) {
		_localThreadData.set(context);
	}

	public static void setEnableProxy(boolean enable) {
		_enableProxy = enable;
	}

	public static void setTrace(boolean need) {
		_needTrace = need;
	}

	/**
	 * Only records the request; the flag is read back through isCancel.
	 */
	public void cancel() {
		_isCancel = true;
	}

	@Override
	public List internalParse(IParseSource source, IParserContext context) {
		// Stored before anything can throw, so parsers on this thread can reach the context
		// through the static helpers while they parse.
		_localThreadData.set(context);
		Date start = new Date();
		String sourceUrl = source.getParseSource();
		// A URI without a host, for example a bare string with no scheme, is rejected with code 5.
		Uri sourceUri = Uri.parse(sourceUrl);
		if (sourceUri == null || sourceUri.getHost() == null) {
			throw new ParserException(5,
					"soureUrl format error");
		}
		if (mParserList == null || mParserList.size() == 0) {
			throw new ParserException(6, " ArrayList<BaseParser> null or empty");
		}

		Log.d(kLogTag, "--- begin parser " + sourceUri.toString());
		boolean parserFound = false;
		Map<VideoDefinition, String> parseResult = null;

		// The first match wins and only that parser runs; if it returns a null or empty map,
		// control falls through to the code 6 error below.
		for (Iterator i$ = mParserList.iterator(); i$.hasNext();) {
			AbstractVideoParser parser = (AbstractVideoParser)i$.next();
			if (parser.canParse(sourceUri)) {
				parserFound = true;
				parseResult = parser.parse(sourceUri);
				break;
			}
		}
		if (!parserFound) {
			throw new ParserException(7,
					"can not find parser for parsing " + sourceUri.toString());
		}
		// The file name is today's date plus .result and it is opened in append mode, so all
		// traced parses of one day accumulate in one file; IO errors are only printed and never
		// fail the parse.
		if (_needTrace && parseResult != null && parseResult.size() > 0) {
			String fileName = Utility.combinePath(BaseSetting.getTempPath(),
					new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".result");
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true));
				out.append("\r\n=====================================\r\n");
				out.append(String.format("url: %s", sourceUrl));
				out.append("\r\n");
				for (VideoDefinition define : parseResult.keySet()) {
					out.append(String.format("%s: %s", define, parseResult.get(define)));
					out.append("\r\n");
				}
				out.append("\r\n=====================================\r\n");
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ArrayList<IParseResult> results = new ArrayList<IParseResult>();
		if (parseResult != null && parseResult.size() > 0)
		{
			for (VideoDefinition define : parseResult.keySet()) {
				ParseResultImp parseResultImp = new ParseResultImp(parseResult
						.get(define));
				parseResultImp.setVideoDefinition(define);
				// setExtraInfo is found reflectively so this code also runs against ParseResultImp
				// classes that lack it. In that case the result carries no extra info, and
				// invocation failures are printed and ignored.
				Method method = null;
				try {
					method = parseResultImp.getClass().getMethod(
							"setExtraInfo", new Class[] { Map.class });
				} catch (NoSuchMethodException e) {
					// 说明当前版本没有这个方法， 需要升级
					e.printStackTrace();
				}
				if (method != null) {
					try {
						method.invoke(
								(Object) parseResultImp,
								new Object[] { AbstractVideoParser
										.buildExtraInfo(sourceUrl) });
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				// Duration is measured from the start of internalParse to this entry, so it is
				// cumulative: if the first entry finishes after 120 ms and the second after 125
				// ms, they record 120 and 125.
				Date end = new Date();
				long dur = end.getTime() - start.getTime();
				parseResultImp.setParsDuration(dur);
				Log.d(kLogTag, "--- end parser " + sourceUri.toString()
						+ " dur: " + dur);
				//test m3u8
				String url = parseResultImp.getVideoUrl();
				ArrayList<String> zeroContentList = new ArrayList<String>();
				// The probe runs only when enabled on this instance, and only for plain http URLs
				// containing m3u8 that are not in the skip list. A failed test drops the entry,
				// and a passing one is still dropped if getDefine returns null; untested URLs are
				// always kept.
				if (_needTestUrl && url != null && url.startsWith("http://") && url.contains("m3u8") && canTestContent(url)) {
					if (!AbstractVideoParser.testUrl(url)) {
						zeroContentList.add(url);
						continue;
					}
					if (parseResultImp.getDefine() == null)
						continue;
					results.add(parseResultImp);
				} else
					results.add(parseResultImp);
				if (zeroContentList.size() > 0) {
					JSONObject json = new JSONObject();
					try {
						json.put("zeroUrl", new JSONArray(zeroContentList));
						parserLog(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Log.d(kLogTag, "--- parser result "
						+ String.format("%s: %s", define,
								parseResult.get(define)));
			}

		}
		// Thrown both when the parser produced nothing and when the probe dropped every entry.
		if (results.size() == 0) {
			throw new ParserException(6,
					"no video url can play");
		}
		return results;
	}

	@Override
	public List internalParse2(IParseSource source, IParserContext context) {
		ParseReporter reporter = new ParseReporter(ParseReporter.INTERNAL_PARSE);
		try {
			List result = internalParse(source, context);
			reporter.reportSuccess(source, result);
			return result;
		} catch (ParserException e) {
			e.printStackTrace();
			reporter.reportFailure(source, e);
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			ParserException pe = new ParserException(
					6, e.getMessage());
			reporter.reportFailure(source, pe);
			throw pe;
		}
	}

	public boolean isCancel() {
		return _isCancel;
	}

	@Override
	public IParseResult parse(IParseSource source) {
		throw new UnsupportedOperationException("deprecated");
	}

	@Override
	public List parse2(IParseSource source, IParserContext context) {
		ParseReporter reporter = new ParseReporter(ParseReporter.PARSE);
		try {
			if (AutoStatGateway.isMIBox())
				AutoStatGateway.autoStat(context);
		} catch (Throwable e) {
		}
		try {
			List result = internalParse(source, context);
			reporter.reportSuccess(source, result);
			return result;
		} catch (ParserException e) {
			e.printStackTrace();
			reporter.reportFailure(source, e);
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			ParserException pe = new ParserException(
					6, e.getMessage());
			reporter.reportFailure(source, pe);
			throw pe;
		}
	}

	/**
	 * Turns the m3u8 probe in internalParse on or off for this instance only.
	 */
	public void setTestZeroUrlEnable(boolean enable) {
		_needTestUrl = enable;
	}

	
}
