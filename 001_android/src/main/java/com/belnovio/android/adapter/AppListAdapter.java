/*
 * Binds the AppItem at each position to an applist_item row, reusing rows through a holder kept as
 * the row's tag and handing icon loading to MRImageLoader with a default icon.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.AppListManager;
import com.belnovio.android.R;
import com.belnovio.android.model.AppItem;
import com.belnovio.android.util.MRImageLoader;

public class AppListAdapter extends MRBaseAdapter {

    static class AppViewHolder {
        public ImageView    image = null;
        public TextView     title = null;
        public TextView     info  = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItem appInfo = (AppItem) getItem(position);
        // A null item returns the recycled view unchanged, which may itself be null.
        if (appInfo == null)
            return convertView;

        AppViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_item,
                    null);
            holder = new AppViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.app_image);
            holder.title = (TextView) convertView.findViewById(R.id.app_title);
            holder.info = (TextView) convertView.findViewById(R.id.app_info);

            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        holder.title.setText(appInfo.title);
        holder.info.setText(appInfo.info);
        if (holder.image != null) {
            // The image tag joins the URL and the position, so a URL u at position 3 gives u
            // followed by "3". It is set before setImage, which also receives the position.
            holder.image.setTag(appInfo.imageUrl + position);
            MRImageLoader.getImageLoader().setImage(parent, holder.image, appInfo.imageUrl,
                    AppListManager.getAppIconPath(appInfo.id), position, R.drawable.icon_apkdefault, true);
        }
        return convertView;
    }

}
