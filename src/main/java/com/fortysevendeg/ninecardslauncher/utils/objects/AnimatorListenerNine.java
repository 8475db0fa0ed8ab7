/*
 * An animator listener that turns hardware layers on for the given view when an animation starts
 * and off when it ends, through AppUtils. Cancel and repeat do nothing here. Android's Animator
 * still calls onAnimationEnd after a cancel, so the layer is switched off in that case too.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import android.animation.Animator;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.utils.AppUtils;

public class AnimatorListenerNine implements android.animation.Animator.AnimatorListener {

    private View view;

    public AnimatorListenerNine(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        AppUtils.activeHardwareLayers(view, true);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        AppUtils.activeHardwareLayers(view, false);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

}
