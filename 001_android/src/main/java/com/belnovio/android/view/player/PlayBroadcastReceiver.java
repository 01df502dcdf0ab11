package com.belnovio.android.view.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovio.android.activity.PlayerActivity;
import com.belnovio.android.player.PlayerConst;

/**
 * Takes the play/pause and next buttons of the background-play notification to the player, and
 * shows the notification again with the new state.
 */
public class PlayBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_PLAY = "com.belnovio.android.action.Play";
	public static final String ACTION_NEXT = "com.belnovio.android.action.Next";

	@Override
	public void onReceive(Context context, Intent intent) {
		PlayerActivity activity = PlayerActivity.getInstance();
		PlayerController controller = activity == null ? null : activity.getController();
		if (controller == null)
			return;
		if (ACTION_PLAY.equals(intent.getAction()))
			controller.onOperationClickListener(controller.isPlaying() ? PlayerConst.TAG_PAUSE : PlayerConst.TAG_PLAY, null);
		else if (ACTION_NEXT.equals(intent.getAction()))
			controller.onOperationClickListener(PlayerConst.TAG_NEXT, null);
		if (activity.isInBackground())
			controller.showNotification();
	}
}
