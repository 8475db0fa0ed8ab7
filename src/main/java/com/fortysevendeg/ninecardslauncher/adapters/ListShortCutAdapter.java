/*
 * List adapter over ShortCutData entries filled in by the caller and passed to load; it shows
 * nothing before load or after a null load. Each row shows the entry's icon and title through a
 * view holder. The intent of an entry is not used here: whoever handles a click reads it from
 * getItem.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;

import java.util.List;

/**
 * List adapter for the apps that create shortcuts: icon and title of each one.
 */
public class ListShortCutAdapter extends BaseAdapter {

    private Context context;

    /**
     * Null until load; getCount then reports 0.
     */
    private List<ShortCutData> list;

    public ListShortCutAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void load(List<ShortCutData> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public ShortCutData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortCutData shortCutData = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.simple_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
            holder.title = (TextView) convertView.findViewById(R.id.item_term);
            holder.description = (TextView) convertView.findViewById(R.id.item_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setImageDrawable(shortCutData.icon);
        holder.title.setText(shortCutData.title);
        // Hidden on every bind, new or recycled, so no row ever shows the description line.
        holder.description.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * One app that creates shortcuts; intent opens its shortcut picker.
     */
    public static class ShortCutData {
        /**
         * Public fields with no checks; a null icon or title simply leaves that part of the row
         * empty.
         */
        public String title;
        public Drawable icon;
        /**
         * Never read by this adapter; click handlers take it from the entry returned by getItem.
         */
        public Intent intent;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }

}
