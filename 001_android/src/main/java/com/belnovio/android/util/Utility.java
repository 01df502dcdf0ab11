package com.belnovio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belnovio.android.common.AppType;
import com.belnovio.android.common.LibType;

import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * App-wide helpers: logging, strings, files, JSON/XML, bitmaps, subtitles, the list of live
 * activities, network checks and the UI/background threads.
 */
public class Utility {
	public static boolean DEBUG = false;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** Subtitle files sit beside the video under its name with one of these extensions. */
	public static final String[] SUBTITLE_EXTS = { "srt", "ass", "ssa", "smi", "sub" };
	private static final List<String> MUSIC_EXTS = Arrays.asList("mp3", "wma", "wav", "aac", "flac", "ape", "ogg", "m4a", "amr", "mid", "midi", "mka", "ra", "ac3");
	private static Context _context;
	private static AppType _appType = AppType.Unknown;
	private static final ArrayList<Context> _contextList = new ArrayList<Context>();
	private static Handler _uiHandler;
	private static final ExecutorService _pool = Executors.newCachedThreadPool();

	// ---- logging
	public static void LogD(String tag, String msg) {
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void LogW(String tag, String msg) {
		if (DEBUG) Log.w(tag, String.valueOf(msg));
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	// ---- strings
	public static boolean stringIsEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String checkNullString(String s) {
		return s == null ? "" : s;
	}

	/** Numbers and numeric text give their value; null or anything unparsable gives 0. */
	public static int parseInt(Object o) {
		return (int) parseLong(o);
	}

	public static long parseLong(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return o == null ? 0 : (long) Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static String decode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** As JavaScript's encodeURI: reserved URL characters stay. */
	public static String encodeURI(String s) {
		return percentEncode(s, "-_.!~*'();/?:@&=+$,#");
	}

	/** As JavaScript's encodeURIComponent. */
	public static String encodeURIComponent(String s) {
		return percentEncode(s, "-_.!~*'()");
	}

	private static String percentEncode(String s, String keep) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(UTF8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || keep.indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("%%%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static String joinString(String[] items, String separator) {
		return items == null ? "" : String.join(separator, items);
	}

	public static String bytesToString(byte[] data) {
		return data == null ? null : new String(data, UTF8);
	}

	/** Compares dotted versions number by number ("1.10" > "1.9"); a missing part counts as 0. */
	public static int compareVersion(String v1, String v2) {
		String[] a = checkNullString(v1).split("\\."), b = checkNullString(v2).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? parseLong(a[i]) : 0, y = i < b.length ? parseLong(b[i]) : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}

	public static String getDomain(String url) {
		try {
			return new URL(url).getHost();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isHttpUrl(String url) {
		String u = checkNullString(url).toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
	public static String getTimeString(long seconds) {
		long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
	}

	public static String getFileSizeString(long size) {
		if (size < 1024) return size + "B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double v = size;
		int i = -1;
		while (v >= 1024 && i < units.length - 1) {
			v /= 1024;
			i++;
		}
		return String.format("%.1f%s", v, units[i]);
	}

	/** Bytes per second as "12.5KB/s". */
	public static String getSpeedString(long bytesPerSecond) {
		return getFileSizeString(bytesPerSecond) + "/s";
	}

	public static String getStringFromFormat(String format, Object... args) {
		return String.format(format, args);
	}

	// ---- JSON / XML
	/** The JSONObject, JSONArray or plain value that the text holds, or null. */
	public static Object parseJSONObject(String json) {
		try {
			return stringIsEmpty(json) ? null : new JSONTokener(json).nextValue();
		} catch (Exception e) {
			return null;
		}
	}

	public static Document getDocument(String xml) {
		try {
			return stringIsEmpty(xml) ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF8)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The first element of that name anywhere in the document. */
	public static Node getNode(Document doc, String name) {
		return doc == null ? null : doc.getElementsByTagName(name).item(0);
	}

	/** The attribute's value, or "" when the node or the attribute is missing. */
	public static String getAttribute(Node node, String name) {
		Node a = node == null || node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? "" : a.getNodeValue();
	}

	// ---- files
	public static String combinePath(String folder, String name) {
		if (stringIsEmpty(folder)) return name;
		if (stringIsEmpty(name)) return folder;
		return folder.replaceAll("/+$", "") + "/" + name.replaceAll("^/+", "");
	}

	public static boolean isFileExists(String path) {
		return !stringIsEmpty(path) && new File(path).exists();
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) return false;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFile(child);
		return file.delete();
	}

	public static boolean saveFile(String path, byte[] data) {
		if (stringIsEmpty(path) || data == null) return false;
		FileOutputStream out = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (Exception e) {
			LogE("Utility", "saveFile " + path + ": " + e);
			return false;
		} finally {
			closeStream(out);
		}
	}

	private static byte[] readBytes(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static String readFile(String path) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			return new String(readBytes(in), UTF8);
		} catch (Exception e) {
			return null;
		} finally {
			closeStream(in);
		}
	}

	public static boolean copyFile(String from, String to, boolean overwrite) {
		File target = new File(to);
		if (!isFileExists(from) || (target.exists() && !overwrite)) return false;
		FileInputStream in = null;
		try {
			in = new FileInputStream(from);
			return saveFile(to, readBytes(in));
		} catch (Exception e) {
			return false;
		} finally {
			closeStream(in);
		}
	}

	/** Moves the file to the new name, replacing what is there. */
	public static boolean RenameFile(String from, String to) {
		File target = new File(to);
		if (target.exists()) target.delete();
		return new File(from).renameTo(target) || (copyFile(from, to, true) && new File(from).delete());
	}

	public static boolean unZipFile(String zipPath, String folder) {
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(zipPath));
			String root = new File(folder).getCanonicalPath();
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				File f = new File(folder, e.getName());
				if (!(f.getCanonicalPath() + File.separator).startsWith(root + File.separator)) continue;
				if (e.isDirectory()) f.mkdirs();
				else if (!saveFile(f.getPath(), readBytes(zip))) return false;
			}
			return true;
		} catch (Exception e) {
			LogE("Utility", "unZipFile " + zipPath + ": " + e);
			return false;
		} finally {
			closeStream(zip);
		}
	}

	/** The text after the name's last dot; "" when the name has none. */
	public static String getExtension(String path) {
		String name = new File(checkNullString(path)).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** The file name without folder and extension. */
	public static String getVideoName(String path) {
		String name = new File(checkNullString(path)).getName();
		int dot = name.lastIndexOf('.');
		return dot <= 0 ? name : name.substring(0, dot);
	}

	public static boolean isMusicExt(String ext) {
		return ext != null && MUSIC_EXTS.contains(ext.toLowerCase());
	}

	/** Where a downloaded resource (an image by its URL) is kept: the app's temp folder. */
	public static String getTempFullPath(String key) {
		File folder = new File(getContext().getFilesDir(), "temp");
		folder.mkdirs();
		return combinePath(folder.getPath(), MD5Util.getMD5String(key));
	}

	public static void closeStream(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (Exception e) {
		}
	}

	/** A folder that may be chosen for the video library: a storage volume's root or a folder inside one. */
	public static boolean isApplicableFolder(String path) {
		ArrayList<File> roots = new ArrayList<File>(Arrays.asList(getContext() == null ? new File[0] : getContext().getExternalFilesDirs(null)));
		roots.add(Environment.getExternalStorageDirectory());
		for (File dir : roots) {
			String root = dir == null ? null : dir.getPath().replaceFirst("/Android/.*$", "");
			if (root != null && path != null && (path.equals(root) || path.startsWith(root + "/"))) return true;
		}
		return false;
	}

	/** A second (removable) storage volume is mounted. */
	public static boolean isExtendSDAvaiable() {
		File[] dirs = getContext() == null ? null : getContext().getExternalFilesDirs(null);
		return dirs != null && dirs.length > 1 && dirs[1] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]));
	}

	// ---- bitmaps
	public static Bitmap getBitmap(String path) {
		return isFileExists(path) ? BitmapFactory.decodeFile(path) : null;
	}

	public static Bitmap getBitmap(byte[] data) {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap GetBitmapByUrl(String url) {
		InputStream in = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			in = conn.getInputStream();
			return getBitmap(readBytes(in));
		} catch (Exception e) {
			LogE("Utility", "GetBitmapByUrl " + url + ": " + e);
			return null;
		} finally {
			closeStream(in);
		}
	}

	/** bits are RGBA pixels, row by row, as the player core gives its captures and thumbnails. */
	public static Bitmap bitmapFromRgba(byte[] bits, int width, int height) {
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++)
			colors[i] = (bits[i * 4 + 3] & 0xff) << 24 | (bits[i * 4] & 0xff) << 16 | (bits[i * 4 + 1] & 0xff) << 8 | (bits[i * 4 + 2] & 0xff);
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/** A file that can't be written throws, as the capture view expects. */
	public static boolean saveBitmap(Bitmap bitmap, String path) throws IOException {
		OutputStream out = null;
		try {
			new File(path).getParentFile().mkdirs();
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			closeStream(out);
		}
	}

	// ---- subtitles: a subtitle is named by its extension ("srt"), its file is the video's path
	// with that extension.
	/** The choices for a local video: noneTitle first, then the extension of each subtitle file. */
	public static String[] getSubTitles(String videoPath, String noneTitle) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(noneTitle);
		for (String ext : SUBTITLE_EXTS)
			if (isFileExists(getSubTtileFullPath(videoPath, ext)))
				list.add(ext);
		return list.toArray(new String[0]);
	}

	public static String[] getSubTitleFullPaths(String videoPath) {
		ArrayList<String> list = new ArrayList<String>();
		for (String ext : SUBTITLE_EXTS)
			if (isFileExists(getSubTtileFullPath(videoPath, ext)))
				list.add(getSubTtileFullPath(videoPath, ext));
		return list.toArray(new String[0]);
	}

	/** "" when no subtitle is chosen. */
	public static String getSubTtileFullPath(String videoPath, String subTitle) {
		if (stringIsEmpty(videoPath) || stringIsEmpty(subTitle)) return "";
		String ext = getExtension(videoPath);
		return (ext.length() == 0 ? videoPath : videoPath.substring(0, videoPath.length() - ext.length() - 1)) + "." + subTitle;
	}

	/** The player reads UTF-8: a subtitle in another encoding (GBK) is read through a UTF-8 copy in the temp folder. */
	public static String convertSubTitle(String path) {
		if (!isFileExists(path)) return checkNullString(path);
		try {
			FileInputStream in = new FileInputStream(path);
			byte[] data = readBytes(in);
			closeStream(in);
			try {
				UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
				return path;
			} catch (java.nio.charset.CharacterCodingException e) {
				String copy = getTempFullPath(path) + "." + getExtension(path);
				return saveFile(copy, new String(data, "GBK").getBytes(UTF8)) ? copy : path;
			}
		} catch (Exception e) {
			return path;
		}
	}

	// ---- context and app
	public static void setContext(Context context) {
		_context = context;
	}

	public static Context getContext() {
		return _context;
	}

	/** The activity shown last, or null when none is alive. */
	public static Context getCurrentContext() {
		synchronized (_contextList) {
			return _contextList.isEmpty() ? null : _contextList.get(_contextList.size() - 1);
		}
	}

	public static void addContext(Activity activity) {
		synchronized (_contextList) {
			_contextList.remove(activity);
			_contextList.add(activity);
		}
	}

	/** When the last activity goes, observers of "notify_context_empty" are told. */
	public static void removeContext(Activity activity) {
		boolean empty;
		synchronized (_contextList) {
			if (!_contextList.remove(activity)) return;
			empty = _contextList.isEmpty();
		}
		if (empty) ObserverManager.getInstance().notify("notify_context_empty", activity, null);
	}

	public static ArrayList<Context> getContextList() {
		synchronized (_contextList) {
			return new ArrayList<Context>(_contextList);
		}
	}

	public static void setAppType(AppType type) {
		_appType = type;
	}

	public static AppType getAppType() {
		return _appType;
	}

	/** ARMv7 devices (and arm64 ones, which run them) take the NEON build of the native libraries. */
	public static LibType getLibType() {
		List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
		return abis.contains("armeabi-v7a") || abis.contains("arm64-v8a") ? LibType.Libv7aneon : abis.contains("armeabi") ? LibType.Libv5te : LibType.Unknown;
	}

	/** The file-name suffix of the native libraries built for getLibType(). */
	public static String getLibSuffix() {
		String[] suffixes = { "", "_v7neon", "_v7vfpv3", "_v7a", "_v6vfp", "_v6", "_v5tevfp", "_v5te" };
		return suffixes[getLibType().ordinal()];
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isAppInstalled(String packageName) {
		return getPackageInfo(getContext(), packageName) != null;
	}

	public static int getVersionCode() {
		PackageInfo info = getPackageInfo(getContext(), getContext().getPackageName());
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo(getContext(), getContext().getPackageName());
		return info == null ? "" : info.versionName;
	}

	/** A meta-data value of the manifest's application, as text; null when absent. */
	public static String getAppMetedata(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object v = info.metaData == null ? null : info.metaData.get(name);
			return v == null ? null : v.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// ---- network
	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = getContext() == null ? null : (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** A network is available (it may still be connecting). */
	public static boolean checkNetwork() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isAvailable();
	}

	/** A network is connected and can carry data now. */
	public static boolean checkRealNetwork() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** This device's first IPv4 address outside loopback, or null. */
	public static InetAddress getCurrentIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a;
		} catch (Exception e) {
		}
		return null;
	}

	public static String getLocalMacAddress() {
		try {
			WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	// ---- threads
	private static synchronized Handler uiHandler() {
		if (_uiHandler == null) _uiHandler = new Handler(Looper.getMainLooper());
		return _uiHandler;
	}

	public static boolean isInUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Runs at once on the UI thread, else posts there. */
	public static void runInUIThread(Runnable r) {
		if (isInUIThread()) r.run();
		else uiHandler().post(r);
	}

	public static void postInUIThread(Runnable r, long delayMillis) {
		uiHandler().postDelayed(r, delayMillis);
	}

	/** Runs at once off the UI thread, else on a pool thread. */
	public static void runInBackground(Runnable r) {
		if (isInUIThread()) _pool.execute(r);
		else r.run();
	}

	/** Always on a pool thread. */
	public static void runInBackgroundAsync(Runnable r) {
		_pool.execute(r);
	}
}
