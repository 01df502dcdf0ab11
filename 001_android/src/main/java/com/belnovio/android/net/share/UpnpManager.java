package com.belnovio.android.net.share;

import android.content.Context;
import android.os.Environment;

import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.Utility;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * UPnP/DLNA on the local network: the control point that finds media servers and renderers (it
 * takes the native callbacks), the local media server that serves this device's files to renderers,
 * and the renderer being played to. Media servers are listed among the nearby share devices.
 */
public class UpnpManager implements NetShareDeviceProxy.NetShareDeviceOperator {
	public interface TransportStateChangedListener {
		void onTransportStateChanged(String rendererUdn, int state);
	}

	private static UpnpManager _instance = null;
	private final UpnpControlPoint _controlPoint = new UpnpControlPoint();
	private final UpnpLocalMediaServer _localMediaServer = new UpnpLocalMediaServer();
	private RenderServer _currentRenderServer = null;
	private TransportStateChangedListener _transportListener = null;
	private OOBCommandServer _oobServer = null;
	private String _controlUri = null;

	public static synchronized UpnpManager getInstance() {
		if (_instance == null)
			_instance = new UpnpManager();
		return _instance;
	}

	/** Starts on a network address only; checkNetwork starts it once there is one. */
	public synchronized void start(Context context, String controlUri) {
		_controlUri = controlUri;
		if (_controlPoint.isServerRunning() || Utility.getCurrentIp() == null)
			return;
		if (_controlPoint.start(_controlPoint, controlUri)) {
			_localMediaServer.start(_localMediaServer, Environment.getExternalStorageDirectory().getAbsolutePath());
			_controlPoint.refreshAllDevice();
		}
	}

	public synchronized void stop() {
		_controlPoint.stop();
		_localMediaServer.stop();
		_currentRenderServer = null;
	}

	/** The network changed: the devices are searched again on the new one. */
	public void checkNetwork() {
		Utility.runInBackground(new Runnable() {
			public void run() {
				stop();
				start(null, _controlUri);
			}
		});
	}

	public UpnpControlPoint getControlPoint() {
		return _controlPoint;
	}

	public UpnpLocalMediaServer getLocalMediaServer() {
		return _localMediaServer;
	}

	public RenderServer getCurrentRenderServer() {
		return _currentRenderServer;
	}

	/**
	 * Has the renderer play path (a URL as it is, a file of this device through the local media
	 * server) from posMs, with an out-of-band command server on this device's Wi-Fi address; the
	 * renderer becomes the current one. Waits for the renderer's answer: false when it can't play it.
	 */
	public boolean startRender(RenderServer render, String path, String title, int posMs) {
		if (_oobServer != null)
			_oobServer.clear();
		InetAddress ip = Reachability.getInstance().getWifiIp();
		_oobServer = ip == null ? null : new OOBCommandServer(ip.getHostAddress());
		String oob = "";
		if (_oobServer != null) {
			_oobServer.start();
			for (int i = 0; i < 100 && !_oobServer.is_running() && _oobServer.isAlive(); i++)
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			if (_oobServer.is_running())
				oob = ip.getHostAddress() + ":" + _oobServer.server_pot();
		}
		if (render.StartRendering(_oobServer, _localMediaServer.getNativeHandler(), "", "", path, title,
				Utility.isHttpUrl(path) ? 1 : 0, oob, 0, "") == 0)
			return false;
		if (posMs >= 1000)
			render.seekTo(posMs / 1000);
		_currentRenderServer = render;
		return true;
	}

	public void setTransportStateChangedListener(TransportStateChangedListener listener) {
		_transportListener = listener;
	}

	/** Told by the native control point when a renderer's playing state changes. */
	public void onTransportStateChanged(String rendererUdn, int state) {
		TransportStateChangedListener listener = _transportListener;
		if (listener != null)
			listener.onTransportStateChanged(rendererUdn, state);
	}

	@Override
	public int getManagerType() {
		return 0;
	}

	@Override
	public List<NetShareDevice> getShareDevice() {
		List<NetShareDevice> result = new ArrayList<NetShareDevice>();
		for (Device device : _controlPoint.getServers().values().toArray(new Device[0]))
			if (device instanceof NetShareDevice)
				result.add((NetShareDevice) device);
		return result;
	}

	@Override
	public void refreshShareDevice() {
		if (_controlPoint.isServerRunning())
			_controlPoint.refreshDeviceList(UpnpDevice.DEVICETYPE_MEDIA_SERVER);
	}
}
