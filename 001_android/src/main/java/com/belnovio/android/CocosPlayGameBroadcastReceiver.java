/*
 * Logs a "GameShortcut_Click" analytics event when the broadcast's int extra "game_action_key" is
 * 100. Any other value is ignored, including a missing extra, which reads as -1.
 */
package com.belnovio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnovio.android.util.AnalyticsHelper;

/**
 * 接受来自Cocos应用的动作
 * 
 */
public class CocosPlayGameBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 动作 100 作为游戏桌面快捷方式点击统计
		if (intent.getIntExtra("game_action_key", -1) == 100)
			AnalyticsHelper.onEvent(context, "GameShortcut_Click");
	}

}
