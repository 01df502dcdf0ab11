/*
 * Shows one row for each of four share accounts and sets each row's description from whether the
 * provider for its type code is authorized. onCreate looks up the rows, wires the top bar,
 * attaches one shared click listener, paints the initial states and then registers for
 * "notify_shareaccount_changed"; onDestroy unregisters before clearing the row fields. Tapping a
 * row starts binding when the account is unauthorized, or asks for confirmation before unbinding
 * it. Change notifications run on the UI thread and refresh only the row whose type code they
 * carry, or every row when the code is null or unrecognized.
 */
package com.belnovio.android.activity;

import android.os.Bundle;
import android.view.View;

import com.belnovio.android.R;
import com.belnovio.android.share.ShareProvider;
import com.belnovio.android.share.ShareProviderFactory;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.view.widget.MRTopBar;
import com.belnovio.android.view.widget.MyDialog;

public class WeiboListActivity extends MRBaseActivity implements MRObserver {

    /**
     * Row fields stay null until onCreate and are set to null again in onDestroy; initView and
     * notify check each one before use.
     */
    private MRRowView               _sinaRowView            = null;
    private MRRowView               _tcRowView              = null;
    private MRRowView               _twitterRowView         = null;
    private MRRowView               _facebookRowView        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibolist_activity);

        _sinaRowView = (MRRowView) this.findViewById(R.id.SinaWeiboRowView);
        _tcRowView = (MRRowView) this.findViewById(R.id.TCWeiboRowView);
        _twitterRowView = (MRRowView) this.findViewById(R.id.TwitterRowView);
        _facebookRowView = (MRRowView) this.findViewById(R.id.FacebookRowView);

        initTopBar();
        attachEventListener();
        initView();
        // Registration comes after initView, so the first paint does not depend on a notification;
        // it is paired with removeObserver in onDestroy.
        ObserverManager.getInstance().addObserver("notify_shareaccount_changed", this);
    }

    @Override
    protected void onDestroy() {
        // Removing the observer first stops new notifications; a Runnable already posted still
        // checks each field for null, so it changes nothing once the fields are cleared.
        ObserverManager.getInstance().removeObserver(this);
        _sinaRowView = null;
        _tcRowView = null;
        _twitterRowView = null;
        _facebookRowView = null;
        super.onDestroy();
    }

    private void initTopBar() {
        setTitle(getString(R.string.moreoption_weibo_title));
        MRTopBar topBar = getCustomTopBar();
        // Without a custom top bar, neither the back action nor hiding the right view happens.
        if (topBar != null) {
            topBar.getLeftView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            topBar.showRightView(false);
        }
    }

    private void attachEventListener() {
        // If either of the first two rows is missing, no row gets a click listener.
        if (_sinaRowView == null || _tcRowView == null)
            return;
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // View ids map to the type codes used throughout the file: Sina "1", TC "2",
                // Twitter "5", Facebook "4". Any other id leaves the code null, and the provider
                // check below skips the tap when the factory returns null.
                String shareType = null;
                if (view.getId() == R.id.SinaWeiboRowView) {
                    shareType = "1";
                } else if (view.getId() == R.id.TCWeiboRowView) {
                    shareType = "2";
                } else if (view.getId() == R.id.TwitterRowView) {
                    shareType = "5";
                } else if (view.getId() == R.id.FacebookRowView) {
                    shareType = "4";
                }

                final ShareProvider provider = ShareProviderFactory.getInstance(shareType);
                if (provider != null) {
                    // An unauthorized account is bound with this activity as context; an
                    // authorized one gets a dialog where OK unbinds and Cancel only closes.
                    // Neither branch updates the row text here; rows change only through initView
                    // or notify.
                    if (!provider.isAuthorized())
                        provider.bind(WeiboListActivity.this);
                    else {
                        new MyDialog(WeiboListActivity.this).setTitle(
                                R.string.weibo_unbind_dialog_title)
                                .setMessage(R.string.weibo_unbind_dialog_msg)
                                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        provider.unbind();
                                    }
                                }).setNegativeButton(R.string.cancel, null).create(null).show();
                    }
                }
            }
        };

        _sinaRowView.setOnClickListener(listener);
        _tcRowView.setOnClickListener(listener);
        _twitterRowView.setOnClickListener(listener);
        _facebookRowView.setOnClickListener(listener);
    }

    /**
     * Each present row shows weibo_bind only when its provider exists and is authorized; a null
     * provider shows as weibo_unbind.
     */
    private void initView() {
        if (_sinaRowView != null) {
            ShareProvider provider = ShareProviderFactory.getInstance("1");
            if (provider != null && provider.isAuthorized())
                _sinaRowView.setRowDesc(R.string.weibo_bind);
            else
                _sinaRowView.setRowDesc(R.string.weibo_unbind);
        }

        if (_tcRowView != null) {
            ShareProvider provider = ShareProviderFactory
                    .getInstance("2");
            if (provider != null && provider.isAuthorized())
                _tcRowView.setRowDesc(R.string.weibo_bind);
            else
                _tcRowView.setRowDesc(R.string.weibo_unbind);
        }

        if (_twitterRowView != null) {
            ShareProvider provider = ShareProviderFactory
                    .getInstance("5");
            if (provider != null && provider.isAuthorized())
                _twitterRowView.setRowDesc(R.string.weibo_bind);
            else
                _twitterRowView.setRowDesc(R.string.weibo_unbind);
        }

        if (_facebookRowView != null) {
            ShareProvider provider = ShareProviderFactory
                    .getInstance("4");
            if (provider != null && provider.isAuthorized())
                _facebookRowView.setRowDesc(R.string.weibo_bind);
            else
                _facebookRowView.setRowDesc(R.string.weibo_unbind);
        }
    }

    /**
     * Callers can invoke this from any thread, because all of the work is posted through
     * runInUIThread before it touches views.
     */
    @Override
    public void notify(final String name, Object sender, final Object data) {
        Utility.runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Notifications with any other name are ignored.
                if (name.equals("notify_shareaccount_changed")) {
                    // The data is the type code as a String. For example, "5" re-reads only the
                    // Twitter provider and updates only that row. Null data or an unknown code
                    // falls through to initView, which refreshes all four rows.
                    if (data != null && data.equals("2")) {
                        if (_tcRowView != null) {
                            ShareProvider provider = ShareProviderFactory
                                    .getInstance((String) data);
                            if (provider != null && provider.isAuthorized())
                                _tcRowView.setRowDesc(R.string.weibo_bind);
                            else
                                _tcRowView.setRowDesc(R.string.weibo_unbind);
                        }
                    } else if (data != null && data.equals("1")) {
                        if (_sinaRowView != null) {
                            ShareProvider provider = ShareProviderFactory
                                    .getInstance((String) data);
                            if (provider != null && provider.isAuthorized())
                                _sinaRowView.setRowDesc(R.string.weibo_bind);
                            else
                                _sinaRowView.setRowDesc(R.string.weibo_unbind);
                        }
                    } else if (data != null && data.equals("5")) {
                        if (_twitterRowView != null) {
                            ShareProvider provider = ShareProviderFactory
                                    .getInstance((String) data);
                            if (provider != null && provider.isAuthorized())
                                _twitterRowView.setRowDesc(R.string.weibo_bind);
                            else
                                _twitterRowView.setRowDesc(R.string.weibo_unbind);
                        }
                    } else if (data != null && data.equals("4")) {
                        if (_facebookRowView != null) {
                            ShareProvider provider = ShareProviderFactory
                                    .getInstance((String) data);
                            if (provider != null && provider.isAuthorized())
                                _facebookRowView.setRowDesc(R.string.weibo_bind);
                            else
                                _facebookRowView.setRowDesc(R.string.weibo_unbind);
                        }
                    } else {
                        initView();
                    }
                }
            }
        });
    }
}
