/*
 * Adapter that shows whatever list was last passed to load; until then it reports no rows. Rows
 * use the shared list-item layout with the description hidden. The icon is the same for every row,
 * so it is set once when a row is inflated, and on recycle only the title is rebound from the
 * recommendation's name.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.models.CollectionRecommendation;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

/**
 * List adapter for the collections the backend recommends; each row shows the icon of a free
 * collection, which is what a recommendation becomes, and the collection's name.
 */
public class ListCollectionsRecommendationsAdapter extends BaseAdapter {

    private Context context;

    private ContextUtils contextUtils;

    /**
     * Null until load is called.
     */
    private List<CollectionRecommendation> list;

    public ListCollectionsRecommendationsAdapter(Context context) {
        this.context = context;
        this.contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }

    /**
     * Keeps the given list itself, not a copy; a later change to that list shows only after
     * another notifyDataSetChanged. Passing null empties the view.
     */
    public void load(List<CollectionRecommendation> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A missing list counts as empty, so the list view can attach the adapter before any data
        // arrives.
        return list != null ? list.size() : 0;
    }

    @Override
    public CollectionRecommendation getItem(int position) {
        // No null check: the list view asks only for positions below getCount, which is 0 while
        // the list is null.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionRecommendation recommendation = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.simple_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
            holder.title = (TextView) convertView.findViewById(R.id.item_term);
            holder.description = (TextView) convertView.findViewById(R.id.item_description);
            // Every row shows the free-collection icon, so it is set only at inflation and a
            // recycled row keeps it.
            holder.icon.setImageResource(contextUtils.getDrawableResourceFromTheme(Icons.getCollectionAttr(Icons.FREE)));
            // Recommendations have no description; the view is hidden once, and a recycled row
            // keeps it hidden.
            holder.description.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(recommendation.getName());
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }

}
