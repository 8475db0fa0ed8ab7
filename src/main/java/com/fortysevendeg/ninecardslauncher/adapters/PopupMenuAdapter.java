/*
 * ArrayAdapter over a fixed array of items, each holding a drawable resource and a string
 * resource. getView replaces ArrayAdapter's own text binding: it inflates the given layout, which
 * must contain the item_image and item_term views, and keeps them in a view holder. Count and item
 * lookup still come from ArrayAdapter.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;

/**
 * Rows of an options popup: an icon and a text per item, in the order given.
 */
public class PopupMenuAdapter extends ArrayAdapter<PopupMenuAdapter.PopupMenuItem> {

    private Context context;

    /**
     * The row layout; it is also passed to the superclass, but only this class inflates it,
     * because getView is overridden.
     */
    private int layoutResource;

    public PopupMenuAdapter(Context context, int layoutResource, PopupMenuItem[] items) {
        // The superclass holds the array, so getCount and getItem follow it with no code here.
        super(context, layoutResource, items);
        this.context = context;
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PopupMenuItem item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, layoutResource, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
            holder.text = (TextView) convertView.findViewById(R.id.item_term);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both values are resource ids; setText with an int looks up the string resource.
        holder.icon.setImageResource(item.drawableRes);
        holder.text.setText(item.stringRes);
        return convertView;
    }

    public static class PopupMenuItem {

        /**
         * Private, yet the outer adapter reads it directly, which Java allows for nested classes.
         */
        private int drawableRes;

        private int stringRes;

        public PopupMenuItem(int drawableRes, int stringRes) {
            this.drawableRes = drawableRes;
            this.stringRes = stringRes;
        }
    }

    private class ViewHolder {
        ImageView icon;
        TextView text;
    }

}
