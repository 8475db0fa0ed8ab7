/*
 * Abstract FrameLayout that shows one item of a list as a swipeable page, keeping three child
 * views for the previous, current and next items. Subclasses build each page with createView and
 * fill it with populateView. reset(start) loads the three pages from data, wrapping at both ends,
 * and restores their default look. transform moves and fades the current page and one neighbour
 * for a given swipe fraction and direction. setData must be given a list before reset can load any
 * page.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.ObservableCollectionTouchListener;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

/**
 * This class is for create a transform pager animation.
 */
abstract class AnimationView<Result>
        extends FrameLayout
        implements ObservableCollectionTouchListener {

    /**
     * Peak alpha for WALLPAPER pages: the outgoing page starts at this value and the incoming one
     * ends at it.
     */
    private static float MAX_ALPHA_WALLPAPER = 0.3f;

    /**
     * Extra scale used by WALLPAPER: the outgoing page grows from 1 to 1.1, and the incoming one
     * shrinks from 1.1 to 1.
     */
    private static float RATIO_SCALE_WALLPAPER = 0.1f;

    /**
     * Largest horizontal shift in pixels that any page gets, reached at percent 1.
     */
    private static int MAX_TRANSLATE = 50;

    public enum TypeAnimation {
        TRANSLATE, WALLPAPER
    }

    /**
     * Index in data of the page shown in front; only reset sets it.
     */
    protected int currentView;

    protected ContextUtils contextUtils;

    protected List<Result> data;

    private TypeAnimation typeAnimation = TypeAnimation.TRANSLATE;

    private View previous;

    private View current;

    private View next;

    public AnimationView(Context context) {
        super(context);
        init(context, null);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public int getSize() {
        return data.size();
    }

    public TypeAnimation getTypeAnimation() {
        return typeAnimation;
    }

    public void setTypeAnimation(TypeAnimation typeAnimation) {
        this.typeAnimation = typeAnimation;
    }

    public View getViewPrevious() {
        return previous;
    }

    public View getViewFront() {
        return current;
    }

    public View getViewNext() {
        return next;
    }

    public List<Result> getData() {
        return data;
    }

    public void setData(List<Result> data) {
        this.data = data;
    }

    /**
     * Children are added as previous, next, then current, so current is drawn on top of both
     * neighbours.
     */
    private void init(Context context, AttributeSet attrs) {
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);

        previous = createView();
        previous.setId(R.id.previous);
        addView(previous, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        next = createView();
        next.setId(R.id.next);
        addView(next, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        current = createView();
        current.setId(R.id.current);
        addView(current, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Move all views for update the view to show.
     * @param percent It is the percent of animation completed, i.e: if the page is in the half performance swipe, will be 0.5f
     */
    @Override
    public void transform(float percent, boolean fromLeft) {
        // Only the neighbour that is coming in is shown: previous for a swipe from the left, next
        // for a swipe from the right.
        if (fromLeft) {
            next.setVisibility(GONE);
            previous.setVisibility(VISIBLE);
        } else {
            next.setVisibility(VISIBLE);
            previous.setVisibility(GONE);
        }
        transformPanelCanvasIn(percent, fromLeft);
        transformPanelCanvasOut(percent, fromLeft);
    }

    /**
     * Move a view aspect on animation
     */
    public void transformPanelCanvasIn(float percent, boolean fromLeft) {
        // The incoming page is chosen by the same direction that transform used to make it
        // visible.
        View view = fromLeft ? previous : next;
        applyTransformerIn(view, percent, fromLeft);
    }

    /**
     * Move a view aspect on animation
     */
    public void transformPanelCanvasOut(float percent, boolean fromLeft) {
        applyTransformerOut(current, percent, fromLeft);
    }

    /**
     * This view is the current view.
     */
    private void applyTransformerOut(View view, float percent, boolean fromLeft) {
        switch (typeAnimation) {
            case WALLPAPER:
                view.setScaleX(1 + RATIO_SCALE_WALLPAPER * percent);
                view.setScaleY(1 + RATIO_SCALE_WALLPAPER * percent);
                view.setAlpha(MAX_ALPHA_WALLPAPER - (MAX_ALPHA_WALLPAPER * percent));
                int translateWallpaper = (int) (MAX_TRANSLATE * percent);
                view.setTranslationX(fromLeft ? translateWallpaper : -translateWallpaper);
                break;
            case TRANSLATE:
                // Fades out fast: at percent 0.2 alpha is 1 - 0.6 = 0.4, and from percent 1/3
                // upward it is clamped to 0.
                view.setAlpha(Math.max(0, 1 - 3 * percent));
                int translate = (int) (MAX_TRANSLATE * percent);
                // Positive shift for a swipe from the left, so the page slides right; at percent
                // 0.5 the shift is (int)(50 * 0.5) = 25.
                view.setTranslationX(fromLeft ? translate : -translate);
                break;
        }
    }

    /**
     * This view is the next or previous
     */
    private void applyTransformerIn(View view, float percent, boolean fromLeft) {
        switch (typeAnimation) {
            case WALLPAPER:
                // Goes from 1.1 at percent 0 down to 1.0 at percent 1, the reverse of the outgoing
                // page's growth.
                view.setScaleX(1 + RATIO_SCALE_WALLPAPER - (RATIO_SCALE_WALLPAPER * percent));
                view.setScaleY(1 + RATIO_SCALE_WALLPAPER - (RATIO_SCALE_WALLPAPER * percent));
                view.setAlpha(MAX_ALPHA_WALLPAPER * percent);
                int translateWallpaper = fromLeft ? (int) (-MAX_TRANSLATE + (MAX_TRANSLATE * percent)) : (int) (MAX_TRANSLATE - (MAX_TRANSLATE * percent));
                view.setTranslationX(translateWallpaper);
                break;
            case TRANSLATE:
                // Fades in twice as fast as the swipe, so it is fully opaque from percent 0.5 on.
                view.setAlpha(Math.min(1, 2 * percent));
                // Starts 50 px off to the side the page comes from and reaches 0 at percent 1;
                // from the left at percent 0.5 this is -50 + 25 = -25.
                int translate = fromLeft ? (int) (-MAX_TRANSLATE + (MAX_TRANSLATE * percent)) : (int) (MAX_TRANSLATE - (MAX_TRANSLATE * percent));
                view.setTranslationX(translate);
                break;
        }
    }

    /**
     * Reload all views with data[start], data[start - 1] and data[start + 1], wrapping around the ends.
     */
    @Override
    public void reset(int start) {
        // Out-of-range or null input loads no pages, but the visibility, order and transform reset
        // below still run.
        if (data != null && start >= 0 && start < data.size()) {
            currentView = start;

            populateView(getViewFront(), data.get(start), start);

            // Wraps to the last item: with 5 items and start 0, left is 4. With a single item,
            // left and right are both 0, so all three pages show the same item.
            int left = start - 1 < 0 ? getSize() - 1 : start - 1;
            populateView(getViewPrevious(), data.get(left), left);

            int right = start + 1 > getSize() - 1 ? 0 : start + 1;
            populateView(getViewNext(), data.get(right), right);
        }

        current.setVisibility(VISIBLE);
        previous.setVisibility(GONE);
        next.setVisibility(GONE);

        // Bringing next and then current to the front leaves current on top, with next above
        // previous.
        next.bringToFront();
        current.bringToFront();

        current.setTranslationX(0);
        next.setTranslationX(0);
        previous.setTranslationX(0);

        // WALLPAPER pages rest at the reduced alpha and at scale 1; TRANSLATE pages rest fully
        // opaque. Scale is only reset for WALLPAPER because only that mode changes it.
        if (typeAnimation.equals(TypeAnimation.WALLPAPER)) {
            current.setAlpha(MAX_ALPHA_WALLPAPER);
            next.setAlpha(MAX_ALPHA_WALLPAPER);
            previous.setAlpha(MAX_ALPHA_WALLPAPER);
            current.setScaleX(1);
            next.setScaleX(1);
            previous.setScaleX(1);
            current.setScaleY(1);
            next.setScaleY(1);
            previous.setScaleY(1);
        } else {
            current.setAlpha(1);
            next.setAlpha(1);
            previous.setAlpha(1);
        }
    }

    public abstract View createView();

    public abstract void populateView(View view, Result value, int position);
}
