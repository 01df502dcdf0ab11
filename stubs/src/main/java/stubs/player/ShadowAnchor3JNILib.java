/*
 * Stand-in for the native player core (libanchor3jni) behind com.belnovio.android.player.Anchor3JNILib's
 * native methods, which the JVM can't load: a Robolectric shadow (robolectric.properties). Media info
 * (MInfo*) comes from the file's container header (MediaFile); no frame is decoded, so there is no
 * thumbnail. A thread handle names a Java thread; cancelling it interrupts that thread.
 */
package stubs.player;

import com.belnovio.android.player.Anchor3JNILib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Anchor3JNILib.class)
public class ShadowAnchor3JNILib {
	private static final AtomicInteger lastHandle = new AtomicInteger();
	private static final Map<Integer, MediaFile> infos = new ConcurrentHashMap<Integer, MediaFile>();
	private static final Map<Integer, Thread> threads = new ConcurrentHashMap<Integer, Thread>();

	@Implementation
	protected int MInfoOpen(String url) {
		MediaFile file = MediaFile.read(url);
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

	@Implementation
	protected byte[] MInfoGetThumnailBits(int inst) {
		return null;
	}

	@Implementation
	protected int MInfoGetThumnailWidth(int inst) {
		return 0;
	}

	@Implementation
	protected int MInfoGetThumnailHeight(int inst) {
		return 0;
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
}
