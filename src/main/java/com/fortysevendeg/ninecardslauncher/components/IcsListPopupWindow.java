package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.widget.ListPopupWindow;

/**
 * Popup list anchored to a view, as the options menu shows it; the platform's ListPopupWindow
 * already has every call the launcher makes.
 */
public class IcsListPopupWindow extends ListPopupWindow {

    /**
     * Adds nothing to ListPopupWindow; callers keep using this name.
     */
    public IcsListPopupWindow(Context context) {
        super(context);
    }
}
