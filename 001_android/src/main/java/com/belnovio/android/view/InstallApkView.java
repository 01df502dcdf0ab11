/*
 * Shows one of four install panels (choose a device, installing, success, failed), chosen by a
 * type code passed to createInstallApkView, which inflates the matching layout and stores the
 * callback and type. initView must then be called so that the panel's buttons get their Integer
 * tags and its texts and icon are filled for that type. Every tagged button click reaches onClick,
 * which handles refresh itself and passes other tags, plus the selected device for install, to the
 * callback. The choice panel registers as an ADB device listener and fills its adapter with a
 * local entry plus the ADB device list, read on a background thread and applied on the UI thread.
 * Detaching unregisters, recycles the adapter and nulls the fields, so pending runnables see a
 * null adapter and stop.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.AppListManager;
import com.belnovio.android.MRUtility;
import com.belnovio.android.R;
import com.belnovio.android.adapter.installApkDevicesAdapter;
import com.belnovio.android.adb.ADBDevice;
import com.belnovio.android.adb.ADBHelper;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.model.LockArrayList;
import com.belnovio.android.net.util.Reachability;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.BounceListView;

import java.net.InetAddress;

public class InstallApkView extends RelativeLayout implements
        ADBHelper.OnADBDeviceChangeListener, View.OnClickListener {

    /**
     * Panel type codes. Types 2, 3 and 4 all inflate the same installing layout, and initView
     * alone makes them look different.
     */
    public static final int InstallPannel = 1;
    public static final int InstallingPannel = 2;
    public static final int InstallSuccessPannel = 3;
    public static final int InstallFaildPannel = 4;

    /**
     * Set only by createInstallApkView. A view inflated any other way keeps 0, so initView changes
     * nothing and detaching removes no listener.
     */
    private int _viewType;

    private TextView _tipTile;
    private TextView _tipDesc;
    private ImageView _icon;
    private Button _bottomBtn;

    private TextView _titleTextView;
    private BounceListView _devicesListView;

    /**
     * Created only by initView in the choice panel. A null adapter tells every async runnable in
     * this class to do nothing.
     */
    private installApkDevicesAdapter _adapter;

    private InstallApkCallback _callback;

    /**
     * Values stored as button tags and handed to the callback as btnTag. The failed panel's cancel
     * button reuses ViewTAG_CHOICEDEVICECANCL, so the callback sees it as the same action as
     * cancelling the device choice.
     */
    public static final int ViewTAG_CHOICEDEVICECANCL = 1;
    public static final int ViewTAG_CHOICEDEVIREFRESH = 2;
    public static final int ViewTAG_CHOICEDEVICEINSTALL = 3;

    public static final int ViewTAG_INSATLLINGCANCLE = 4;

    public static final int ViewTAG_RETRY = 5;
    public static final int ViewTAG_DONE = 6;

    /**
     * device is non-null only when the tag is ViewTAG_CHOICEDEVICEINSTALL and the adapter returns
     * a selection; every other tag gets null.
     */
    public interface InstallApkCallback {
        public void onBtnClick(int btnTag, ADBDevice device);
    }

    public InstallApkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public InstallApkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public InstallApkView(Context context) {
        super(context);
    }
    @Override
    protected void onFinishInflate() {
        // Lookups are skipped in the layout editor preview. The bottom button gets its listener
        // here, but onClick acts on it only once its tag is an Integer, which initView sets for
        // the three non-choice panels.
        if (!isInEditMode()) {
            _devicesListView = (BounceListView) findViewById(R.id.devicesList);
            _titleTextView = (TextView) findViewById(R.id.title);
            _icon = (ImageView) findViewById(R.id.tipIcon);
            _tipTile = (TextView) findViewById(R.id.tipTitle);
            _tipDesc = (TextView) findViewById(R.id.tipDesc);
            _bottomBtn = (Button) findViewById(R.id.bottomBtn);
            if (_bottomBtn != null) {
                _bottomBtn.setOnClickListener(this);
            }
        }
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the choice panel registers in initView, so only it unregisters here.
        if (_viewType == InstallPannel) {
            ADBHelper.getADBHelper().removeDeviceChangeListener(this);
        }
        _devicesListView = null;
        _callback = null;
        // The adapter is recycled and then nulled. The null makes runnables still queued from
        // getDevices, onAddDevice or refreshDevice skip their work.
        if (_adapter != null) {
            _adapter.recycle();
            _adapter = null;
        }

        _titleTextView = null;
        _icon = null;
        _tipTile = null;
        _tipDesc = null;
        _bottomBtn = null;
    }

    /**
     * Returns null if the context is null, the type is negative, or the type is not 1 to 4. It
     * inflates with no parent, so the caller must add the view. Example: type 3 inflates the
     * installing layout and stores 3.
     */
    public static InstallApkView createInstallApkView(Context context,int type, InstallApkCallback callback) {
        if (context != null && type >= 0) {
            InstallApkView view = null;
            if (type == InstallPannel) {
                view = (InstallApkView) LayoutInflater.from(context).inflate(R.layout.installapk_choicedevice_layout, null);
            } else if (type == InstallingPannel) {
                view = (InstallApkView) LayoutInflater.from(context).inflate(R.layout.installapk_installing_layout, null);
            } else if (type == InstallSuccessPannel) {
                view = (InstallApkView) LayoutInflater.from(context).inflate(R.layout.installapk_installing_layout, null);
            } else if (type == InstallFaildPannel) {
                view = (InstallApkView) LayoutInflater.from(context).inflate(R.layout.installapk_installing_layout, null);
            }
            if (view != null) {
                view._callback = callback;
                view._viewType = type;
            }
            return view;
        }
        return null;
    }

    /**
     * Branches on _viewType, so it must run after createInstallApkView. The choice panel ignores
     * currentAppItem. The installing panel does nothing at all when it is null.
     */
    public void initView(final AppItem currentAppItem) {
        if (_viewType == InstallPannel) {
            View btn = findViewById(R.id.cancleBtn);
            btn.setTag(ViewTAG_CHOICEDEVICECANCL);
            btn.setOnClickListener(this);

            btn = findViewById(R.id.installapkBtn);
            btn.setTag(ViewTAG_CHOICEDEVICEINSTALL);
            btn.setOnClickListener(this);

            btn = findViewById(R.id.refreshBtn);
            btn.setTag(ViewTAG_CHOICEDEVIREFRESH);
            btn.setOnClickListener(this);

            // Paired with the removal in onDetachedFromWindow; from here onAddDevice and
            // refreshDevice may be called by the helper.
            ADBHelper.getADBHelper().addDeviceChangeListener(this);

            if (_devicesListView != null) {
                _adapter = new installApkDevicesAdapter();
                _devicesListView.setAdapter(_adapter);
                _devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (_adapter != null) {
                            // The selection lives in the adapter; onClick reads it back through
                            // getDevice when install is pressed.
                            _adapter.setSelectedIndex(position, parent);
                        }
                    }
                });

                getDevices();
            }

        } else if (_viewType == InstallingPannel) {
            if (currentAppItem != null) {
                // Do not display cancle btn
                View btn = findViewById(R.id.cancleBtn);
                btn.setVisibility(View.GONE);

                setTitle(R.string.installapk_installing_title);

                setTipsTitle(currentAppItem.title);
                // The path from AppListManager goes to the image loader together with the URL,
                // which may then deliver the bitmap through either its local or its URL callback.
                setIconWithUrl(currentAppItem.imageUrl, AppListManager.getAppIconPath(currentAppItem.id));

                if (_bottomBtn != null ) {
                    _bottomBtn.setTag(ViewTAG_INSATLLINGCANCLE);
                }
                setBtnTitle(R.string.cancel);
            }
        } else if (_viewType == InstallSuccessPannel) {
            if (currentAppItem != null) {
                setTitle(currentAppItem.title);
            }
            // Do not display cancle btn
            View btn = findViewById(R.id.cancleBtn);
            btn.setVisibility(View.GONE);

            setIcon(R.drawable.installapk_icon_sucess);
            setTipsTitle(R.string.installapk_installsucess_tips);

            if (_bottomBtn != null ) {
                _bottomBtn.setTag(ViewTAG_DONE);
            }
            setBtnTitle(R.string.edit_done);

        } else if (_viewType == InstallFaildPannel) {

            if (currentAppItem != null) {
                setTitle(currentAppItem.title);
            }

            // Unlike the success panel, the failed panel shows cancel with a listener, and the
            // bottom button becomes retry.
            View btn = findViewById(R.id.cancleBtn);
            btn.setTag(ViewTAG_CHOICEDEVICECANCL);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);

            setIcon(R.drawable.installapk_icon_faild);
            setTipsTitle(R.string.installapk_installfaild_tips);

            if (_bottomBtn != null ) {
                _bottomBtn.setTag(ViewTAG_RETRY);
            }

            setBtnTitle(R.string.installapk_installfaild_retry);
        }
    }

    /**
     * Clears the list at once, shows progress, calls setRunning(false) on the helper, and after 50
     * ms asks the helper to refresh before reloading through getDevices, which shows progress
     * again.
     */
    private void refreshDevices() {

        MRUtility.showProgressView(getContext());
        if (_adapter!= null) {
            _adapter.setData(null);
        }

        ADBHelper.getADBHelper().setRunning(false);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ADBHelper.getADBHelper().refreshDevice();
                getDevices();
            }
        }, 50);

    }

    /**
     * Reads the Wi-Fi address and the helper's device list off the UI thread, closes the progress
     * view, then appends entries on the UI thread. The adapter is checked again at each hop
     * because the view may detach in between.
     */
    private void getDevices() {
        if (_adapter != null) {
            MRUtility.showProgressView(getContext());
            Utility.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (_adapter != null) {

                        final InetAddress address = Reachability.getInstance()
                                .getWifiIp();
                        final LockArrayList<ADBDevice> devices = ADBHelper.getADBHelper().getDevicesList();

                        // Progress is closed from the background thread, before the UI update
                        // runs.
                        MRUtility.closeProgressView(getContext());

                        Utility.runInUIThread(new Runnable() {

                            @Override
                            public void run() {
                                if (_adapter != null) {
                                    // The local entry uses the Wi-Fi address (empty string when
                                    // there is none), the menu_local label, 1000 and the running
                                    // SDK level. It is always appended before the ADB devices, so
                                    // it comes first only if the adapter was empty.
                                    ADBDevice curDevice = new ADBDevice(
                                            address == null ? "" : address.getHostAddress(), getResources().getString(R.string.menu_local),
                                            1000, Build.VERSION.SDK_INT);
                                    // This appends rather than replaces, so callers that reload
                                    // first clear the adapter, as refreshDevices and refreshDevice
                                    // do, or the local entry would appear twice.
                                    _adapter.appendData(curDevice);
                                    if (_adapter != null) {
                                        if (devices != null && devices.size() > 0) {
                                            _adapter.appendDataList(devices);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        MRUtility.closeProgressView(getContext());
                    }
                }
            });
        } else {
            MRUtility.closeProgressView(getContext());
        }
    }

    /**
     * Listener callback from ADBHelper, possibly off the UI thread. The append is posted to the UI
     * thread and checked again because detaching may null the adapter first.
     */
    @Override
    public void onAddDevice(final ADBDevice device) {
        if (_adapter != null && device != null) {
            Utility.runInUIThread(new Runnable() {

                @Override
                public void run() {
                    if (_adapter != null && device != null) {
                        _adapter.appendData(device);
                    }
                }
            });
        }
    }

    public void setTitle(String title) {
        if (_titleTextView != null) {
            _titleTextView.setText(title);
        }
    }

    public void setTitle(int titleId) {
        if (_titleTextView != null) {
            _titleTextView.setText(titleId);
        }
    }

    public void setTipsTitle(String title) {
        if (_tipTile != null) {
            _tipTile.setText(title);
        }
    }

    public void setTipsTitle(int titleId) {
        if (_tipTile != null) {
            _tipTile.setText(titleId);
        }
    }

    public void setTipsDesc(String title) {
        if (_tipDesc != null) {
            _tipDesc.setText(title);
        }
    }

    public void setTipsDesc(int titleId) {
        if (_tipDesc != null) {
            _tipDesc.setText(titleId);
        }
    }

    /**
     * The default icon is set first, so an empty URL or a failed load leaves it in place. If the
     * view has detached by the time a bitmap arrives, _icon is null and the bitmap is recycled
     * instead of shown.
     */
    public void setIconWithUrl(String iconUrl,String path) {
        if (_icon != null) {
            _icon.setImageResource(R.drawable.icon_apkdefault);

            if (Utility.stringIsEmpty(iconUrl) == false) {
                MRImageLoader.getImageLoader().loadImage(iconUrl,path, 0, new MRImageLoader.OnImageLoadListener() {
                    @Override
                    public void onImageLoadFromUrl(String url, Bitmap bitmap) {
                        if (bitmap != null) {
                            if (_icon != null) {
                                _icon.setImageBitmap(bitmap);
                            } else {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                    @Override
                    public void onImageLoadFromLocal(String url, Bitmap bitmap) {
                        if (bitmap != null) {
                            if (_icon != null) {
                                _icon.setImageBitmap(bitmap);
                            } else {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                    // Errors leave the default icon showing.
                    @Override
                    public void onError(String url) {
                    }
                });
            }
        }
    }

    public void setIcon(int resID) {
        if (_icon != null) {
            _icon.setImageResource(resID);
        }
    }

    public void setBtnTitle(int resID) {
        if (_bottomBtn != null) {
            _bottomBtn.setText(resID);
        }
    }

    public void setBtnTitle(String title) {
        if (_bottomBtn != null) {
            _bottomBtn.setText(title);
        }
    }


    @Override
    public void onClick(View v) {
        // Clicks with no callback or without an Integer tag are ignored. Example: refresh reloads
        // the list and is not forwarded, install sends the adapter's selected device, and cancel,
        // retry or done send null.
        if (_callback != null && v != null && (v.getTag() instanceof Integer)) {
            int btnTag = (Integer) v.getTag();
            ADBDevice device = null;
            if(_adapter != null && btnTag == ViewTAG_CHOICEDEVICEINSTALL) {
                device = _adapter.getDevice();
            } else if (btnTag == ViewTAG_CHOICEDEVIREFRESH) {
                refreshDevices();
                return;
            }
            _callback.onBtnClick(btnTag,device);
        }
    }

    @Override
    public void refreshDevice() {
        if (_adapter != null) {
            Utility.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (_adapter != null) {
                        _adapter.setData(null);
                        getDevices();
                    }
                }
            });
        }
    }
}
