// Stand-in for the Google Play services +1 button (com.google.android.gms.plus.PlusOneButton),
// which is not available here. A plain view holding one "+1" label as its first child; it talks
// to no service.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PlusOneButton extends FrameLayout {

    public PlusOneButton(Context context) {
        this(context, null);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("+1");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Empty in this stub: the URL and request code are ignored, whereas the Play services button
     * uses them when it is clicked.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
