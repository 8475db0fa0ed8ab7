/*
 * Grid adapter that shows the contacts last passed to load, or nothing before then. Each cell is
 * inflated once with a view holder. On every bind the cell either starts an asynchronous photo
 * load through the shared ImageLoader with cached, reduced-memory options, or cancels any pending
 * load and clears the image. The ImageLoader must already be set up by the application.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.objects.ContactLauncherItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * Grid adapter for contacts: each one shows its photo (or its letter image) and its name.
 */
public class ListContactItemsAdapter extends BaseAdapter {

    private Context context;

    /**
     * Null until load; getCount then reports 0.
     */
    private List<ContactLauncherItem> list;

    /**
     * Memory and disk caching avoid reloading a photo while scrolling. The transparent placeholder
     * hides the previous contact's photo while the new one loads. RGB_565 uses 2 bytes per pixel
     * instead of 4, and IN_SAMPLE_INT decodes with an integer sample size to shrink large photos.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(true).showImageOnLoading(android.R.color.transparent).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    public ListContactItemsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself; passing null empties the grid.
     */
    public void load(List<ContactLauncherItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public ContactLauncherItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactLauncherItem contact = list.get(position);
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
        // Without a photo the image is cleared, so a recycled view does not keep the previous photo.
        if (!TextUtils.isEmpty(contact.getUriPhoto())) {
            // The load runs in the background and fills holder.image when it finishes.
            ImageLoader.getInstance().displayImage(contact.getUriPhoto(), holder.image, displayImageOptions);
        } else {
            // Cancelling first stops a load still running for the contact previously shown in this
            // recycled cell from landing after the clear.
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageBitmap(null);
        }
        // The term is the contact text shown under the image.
        holder.text.setText(contact.getTerm());
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        TextView text;
    }

}
