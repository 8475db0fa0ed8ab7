/*
 * Shows one filled circle of a chosen color, centered with a default-padding margin over the
 * picker background drawable. init reads the circle size from a dimension resource and starts the
 * circle black. Each setColor call then replaces the circle drawable.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fortysevendeg.ninecardslauncher.R;

public class ColorLayout extends FrameLayout {

    private ImageView colorView;

    private int size;

    public ColorLayout(Context context) {
        super(context);
        init(context);
    }

    public ColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.light_background_picker_color);
        // Must be read before the setColor call below, because setColor uses size for the oval's
        // intrinsic size and bounds.
        size = (int) getResources().getDimension(R.dimen.size_theme_color);
        colorView = new ImageView(context);
        // colorView has to exist before this call, since setColor sets its background.
        setColor(Color.BLACK);
        int padding = (int) getResources().getDimension(R.dimen.padding_default);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(padding, padding, padding, padding);
        addView(colorView, params);
    }

    /**
     * Builds a new oval ShapeDrawable on every call instead of recoloring the old one. Its
     * intrinsic width and height are set to size, so the wrap-content ImageView measures to size
     * by size.
     */
    public void setColor(int color) {
        ShapeDrawable sdColor = new ShapeDrawable(new OvalShape());
        sdColor.setIntrinsicHeight(size);
        sdColor.setIntrinsicWidth(size);
        sdColor.setBounds(new Rect(0, 0, size, size));
        sdColor.getPaint().setColor(color);
        colorView.setBackgroundDrawable(sdColor);
    }
}
