/*
 * Stand-in for the native player core (libanchor3jni) behind com.belnovio.android.player.
 * Anchor3JNILib's native methods, which the JVM can't load. A Robolectric shadow
 * (robolectric.properties) that opens the real file (MediaFile: .y4m video, .wav audio, .m3u8 lists
 * of them) and reports its length, size, position and state from it. There is no decoder: a
 * playing media's position runs with the clock (at its rate) to the file's end, where the core
 * tells the end (0x130) as the real one does; a capture is the file's frame at the position. The
 * subtitle file given to an open (or opened alone, its clock set by the caller) is read as SubRip,
 * and each line is fed back through FeedSubtitle at its time. The Trs* segment loader reads an
 * .m3u8 list and loads each segment into a copy beside the list, telling each one through
 * TrsEvent. Media* and pl* (the download player) share one implementation. Media info (MInfo*)
 * comes from the same reading of the file; its thumbnail is the first frame (a list's first
 * segment's), as a capture gives it.
 * A thread handle names a Java thread; cancelling it interrupts that thread. The downloader
 * (openManager, *Cache*) is MediaCatcher.
 */
package stubs.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.belnovio.android.player.Anchor3JNILib;
import com.belnovio.android.player.VodList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(Anchor3JNILib.class)
public class ShadowAnchor3JNILib {
	private static final Map<Integer, Media> medias = new HashMap<Integer, Media>();
	private static final Map<Integer, byte[]> captures = new HashMap<Integer, byte[]>();
	private static final Map<Integer, int[]> captureSizes = new HashMap<Integer, int[]>();
	private static final AtomicInteger lastHandle = new AtomicInteger();
	private static final Map<Integer, MediaFile> infos = new ConcurrentHashMap<Integer, MediaFile>();
	private static final Map<Integer, Thread> threads = new ConcurrentHashMap<Integer, Thread>();
	private static final Map<Integer, Map<Integer, MediaCatcher>> managers = new ConcurrentHashMap<Integer, Map<Integer, MediaCatcher>>();
	private static Handler handler = null;

	@RealObject
	private Anchor3JNILib lib;

	private class Media implements Runnable {
		final int handle;
		final boolean download;
		MediaFile file;
		List<MediaFile.Cue> cues;
		int pos, lastCue = -1, audioTrack = 0;
		long base;
		float rate = 1.0f;
		boolean playing;
		File[] copies;

		Media(int handle, boolean download) {
			this.handle = handle;
			this.download = download;
		}

		int position() {
			int now = playing ? pos + (int) ((SystemClock.uptimeMillis() - base) * rate) : pos;
			return file == null ? now : Math.min(now, (int) file.durationMs);
		}

		void setPosition(int ms) {
			pos = Math.max(0, file == null ? ms : Math.min(ms, (int) file.durationMs));
			base = SystemClock.uptimeMillis();
			lastCue = -1;
			schedule();
		}

		void setPlaying(boolean play) {
			pos = position();
			base = SystemClock.uptimeMillis();
			playing = play;
			schedule();
		}

		/**
		 * Runs at the next subtitle line (now, for a line not yet shown) or at the end.
		 */
		void schedule() {
			handler().removeCallbacks(this);
			if (!playing || file == null)
				return;
			int at = position(), next = (int) file.durationMs;
			for (int i = 0; i < cues.size(); i++) {
				MediaFile.Cue cue = cues.get(i);
				if (cue.start <= at && at < cue.end && i != lastCue)
					next = at;
				else if (cue.start > at)
					next = Math.min(next, cue.start);
			}
			handler().postDelayed(this, (long) Math.ceil((next - at) / rate));
		}

		/**
		 * Feeds the line shown at clock, once, for the time it has left.
		 */
		void feed(int clock) {
			for (int i = 0; i < cues.size(); i++) {
				MediaFile.Cue cue = cues.get(i);
				if (cue.start <= clock && clock < cue.end && i != lastCue) {
					lastCue = i;
					lib.FeedSubtitle(cue.end - clock, cue.text);
				}
			}
		}

		@Override
		public void run() {
			int at = position();
			feed(at);
			if (at >= file.durationMs) {
				pos = at;
				playing = false;
				if (download)
					lib.plNativeNotify(handle, 0x130, 0);
				else
					lib.NativeNofify(handle, 0x130, 0);
			} else {
				schedule();
			}
		}
	}

	@Resetter
	public static void reset() {
		synchronized (medias) {
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
			handler = null;
			medias.clear();
			for (int manager : managers.keySet())
				closeManagerOf(manager);
			captures.clear();
			captureSizes.clear();
		}
	}

	private static Handler handler() {
		synchronized (medias) {
			if (handler == null)
				handler = new Handler(Looper.getMainLooper());
			return handler;
		}
	}

	private int open(String url, double start, String subtitle, boolean download) {
		MediaFile file = MediaFile.open(url);
		if (file == null)
			return 0;
		synchronized (medias) {
			Media m = new Media(lastHandle.incrementAndGet(), download);
			m.file = file;
			m.cues = MediaFile.readSrt(subtitle == null ? "" : subtitle);
			m.setPosition((int) (start * 1000));
			medias.put(m.handle, m);
			return m.handle;
		}
	}

	private static Media media(int handle) {
		synchronized (medias) {
			return medias.get(handle);
		}
	}

	// ---- player

	@Implementation
	protected int MediaOpen2(String url, double start, String subtitle, String tempPath, String headers, int pos, int flag) {
		return open(url, start, subtitle, false);
	}

	@Implementation
	protected int plOpen(int box, String url, double time, int flags, int paused) {
		return open(url, time, null, true);
	}

	@Implementation
	protected void MediaClose(int handle) {
		synchronized (medias) {
			Media m = medias.remove(handle);
			if (m != null)
				handler().removeCallbacks(m);
		}
	}

	@Implementation
	protected int plClose(int player) {
		MediaClose(player);
		return 0;
	}

	@Implementation
	protected void MediaAbort(int handle) {
	}

	@Implementation
	protected void MediaPlay(int handle) {
		Media m = media(handle);
		if (m != null)
			m.setPlaying(true);
	}

	@Implementation
	protected void plPlay(int player) {
		MediaPlay(player);
	}

	@Implementation
	protected void MediaPause(int handle) {
		Media m = media(handle);
		if (m != null)
			m.setPlaying(false);
	}

	@Implementation
	protected void plPause(int player) {
		MediaPause(player);
	}

	@Implementation
	protected void MediaSeek(int handle, double seek) {
		Media m = media(handle);
		if (m != null)
			m.setPosition((int) (seek * 1000));
	}

	@Implementation
	protected void plSeek(int player, double seek) {
		MediaSeek(player, seek);
	}

	@Implementation
	protected double MediaGetPos(int handle) {
		Media m = media(handle);
		return m == null ? 0 : m.position() / 1000.0;
	}

	@Implementation
	protected double plGetPos(int player) {
		return MediaGetPos(player);
	}

	@Implementation
	protected double MediaGetDuration(int handle) {
		Media m = media(handle);
		return m == null ? 0 : m.file.durationMs / 1000.0;
	}

	@Implementation
	protected double plGetDuration(int player) {
		return MediaGetDuration(player);
	}

	@Implementation
	protected int MediaGetVideoWidth(int handle) {
		Media m = media(handle);
		return m == null ? 0 : m.file.width;
	}

	@Implementation
	protected int plGetVideoWidth(int player) {
		return MediaGetVideoWidth(player);
	}

	@Implementation
	protected int MediaGetVideoHeight(int handle) {
		Media m = media(handle);
		return m == null ? 0 : m.file.height;
	}

	@Implementation
	protected int plGetVideoHeight(int player) {
		return MediaGetVideoHeight(player);
	}

	@Implementation
	protected double MediaGetVideoSAR(int handle) {
		return 1.0;
	}

	@Implementation
	protected double plGetSampleAspect(int player) {
		return 1.0;
	}

	@Implementation
	protected int MediaHasVideo(int handle) {
		Media m = media(handle);
		return m != null && m.file.hasVideo() ? 1 : 0;
	}

	@Implementation
	protected float MediaGetRate(int handle) {
		Media m = media(handle);
		return m == null ? 1.0f : m.rate;
	}

	@Implementation
	protected void MediaSetRate(int handle, float rate) {
		Media m = media(handle);
		if (m != null) {
			m.pos = m.position();
			m.base = SystemClock.uptimeMillis();
			m.rate = rate;
			m.schedule();
		}
	}

	@Implementation
	protected void MediaStep(int handle, int step) {
		Media m = media(handle);
		if (m != null)
			m.setPosition(m.position() + (step == 1 ? -1 : 1) * m.file.frameMs());
	}

	@Implementation
	protected void MediaSetStepMode(int handle, int mode) {
	}

	@Implementation
	protected void MediaSetSeekMode(int handle, int mode) {
	}

	@Implementation
	protected void MediaSeekPreview(int handle, int time, double rate) {
	}

	@Implementation
	protected void SetSurface(int handle, Surface surface, int w, int h) {
	}

	@Implementation
	protected void plSetSurface(int player, Surface surface) {
	}

	@Implementation
	protected void plSetNetworkRestrict(int player, int flags) {
	}

	@Implementation
	protected void setBufferSize(int mang, int size) {
	}

	@Implementation
	protected byte[] GetVideoSourcesBitrate(int handle) {
		return null;
	}

	@Implementation
	protected void SetVideoTrack(int handle, int track) {
	}

	/**
	 * One line per audio track: a .wav has one, a .y4m none.
	 */
	@Implementation
	protected byte[] GetAudioTracks(int handle) {
		Media m = media(handle);
		return m == null || m.file.channels == 0 ? null : String.format("PCM %d ch %d Hz", m.file.channels, m.file.sampleRate).getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected int GetAudioTrack(int handle) {
		Media m = media(handle);
		return m == null ? 0 : m.audioTrack;
	}

	@Implementation
	protected void SetAudioTrack(int handle, int track) {
		Media m = media(handle);
		if (m != null)
			m.audioTrack = track;
	}

	@Implementation
	protected byte[] GetSubtitleTracks(int handle) {
		return null;
	}

	@Implementation
	protected int GetSubtitleTrack(int handle) {
		return 0;
	}

	@Implementation
	protected void SetSubtitleTrack(int handle, int track) {
	}

	@Implementation
	protected byte[] getMInfo(int handle) {
		Media m = media(handle);
		return m == null ? null : m.file.describe().getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected byte[] getMState(int handle) {
		Media m = media(handle);
		return m == null ? null : ((m.playing ? "playing " : "paused ") + m.position() + " ms").getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected byte[] getMFormat(int handle) {
		Media m = media(handle);
		return m == null ? null : m.file.path == null ? null : m.file.path.substring(m.file.path.lastIndexOf('.') + 1).getBytes(StandardCharsets.UTF_8);
	}

	// ---- capture

	@Implementation
	protected int MediaCapture(int handle) {
		Media m = media(handle);
		byte[] rgba = m == null ? null : m.file.frameRgba(m.position());
		if (rgba == null)
			return 0;
		synchronized (medias) {
			int capture = lastHandle.incrementAndGet();
			captures.put(capture, rgba);
			captureSizes.put(capture, new int[] { m.file.width, m.file.height });
			return capture;
		}
	}

	@Implementation
	protected int plCapture(int player) {
		return MediaCapture(player);
	}

	@Implementation
	protected byte[] CaptureBits(int handle) {
		synchronized (medias) {
			return captures.get(handle);
		}
	}

	@Implementation
	protected int CaptureWidth(int handle) {
		synchronized (medias) {
			return captureSizes.containsKey(handle) ? captureSizes.get(handle)[0] : 0;
		}
	}

	@Implementation
	protected int CaptureHeight(int handle) {
		synchronized (medias) {
			return captureSizes.containsKey(handle) ? captureSizes.get(handle)[1] : 0;
		}
	}

	@Implementation
	protected double CaptureSAR(int handle) {
		return 1.0;
	}

	@Implementation
	protected void CaptureClose(int handle) {
		synchronized (medias) {
			captures.remove(handle);
			captureSizes.remove(handle);
		}
	}

	// ---- subtitles alone, on the caller's clock

	@Implementation
	protected int MediaOpenSubtitle(String file, String encoding, double postion, int time) {
		if (file == null || !new File(file).isFile())
			return 0;
		synchronized (medias) {
			Media m = new Media(lastHandle.incrementAndGet(), false);
			m.cues = MediaFile.readSrt(file);
			medias.put(m.handle, m);
			return m.handle;
		}
	}

	@Implementation
	protected void SetSubtitleClock(int handle, double clock, boolean reset) {
		Media m = media(handle);
		if (m == null)
			return;
		if (reset)
			m.lastCue = -1;
		m.feed((int) (clock * 1000));
	}

	// ---- segment loader

	@Implementation
	protected int TrsCanWrok(String file) {
		MediaFile m = file == null ? null : MediaFile.open(file);
		return m != null && !m.segments.isEmpty() ? 1 : 0;
	}

	/**
	 * Loads the segments one after the other on the main looper, as the segment player's
	 * handler expects them.
	 */
	@Implementation
	protected int TrsOpen(String url, String multicastAddrs, float baseRate, float completeRate, int multicastCacheSides) {
		MediaFile file = MediaFile.open(url);
		if (file == null || file.segments.isEmpty())
			return 0;
		final Media m;
		synchronized (medias) {
			m = new Media(lastHandle.incrementAndGet(), false);
			m.file = file;
			m.copies = new File[file.segments.size()];
			medias.put(m.handle, m);
		}
		for (int i = 0; i < m.copies.length; i++) {
			final int index = i;
			handler().post(new Runnable() {
				@Override
				public void run() {
					String segment = m.file.segments.get(index);
					String name = segment.substring(segment.lastIndexOf('/') + 1);
					File copy = new File(multicastAddrs.startsWith("/") ? multicastAddrs : System.getProperty("java.io.tmpdir"), ".trs" + m.handle + "_" + name);
					try (InputStream in = segment.contains("://") ? new URL(segment).openStream() : Files.newInputStream(new File(segment).toPath());
							FileOutputStream out = new FileOutputStream(copy)) {
						in.transferTo(out);
					} catch (Exception e) {
						return;
					}
					m.copies[index] = copy;
					if (media(m.handle) == m)
						lib.TrsEvent(m.handle, 0, index, 100 * (index + 1) / m.copies.length);
				}
			});
		}
		return m.handle;
	}

	@Implementation
	protected void TrsGetItemByIndex(int handle, int index, VodList item) {
		Media m = media(handle);
		if (m == null || index >= m.copies.length || m.copies[index] == null)
			return;
		item.url = m.copies[index].getPath();
		item.i_duration = m.file.segmentMs.get(index) / 1000.0;
		for (int i = 0; i < index; i++)
			item.i_start += m.file.segmentMs.get(i) / 1000.0;
	}

	@Implementation
	protected double TrsGetDuration(int handle) {
		return MediaGetDuration(handle);
	}

	@Implementation
	protected void TrsStart(int handle) {
	}

	@Implementation
	protected void TrsPause(int handle) {
	}

	@Implementation
	protected void TrsSeek(int handle, double seek) {
	}

	@Implementation
	protected void TrsStop(int handle) {
	}

	@Implementation
	protected void TrsClose(int handle) {
		MediaClose(handle);
	}

	// ---- media info and threads

	@Implementation
	protected int MInfoOpen(String url) {
		MediaFile file = MediaFile.open(url);
		if (file == null)
			return 0;
		int handle = lastHandle.incrementAndGet();
		infos.put(handle, file);
		return handle;
	}

	@Implementation
	protected void MInfoClose(int inst) {
		infos.remove(inst);
	}

	@Implementation
	protected long MInfoGetDuration(int inst) {
		MediaFile file = infos.get(inst);
		return file == null ? 0 : file.durationMs;
	}

	@Implementation
	protected byte[] MInfoGetMetadata(int inst) {
		MediaFile file = infos.get(inst);
		return file == null ? null : file.toXml().getBytes();
	}

	/**
	 * The thumbnail is the file's first frame, as a capture at position 0 gives it (the caller asks
	 * no position), a list's from its first segment; a file without frames has none.
	 */
	private static MediaFile thumbnailOf(int inst) {
		MediaFile file = infos.get(inst);
		return file == null || file.segments.isEmpty() ? file : MediaFile.open(file.segments.get(0));
	}

	@Implementation
	protected byte[] MInfoGetThumnailBits(int inst) {
		MediaFile file = thumbnailOf(inst);
		return file == null ? null : file.frameRgba(0);
	}

	@Implementation
	protected int MInfoGetThumnailWidth(int inst) {
		MediaFile file = thumbnailOf(inst);
		return file == null || file.frameSize == 0 ? 0 : file.width;
	}

	@Implementation
	protected int MInfoGetThumnailHeight(int inst) {
		MediaFile file = thumbnailOf(inst);
		return file == null || file.frameSize == 0 ? 0 : file.height;
	}

	@Implementation
	protected int nativeGetCurrentThreadHandle() {
		int handle = lastHandle.incrementAndGet();
		threads.put(handle, Thread.currentThread());
		return handle;
	}

	@Implementation
	protected void nativeEnableThreadCancel() {
	}

	@Implementation
	protected void nativeCancelThread(int handle) {
		Thread thread = threads.remove(handle);
		if (thread != null)
			thread.interrupt();
	}

	// ---- downloader

	@Implementation
	protected int openManager() {
		int manager = lastHandle.incrementAndGet();
		managers.put(manager, new ConcurrentHashMap<Integer, MediaCatcher>());
		return manager;
	}

	@Implementation
	protected void closeManager(int mang) {
		closeManagerOf(mang);
	}

	private static void closeManagerOf(int mang) {
		Map<Integer, MediaCatcher> catchers = managers.remove(mang);
		if (catchers != null)
			for (MediaCatcher catcher : catchers.values())
				catcher.stop();
	}

	@Implementation
	protected int openCache(int mang, String url, String filename) {
		return openCache2(mang, url, filename, null);
	}

	@Implementation
	protected int openCache2(int mang, String url, String filename, String httpheaders) {
		Map<Integer, MediaCatcher> catchers = managers.get(mang);
		if (catchers == null)
			return -1;
		int id = lastHandle.incrementAndGet();
		catchers.put(id, new MediaCatcher(url, filename, httpheaders));
		return id;
	}

	private static MediaCatcher catcher(int mang, int id) {
		Map<Integer, MediaCatcher> catchers = managers.get(mang);
		return catchers == null ? null : catchers.get(id);
	}

	@Implementation
	protected void startCache(int mang, int folder) {
		MediaCatcher catcher = catcher(mang, folder);
		if (catcher != null)
			catcher.start();
	}

	@Implementation
	protected void stopCache(int mang, int folder) {
		MediaCatcher catcher = catcher(mang, folder);
		if (catcher != null)
			catcher.stop();
	}

	@Implementation
	protected void closeCache(int mang, int folder) {
		Map<Integer, MediaCatcher> catchers = managers.get(mang);
		MediaCatcher catcher = catchers == null ? null : catchers.remove(folder);
		if (catcher != null)
			catcher.stop();
	}

	@Implementation
	protected void getState(int mang, int folder, Anchor3JNILib.CacheState st) {
		MediaCatcher catcher = catcher(mang, folder);
		if (catcher == null)
			return;
		st.state = catcher.state;
		st.progress = catcher.progress;
		st.speed = catcher.speed;
		st.fileLen = catcher.fileLen;
		st.duration = catcher.duration;
	}
}
