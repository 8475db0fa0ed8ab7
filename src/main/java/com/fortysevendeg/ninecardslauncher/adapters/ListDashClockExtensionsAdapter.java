/*
 * List adapter over the DashClock extension listings last passed to load; before load, or after
 * load with null, it shows nothing. Rows use the shared list-item layout with a view holder. On
 * each bind the icon and title are copied straight from the listing's fields, and the description
 * line is shown or hidden per row.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.dashclock.ExtensionManager.ExtensionListing;

import java.util.List;

/**
 * List adapter for the installed DashClock extensions: icon, title and, when the extension has
 * one, its description.
 */
public class ListDashClockExtensionsAdapter extends BaseAdapter {

    private Context context;

    /**
     * Null until load; getCount then reports 0.
     */
    private List<ExtensionListing> list;

    public ListDashClockExtensionsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself; changes made to it later show only after another
     * notifyDataSetChanged.
     */
    public void load(List<ExtensionListing> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public ExtensionListing getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before the view is prepared; positions come from the list view and stay below
        // getCount.
        ExtensionListing listing = list.get(position);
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
        // The drawable already held by the listing is used as is; nothing is loaded here.
        holder.icon.setImageDrawable(listing.icon);
        holder.title.setText(listing.title);
        // Set on every bind because a recycled row may come from an extension with a description.
        if (TextUtils.isEmpty(listing.description)) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(listing.description);
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }

}
