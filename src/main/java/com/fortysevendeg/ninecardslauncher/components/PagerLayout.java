/*
 * Shows a horizontal row of page dots inflated into a pager_content container, with at most one
 * dot enabled to mark the current page. The initial dot count comes from the first PagerLayout
 * styleable attribute. setSize rebuilds the row, and setSelected moves the enabled state from the
 * previous dot to the new one.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fortysevendeg.ninecardslauncher.R;

import java.util.ArrayList;
import java.util.List;

public class PagerLayout extends LinearLayout {

    private ViewGroup view;

    private List<ImageView> pagers = new ArrayList<ImageView>();

    private int selected = -1;

    public PagerLayout(Context context) {
        super(context);
        init(null);
    }

    public PagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PagerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        int size = 0;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.PagerLayout);

            // Without attributes, or without this attribute set, the row starts empty.
            size = a.getInteger(0, 0);
        }
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so addView supplies the layout params explicitly.
        view = (ViewGroup) inflater.inflate(R.layout.pager_content, null);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setSize(size);
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Indexes at or past the dot count are ignored and leave the current selection as it is.
     */
    public void setSelected(int s) {
        if (s < pagers.size()) {
            if (selected >= 0) {
                ImageView pager = pagers.get(selected);
                pager.setEnabled(false);
            }
            selected = s;
            ImageView pager = pagers.get(selected);
            pager.setEnabled(true);
        }
    }

    /**
     * Rebuilding leaves every dot disabled and no dot selected.
     */
    public void setSize(int size) {
        selected = -1;
        pagers.clear();
        view.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each dot starts disabled. A caller must call setSelected to mark a page after every
        // resize.
        for (int i = 0; i < size; i++) {
            ImageView item = (ImageView) inflater.inflate(R.layout.pager_item, null);
            item.setEnabled(false);
            pagers.add(item);
            view.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
