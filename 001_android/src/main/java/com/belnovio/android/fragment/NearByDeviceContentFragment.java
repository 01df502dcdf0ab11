/*
 * Shows one level of a nearby device's shared content in a pull-to-refresh list and lets the user
 * drill into it. openFromFragment passes a DeviceContent as the "content" argument and pushes a
 * new instance onto the parent NearbyFragment. onActivityCreated clones that content, registers as
 * its change listener and loads children in the background, first asking for Samba credentials
 * when the share is not authorized. Child additions and removals arrive through onAddChild and
 * onRemoveChild and are posted to the adapter on the main handler. While attached, the fragment
 * swaps in its own top bar, whose right button adds or removes a shortcut, and restores the
 * previous bar on detach.
 */
package com.belnovio.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belnovio.android.R;
import com.belnovio.android.activity.InstallApkActivity;
import com.belnovio.android.activity.MRBaseActivity;
import com.belnovio.android.adapter.DeviceContentListAdapter;
import com.belnovio.android.database.VideoData;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.model.PlayItem;
import com.belnovio.android.model.PlayList;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.net.share.NetShareShotcut;
import com.belnovio.android.net.share.NetShareShotcutManager;
import com.belnovio.android.net.share.SambaAuthorizeManager;
import com.belnovio.android.net.share.SambaDeviceContent;
import com.belnovio.android.net.share.SambaManager;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRefreshList;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The same instance receives child updates from the content, pull-to-refresh from the list and row
 * taps, through the three interfaces it implements.
 */
public class NearByDeviceContentFragment extends MRBaseFragment implements DeviceContent.DeviceContentChangeListner, MRRefreshList.OnRefreshListener, AdapterView.OnItemClickListener {
    private MRRefreshList mList = null;
    private DeviceContentListAdapter mDeviceAdapter = null;
    /**
     * Working copy cloned from the "content" argument; stays null if the argument is missing or
     * cloning throws, which loadData, onRefresh and sycFavButtonStatus check for.
     */
    private DeviceContent mCurrentDeviceContent = null;
    /**
     * Right button of the replacement top bar; its selected state mirrors whether the current
     * content has a shortcut.
     */
    private ImageButton rightTopBtn = null;
    
    /**
     * Returns to the previous level by asking the parent NearbyFragment to pop its content stack;
     * does nothing once the fragment is detached or being removed, so callbacks arriving after
     * removal do not pop another fragment.
     */
    public void goBack(){
        if(isDetached() || isRemoving())
            return;
        Fragment parent = getParentFragment();
        if(parent != null && (parent instanceof NearbyFragment)) {
            ((NearbyFragment)parent).popFragmentContent();
        }
    }
    
    /**
     * Top bar the activity showed before this fragment attached, kept so onDetach can put it back.
     */
    private MRTopBar mParentTopBar;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hides the activity's current top bar and installs the nearby-content layout in its
        // place.
        Activity parent = getActivity();
        if(parent instanceof MRBaseActivity) {
            mParentTopBar = ((MRBaseActivity)parent).getCustomTopBar();
            if(mParentTopBar != null) {
                mParentTopBar.setVisibility(View.GONE);
            }
            ((MRBaseActivity)parent).setCustomTopBar(R.layout.topbarview_nearby_content);
        }
        
    }
    
    @Override
    public void onDetach() {
        Activity parent = getActivity();
        if(parent instanceof MRBaseActivity) {
            // Restoring only happens when a previous bar was saved; listeners are cleared from the
            // replacement bar first so its clicks no longer reach this fragment.
            if(mParentTopBar != null) {
                mParentTopBar.setVisibility(View.VISIBLE);
                ((MRBaseActivity)parent).getCustomTopBar().setLeftButtonOnClick(null);
                ((MRBaseActivity)parent).getCustomTopBar().setRightButtonOnClick(null);
                ((MRBaseActivity)parent).setCustomTopBar(mParentTopBar);
            }
        }
        super.onDetach();
    }
    /**
     * No messages are handled here; updates come through the listener callbacks instead.
     */
    @Override
    public void handleMessage(Message msg) {
        
    }
    
    @Override
    public void onDestroy() {
        // Writes the shortcut manager's state to the database when the fragment is destroyed,
        // after any additions or removals made from the top-bar dialogs.
        NetShareShotcutManager.getSingleton().flushToDB();
        super.onDestroy();
    }

    /**
     * Selects the favourite button when the current content already has a shortcut and deselects
     * it otherwise; called after loading the arguments and after each add or remove.
     */
    private void sycFavButtonStatus() {
        if(mCurrentDeviceContent != null && rightTopBtn != null) {
            rightTopBtn.setSelected(mCurrentDeviceContent.getShotcut() != null);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getCustomTopBar() != null) {
            getCustomTopBar().setLeftButtonOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            rightTopBtn = (ImageButton)getCustomTopBar().getRightView();
            if(rightTopBtn != null)
                rightTopBtn.setImageResource(R.drawable.btn_collection_selector);            
            getCustomTopBar().setRightButtonOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shortcut is read at tap time, so the dialog matches the state at that
                    // moment: none yields an add confirmation, an existing one a delete
                    // confirmation.
                    final NetShareShotcut shotcut = mCurrentDeviceContent.getShotcut();
                    if(shotcut == null) {
                         // In this dialog the confirming action sits on the negative button and
                         // cancel on the positive one, the reverse of the delete dialog below.
                         Dialog confirmDialog = new MyDialog(getActivity())
                             .setIcon(R.drawable.dialog_info)
                             .setTitle(R.string.shotcut_comfirm_add_title)
                             .setMessage(R.string.shotcut_comfirm_add_msg)
                             .setNegativeButton(R.string.ok, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     // A new shortcut is built from the content and registered,
                                     // then the button is resynced so it shows as selected.
                                     NetShareShotcut sc = mCurrentDeviceContent.createShortcut();
                                     NetShareShotcutManager.getSingleton().addShotcut(sc);
                                     sycFavButtonStatus();
                                     Toast.makeText(getActivity(), R.string.shotcut_add_complete_msg, Toast.LENGTH_SHORT).show();
                                     AnalyticsHelper.onEvent(getActivity(), "ButtonClicked", "addShortcut");
                                 }
                             })
                             .setPositiveButton(R.string.cancel, null)
                             .create(null);
                         confirmDialog.show();
                    } else {
                        Dialog confirmDialog = new MyDialog(getActivity())
                        .setIcon(R.drawable.dialog_info)
                        .setTitle(R.string.shotcut_comfirm_del_title)
                        .setMessage(R.string.shotcut_comfirm_del_msg)
                        .setPositiveButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Removes the shortcut captured when the button was tapped, not
                                // one read again now.
                                NetShareShotcutManager.getSingleton().removeShotcut(shotcut);
                                sycFavButtonStatus();
                                Toast.makeText(getActivity(), R.string.shotcut_del_complete_msg, Toast.LENGTH_SHORT).show();
                                AnalyticsHelper.onEvent(getActivity(), "ButtonClicked", "removeShortcut");
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create(null);
                        confirmDialog.show();
                    }
                }
            });
        }
        // Everything below depends on the list view; if the layout has no nd_list, no data is
        // loaded.
        mList = (MRRefreshList)findViewById(R.id.nd_list);
        if(mList != null) {
            mDeviceAdapter = new DeviceContentListAdapter();
            Bundle arguments = getArguments();
            try {
                // Works on a clone of the argument so listener registration and fetched children
                // stay on this fragment's copy. Any exception, such as missing arguments or a
                // failed clone, is only logged, leaving mCurrentDeviceContent null and the list
                // empty.
                mCurrentDeviceContent = ((DeviceContent)arguments.getSerializable("content")).clone();
                setTitle(mCurrentDeviceContent.getContentTitle());
                mCurrentDeviceContent.setDeviceContentChangeListner(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mList.setAdapter(mDeviceAdapter);
            mList.setOnItemClickListener(this);
            mList.setOnRefreshListener(this);
            sycFavButtonStatus();
            // The progress bar is closed by loadData once loading has been started.
            showProgressBar();
            // The authorization check runs off the UI thread, and all UI work is posted back with
            // runInUIThread.
            Utility.runInBackground(new Runnable() {
                public void run() {
                    if(mCurrentDeviceContent != null 
                            && (mCurrentDeviceContent instanceof SambaDeviceContent)
                            && !((SambaDeviceContent)mCurrentDeviceContent).isAuthorized()) {
                        
                        // The error code is read from a static field of SambaManager while still
                        // in the background, then captured as final for the UI runnable.
                        final int errorCode = SambaManager.ErrorCode;
                        Utility.runInUIThread(new Runnable() {
                            public void run() {
                                // The fragment may have been detached by the time this runs;
                                // without an activity no dialog can be shown.
                                if(getActivity() == null)
                                    return;
                                // Code 13 leads to a credential dialog for the share's base path,
                                // which reloads on success and goes back on failure; any other
                                // code shows an error dialog whose callback goes back.
                                if(errorCode == 13) {
                                    SambaAuthorizeManager.showAuthoDialog(
                                            getActivity(), 
                                            ((SambaDeviceContent)mCurrentDeviceContent).getBasePath(), 
                                            new SambaAuthorizeManager.SambaAuthorizeCallback() {
                                                
                                                @Override
                                                public void OnCompleted() {
                                                    loadData();
                                                }
                                                
                                                @Override
                                                public void OnFailed() {
                                                    goBack();
                                                }
                                            });
                                } else {
                                    SambaAuthorizeManager.showErrorDialog(
                                        getActivity(), 
                                        errorCode,
                                        new Runnable() {
                                            public void run() {
                                                goBack();
                                            }
                                        });
                                }
                            }
                        });
                    } else {
                        // Non-Samba content, or Samba content that is already authorized, loads
                        // directly on the UI thread.
                        Utility.runInUIThread(new Runnable() {
                            public void run() {
                                loadData();
                            }
                        }); 
                    }
                }
            });
       }
    }
    
    /**
     * Only content of type 0, the type onItemClick opens as a nested level, is loaded. Children
     * already present are appended to the adapter at once; otherwise fetchChild is started and
     * children arrive later through onAddChild. The progress bar is closed in either case, even
     * while a fetch may still be running.
     */
    private void loadData() {
        if(mCurrentDeviceContent != null && mCurrentDeviceContent.getContentType() == 0) {
            if(mCurrentDeviceContent.hasChild()) {
                mDeviceAdapter.appendDataList(mCurrentDeviceContent.getChildren());
            } else {
                mCurrentDeviceContent.fetchChild();
            }
        }
        closeProgressBar();
    }

    @Override
    public boolean onBackPressed() {
        // Back always pops a level of the parent's stack and reports the press as consumed.
        goBack();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.net_device_browser_activity, container, false);
    }

    @Override
    public void onAddChild(boolean success, final DeviceContent target,
            DeviceContent parent) {
        // Callbacks may come from a worker thread, so adapter changes are posted to MainHandler;
        // failed additions are ignored and nothing is posted when MainHandler is null.
        if(success && MainHandler != null) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceAdapter.appendData(target);
                }
            });
        }
    }

    @Override
    public void onRemoveChild(boolean success, final DeviceContent target, DeviceContent parent) {
        // Same rules as onAddChild, applied to removals.
        if(success && MainHandler != null) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceAdapter.removeData(target);
                }
            });
        }
    }
    
    /**
     * Builds a new instance with the content as the serializable "content" argument and pushes it
     * onto the parent NearbyFragment under the content title; with null content, or a caller whose
     * parent is not a NearbyFragment, nothing is shown.
     */
    public static void openFromFragment(Fragment fragment, DeviceContent content) {
        if(content != null) {
            NearByDeviceContentFragment contentFragment = new NearByDeviceContentFragment();
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("content", content);
            contentFragment.setArguments(mBundle);
            Fragment parent = fragment.getParentFragment();
            if(parent != null && (parent instanceof NearbyFragment)) {
                ((NearbyFragment)parent).pushFragmentContent(contentFragment, content.getContentTitle());
            }
        }
    }

    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        // Positions from MRRefreshList are one higher than adapter indexes: a tap on the first
        // data row arrives as 1 and becomes index 0, while a tap at position 0 becomes -1 and is
        // rejected below.
        if(list instanceof MRRefreshList)
            position--;
        if(position >= 0 && position < mDeviceAdapter.getCount()) {
            DeviceContent content = (DeviceContent)mDeviceAdapter.getItem(position);
            if(content != null) {
                if (content.getContentType() == 0) {
                    openFromFragment(NearByDeviceContentFragment.this, content);
                } else {
                	try {
                        // The resource is URL-decoded only to test its type; the APK path still
                        // stores the undecoded resource as the download URL. A malformed escape
                        // makes decode throw IllegalArgumentException, which is logged and the tap
                        // ignored.
                        String res = URLDecoder.decode(content.getResource(), "utf-8");
                        
                        if(VideoData.isVideo(res, true)) {
                            Utility.LogD("DeviceContentListAdapter", "click " + content.getContentTitle());
                            // The playlist is built from the whole current level and started at
                            // the tapped item: found at index 3, playback starts there; if indexOf
                            // returns -1, the item is inserted at 0 and playback starts at 0.
                            PlayList playList = PlayList.createPlayList(mCurrentDeviceContent);
                            PlayItem item = PlayItem.createPlayItem(content);
                            int startPos = playList.indexOf(item);
                            if (startPos == -1) {
                                playList.add(0, item);
                                startPos = 0;
                            }
                            if (startPos >= 0 && startPos < playList.size()) { 
                                playList.setStartPos(startPos);
                            }
                            // Playback is started by notifying observers of
                            // notify_playactivity_begin with the playlist rather than by launching
                            // an activity here.
                            ObserverManager.getInstance().notify("notify_playactivity_begin", null, playList);
                        } else if (VideoData.isApk(res)) {
                            Intent itemIntent = new Intent(v.getContext(), InstallApkActivity.class);
                            itemIntent.putExtra("viewType", 1);
                            AppItem item = new AppItem();
                            item.downloadUrl = content.getResource();
                            item.title = content.getContentTitle();
                            // The package name is a fixed prefix plus the MD5 of the title, so
                            // files with the same title get the same package name.
                            item.packageName = "nearby_devicecontent_apkfile" + MD5Util.getMD5String(item.title);
                            itemIntent.putExtra("appitem",item); 
                            startActivity(itemIntent);
                        } else {
                            // Anything that is neither video nor APK is only reported as
                            // unsupported.
                            Toast.makeText(v.getContext(), R.string.format_not_support_msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                    
                }
            }
        } else {
            // Reached for taps on position 0 of the refresh list or any index past the adapter's
            // end.
            Utility.LogE("DeviceContentListAdapter", "can not click item because of index out of bound " + position);
        }
    }

    @Override
    public void onRefresh() {
        if(mCurrentDeviceContent != null) {
            // Clears the rows on the UI thread before the background refresh starts, so the list
            // only shows what is added afterwards.
            mDeviceAdapter.clearAllData();
            Utility.runInBackgroundAsync(new Runnable() {
                @Override
                public void run() {
                    mCurrentDeviceContent.refresh();
                    // The refresh indicator is closed 100 ms after refresh returns, posted to the
                    // UI thread because Android views may only be changed there.
                    Utility.postInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mList.onRefreshComplete();
                        }
                    }, 100);
                }
            });
        }
    }

}
