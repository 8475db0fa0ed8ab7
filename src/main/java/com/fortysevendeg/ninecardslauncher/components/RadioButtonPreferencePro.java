/*
 * Settings row with a radio button and an optional pro ribbon, rebuilt from its fields each time
 * it is bound. The radio's checked state, the root's click listener and the ribbon are all set in
 * onBindView. Each setter stores its value and then calls notifyChanged, so the row on screen is
 * bound again with the new state.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.fortysevendeg.ninecardslauncher.R;

public class RadioButtonPreferencePro extends Preference {

    private boolean checked;
    private boolean pro = false;
    private View.OnClickListener onClickListener;
    private int padding;

    public RadioButtonPreferencePro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.pro_preference_layout);
        setWidgetLayoutResource(R.layout.radio_preference_layout);
        // The padding is read once here and is applied only to the root of rows marked pro.
        padding = (int) context.getResources().getDimension(R.dimen.padding_default);
    }

    public RadioButtonPreferencePro(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (onClickListener != null) {
            view.findViewById(R.id.root).setOnClickListener(onClickListener);
        }
        // Pro rows get the ribbon background plus side padding. After that, the radio is made
        // non-clickable and copies the field on every bind, so its state always follows checked
        // rather than its own taps.
        if (pro) {
            view.findViewById(R.id.root).setBackgroundResource(R.drawable.pro_ribbon);
            view.findViewById(R.id.root).setPadding(padding, 0, padding, 0);
        }
        ((RadioButton) view.findViewById(R.id.radio)).setClickable(false);
        ((RadioButton) view.findViewById(R.id.radio)).setChecked(checked);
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
