package com.belnovio.android.player;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * Base of the three players. Create picks one: software decoding goes to NativePlayer, hardware
 * decoding of a segment list that the player core accepts (TrsCanWrok) to SegmentPlayer, and any
 * other hardware decoding to SystemPlayer. The listener and file are set by Create before the
 * player is built, because the players report to the listener from their constructors.
 */
public abstract class BasePlayer {
	protected static OnPlayerEventListener _playerEventListener = null;
	protected static BasePlayer _self = null;
	protected static String _vidoeFile = null;

	public VoutSurfaceView _videosurface = null;
	protected int _videoWidth = 0;
	protected int _videoHeight = 0;
	protected double _videoSAR = 1.0;
	protected boolean _isLiveStream = false;
	protected boolean _isClosed = false;

	public BasePlayer(Context context) {
	}

	public static BasePlayer Create(Context context, String videoFile, String subTitle, int position, boolean paused, boolean softDecode,
			OnPlayerEventListener listener, boolean isBackground, int isVideo, boolean isDownloading, String tempPath, boolean isLiveStream) {
		_playerEventListener = listener;
		_vidoeFile = videoFile;
		if (softDecode)
			return new NativePlayer(context, videoFile, subTitle, position, paused, isDownloading, tempPath, isLiveStream);
		if (Anchor3JNILib.getInstance().TrsCanWrok(videoFile) > 0)
			return new SegmentPlayer(context, videoFile, subTitle, position, paused);
		return new SystemPlayer(context, videoFile, subTitle, position, paused, isBackground, isVideo, tempPath, isLiveStream);
	}

	/**
	 * The player that is playing now; Play reports it to the listener.
	 */
	public static void setPlayer(BasePlayer player) {
		_self = player;
	}

	public void Play() {
		if (_playerEventListener != null && !_isClosed)
			_playerEventListener.onPlayerPlay(this, _vidoeFile);
	}

	public void Pause() {
	}

	public void Close() {
		_isClosed = true;
		if (_self == this)
			_self = null;
		if (_playerEventListener != null)
			_playerEventListener.onPlayerClose();
	}

	public abstract int GetPos();

	public abstract int GetDuration();

	public abstract void Seek(int pos);

	public abstract int GetPlayerType();

	public abstract int GetPlayerState();

	public abstract boolean isMusic();

	public abstract String getMInfo();

	public abstract String getMState();

	public String getMFormat() {
		return null;
	}

	public int getVideoWidth() {
		return _videoWidth;
	}

	public int getVideoHeight() {
		return _videoHeight;
	}

	public double getVideoSAR() {
		return _videoSAR;
	}

	public void OnSurfaceChange(SurfaceHolder holder, int width, int height) {
	}

	public int Capture() {
		return 0;
	}

	public byte[] CaptureBits(int capture_info) {
		return null;
	}

	public int CaptureWidth(int capture_info) {
		return 0;
	}

	public int CaptureHeight(int capture_info) {
		return 0;
	}

	public double CaptureSAR(int capture_info) {
		return 1.0;
	}

	public void CaptureClose(int capture_info) {
	}

	public float GetRate() {
		return 1.0f;
	}

	public void SetRate(float rate) {
	}

	public int GetAudioTrack() {
		return 0;
	}

	public byte[] GetAudioTracks() {
		return null;
	}

	public void SetAudioTrack(int index) {
	}

	public byte[] GetSubtitleTracks() {
		return null;
	}

	public int GetSubtitleTrack() {
		return 0;
	}

	public void SetSubtitleTrack(int index) {
	}

	public void setNetwork(boolean available) {
	}

	public void setSeekMode(boolean enable) {
	}

	public void SeekPreview(boolean isFlag, int pos) {
	}

	public void setStepMode(boolean enable) {
	}

	public void Step(boolean backward) {
	}

	public void setBufferingThreshhold(int percent) {
	}

	public void newReconnectLiveSource() {
	}

	public void SetPreloadingHandle(int handle) {
	}
}
