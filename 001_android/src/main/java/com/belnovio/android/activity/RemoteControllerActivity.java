/*
 * Hosts the remote control screen with two content tabs. One shows RemoteControlFragment and the
 * other shows com.google.zxing.client.android.c; the starting tab is chosen from the "titleId"
 * intent extra and later by tab taps. The connection to the box runs through
 * ClientManager.Instance: it is started in onCreate, again on a title tap or when the network
 * returns, and stopped on a background thread in onDestroy. The top bar's right button toggles the
 * remote fragment's panel, and ShowPanelTask and HidePanelTask, posted to MainHandler, keep the
 * toggle icon and toggleState in step.
 */
package com.belnovio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.net.remote.ClientManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.fragment.RemoteControlFragment;

import java.util.ArrayList;

public class RemoteControllerActivity extends MRBaseActivity implements View.OnClickListener {
	/**
	 * Broadcast action the connectivity receiver is registered for in onCreate.
	 */
	String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Read and cleared by ConnectivityReceiver on the first broadcast it gets.
	 */
	boolean firstLaunch = true;
	private LinearLayout topBarBack;
	private ImageView topBarImage;
	private ImageView topBarIcon;
	/**
	 * True while the remote fragment's panel is shown, which setToggleIcon ties to the panel icon.
	 * ToggleTask uses it to decide whether to hide or show the panel.
	 */
	boolean toggleState;
	private PopupWindow popupWindow;
	private LinearLayout remoteTab;
	private LinearLayout scanTab;
	private LinearLayout helpTab;
	private MRTopBar topBar;
	RemoteControlFragment remoteFragment;
	public ArrayList items = new ArrayList();
	/**
	 * View id of the selected tab. onClick compares against it, so tapping the current tab does
	 * nothing, and onKeyDown checks it to forward keys.
	 */
	int currentTab;
	RelativeLayout container;
	/**
	 * String resource of the current title. It comes from the intent and is updated on tab
	 * switches, and getTitleId returns it.
	 */
	private int titleResId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		// Without the extra, the screen opens on the remote tab titled remote_connect.
		titleResId = getIntent().getIntExtra("titleId", R.string.remote_connect);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		remoteFragment = new RemoteControlFragment();
		remoteTab = (LinearLayout) findViewById(R.id.control_tab);
		scanTab = (LinearLayout) findViewById(R.id.scan_tab);
		helpTab = (LinearLayout) findViewById(R.id.help_tab);
		container = (RelativeLayout) findViewById(R.id.root_container);

		remoteTab.setOnClickListener(this);
		scanTab.setOnClickListener(this);
		helpTab.setOnClickListener(this);
		int title = titleResId;
		topBar = MRTopBar.createMRTopBar(this, R.layout.activity_horroscope_top_bar);
		if (topBar != null) {
			setCustomTopBar(topBar);
			topBar.setTitle(getString(title));
			topBar.getTitleView().setOnClickListener(new TitleBarListener(this));
			topBarBack = (LinearLayout) topBar.findViewById(R.id.top_bar_back);
			topBarImage = (ImageView) topBar.findViewById(R.id.top_bar_right_button);
			topBarIcon = (ImageView) topBar.findViewById(R.id.top_bar_right_button);
			topBarBack.setOnClickListener(new NavClickListener(this));
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The scan title starts on the scan tab, and the help title adds no fragment. Any other
		// title shows the remote fragment with its panel marked as shown.
		if (titleResId == R.string.layout_dialog_scan) {
			transaction.replace(R.id.content, new com.google.zxing.client.android.c(), getString(R.string.layout_dialog_scan));
			currentTab = R.id.scan_tab;
			topBarIcon.setVisibility(View.GONE);
			scanTab.setSelected(true);
		} else if (titleResId != R.string.help) {
			if (remoteFragment == null) {
				remoteFragment = new RemoteControlFragment();
			}
			transaction.replace(R.id.content, remoteFragment, getString(R.string.remote));
			currentTab = R.id.control_tab;
			toggleState = true;
			remoteTab.setSelected(true);
			topBarIcon.setVisibility(View.VISIBLE);
			topBar.setRightButtonOnClick(new NavClickListener(this));
		}
		transaction.commit();
		registerReceiver(connectivityReceiver, new IntentFilter(connectivityAction));
		// Starts the connection with remoteFragment even when the scan tab is shown first.
		ClientManager.Instance.start(remoteFragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the client runs off the UI thread.
		Utility.runInBackground(new CleanupTask(this));
		// Any failure to unregister the receiver is ignored.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the scan tab, every key except Back goes to that fragment, and its return value
		// becomes this method's result.
		if (currentTab == R.id.scan_tab && keyCode != KeyEvent.KEYCODE_BACK) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.layout_dialog_scan));
			if (fragment instanceof com.google.zxing.client.android.c) {
				return ((com.google.zxing.client.android.c) fragment).a(keyCode);
			}
		}
		// Back is consumed while popupWindow is showing.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	static boolean clearFirstLaunch(RemoteControllerActivity activity) {
		activity.firstLaunch = false;
		return false;
	}

	static boolean setToggleOn(RemoteControllerActivity activity) {
		activity.toggleState = true;
		return true;
	}

	/**
	 * Only the two top bar drawables are recognised; each sets the icon and the matching
	 * toggleState, and any other id is ignored.
	 */
	public final void setToggleIcon(int resId) {
		if (resId == R.drawable.ic_top_bar_guide) {
			topBarImage.setImageResource(resId);
			toggleState = false;
		} else if (resId == R.drawable.ic_top_bar_panel) {
			topBarImage.setImageResource(resId);
			toggleState = true;
		}
	}

	public final void setTitle(String title) {
		topBar.setTitle(title);
	}

	/**
	 * Showing is posted at once, while hiding waits 500 ms; both run on the handler's thread.
	 */
	public final void setPanelVisible(boolean bool) {
		if (bool) {
			MainHandler.post(new ShowPanelTask(this));
		} else {
			MainHandler.postDelayed(new HidePanelTask(this), 500);
		}
	}

	public final int getTitleId() {
		return titleResId;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.control_tab:
			if (currentTab != v.getId()) {
				selectTab(remoteTab);
				topBarIcon.setVisibility(View.VISIBLE);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (remoteFragment == null) {
					remoteFragment = new RemoteControlFragment();
				}
				transaction.replace(R.id.content, remoteFragment, getString(R.string.remote));
				transaction.commit();
				currentTab = v.getId();
				topBar.setTitle(getString(R.string.remote_connect));
				topBar.setRightButtonOnClick(new NavClickListener(this));
				titleResId = R.string.remote;
			}
			break;
		case R.id.scan_tab:
			if (currentTab != v.getId()) {
				// Posts ShowPanelTask before leaving the remote tab, so the panel and icon are in
				// their shown state when that tab returns.
				setPanelVisible(true);
				topBarIcon.setVisibility(View.GONE);
				selectTab(scanTab);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content, new com.google.zxing.client.android.c(), getString(R.string.layout_dialog_scan));
				transaction.commit();
				currentTab = v.getId();
				topBar.setTitle(getString(R.string.layout_dialog_scan));
				titleResId = R.string.layout_dialog_scan;
			}
			break;
		case R.id.help_tab:
			// The help tab only shows a toast; the selected tab and content stay as they are.
			Toast.makeText(this, R.string.controller_install, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void selectTab(LinearLayout tab) {
		if (tab == remoteTab) {
			remoteTab.setSelected(true);
			scanTab.setSelected(false);
			helpTab.setSelected(false);
		} else if (tab == scanTab) {
			scanTab.setSelected(true);
			remoteTab.setSelected(false);
			helpTab.setSelected(false);
		} else if (tab == helpTab) {
			helpTab.setSelected(true);
			remoteTab.setSelected(false);
			scanTab.setSelected(false);
		}
	}

	/**
	 * The single ToggleTask run by the top bar's right button.
	 */
	final Runnable delayedTask = new ToggleTask(this);
	boolean hasConnected;
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	/** The top bar's back finishes the screen; its right button toggles the key panel. */
	static class NavClickListener implements View.OnClickListener {
		private final RemoteControllerActivity activity;

		NavClickListener(RemoteControllerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.top_bar_back)
				activity.finish();
			else
				activity.delayedTask.run();
		}
	}

	/** A tap on the title connects to the box again. */
	static class TitleBarListener implements View.OnClickListener {
		private final RemoteControllerActivity activity;

		TitleBarListener(RemoteControllerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			ClientManager.Instance.start(activity.remoteFragment);
		}
	}

	/** Connects again when the network comes back; the first broadcast, at registration, is skipped. */
	static class ConnectivityReceiver extends BroadcastReceiver {
		private final RemoteControllerActivity activity;

		ConnectivityReceiver(RemoteControllerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (activity.firstLaunch)
				clearFirstLaunch(activity);
			else if (Utility.checkRealNetwork())
				ClientManager.Instance.start(activity.remoteFragment);
		}
	}

	static class ToggleTask implements Runnable {
		private final RemoteControllerActivity activity;

		ToggleTask(RemoteControllerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// When the panel is shown (toggleState true), it is hidden after the 500 ms delay;
			// otherwise it is shown at once.
			activity.setPanelVisible(!activity.toggleState);
		}
	}

	static class ShowPanelTask implements Runnable {
		private final RemoteControllerActivity activity;

		ShowPanelTask(RemoteControllerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.remoteFragment.showPanel(true);
			activity.setToggleIcon(R.drawable.ic_top_bar_panel);
		}
	}

	static class HidePanelTask implements Runnable {
		private final RemoteControllerActivity activity;

		HidePanelTask(RemoteControllerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.remoteFragment.showPanel(false);
			activity.setToggleIcon(R.drawable.ic_top_bar_guide);
		}
	}

	/** Disconnects from the box when the screen goes. */
	static class CleanupTask implements Runnable {
		CleanupTask(RemoteControllerActivity activity) {
		}

		@Override
		public void run() {
			ClientManager.Instance.stop();
		}
	}
}
