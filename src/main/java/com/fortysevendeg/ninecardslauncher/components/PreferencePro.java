/*
 * A preference shown with its own layout; once flagged as pro, its root view gets a ribbon
 * background and horizontal padding. setPro stores the flag and calls notifyChanged, so the list
 * rebinds the view and onBindView applies the flag.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.R;

public class PreferencePro extends Preference {
    private boolean pro = false;
    private final int padding;

    public PreferencePro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.pro_preference_layout);
        // Read once here and reused on every bind.
        padding = (int) context.getResources().getDimension(R.dimen.padding_default);
    }

    public PreferencePro(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Only the pro case changes the root; with the flag off, the layout's own background and
        // padding stay.
        if (pro) {
            view.findViewById(R.id.root).setBackgroundResource(R.drawable.pro_ribbon);
            view.findViewById(R.id.root).setPadding(padding,0,padding,0);
        }
    }

    public boolean isPro () { return pro; }

    public void setPro(boolean pro) {
        this.pro = pro;
        notifyChanged();
    }
}
