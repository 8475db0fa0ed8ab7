/*
 * Switches hardware layers for a view on at animation start and off at the end, like
 * AnimatorListenerNine. It extends AnimatorListenerAdapter so subclasses override only the
 * callbacks they need.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.utils.AppUtils;

public class AnimatorListenerNineAdapter extends AnimatorListenerAdapter {

    private View view;

    public AnimatorListenerNineAdapter(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        AppUtils.activeHardwareLayers(view, true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A subclass that overrides onAnimationEnd must call super, or the view's hardware layer
        // stays active.
        super.onAnimationEnd(animation);
        AppUtils.activeHardwareLayers(view, false);
    }
}
