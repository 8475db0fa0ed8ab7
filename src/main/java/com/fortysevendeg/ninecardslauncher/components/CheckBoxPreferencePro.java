/*
 * Settings row that uses a custom layout with a checkbox widget whose ticked state comes only from
 * this preference's checked field, not from taps on the box. A click listener can be attached to
 * the row's root view. When marked pro, the row shows a ribbon background. Each setter calls
 * notifyChanged so the row is rebound, and onBindView then applies the click listener, pro look
 * and checked state.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.fortysevendeg.ninecardslauncher.R;

public class CheckBoxPreferencePro extends Preference {
    private boolean pro = false;
    private boolean checked;
    private View.OnClickListener onClickListener;
    private int padding;

    public CheckBoxPreferencePro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.pro_preference_layout);
        setWidgetLayoutResource(R.layout.checkbox_preference_layout);

        // Horizontal padding used only when the pro ribbon background is applied.
        padding = ((int)context.getResources().getDimension(R.dimen.padding_default));
    }

    public CheckBoxPreferencePro(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (onClickListener != null) {
            view.findViewById(R.id.root).setOnClickListener(onClickListener);
        }

        // When pro is false, onBindView leaves the background and padding unchanged.
        if(pro) {
            view.setBackgroundResource(R.drawable.pro_ribbon);
            view.setPadding(padding,0,padding,0);
        }

        ((CheckBox) view.findViewById(R.id.checkbox)).setClickable(false);
        ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(checked);
    }

    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
        notifyChanged();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        notifyChanged();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        notifyChanged();
    }
}
