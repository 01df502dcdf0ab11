/*
 * Shows DeviceContent entries from mDataLists as MRRowView rows: folders and files get different
 * icons, folders with children show their child count, and each row's background comes from the
 * theme's row style. The background id is read once per new row and cached in a holder on the
 * row's tag.
 */
package com.belnovio.android.adapter;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import com.belnovio.android.R;
import com.belnovio.android.net.share.DeviceContent;
import com.belnovio.android.view.widget.MRRowView;

public class DeviceContentListAdapter extends MRAsyncListAdapter<DeviceContent> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder tag = null;
        MRRowView rowView = null;
        if (convertView == null) {
            rowView = MRRowView.createRowView(parent.getContext(), R.layout.nearby_item_row);
            tag = new ViewHolder();
            // Resolves the MRRowView styleable through the rowViewStyle theme attribute and reads
            // index 6, defaulting to 0. Recycling the TypedArray right away returns it to the
            // framework.
            TypedArray attr = parent.getContext().obtainStyledAttributes(null,
                    R.styleable.MRRowView, R.attr.rowViewStyle, 0);
            tag.backgroundResId = attr.getResourceId(6, 0);
            attr.recycle();
            rowView.setTag(tag);
        } else {
            rowView = (MRRowView) convertView;
            tag = (ViewHolder) rowView.getTag();
        }

        DeviceContent content = mDataLists.get(position);
        rowView.setRowName(content.getContentTitle());
        // Content type 0 is treated as a folder: a non-null shortcut selects the collection icon,
        // and the arrow and count text are shown. Every other type gets the file icon with both
        // hidden.
        if (content.getContentType() == 0) {
            if (content.getShotcut() != null) {
                rowView.setRowIcon(R.drawable.icon_folder_collecion_selector);
            } else {
                rowView.setRowIcon(R.drawable.icon_folder);
            }
            rowView.get_rowNext().setVisibility(View.VISIBLE);
            rowView.get_rowText().setVisibility(View.VISIBLE);
        } else {
            rowView.setRowIcon(R.drawable.icon_file_selector);
            rowView.get_rowNext().setVisibility(View.GONE);
            rowView.get_rowText().setVisibility(View.GONE);
        }
        // The child count overrides the type-based choice above. A folder with no children hides
        // the count, and any entry with 3 children shows "3". getChildren must not return null.
        if(content.getChildren().size() == 0){
            rowView.get_rowText().setVisibility(View.GONE);
        } else {
            rowView.get_rowText().setVisibility(View.VISIBLE);
            rowView.setRowText(String.valueOf(content.getChildren().size()));
        }
        // Set on every bind, so a recycled row always gets the cached background.
        rowView.setBackgroundResource(tag.backgroundResId);
        rowView.get_rowDesc().setVisibility(View.GONE);
        return rowView;
    }

    private class ViewHolder {
        public int backgroundResId;
    }
}
