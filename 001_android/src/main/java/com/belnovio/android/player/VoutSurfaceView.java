/*
 * Forwards the surface lifecycle of a SurfaceView to its owning player through OnSurfaceChange.
 * Creation reports a size of 0 by 0, a change reports the real size, and destruction passes a null
 * holder before releasing the Surface on API 14 and later. Once destory has run, callbacks no
 * longer reach the player.
 */
package com.belnovio.android.player;

import android.content.Context;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VoutSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

	public SurfaceHolder holder = getHolder();
	private BasePlayer _owner_player = null;
	
	public VoutSurfaceView(Context c, BasePlayer owner) {
		super(c);
		holder.addCallback(this);
		_owner_player = owner;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(_owner_player != null) {
			_owner_player.OnSurfaceChange(holder, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(_owner_player != null) {
			_owner_player.OnSurfaceChange(holder, 0, 0);
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(_owner_player != null) {
			_owner_player.OnSurfaceChange(null, 0, 0);
		}
		if(holder != null) {
			Surface surface = holder.getSurface();
			if(surface != null && Build.VERSION.SDK_INT>=14)
				surface.release();
		}
	}
	
	public void destory() {
		_owner_player = null;
	}
}
