/*
 * Wraps a single ColorPickerView, centered with a default-padding margin, over the same picker
 * background used elsewhere. Callers reach the inner view through getColorPickerView to work with
 * it.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fortysevendeg.ninecardslauncher.R;

public class ColorPickerLayout extends FrameLayout {

    private ColorPickerView colorPickerView;

    public ColorPickerLayout(Context context) {
        super(context);
        init(context);
    }

    public ColorPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the child once per instance, so getColorPickerView returns the same view every time.
     */
    private void init(Context context) {
        setBackgroundResource(R.drawable.light_background_picker_color);
        colorPickerView = new ColorPickerView(context);
        int padding = (int) getResources().getDimension(R.dimen.padding_default);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(padding, padding, padding, padding);
        addView(colorPickerView, params);
    }

    public ColorPickerView getColorPickerView() {
        return colorPickerView;
    }
}
