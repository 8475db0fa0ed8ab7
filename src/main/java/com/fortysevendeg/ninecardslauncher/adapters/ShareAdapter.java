/*
 * Grid adapter over ShareItem entries last passed to load; it shows nothing before then or after a
 * null load. Each cell is inflated once from the shared grid-item layout, keeps a view holder in
 * its tag, and on every bind receives the item's bitmap and name.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.objects.ShareItem;

import java.util.List;

/**
 * Grid adapter for the apps a text can be shared with: icon and name of each one.
 */
public class ShareAdapter extends BaseAdapter {

    private Context context;

    /**
     * Null until load; getCount then reports 0.
     */
    private List<ShareItem> list;

    public ShareAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself; later changes need another notifyDataSetChanged.
     */
    public void load(List<ShareItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public ShareItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareItem shareItem = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.simple_grid_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.item_image);
            holder.text = (TextView) convertView.findViewById(R.id.item_term);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The bitmap is set directly, with no loading; a null bitmap leaves the cell without an
        // image.
        holder.image.setImageBitmap(shareItem.getBitmap());
        holder.text.setText(shareItem.getName());
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        TextView text;
    }

}
