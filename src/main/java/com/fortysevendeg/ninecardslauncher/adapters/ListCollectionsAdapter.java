/*
 * Shows each collection type key as a grid cell with an icon and a localized title. The owner
 * hands over a list of key strings through load, which stores it and refreshes the grid; getView
 * then turns each key into a drawable and text. Seven keys have fixed resources, and any other key
 * is lowercased and resolved through ContextUtils, both as a theme icon attribute and as a string
 * name.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListCollectionsAdapter
        extends BaseAdapter {

    /**
     * Stays null until load is called.
     */
    private List<String> list;
    
    private Context context;

    private ContextUtils contextUtils;
    
    public ListCollectionsAdapter(Context context) {
        this.context = context;
        this.contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }
    
    public void load(
            List<String> list) {
        // The list is kept as given, not copied, so later edits by the caller show up at the next
        // refresh.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero before the first load, so the grid can be attached before any data exists.
        return list != null ? list.size() : 0;
    }

    @Override
    public String getItem(int position) {
        // Only valid after load, because it indexes the stored list directly.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, since the keys carry no numeric id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String typeCollection = list.get(position);

        final ViewHolder holder;
        // Inflates a cell only when there is none to recycle, and caches its two child views in
        // the tag so reused cells skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.simple_grid_collection_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
            holder.title = (TextView) convertView.findViewById(R.id.item_term);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every branch sets both the icon and the title, so a recycled cell never keeps text from
        // its previous key.
        int res;
        if (typeCollection.equals("home_morning")) {
            res = R.drawable.light_icon_collection_home;
            holder.title.setText(R.string.home);
        } else if (typeCollection.equals("work")) {
            res = R.drawable.light_icon_collection_work;
            holder.title.setText(R.string.work);    
        } else if (typeCollection.equals("home_night")) {
            res = R.drawable.light_icon_collection_night;
            holder.title.setText(R.string.homeNight);    
        } else if (typeCollection.equals("transit")) {
            // The "transit" and "FREE" keys use the same drawable but different titles.
            res = R.drawable.light_icon_collection_free;
            holder.title.setText(R.string.transit);    
        } else if (typeCollection.equals("CONTACTS")) {
            res = R.drawable.light_icon_collection_contacts;
            holder.title.setText(R.string.contacts);    
        }  else if (typeCollection.equals("FREE")) {
            res = R.drawable.light_icon_collection_free;
            holder.title.setText(R.string.free);    
        } else if (typeCollection.equals("RECOMMENDATIONS")) {
            res = R.drawable.light_icon_collection_recommended;
            holder.title.setText(R.string.recommendations);    
        } else {
            // Fallback for category keys: "SOCIAL" would be lowercased to "social" and used both
            // for the icon attribute and the string name.
            res = contextUtils.getDrawableResourceFromTheme(Icons.getCollectionAttr(typeCollection.toLowerCase()));
            holder.title.setText(contextUtils.getString(typeCollection.toLowerCase()));
        }
        holder.icon.setBackgroundResource(res);
        return convertView;
    }

    private class ViewHolder {

        ImageView icon;

        TextView title;

    }

}
