package com.belnovio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.R;
import com.belnovio.android.activity.RemoteControllerActivity;
import com.belnovio.android.net.remote.ClientManager;

/**
 * The remote tab: a panel of keys (each button's tag is its Android key code), sent to the box
 * through ClientManager, and a guide that shows instead while no box is connected. The screen's
 * title tells whether the box is connected.
 */
public class RemoteControlFragment extends Fragment implements ClientManager.ConnectionListener, View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.remote_control, container, false);
		ViewGroup panel = (ViewGroup) view.findViewById(R.id.remote_panel);
		for (int i = 0; i < panel.getChildCount(); i++)
			panel.getChildAt(i).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View key) {
		ClientManager.Instance.sendKey(Integer.parseInt((String) key.getTag()));
	}

	public void showPanel(boolean show) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.remote_panel).setVisibility(show ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.remote_guide).setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onConnected(String boxName) {
		RemoteControllerActivity activity = (RemoteControllerActivity) getActivity();
		if (activity != null && isAdded()) {
			activity.setTitle(getString(R.string.remote_connected, boxName));
			activity.setPanelVisible(true);
		}
	}

	@Override
	public void onDisconnected() {
		RemoteControllerActivity activity = (RemoteControllerActivity) getActivity();
		if (activity != null && isAdded()) {
			activity.setTitle(getString(R.string.remote_not_connected));
			activity.setPanelVisible(false);
		}
	}
}
