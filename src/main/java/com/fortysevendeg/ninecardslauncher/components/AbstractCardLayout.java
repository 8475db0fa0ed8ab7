/*
 * Card frame that slides an options panel in and out with one ValueAnimator, and tracks whether
 * options are showing or closing. showOptions and hideOptions set their flag and start
 * optionsAnimator with a direction-specific listener. Subclasses supply the animator, the options
 * view and the start and end hooks. When the hide animation ends, finishHideOptions clears both
 * flags, hides the panel and posts a reset of the horizontal offset.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fortysevendeg.ninecardslauncher.R;

public abstract class AbstractCardLayout extends FrameLayout {

    protected int durationDefault;

    private boolean showingOptions = false;

    private boolean closingOptions = false;

    protected ValueAnimator optionsAnimator;

    protected ViewGroup options;

    /**
     * Called with -1 after the options close; the subclass decides what the distance means.
     */
    abstract void resetHorizontal(int distance);

    abstract void endShowOptionsAnimation();

    abstract void startHideOptionsAnimation();

    public AbstractCardLayout(Context context) {
        super(context);
        initAbstractCardLayout();
    }

    public AbstractCardLayout(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
        initAbstractCardLayout();
    }

    public AbstractCardLayout(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initAbstractCardLayout();
    }

    /**
     * Reads the animation duration from resources, so every constructor path sets it before any
     * animation runs.
     */
    private void initAbstractCardLayout() {
        durationDefault = getResources().getInteger(R.integer.duration_default);
    }

    public boolean isShowingOptions() {
        return showingOptions;
    }

    public boolean isClosingOptions() {
        return closingOptions;
    }

    /**
     * Does nothing while options is null. optionsAnimator must already be set, because
     * animateOptionsView uses it without a check.
     */
    public void showOptions() {
        if (options != null) {
            showingOptions = true;
            options.setVisibility(VISIBLE);
            animateOptionsView(true);
        }
    }

    public void hideOptions() {
        if (options != null) {
            closingOptions = true;
            animateOptionsView(false);
        }
    }

    /**
     * Requires options to be non-null. Posting to a Handler runs resetHorizontal on a later looper
     * pass, after the panel is already GONE.
     */
    public void finishHideOptions() {
        showingOptions = false;
        closingOptions = false;
        options.setVisibility(GONE);
        options.invalidate();
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetHorizontal(-1);
            }
        });
    }

    private void animateOptionsView(boolean show) {
        // Runs from 0 to 100 when showing and from 0 to -100 when hiding, so the sign of the
        // animated value gives the direction.
        optionsAnimator.setFloatValues(0, show ? 100 : -100);
        optionsAnimator.setDuration(durationDefault);
        // Clearing old listeners stops a previous show or hide listener from firing when this run
        // ends.
        optionsAnimator.removeAllListeners();
        optionsAnimator.addListener(show ? showOptionsAnimationListener : hideOptionsAnimationListener);
        optionsAnimator.start();
    }

    private Animator.AnimatorListener showOptionsAnimationListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            endShowOptionsAnimation();
            super.onAnimationEnd(animation);
        }

    };

    private Animator.AnimatorListener hideOptionsAnimationListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            startHideOptionsAnimation();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            finishHideOptions();
            super.onAnimationEnd(animation);
        }

    };
}
