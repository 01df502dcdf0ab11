/*
 * Shows the shared shortcuts from NetShareShotcutManager in a pull-to-refresh list, with reachable
 * ones first, and shows an empty-state layout when there are none. Every reload goes through a
 * MESSAGE_TASK_READY message on MainHandler, which runs onTaskReady, whether it comes from setup,
 * a pull or an observer notification. onTaskReady scans on a background AsyncTask and posts the
 * adapter update back through MainHandler. A tap rebuilds a DeviceContent through a creator found
 * by reflection and opens it, and a long press asks before deleting the shortcut through the
 * manager.
 */
package com.belnovio.android.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.adapter.ShotcutAdapter;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.NetShareShotcut;
import com.belnovio.android.net.share.NetShareShotcutManager;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRefreshList;
import com.belnovio.android.view.widget.MyDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NearbyShotcutFragment extends MRBaseFragment implements MRRefreshList.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MRObserver {

    private static final int MESSAGE_TASK_READY = 0;
    private static final int MESSAGE_DATA_READY = 1;
    private ShotcutAdapter mListAdpater;
    private MRRefreshList mList;
	private View mNoVideoLayout;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mNoVideoLayout = findViewById(R.id.NoVideoLayout);
        mList = (MRRefreshList) findViewById(R.id.nd_list);
        mListAdpater = new ShotcutAdapter();
        mList.setAdapter(mListAdpater);
        mList.setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mList.setOnItemLongClickListener(this);
        // The first load and the change subscription both depend on MainHandler; when it is null
        // the list stays empty and no notifications are received.
        if (MainHandler != null) {
            MainHandler.sendEmptyMessage(MESSAGE_TASK_READY);
            ObserverManager.getInstance().addObserver("notify_nearby_shortcut_changed", this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.net_device_browser_activity, container, false);
    }
    
    @Override
    public void onDestroyView() {
        // Unregisters here to match the registration in onActivityCreated, so notifications stop
        // reaching a fragment whose views are gone.
        ObserverManager.getInstance().removeObserver(this);
        super.onDestroyView();
    }

    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MESSAGE_TASK_READY:
            onTaskReady();
            break;
        }
    }
    
    /**
     * Switches between the list and the empty-state layout. When shown, the empty layout gets the
     * nearby-shortcut message and its help view is hidden. Nothing changes if the empty layout was
     * not found.
     */
    private void showNoVideo(boolean show) {
        if (mNoVideoLayout != null) {
            if (show) {
                mNoVideoLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView)mNoVideoLayout.findViewById(R.id.NoVideoText);
                textView.setText(R.string.emptymsg_neary_shortcut);
                mNoVideoLayout.findViewById(R.id.NoVideoHelp).setVisibility(View.GONE);
                mList.setVisibility(View.GONE);
            } else {
                mNoVideoLayout.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onTaskReady() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // This runs on the AsyncTask's worker thread, so the adapter and views are touched
                // only inside Runnables posted to MainHandler.
                List<NetShareShotcut> shotcuts = NetShareShotcutManager.getSingleton().getAllShotcut();
                final List<NetShareShotcut> online = new ArrayList<NetShareShotcut>();
                final List<NetShareShotcut> offline = new ArrayList<NetShareShotcut>();
                // Splits by isValid and appends the offline group after the online one, keeping
                // each group's order: [A offline, B online, C online] becomes [B, C, A].
                for(NetShareShotcut sc : shotcuts){
                    if(NetShareShotcutManager.getSingleton().isValid(sc)){
                        online.add(sc);
                    } else {
                        offline.add(sc);
                    }
                }
                online.addAll(offline);
                // An empty shortcut list clears the adapter and shows the empty layout instead; if
                // MainHandler is null by now, the result is dropped.
                if (shotcuts.size() > 0 && MainHandler != null) {
                    MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListAdpater.setData(online);
                            showNoVideo(false);
                        }
                    });
                } else {
                    if (MainHandler != null) {
                       MainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListAdpater.clearAllData();
                                showNoVideo(true);
                            }
                      });
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        // Clears at once, then queues a reload and the refresh-complete call on MainHandler. The
        // completion runs right after the reload message starts the background task, not when its
        // data arrives.
        mListAdpater.clearAllData();
        if (MainHandler != null) {
            MainHandler.sendEmptyMessage(MESSAGE_TASK_READY);
            MainHandler.post(new Runnable() {
             @Override
             public void run() {
                NearbyShotcutFragment.this.mList.onRefreshComplete();;
             }
        });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        // An MRRefreshList reports positions one higher than adapter indices, so position 1 maps
        // to adapter item 0.
        int pos = position;
        if (list instanceof MRRefreshList) {
            pos -= 1;
        }
        final NetShareShotcut shotcut = (NetShareShotcut) mListAdpater.getItem(pos);
        // An offline shortcut only produces a toast and opens nothing.
        if (!shotcut.isCheckValid()) {
            Toast.makeText(v.getContext(), R.string.shotcut_offline_msg, Toast.LENGTH_SHORT).show();
        } else {
            NetShareShotcut.ShotCutCreator<?> creator = null;
            // Only types 1 and 3 get a creator: the class named by the "class" key of the extra
            // info is loaded and its static SC_CREATOR field is read. Any reflection or JSON
            // failure is logged and leaves creator null, so the tap does nothing.
            if (shotcut.getShortCutType() == 1
                    || shotcut.getShortCutType() == 3) {
                try {
                    String className = shotcut.getExtraInfo().getString("class");
                    Class<?> source = Class.forName(className);
                    if (source != null) {
                        creator = (NetShareShotcut.ShotCutCreator<?>) source.getField("SC_CREATOR").get(null);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    Utility.LogE(NearbyShotcutFragment.class.getSimpleName(), "Class not found!");
                }
            }
            if(creator != null){
                // The creator's result is cast to DeviceContent and opened only when non-null.
                DeviceContent content = (DeviceContent) creator.createFromShotcut(shotcut);
                if (content != null) {
                    NearByDeviceContentFragment.openFromFragment(this, content);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View v, int position, long id) {
        // Uses the same one-position shift as onItemClick.
        int pos = position;
        if (list instanceof MRRefreshList) {
            pos -= 1;
        }
        final NetShareShotcut shotcut = (NetShareShotcut) mListAdpater.getItem(pos);
        Dialog confirmDialog = new MyDialog(getActivity())
        .setIcon(R.drawable.dialog_info)
        .setTitle(R.string.shotcut_comfirm_del_title)
        .setMessage(R.string.shotcut_comfirm_del_msg)
        .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Removes through the manager only after confirmation; cancel does
                        // nothing.
                        NetShareShotcutManager.getSingleton().removeShotcut(shotcut);
                        Toast.makeText(getActivity() , R.string.shotcut_del_complete_msg, Toast.LENGTH_SHORT).show();
                    }
        }).setNegativeButton(R.string.cancel, null).create(null);
        confirmDialog.show();
        // Returning true consumes the long press, so it does not also trigger onItemClick.
        return true;
    }

    @Override
    public void notify(String notification, Object sender, Object param) {
        // A change notification reloads through the same MESSAGE_TASK_READY path as setup and
        // refresh.
        if (notification.equals("notify_nearby_shortcut_changed")) {
            if (MainHandler != null) {
                MainHandler.sendEmptyMessage(MESSAGE_TASK_READY);
            }
        }
    }
}
