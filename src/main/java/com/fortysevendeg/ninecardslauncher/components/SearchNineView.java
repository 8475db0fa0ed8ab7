/*
 * Horizontal container that inflates a search layout, adds it as a child, and hands callers its
 * text field and close button.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fortysevendeg.ninecardslauncher.R;

public class SearchNineView extends LinearLayout {

    private EditText editText;

    private ImageView close;

    public SearchNineView(Context context) {
        super(context);
        init(context);
    }

    public SearchNineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchNineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor runs this, so editText and close are set before any getter or listener
     * setter can use them. The layout is inflated without a parent and then added, so the root's
     * own layout params from the XML are not applied.
     */
    private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View viewSearch = layoutInflater.inflate(R.layout.search_view, null);
        editText = (EditText) viewSearch.findViewById(R.id.edit_text);
        close = (ImageView) viewSearch.findViewById(R.id.search_close);
        addView(viewSearch);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * The listener is attached to the close image only, not to this container.
     */
    public void setOnClickCloseListener(OnClickListener onClickListener) {
        close.setOnClickListener(onClickListener);
    }

}
