/*
 * Stand-in for the device's media decoder under android.media.MediaPlayer: Robolectric's
 * ShadowMediaPlayer plays a source only when it is told its length. This shadow
 * (robolectric.properties) tells it the length and the video size that the source file itself
 * gives (MediaFile), and reports the size before "prepared" as a device does. A source that is no
 * known format fails to set, as a bad file does.
 */
package stubs.player;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {
	@RealObject
	private MediaPlayer mediaPlayer;
	private volatile MediaPlayer.OnVideoSizeChangedListener sizeListener;
	private volatile int width, height;

	@Override
	public void doSetDataSource(DataSource dataSource) {
		String source = ReflectionHelpers.getField(dataSource, "dataSource");
		MediaFile file = source == null ? null : MediaFile.open(source);
		if (file != null) {
			addMediaInfo(dataSource, new MediaInfo((int) file.durationMs, 0));
			width = file.width;
			height = file.height;
		}
		super.doSetDataSource(dataSource);
	}

	@Implementation
	protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		sizeListener = listener;
	}

	@Override
	public void invokePreparedListener() {
		if (sizeListener != null && width > 0)
			sizeListener.onVideoSizeChanged(mediaPlayer, width, height);
		super.invokePreparedListener();
	}

	@Override
	@Implementation
	protected int getVideoWidth() {
		return width;
	}

	@Override
	@Implementation
	protected int getVideoHeight() {
		return height;
	}
}
