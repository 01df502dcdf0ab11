/*
 * Stand-in for the native UPnP/DLNA library behind com.belnovio.android.net.share.UpnpNativeHelper, which
 * the JVM can't load, and for the devices it reaches on the local network. A Robolectric shadow
 * (robolectric.properties). The devices that a control point finds are the ones this machine is given:
 * - media servers: system property upnp.mediaservers, folders separated by the path separator; each is a
 *   server titled with the folder's name, whose content directory is the folder's tree (object id "0" is
 *   the folder, any other id a path in it);
 * - renderers: system property upnp.renderers, titles separated by commas; each plays what it is sent
 *   (a URL, or a file of the local media server) by the clock, as far as the media file itself says it
 *   lasts (stubs.player.MediaFile), pauses, seeks and stops, and tells its transport state (1 playing,
 *   3 paused, 7 stopped) to UpnpManager; given an out-of-band command server ("host:port") it connects to
 *   it, says {"id": connection} and takes {"vol": change} commands.
 * One HTTP server on a loopback port serves the media servers' files, the local media server's files
 * (its web root) and the Samba files that stubs.samba.ShadowSambaNativeHelper wraps under that root.
 */
package stubs.upnp;

import com.belnovio.android.net.share.UpnpControlPoint;
import com.belnovio.android.net.share.UpnpManager;
import com.belnovio.android.net.share.UpnpNativeHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.player.MediaFile;
import stubs.samba.ShadowSambaNativeHelper;

@Implements(UpnpNativeHelper.class)
public class ShadowUpnpNativeHelper {
	private static final Map<Integer, UpnpControlPoint> controlPoints = new HashMap<Integer, UpnpControlPoint>();
	private static final Map<Integer, String> localServers = new HashMap<Integer, String>();
	private static final Map<String, Renderer> renderers = new HashMap<String, Renderer>();
	private static final ExecutorService events = Executors.newCachedThreadPool();
	private static HttpServer http;
	private static int lastHandle = 0, lastConnection = 0;

	/** A renderer on the network: what it was sent and where it is in it. */
	static class Renderer {
		final String udn, title;
		int connection, volume = 50, baseMs;
		long baseTime;
		boolean playing;
		MediaFile media;

		Renderer(String udn, String title) {
			this.udn = udn;
			this.title = title;
		}

		int posMs() {
			long pos = baseMs + (playing ? System.currentTimeMillis() - baseTime : 0);
			return (int) Math.min(pos, media.durationMs);
		}

		/** Goes on from ms, playing or not; at the media's end it stops as a renderer does. */
		void moveTo(int ms, boolean play) {
			baseMs = Math.max(0, Math.min(ms, (int) media.durationMs));
			baseTime = System.currentTimeMillis();
			playing = play;
			final int connection = this.connection;
			final long left = media.durationMs - baseMs;
			tell(play ? 1 : 3);
			if (play)
				events.execute(new Runnable() {
					public void run() {
						try {
							Thread.sleep(left);
						} catch (InterruptedException e) {
						}
						synchronized (ShadowUpnpNativeHelper.class) {
							if (Renderer.this.connection == connection && playing && posMs() >= media.durationMs)
								stop();
						}
					}
				});
		}

		void stop() {
			playing = false;
			connection = 0;
			tell(7);
		}

		void tell(final int state) {
			events.execute(new Runnable() {
				public void run() {
					UpnpManager.getInstance().onTransportStateChanged(udn, state);
				}
			});
		}

		/** Says hello to the out-of-band command server, then takes its volume commands. */
		void connectOOB(final String server, final int connection) {
			events.execute(new Runnable() {
				public void run() {
					int colon = server.lastIndexOf(':');
					try (Socket socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)))) {
						socket.getOutputStream().write(new JSONObject().put("id", connection).toString().getBytes("UTF-8"));
						InputStream in = socket.getInputStream();
						byte[] buffer = new byte[256];
						String commands = "";
						for (int n; (n = in.read(buffer)) > 0;) {
							commands += new String(buffer, 0, n, "UTF-8");
							for (int end; (end = commands.indexOf('}')) >= 0; commands = commands.substring(end + 1)) {
								JSONObject command = new JSONObject(commands.substring(0, end + 1));
								synchronized (ShadowUpnpNativeHelper.class) {
									volume = Math.max(0, Math.min(100, volume + command.optInt("vol")));
								}
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	private static String[] property(String name, String separator) {
		String value = System.getProperty(name, "");
		return value.isEmpty() ? new String[0] : value.split(separator);
	}

	private static String udn(String kind, String name) {
		return "uuid:" + UUID.nameUUIDFromBytes((kind + name).getBytes());
	}

	private static File serverFolder(String udn) {
		for (String folder : property("upnp.mediaservers", File.pathSeparator))
			if (udn("server", new File(folder).getAbsolutePath()).equals(udn))
				return new File(folder).getAbsoluteFile();
		return null;
	}

	@Implementation
	protected static synchronized int OpenControlPoint(Object callback, String controlUri) {
		controlPoints.put(++lastHandle, (UpnpControlPoint) callback);
		return lastHandle;
	}

	@Implementation
	protected static synchronized void CloseControlPoint(int cp) {
		controlPoints.remove(cp);
	}

	@Implementation
	protected static void SearchDevice(int cp, int deviceType) {
		RefreshDeviceList(cp, 0, deviceType);
	}

	/** Announces the renderers (type 2) or media servers (any other type) to the control point. */
	@Implementation
	protected static void RefreshDeviceList(int cp, int timeout, int deviceType) {
		UpnpControlPoint point;
		synchronized (ShadowUpnpNativeHelper.class) {
			point = controlPoints.get(cp);
		}
		if (point == null)
			return;
		if (deviceType == 2) {
			for (String title : property("upnp.renderers", ",")) {
				String udn = udn("renderer", title);
				synchronized (ShadowUpnpNativeHelper.class) {
					if (!renderers.containsKey(udn))
						renderers.put(udn, new Renderer(udn, title));
				}
				point.AddRenderer(title, udn);
			}
		} else {
			for (String folder : property("upnp.mediaservers", File.pathSeparator)) {
				File dir = new File(folder).getAbsoluteFile();
				if (dir.isDirectory())
					point.AddServer(dir.getName(), udn("server", dir.getPath()));
			}
		}
	}

	/** Lists the container objId of the server udn to the control point, under cookies. */
	@Implementation
	protected static void refreshServerList(int cp, String udn, String objId, Object cookies) {
		UpnpControlPoint point;
		synchronized (ShadowUpnpNativeHelper.class) {
			point = controlPoints.get(cp);
		}
		File root = serverFolder(udn);
		File dir = root == null ? null : "0".equals(objId) ? root : new File(root, objId);
		File[] files = dir == null ? null : dir.listFiles();
		if (point == null || files == null || !dir.getAbsolutePath().startsWith(root.getPath()))
			return;
		Arrays.sort(files);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (File file : files) {
			String id = file.getAbsolutePath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
			String mime = file.isDirectory() ? null : URLConnection.guessContentTypeFromName(file.getName());
			String kind = mime == null ? "" : mime.substring(0, mime.indexOf('/'));
			int kindIndex = Arrays.asList("video", "audio", "image", "text").indexOf(kind);
			int type = file.isDirectory() ? 1 : kindIndex < 0 ? 6 : 2 + kindIndex;
			point.AddServerItem(cookies, file.getName(), id, file.isDirectory() ? "" : fileUrl(file.getAbsolutePath()), type,
					"http-get:*:" + (mime == null ? "*" : mime) + ":*", time.format(new Date(file.lastModified())));
		}
	}

	@Implementation
	protected static synchronized int IsUdnRenderable(int cp, String udn) {
		return renderers.containsKey(udn) ? 1 : 0;
	}

	@Implementation
	protected static synchronized int StartMediaServer(Object callback, String rootPath) {
		localServers.put(++lastHandle, new File(rootPath).getAbsolutePath());
		return lastHandle;
	}

	@Implementation
	protected static synchronized void StopMediaServer(int server) {
		localServers.remove(server);
	}

	@Implementation
	protected static String GetMediaWebRoot(int server) {
		return webRoot();
	}

	@Implementation
	protected static String RenderingResourceAbsURL(int server, String filePath) {
		return fileUrl(new File(filePath).getAbsolutePath());
	}

	/** Sends the renderer a URL (isHttp) or a file of the local media server to play; 0 when it can't play it. */
	@Implementation
	protected static int StartRendering(int cp, int serverCp, String rendererUdn, String serverUdn, String fid, String filePath,
			String title, int isHttp, String oobServer, int useCache, String uid) {
		MediaFile media = MediaFile.open(isHttp != 0 ? filePath : fileUrl(new File(filePath).getAbsolutePath()));
		return media == null || media.durationMs <= 0 ? 0 : startRendering(rendererUdn, media, oobServer);
	}

	private static synchronized int startRendering(String rendererUdn, MediaFile media, String oobServer) {
		Renderer renderer = renderers.get(rendererUdn);
		if (renderer == null)
			return 0;
		if (renderer.connection != 0)
			renderer.stop();
		renderer.media = media;
		renderer.connection = ++lastConnection;
		renderer.moveTo(0, true);
		if (oobServer != null && oobServer.contains(":"))
			renderer.connectOOB(oobServer, renderer.connection);
		return 1;
	}

	private static Renderer rendering(String udn, int connection) {
		Renderer renderer = renderers.get(udn);
		return renderer != null && renderer.connection != 0 && renderer.connection == connection ? renderer : null;
	}

	@Implementation
	protected static synchronized int RenderingGetConnectionId(int cp, String udn) {
		Renderer renderer = renderers.get(udn);
		return renderer == null ? 0 : renderer.connection;
	}

	@Implementation
	protected static synchronized void RenderingPlay(int cp, String udn, int connection) {
		Renderer renderer = rendering(udn, connection);
		if (renderer != null && !renderer.playing)
			renderer.moveTo(renderer.posMs(), true);
	}

	@Implementation
	protected static synchronized void RenderingPause(int cp, String udn, int connection) {
		Renderer renderer = rendering(udn, connection);
		if (renderer != null && renderer.playing)
			renderer.moveTo(renderer.posMs(), false);
	}

	@Implementation
	protected static synchronized void RenderingStop(int cp, String udn, int connection) {
		Renderer renderer = rendering(udn, connection);
		if (renderer != null)
			renderer.stop();
	}

	@Implementation
	protected static synchronized void RenderingSeek(int cp, String udn, int connection, int seconds) {
		Renderer renderer = rendering(udn, connection);
		if (renderer != null)
			renderer.moveTo(seconds * 1000, renderer.playing);
	}

	@Implementation
	protected static synchronized int RenderingGetPos(int cp, String udn, int connection) {
		Renderer renderer = rendering(udn, connection);
		return renderer == null ? 0 : renderer.posMs() / 1000;
	}

	@Implementation
	protected static synchronized int RenderingGetDuration(int cp, String udn, int connection) {
		Renderer renderer = rendering(udn, connection);
		return renderer == null ? 0 : (int) (renderer.media.durationMs / 1000);
	}

	@Implementation
	protected static synchronized void RenderingSetVolumeRel(int cp, String udn, int connection, int volume) {
		Renderer renderer = rendering(udn, connection);
		if (renderer != null)
			renderer.volume = Math.max(0, Math.min(100, renderer.volume + volume));
	}

	private static String fileUrl(String path) {
		StringBuilder url = new StringBuilder(webRoot()).append("files");
		try {
			for (String part : path.substring(1).split("/"))
				url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		} catch (IOException e) {
		}
		return url.toString();
	}

	/** The HTTP server's root URL, starting it on first use. */
	private static synchronized String webRoot() {
		if (http == null) {
			try {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				http.createContext("/", ShadowUpnpNativeHelper::answer);
				http.setExecutor(Executors.newCachedThreadPool());
				http.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** /files/<path>: a file in a media server's folder or under a local media server's root; /smb/<host/path>: a Samba file. */
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		InputStream in = null;
		long length = 0;
		if (path.startsWith("/smb/")) {
			try {
				in = ShadowSambaNativeHelper.open(path.substring(5));
			} catch (IOException e) {
			}
		} else if (path.startsWith("/files/")) {
			File file = new File(path.substring(6)).getCanonicalFile();
			List<String> roots = new ArrayList<String>();
			synchronized (ShadowUpnpNativeHelper.class) {
				roots.addAll(localServers.values());
			}
			roots.addAll(Arrays.asList(property("upnp.mediaservers", File.pathSeparator)));
			for (String root : roots)
				if (file.isFile() && file.getPath().startsWith(new File(root).getCanonicalPath() + File.separator)) {
					in = new FileInputStream(file);
					length = file.length();
				}
		}
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(in == null ? 404 : 200, in == null || head ? -1 : length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (in != null && !head)
				in.transferTo(out);
		} finally {
			if (in != null)
				in.close();
		}
	}
}
