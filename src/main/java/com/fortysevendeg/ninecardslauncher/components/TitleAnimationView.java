/*
 * Supplies title bar views for an AnimationView of collections. createView inflates a title row
 * and stores a holder for its text view as the row's tag. populateView reads that holder back and
 * shows the collection's name, so it needs views built by createView.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;

public class TitleAnimationView extends AnimationView<Collection> {

    public TitleAnimationView(Context context) {
        super(context);
    }

    public TitleAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        ViewGroup rowLayout = (ViewGroup) layoutInflater.inflate(R.layout.title_top_bar, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.title = (TextView) rowLayout.findViewById(R.id.title_top_bar_text);
        rowLayout.setTag(viewHolder);
        return rowLayout;
    }

    @Override
    public void populateView(View view, Collection collection, int current) {
        // The cast succeeds only for views from createView, since only they carry a ViewHolder
        // tag. The current argument is not used, and each call replaces the text, so reused rows
        // show the new collection.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.title.setText(collection.getName());
    }

    private static class ViewHolder {
        TextView title;
    }
}
