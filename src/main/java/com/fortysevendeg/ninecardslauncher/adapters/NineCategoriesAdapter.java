package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.utils.types.NineCardsCategory;

import java.util.List;
import java.util.Locale;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

/**
 * Spinner adapter over the category keys a shared collection can have (app categories, CUSTOM and
 * the moments), ordered by their localized names; the selected item is the key itself.
 */
public class NineCategoriesAdapter extends BaseAdapter {

    private Context context;

    private ContextUtils contextUtils;

    private List<String> categories;

    public NineCategoriesAdapter(Context context) {
        this.context = context;
        this.contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        // Computed once, so the order follows the locale at construction time. A language change
        // needs a new adapter.
        categories = NineCardsCategory.getOrderedLocalizedCategoriesAndMoments(contextUtils);
    }

    /**
     * Position of the category key, or -1 when it is not one of the keys.
     */
    public int getPositionCategory(String category) {
        return categories.indexOf(category);
    }

    @Override
    public int getCount() {
        // Fixed size: the keys never change after construction.
        return categories.size();
    }

    @Override
    public String getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindText(position, convertView, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindText(position, convertView, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindText(int position, View convertView, int layout) {
        // Both spinner layouts have a TextView as their root, which the cast below relies on.
        if (convertView == null) {
            convertView = View.inflate(context, layout, null);
        }
        // The lower-cased key names the string resource, e.g. "GAME" shows the string "game".
        ((TextView) convertView).setText(contextUtils.getString(categories.get(position).toLowerCase(Locale.ENGLISH)));
        return convertView;
    }

}
