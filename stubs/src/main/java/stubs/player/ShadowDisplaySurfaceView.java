/*
 * Stand-in for the device's display under android.view.SurfaceView: Robolectric's
 * ShadowSurfaceView never creates a surface, so the players that wait for one would never start.
 * This shadow (robolectric.properties) tells the holder's callbacks that the surface is created
 * once the view is attached to a window, on the next turn of the main looper, as the device does
 * after its layout pass.
 */
package stubs.player;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		view.post(new Runnable() {
			@Override
			public void run() {
				if (!view.isAttachedToWindow())
					return;
				FakeSurfaceHolder holder = getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
					callback.surfaceCreated(holder);
				holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		});
	}
}
