/*
 * Lists titles, with optional icons, and highlights the row at the selected index. The caller
 * supplies the arrays and the index, and setSelectedIndex moves the highlight and redraws the
 * list.
 */
package com.belnovio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovio.android.R;
import com.belnovio.android.view.widget.MRRelativeLayout;

import java.util.ArrayList;

public class ChoiceverticalviewAdapter extends MRRecycleAdapter {
    private int[] _icons = null;
    private ArrayList<String> _titles = null;
    /**
     * -1 matches no position, so no row is highlighted.
     */
    private int _selectedIndex = -1;

    public ChoiceverticalviewAdapter(int[] icons, ArrayList<String> titles, int selectedIndex) {
        _icons = icons;
        _titles = titles;
        _selectedIndex = selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
    	_selectedIndex = index;
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // The row count comes only from the titles. When icons are given they are indexed by the
        // same position, so the array must be at least as long as the titles.
        return _titles == null ? 0 : _titles.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.choicevertical_listitem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.RowIcon);
            holder.title = (TextView) convertView.findViewById(R.id.RowName);
            
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A null or empty icon array hides the icon on every row.
        if (_icons == null || _icons.length == 0){
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(_icons[position]);
        }
        
        ((MRRelativeLayout)convertView).setChildSelected(position == _selectedIndex ? true : false);
        holder.title.setText(_titles.get(position));
        return convertView;
    }
    
    class ViewHolder {
        ImageView icon  = null;
        TextView title  = null;
    }

    @Override
    public void recycle() {
        _icons = null;
        if (_titles != null) {
            _titles.clear();
            _titles = null;
        }
    }

}
