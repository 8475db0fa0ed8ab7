/*
 * Spinner adapter that lists the collection icon keys in the order Icons returns them. Each row is
 * a padded, centred ImageView whose drawable is resolved for the current theme: key, then theme
 * attribute, then drawable resource. getPositionIcon lets a caller preselect the row for a stored
 * key, and the closed spinner and its dropdown draw rows the same way.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

/**
 * Spinner adapter over the collection icon keys of Icons; each key shows the theme's collection
 * icon, and the selected item is the key itself.
 */
public class IconsAdapter extends BaseAdapter {

    private Context context;

    private ContextUtils contextUtils;

    /**
     * Read once when the adapter is created; getView, getItem and getPositionIcon all index this
     * one list, so positions agree with each other.
     */
    private List<String> icons = Icons.getIcons();

    /**
     * Default padding in pixels; getDimension returns a float, and the cast drops the fraction.
     */
    private int padding;

    public IconsAdapter(Context context) {
        this.context = context;
        // ContextUtils resolves theme attributes to drawable resource ids for the theme of this
        // context.
        this.contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        padding = (int) context.getResources().getDimension(R.dimen.padding_default);
    }

    /**
     * Position of the icon key, or -1 when it is not one of the keys.
     */
    public int getPositionIcon(String icon) {
        return icons.indexOf(icon);
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public String getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Scale type and padding are set only on a new view, because a recycled view keeps them;
        // only the image changes per position.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }
        // The key is mapped to a theme attribute, and that attribute is resolved to a drawable id
        // in the current theme.
        imageView.setImageResource(contextUtils.getDrawableResourceFromTheme(Icons.getCollectionAttr(icons.get(position))));
        return imageView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown reuses getView, so dropdown rows look exactly like the closed spinner.
        return getView(position, convertView, parent);
    }

}
