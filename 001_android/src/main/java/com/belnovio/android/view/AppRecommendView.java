/*
 * Shows an app recommendation as dialog content: the layout inflates this view, onFinishInflate
 * binds its icon, texts and two buttons, and showDialog fills them from an AppItem and wraps the
 * view in a MyDialog. The buttons carry integer tags that onClick switches on: cancel only
 * dismisses, while install logs an analytics event, starts InstallApkActivity with the item and
 * then dismisses. Detaching from the window drops every held reference.
 */
package com.belnovio.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.android.AppListManager;
import com.belnovio.android.R;
import com.belnovio.android.activity.InstallApkActivity;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.MRImageLoader;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MyDialog;

import java.util.HashMap;

public class AppRecommendView extends LinearLayout implements View.OnClickListener{
    private ImageView _icon;
    private TextView _tipTile;
    private TextView _tipDesc;
    private Button _cancelbutton;
    private Button _bottombutton;
    private MyDialog _dialog;
    private AppItem _currentItem;
    public AppRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppRecommendView(Context context) {
        super(context);
    }
    
    /**
     * Tag values set on the two buttons and matched in onClick.
     */
    public final static int ViewTAG_RECOMMENDCANCLE = 1;
    public final static int ViewTAG_RECOMMENDINSTALL = 2;
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the children are not looked up and no listeners are attached.
        if (isInEditMode())
            return;
        _icon = (ImageView) findViewById(R.id.AppInfoImage);
        _tipTile = (TextView) findViewById(R.id.AppInfoTitle);
        _tipDesc = (TextView) findViewById(R.id.AppInfoDesc);
        _cancelbutton = (Button) findViewById(R.id.RecommendCancle);
        _cancelbutton.setTag(ViewTAG_RECOMMENDCANCLE);
        _cancelbutton.setOnClickListener(this);
        _bottombutton = (Button) findViewById(R.id.RecommendBtn);
        _bottombutton.setTag(ViewTAG_RECOMMENDINSTALL);
        _bottombutton.setOnClickListener(this);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the item, child views and dialog once the view leaves the window.
        _currentItem = null;
        _icon = null;
        _tipTile = null;
        _tipDesc = null;
        _cancelbutton = null;
        _bottombutton = null;
        _dialog = null;
    }
    /**
     * 显示推荐对话框
     * @param item 推荐的应用
     */
    public void showDialog(final AppItem item){
        // A null item shows nothing and logs no event.
        if (item != null){
            AnalyticsHelper.onEvent(getContext(), "ReommendApk_Dialog");
            // Must be set before the install button is clicked, because onClick reads its title
            // and passes it to InstallApkActivity.
            _currentItem = item;
            Utility.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    showData(item);
                }
            });
            // The dialog takes this view as its content, so the view should not already have a
            // parent.
            _dialog = new MyDialog(getContext());
            _dialog.addView(this);
            _dialog.create(null).show();
        }
    }
    /**
     * 创建View
     * @param context
     * @return 推荐应用View
     */
    public static AppRecommendView createView(Context context){
        // Returns null for a null context; the root of app_recommend_layout must be an
        // AppRecommendView or the cast throws ClassCastException.
        return context != null ? (AppRecommendView) LayoutInflater.from(context).inflate(R.layout.app_recommend_layout, null) : null;
    }
    /**
     * 为当前view加载数据
     * @param item 需要加载的应用
     */
    public void showData(AppItem item){
        if (item != null){
            // A missing title or info shows empty text, and a missing image URL shows the generic
            // Android icon.
            _tipTile.setText(item.title != null ? item.title : "");
            _tipDesc.setText(item.info != null ? item.info : "");
            if (!Utility.stringIsEmpty(item.imageUrl)){
                setImageView(_icon,item.imageUrl,item.id);
            }else{
                _icon.setImageResource(R.drawable.icon_android);
            }
        }
            
    }
    /**
     * 为当前应用设置图标
     * @param imageView 显示图标的view
     * @param imageUrl 图标的网络地址
     * @param id 应用的标识值
     */
    private void setImageView(final ImageView imageView,String imageUrl,int id) {
        if (imageView != null) {
            // The icon is only fetched when AppListManager gives a local cache path for the id;
            // without one the default APK icon is shown and the URL is ignored.
            String localPath = AppListManager.getAppIconPath(id);
            if (Utility.stringIsEmpty(localPath)) {
                imageView.setImageResource(R.drawable.icon_apkdefault);
            } else {
                // Loads from the URL or the local path; either success sets the bitmap, and an
                // error leaves the current image unchanged.
                MRImageLoader.getImageLoader().loadImage(imageUrl, localPath, 0, new MRImageLoader.OnImageLoadListener() {
                    @Override
                    public void onImageLoadFromUrl(String path, Bitmap bitmap) {
                        if (imageView != null && bitmap != null){
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onImageLoadFromLocal(String path, Bitmap bitmap) {
                        if (imageView != null && bitmap != null){
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public void onError(String path) {
                    }
                });
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        // Views without an Integer tag are ignored.
        if  (view != null && view.getTag() instanceof Integer){
            switch ((Integer) view.getTag()) {
            case ViewTAG_RECOMMENDCANCLE:
                // Clearing the reference after dismissing keeps a second click from dismissing
                // again.
                if (_dialog != null){
                    _dialog.disMiss();
                    _dialog = null;
                }
                break;
            case ViewTAG_RECOMMENDINSTALL:
                Context context = getContext();
                HashMap<String, String> map = new HashMap<String, String>();
                // Analytics records the app title and that the install came from the dialog.
                map.put("app", _currentItem.title);
                map.put("from", "dialog");
                AnalyticsHelper.onEvent(context, "ReommendApk_InstallDialog",map);
                Intent intent = new Intent(context, InstallApkActivity.class);
                intent.putExtra("appitem", _currentItem);
                context.startActivity(intent);
                
                if (_dialog  != null){
                    _dialog.disMiss();
                    _dialog = null;
                }
                break;
            default:
                break;
            }
        }
    }
}
