/*
 * Shows a list of users as checkable rows with avatars, keeps a multi-selection, and loads each
 * avatar from a file cache or by download. getView fills a row, sets its checkbox from
 * _selectedItems and hands the avatar to setImageView. setImageView looks the URL up in
 * _imageMapping, then in the temp file cache, and otherwise starts a download. The download
 * callback saves the bytes, records the file path and pushes the bitmap to the list through
 * WeiboTimeLineUtility. Once destory has run, setImageView does nothing.
 */
package com.belnovio.android.weibo.adapter;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnovio.android.R;
import com.belnovio.android.adapter.MRBaseAdapter;
import com.belnovio.android.net.util.WebImageApi;
import com.belnovio.android.util.Utility;
import com.belnovio.android.view.widget.MRRowView;
import com.belnovio.android.weibo.IImageViewSetter;
import com.belnovio.android.weibo.WeiboTimeLineUtility;
import com.belnovio.android.weibo.WeiboUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeiboUsersAdapter extends MRBaseAdapter implements IImageViewSetter{
    /**
     * Maps an avatar URL to its cached file path; a key with a null value marks a download already
     * started, so rebinding the same row does not start a second one.
     */
    private Map<String, String> _imageMapping = new HashMap<String, String>();
    /**
     * itemClicked adds a user only when it is not already present, so toggling never creates
     * duplicates; contains and remove rely on WeiboUser equality.
     */
    private ArrayList<WeiboUser> _selectedItems = new ArrayList<WeiboUser>();
    private ListView _listView;
    
    public WeiboUsersAdapter(ListView listView){
        _listView = listView;
    }
    
    /**
     * Objects that are not a WeiboUser are ignored and trigger no refresh.
     */
    public void itemClicked(Object obj) {
        if (obj instanceof WeiboUser) {
            if(this._selectedItems.contains(obj)){
                this._selectedItems.remove(obj);
            }else {
                this._selectedItems.add((WeiboUser)obj);
            }
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the live list, not a copy, so a caller's edits change which checkboxes appear
     * ticked; it is null after destory.
     */
    public ArrayList<WeiboUser> getSelectedItem(){
        return this._selectedItems;
    }
    
    /**
     * Replaces the current selection with every WeiboUser item, in adapter order; the refresh runs
     * even when the list is already null.
     */
    public void selectAll(){
        if(this._selectedItems != null){
            this._selectedItems.clear();
            
            for(int i = 0; i < this.getCount(); i++){
                Object obj = this.getItem(i);
                if(obj != null && obj instanceof WeiboUser){
                   this._selectedItems.add((WeiboUser)obj); 
                }
            }
            
        }
       
        this.notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = MRRowView.createRowView(parent.getContext(), R.layout.weibouser_item);
        }
        
        WeiboUser user = (WeiboUser) this.getItem(position);
        if(user == null)
            return null;
        MRRowView view = (MRRowView) convertView;
        view.setRowName(user.getNickName());
        if(TextUtils.isEmpty(user.getFansCount())){
            view.setRowDesc("");
            view.hideRowDesc(true);
        } else {
            view.setRowDesc(user.getFansCount());
            view.hideRowDesc(false);
        } 
        // The icon is reset to the default avatar before loading, so a reused row never shows the
        // previous user's picture while the new one is loading.
        view.get_rowIcon().setTag(user.getAvatar());
        view.setRowIcon(R.drawable.avatar);
        // Set on every bind because row views are reused and would otherwise keep an earlier
        // user's state.
        view.findViewById(R.id.RowCheckBox).setSelected(_selectedItems.contains(user));
        
        setImageView(view.get_rowIcon(), user.getAvatar());
        
        // Reads the background from the theme's rowViewStyle; a result of 0 means none is defined,
        // and the row keeps its existing background.
        TypedArray a = parent.getContext().obtainStyledAttributes(null, R.styleable.MRRowView, R.attr.rowViewStyle, 0);
        int backgroundResId = a.getResourceId(6, 0);
        a.recycle();
        if (0 != backgroundResId) {
            view.setBackgroundResource(backgroundResId);
        }
        return convertView;
    }

    @Override
    public void recycle() {
        super.recycle();
    }
    @Override
    public void destory() {
        if(_imageMapping != null){
            _imageMapping.clear();
            _imageMapping = null;
        }
        if(_selectedItems != null){
            _selectedItems = null;
        }
        _listView = null;
        super.destory();
    }

    @Override
    public void setImageView(ImageView imageView, String imageUrl) {
        if(_imageMapping == null)
            return;
        // Before downloading, checks whether a file from an earlier download is still in the temp
        // cache, and records it if so.
        if(!_imageMapping.containsKey(imageUrl)){
            String cacheDirFullPath = Utility.getTempFullPath(imageUrl);
            if(Utility.isFileExists(cacheDirFullPath)){
                _imageMapping.put(imageUrl, cacheDirFullPath);
            }
        }
        if(_imageMapping.containsKey(imageUrl)){
            String filePath = _imageMapping.get(imageUrl);
            Bitmap bitmap = Utility.getBitmap(filePath);
            if(imageView != null && bitmap != null){
                imageView.setImageBitmap(bitmap);
            }
        }else{
            // Stores a null placeholder before downloading so that repeated binds skip the
            // download.
            _imageMapping.put(imageUrl, null);
            WebImageApi.downloadImage(imageView, imageUrl, new WebImageApi.ImageCallback(){
                @Override
                public void imageLoaded(ImageView imageView, byte[] datas,
                        String key) {
                    try {
                        // Empty or missing data removes the placeholder, so the next bind tries
                        // the download again.
                        if (datas == null || datas.length == 0) {
                            if (_imageMapping != null) {
                                _imageMapping.remove(key);
                            }
                            return;
                        }
                        String cacheDirFullPath = Utility.getTempFullPath(key);
                        // The path is kept only if saving succeeded; otherwise the key is dropped
                        // so a later bind downloads again. The bitmap is pushed to the list in
                        // both cases.
                        if (Utility.saveFile(cacheDirFullPath, datas))
                            _imageMapping.put(key, cacheDirFullPath);
                        else
                            _imageMapping.remove(key);
                        WeiboTimeLineUtility.setImageViewBitmap(datas, key, _listView);
                    } catch (OutOfMemoryError e) {
                        // On running out of memory, the whole URL cache is dropped rather than
                        // just this entry.
                        _imageMapping.clear();
                        System.gc();
                    } catch (Exception e) {
                        if (_imageMapping != null) {
                            _imageMapping.remove(key);
                        }
                    }
                }
            });
        }
    }
}
