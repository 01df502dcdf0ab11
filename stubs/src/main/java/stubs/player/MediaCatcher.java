/*
 * Stand-in for the native downloader ("catcher") of the player core behind Anchor3JNILib's
 * openManager/openCache2/startCache/getState/stopCache/closeCache, which the JVM can't load; used by
 * ShadowAnchor3JNILib. A download fetches the URL over HTTP (with the request headers it is given)
 * into its folder: an HLS list's segments each into their own file, any other source into one file;
 * then it writes the folder's 1.m3u8 that lists them with their lengths, which the players open.
 * State as the core reports it: 0 not started, 2 fetching (progress %, bytes per second, bytes so
 * far), 1 done, 3 failed. A stopped download keeps what it fetched; started again it fetches anew.
 */
package stubs.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MediaCatcher implements Runnable {
	public final String url, folder, headers;
	public volatile int state, progress, speed;
	public volatile long fileLen, duration;
	private volatile boolean stopped;
	private Thread thread;
	private long started;

	public MediaCatcher(String url, String folder, String headers) {
		this.url = url;
		this.folder = folder;
		this.headers = headers;
	}

	public synchronized void start() {
		stop();
		stopped = false;
		state = 0;
		thread = new Thread(this, "catcher " + url);
		thread.start();
	}

	public synchronized void stop() {
		stopped = true;
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	@Override
	public void run() {
		started = System.currentTimeMillis();
		fileLen = duration = 0;
		try {
			new File(folder).mkdirs();
			String name = "1" + extension(url);
			File first = new File(folder, name);
			fetch(url, first, 0, 1);
			String text = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
			StringBuilder list = new StringBuilder("#EXTM3U\n");
			if (text.startsWith("#EXTM3U")) {
				first.delete();
				List<String> segments = new ArrayList<String>();
				for (String line : text.split("\n"))
					if (line.trim().length() > 0 && !line.startsWith("#"))
						segments.add(line.trim());
				for (int i = 0; i < segments.size(); i++) {
					name = i + extension(segments.get(i));
					fetch(new URL(new URL(url), segments.get(i)).toString(), new File(folder, name), i, segments.size());
					list.append(entry(name));
				}
			} else {
				list.append(entry(name));
			}
			Files.write(new File(folder, "1.m3u8").toPath(), (list + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
			progress = 100;
			state = 1;
		} catch (Exception e) {
			if (!stopped)
				state = 3;
		}
	}

	/** The list line of a fetched file, with its length as MediaFile reads it. */
	private String entry(String name) {
		MediaFile file = MediaFile.open(new File(folder, name).getPath());
		long ms = file == null ? 0 : file.durationMs;
		duration += ms;
		return String.format("#EXTINF:%.3f,\n%s\n", ms / 1000.0, name);
	}

	private static String extension(String url) {
		String path = url.replaceFirst("[?#].*", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
	}

	/**
	 * Fetches one URL, part index of count, into the file, telling the progress as it goes.
	 */
	private void fetch(String from, File to, int index, int count) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		if (headers != null)
			for (String line : headers.split("\r\n"))
				if (line.indexOf(':') > 0)
					connection.setRequestProperty(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
		if (connection.getResponseCode() / 100 != 2)
			throw new IOException(from + ": " + connection.getResponseCode());
		long length = connection.getContentLengthLong(), got = 0;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
			state = 2;
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				if (stopped)
					throw new IOException("stopped");
				out.write(buffer, 0, n);
				got += n;
				fileLen += n;
				speed = (int) (fileLen * 1000 / Math.max(1, System.currentTimeMillis() - started));
				progress = (int) (100 * (index + (length > 0 ? (double) got / length : 0)) / count);
				if (progress >= 100)
					progress = 99;
			}
		}
	}
}
