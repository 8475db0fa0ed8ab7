/*
 * Lays out five full-size panels built by the subclass (previous, front, next, top, bottom) plus
 * an optional options panel, and moves horizontally between the collections of a CardGroup and
 * vertically between the pages of the current collection. A swipe calls performScrollX or
 * performScrollY with a 0..1 progress. That call shows the incoming neighbour and applies the
 * transform picked by typeAnimation to the outgoing and incoming panels. When a move completes,
 * next, previous, top, bottom or last swap the panel references, refill the recycled panel through
 * populateView and reset the transforms. currentsPage remembers one page per collection, so
 * setData must run before any method that reads it.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.objects.CardGroup;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public abstract class CardView extends AbstractCardLayout {

    /**
     * Indexed as data.get(collection).get(page), which yields the LauncherItem handed to
     * populateView.
     */
    protected CardGroup data;

    /**
     * One entry per collection holding the page index last shown there, so returning to a
     * collection resumes on that page; reallocated by setData.
     */
    protected int[] currentsPage;

    /**
     * Index into both data and currentsPage of the collection shown on the front panel.
     */
    protected int currentCollection;

    protected int row;

    protected int column;

    /**
     * The five role fields point at the same five ViewGroup instances created in init and are
     * swapped on every move; the ids set in init stay with the instance, so after a move the view
     * whose id is R.id.next may be the one in the front role.
     */
    protected ViewGroup previous;

    protected ViewGroup front;

    protected ViewGroup next;

    protected ViewGroup top;

    protected ViewGroup bottom;

    /**
     * Resolved from the RoboGuice injector during init.
     */
    protected ContextUtils contextUtils;

    /**
     * Replaced in init by the value stored in NineCardPreferences; each transformer branches on
     * it, and a value matching none of its branches leaves the views untouched.
     */
    protected AnimationType typeAnimation = AnimationType.FLIP;

    /**
     * Every constructor ends in init, which calls the abstract createView and createOptionsView;
     * in Java these run before any subclass field initializers, so implementations must not depend
     * on subclass fields.
     */
    public CardView(Context context) {
        super(context);
        init(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ViewGroup getViewPrevious() {
        return previous;
    }

    public ViewGroup getViewFront() {
        return front;
    }

    public ViewGroup getViewNext() {
        return next;
    }

    public CardGroup getData() {
        return data;
    }

    /**
     * True for every page except the first; top() itself wraps, so callers use this to decide
     * whether an upward move is allowed.
     */
    public boolean hasTop() {
        return currentsPage[currentCollection] != 0;
    }

    /**
     * True while the remembered page is below the last index, e.g. false on page 2 of a 3-page
     * collection.
     */
    public boolean hasBottom() {
        return currentsPage[currentCollection] < getPagesCount() - 1;
    }

    /**
     * Only resets state: every collection starts again at page 0 and no panel is repopulated, so
     * load must follow to show the new data; data must not be null, since getSize dereferences it.
     */
    public void setData(CardGroup data) {
        this.data = data;
        int count = getSize();
        currentsPage = new int[count];
        for (int i = 0; i < count; i++) {
            currentsPage[i] = 0;
        }
    }

    public int getSize() {
        return data.size();
    }

    /**
     * Page count of the current collection only, so it changes meaning when currentCollection
     * changes.
     */
    public int getPagesCount() {
        return data.get(currentCollection).size();
    }

    public int getCurrentPage() {
        return currentsPage[currentCollection];
    }

    public void setTypeAnimation(AnimationType typeAnimation) {
        this.typeAnimation = typeAnimation;
    }

    public abstract ViewGroup createView();

    public abstract ViewGroup createOptionsView();

    public abstract void populateView(ViewGroup view, LauncherItem launcherItem, int position);

    /**
     * Reads the animation type from preferences, wires the options animator and then creates the
     * panels. RelativeLayout draws children in the order they are added, so front covers next and
     * previous, and top and bottom sit above front until loadPages or resetVertical hides them.
     */
    private void init(Context context, AttributeSet attrs) {
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        NineCardPreferences nineCardPreferences = RoboGuice.getInjector(context).getInstance(NineCardPreferences.class);
        typeAnimation = nineCardPreferences.getAnimationType();

        // The animator starts with an empty 0..0 range. Its update listener reads the animated
        // value as a displacement where 100 is a full transition: a value of -40 gives percent
        // 0.4. It then drives both the in and out transforms with fromLeft true.
        optionsAnimator = ValueAnimator.ofFloat(0, 0);
        optionsAnimator.setInterpolator(new DecelerateInterpolator());
        optionsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator value) {
                float displacement = (Float) value.getAnimatedValue();
                float percent = Math.abs(displacement) / 100f;
                transformXPanelCanvasIn(percent, true);
                transformXPanelCanvasOut(percent, true);
            }
        });

        previous = createView();
        previous.setId(R.id.previous);
        addView(previous, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        next = createView();
        next.setId(R.id.next);
        addView(next, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        front = createView();
        front.setId(R.id.current);
        addView(front, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        top = createView();
        top.setId(R.id.top);
        addView(top, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bottom = createView();
        bottom.setId(R.id.bottom);
        addView(bottom, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // createOptionsView may return null; options then stays null, and the reset methods check
        // for that before touching it.
        options = createOptionsView();
        if (options != null) {
            options.setId(R.id.options);
            options.setVisibility(GONE);
            addView(options, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * percent is the swipe progress from 0 to 1; fromLeft true brings in the previous panel, false
     * the next one. Any running options animation is stopped first so the swipe starts from a
     * closed options state.
     */
    public void performScrollX(float percent, boolean fromLeft) {
        if (isShowingOptions()) {
            // removeAllListeners drops the AnimatorListener callbacks so cancel() does not fire
            // their onAnimationCancel/onAnimationEnd; the update listener added in init is a
            // separate list and stays attached.
            optionsAnimator.removeAllListeners();
            optionsAnimator.cancel();
            finishHideOptions();
        }

        // Only the incoming side is made visible, so the hidden neighbour cannot show through the
        // rotating front panel.
        if (fromLeft) {
            next.setVisibility(GONE);
            previous.setVisibility(VISIBLE);
        } else {
            next.setVisibility(VISIBLE);
            previous.setVisibility(GONE);
        }

        transformXPanelCanvasOut(percent, fromLeft);
        transformXPanelCanvasIn(percent, fromLeft);
    }

    /**
     * While options are closing, the options panel is the one leaving; otherwise the front panel
     * leaves.
     */
    public void transformXPanelCanvasOut(float percent, boolean fromLeft) {
        applyTransformerXOut(isClosingOptions() ? options : front, percent, fromLeft);
    }

    /**
     * Moves the leaving panel from rest (percent 0) toward hidden (percent 1), using rotationY,
     * scale, alpha and translationX as the animation type requires. Because a horizontal move
     * changes only these properties, resetHorizontal restores them (rotationY, not rotationX)
     * afterwards.
     */
    private void applyTransformerXOut(View view, float percent, boolean fromLeft) {
        float variableScalePercent;
        float variablePercent;
        if (typeAnimation.equals(AnimationType.FLIP)) {
            // FLIP uses the first half only: scale falls from 1 to 0.725 and rotation reaches ±90,
            // edge-on. At percent 0.25 the scale is 0.8625 and the rotation 45. Past 0.5 only the
            // rotation is pinned, so the scale keeps its last value.
            if (percent < 0.5) {
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent * 2;
                if (fromLeft) {
                    view.setRotationY(variablePercent * 90);
                } else {
                    view.setRotationY(-(variablePercent * 90));
                }
            } else {
                view.setRotationY(90);
            }
        } else if (typeAnimation.equals(AnimationType.ALPHA)) {
            // Fades out linearly and is fully transparent from 0.6 on; percent 0.3 gives alpha
            // 0.5.
            if (percent < 0.6f) {
                view.setAlpha(1.0f - percent / 0.6f);
            } else {
                view.setAlpha(0.0f);
            }
        } else if (typeAnimation.equals(AnimationType.SLIDE)) {
            // Leaving to the right side, the panel shrinks and fades together until it vanishes at
            // percent 1. Otherwise it rotates like FLIP but over the whole range. With a width of
            // 1080 and percent 0.25 that gives scale 0.8625, rotation -45 and translationX -270,
            // where getWidth() / 2 is integer division.
            if (fromLeft) {
                view.setAlpha(1.0f - percent);
                view.setScaleX(1.0f - percent);
                view.setScaleY(1.0f - percent);
            } else {
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent * 2;
                view.setRotationY(-(variablePercent * 90));
                view.setTranslationX(-(getWidth() / 2) * variablePercent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_IN)) {
            // The panel turns away from the direction it slides, as on the inside of a cube. With
            // a width of 1080 and percent 0.5 from the left: alpha 0.5, scale 0.725, rotation -45,
            // translationX +270.
            if (fromLeft) {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationY(-(variablePercent * 90));
                view.setTranslationX((getWidth() / 2) * variablePercent);
            } else {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationY(variablePercent * 90);
                view.setTranslationX(-(getWidth() / 2) * variablePercent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_OUT)) {
            // Rotation follows the same sign as FLIP and the panel slides by 0.55 of the width.
            // With a width of 1000 and percent 0.5 from the left: rotation 45, translationX 275,
            // alpha 0.5.
            if (fromLeft) {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationY(percent * 90);
                view.setTranslationX(getWidth() * 0.55f * percent);
            } else {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationY(-(percent * 90));
                view.setTranslationX(-(getWidth() * 0.55f) * percent);
            }
        }
    }

    /**
     * During an options animation the pairing mirrors transformXPanelCanvasOut: when opening,
     * front leaves and options arrive; when closing, options leave and front arrives. Otherwise
     * the arriving panel is previous for fromLeft and next for the other side.
     */
    public void transformXPanelCanvasIn(float percent, boolean fromLeft) {
        if (fromLeft) {
            applyTransformerXIn(isShowingOptions() ? isClosingOptions() ? front : options : previous, percent, fromLeft);
        } else {
            applyTransformerXIn(isShowingOptions() ? isClosingOptions() ? front : options : next, percent, fromLeft);
        }
    }

    /**
     * Counterpart of applyTransformerXOut, moving the arriving panel from hidden (percent 0) to
     * rest (percent 1); each branch reaches rotation 0 or 360 with full scale at percent 1.
     */
    private void applyTransformerXIn(View view, float percent, boolean fromLeft) {
        float variableScalePercent;
        float variablePercent;
        if (typeAnimation.equals(AnimationType.FLIP)) {
            // FLIP waits edge-on at 270 during the first half, then turns through the second half
            // while scale grows from 0.725 to 1. At percent 0.75, scale is 0.8625 and rotation is
            // 315 from the left or 45 from the right.
            if (percent >= 0.5f) {
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = ((percent - 0.5f) * 2);
                if (fromLeft) {
                    view.setRotationY(270 + variablePercent * 90);
                } else {
                    view.setRotationY(90 - variablePercent * 90);
                }
            } else {
                view.setRotationY(270);
            }
        } else if (typeAnimation.equals(AnimationType.ALPHA)) {
            // The alpha rises with percent after 0.2; at percent 0.9 it is 1.5 - 0.8 = 0.7, and
            // resetHorizontal restores full opacity after the move.
            if (percent >= 0.2f) {
                view.setAlpha((percent / 0.6f) - 0.8f);
            } else {
                view.setAlpha(0.0f);
            }
        } else if (typeAnimation.equals(AnimationType.SLIDE)) {
            // From the left it uses the FLIP path and also slides in from half a width to the
            // left; from the other side it simply grows and fades in with percent, so percent 0.4
            // gives scale and alpha 0.4.
            if (fromLeft) {
                if (percent >= 0.5f) {
                    variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                    view.setScaleX(variableScalePercent);
                    view.setScaleY(variableScalePercent);

                    variablePercent = ((percent - 0.5f) * 2);
                    view.setRotationY(270 + variablePercent * 90);
                    view.setTranslationX(-(getWidth() / 2) * (1 - variablePercent));
                } else {
                    view.setRotationY(270);
                }
            } else {
                view.setAlpha(percent);
                view.setScaleX(percent);
                view.setScaleY(percent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_IN)) {
            // Rotates 90→0 while sliding in from the left half-width, or 270→360 from the right
            // half-width, while alpha follows percent directly.
            if (fromLeft) {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationY(90 - variablePercent * 90);
                view.setTranslationX(-(getWidth() / 2) * (1 - variablePercent));
            } else {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationY(270 + variablePercent * 90);
                view.setTranslationX((getWidth() / 2) * (1 - variablePercent));
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_OUT)) {
            // Like CUBE_IN but the rotation directions are swapped and the offset is 0.55 of the
            // width; at percent 0.5 from the left with a width of 1000 that gives rotation 315 and
            // translationX -275.
            if (fromLeft) {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationY(270 + percent * 90);
                view.setTranslationX(-(getWidth() * 0.55f) * (1 - percent));
            } else {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationY(90 - percent * 90);
                view.setTranslationX((getWidth() * 0.55f) * (1 - percent));
            }
        }
    }

    /**
     * fromTop true brings in the bottom panel (the following page) and false brings in the top
     * panel. No options panel takes part vertically, so any showing options are closed first, as
     * in performScrollX.
     */
    public void performScrollY(float percent, boolean fromTop) {
        if (isShowingOptions()) {
            optionsAnimator.removeAllListeners();
            optionsAnimator.cancel();
            finishHideOptions();
        }

        if (fromTop) {
            bottom.setVisibility(VISIBLE);
            top.setVisibility(GONE);
        } else {
            bottom.setVisibility(GONE);
            top.setVisibility(VISIBLE);
        }

        transformYPanelCanvasOut(percent, fromTop);
        transformYPanelCanvasIn(percent, fromTop);
    }

    /**
     * Unlike the horizontal path, the leaving panel is always front.
     */
    public void transformYPanelCanvasOut(float percent, boolean fromTop) {
        applyTransformerYOut(front, percent, fromTop);
    }

    /**
     * Vertical mirror of applyTransformerXOut using rotationX and translationY; resetVertical
     * restores rotationX afterwards.
     */
    private void applyTransformerYOut(View view, float percent, boolean fromTop) {
        float variableScalePercent;
        float variablePercent;
        if (typeAnimation.equals(AnimationType.FLIP)) {
            // FLIP shrinks with percent / 1.4 rather than ×0.55, so at percent 0.5 the scale is
            // about 0.643 instead of 0.725.
            if (percent < 0.5) {
                variableScalePercent = 1.0f - (percent / 1.4f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent * 2;
                if (fromTop) {
                    view.setRotationX(variablePercent * 90);
                } else {
                    view.setRotationX(-(variablePercent * 90));
                }
            } else {
                view.setRotationX(90);
            }
        } else if (typeAnimation.equals(AnimationType.ALPHA)) {
            if (percent < 0.6f) {
                view.setAlpha(1.0f - percent / 0.6f);
            } else {
                view.setAlpha(0.0f);
            }
        } else if (typeAnimation.equals(AnimationType.SLIDE)) {
            // The SLIDE branches are the reverse of the horizontal case: when not fromTop the
            // panel shrinks and fades, and fromTop it rotates and slides up by half the height per
            // unit of doubled progress.
            if (!fromTop) {
                view.setAlpha(1.0f - percent);
                view.setScaleX(1.0f - percent);
                view.setScaleY(1.0f - percent);
            } else {
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent * 2;
                view.setRotationX(variablePercent * 90);
                view.setTranslationY(-(getHeight() / 2) * variablePercent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_OUT)) {
            if (!fromTop) {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationX(-(percent * 90));
                view.setTranslationY(getHeight() * 0.55f * percent);
            } else {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationX(percent * 90);
                view.setTranslationY(-(getHeight() * 0.55f) * percent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_IN)) {
            if (!fromTop) {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationX(variablePercent * 90);
                view.setTranslationY((getHeight() / 2) * variablePercent);
            } else {
                view.setAlpha(1.0f - percent);
                variableScalePercent = 1.0f - (percent * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationX(-(variablePercent * 90));
                view.setTranslationY(-(getHeight() / 2) * variablePercent);
            }
        }
    }

    /**
     * The bottom panel enters for fromTop and the top panel otherwise, matching the visibility
     * chosen in performScrollY.
     */
    public void transformYPanelCanvasIn(float percent, boolean fromTop) {
        applyTransformerYIn(fromTop ? bottom : top, percent, fromTop);
    }

    /**
     * Vertical counterpart of applyTransformerXIn; every branch ends at full scale with rotationX
     * 0 or 360 at percent 1.
     */
    private void applyTransformerYIn(View view, float percent, boolean fromTop) {
        float variableScalePercent;
        float variablePercent;
        if (typeAnimation.equals(AnimationType.FLIP)) {
            // At percent 0.75 the scale is 1 - 0.25 / 1.4 ≈ 0.821 and rotationX is 315 fromTop or
            // 45 otherwise.
            if (percent >= 0.5f) {
                variableScalePercent = 1.0f - ((1.0f - percent) / 1.4f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = ((percent - 0.5f) * 2);
                if (fromTop) {
                    view.setRotationX(270 + variablePercent * 90);
                } else {
                    view.setRotationX(90 - variablePercent * 90);
                }
            } else {
                view.setRotationX(270);
            }
        } else if (typeAnimation.equals(AnimationType.ALPHA)) {
            if (percent >= 0.2f) {
                view.setAlpha(percent / 0.6f - 0.8f);
            } else {
                view.setAlpha(0.0f);
            }
        } else if (typeAnimation.equals(AnimationType.SLIDE)) {
            // When not fromTop the panel stays edge-on until halfway, then turns 90→0 and slides
            // down from half the height above; fromTop it grows and fades in with percent.
            if (!fromTop) {
                if (percent >= 0.5f) {
                    variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                    view.setScaleX(variableScalePercent);
                    view.setScaleY(variableScalePercent);

                    variablePercent = ((percent - 0.5f) * 2);
                    view.setRotationX(90 - variablePercent * 90);
                    view.setTranslationY(-(getHeight() / 2) * (1 - variablePercent));
                } else {
                    view.setRotationX(270);
                }
            } else {
                view.setAlpha(percent);
                view.setScaleX(percent);
                view.setScaleY(percent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_OUT)) {
            if (!fromTop) {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationX(90 - percent * 90);
                view.setTranslationY(-(getHeight() * 0.55f) * (1 - percent));
            } else {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);
                view.setRotationX(270 + percent * 90);
                view.setTranslationY((getHeight() * 0.55f) * (1 - percent));
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_IN)) {
            if (!fromTop) {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationX(270 + variablePercent * 90);
                view.setTranslationY(-(getHeight() / 2) * (1 - variablePercent));
            } else {
                view.setAlpha(percent);
                variableScalePercent = 1.0f - ((1.0f - percent) * 0.55f);
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                variablePercent = percent;
                view.setRotationX(90 - variablePercent * 90);
                view.setTranslationY((getHeight() / 2) * (1 - variablePercent));
            }
        }
    }

    /**
     * collection is the index that becomes current. The old next becomes front, the old front
     * becomes previous, and the old previous is recycled as the new next. It is filled with the
     * following collection at that collection's remembered page, wrapping past the end: with 3
     * collections and collection 2, it shows collection 0.
     */
    public void next(int collection) {
        ViewGroup auxFront = front;
        ViewGroup auxPrevious = previous;

        front = next;
        previous = auxFront;
        next = auxPrevious;

        int positionRight = collection + 1;
        if (positionRight > getSize() - 1) positionRight = 0;
        populateView(next, data.get(positionRight).get(currentsPage[positionRight]), positionRight);

        // Passing the non-negative collection makes resetHorizontal update currentCollection and
        // refill top and bottom for the new front.
        resetHorizontal(collection);
    }

    /**
     * Mirror of next: the old previous becomes front and the old next is recycled as previous. It
     * is filled with the collection before, wrapping to the last one: with 3 collections and
     * collection 0, it shows collection 2.
     */
    public void previous(int collection) {
        ViewGroup auxFront = front;
        ViewGroup auxNext = next;

        front = previous;
        next = auxFront;
        previous = auxNext;

        int positionLeft = collection - 1;
        if (positionLeft < 0) positionLeft = getSize() - 1;
        populateView(previous, data.get(positionLeft).get(currentsPage[positionLeft]), positionLeft);

        resetHorizontal(collection);
    }

    /**
     * Fills all three horizontal panels at their remembered pages and hides the neighbours. With a
     * single collection both wrap calculations give 0, so previous and next show the same
     * collection as front. loadPages then prepares top and bottom.
     */
    public void load(int collection) {
        currentCollection = collection;

        if (data != null) {
            populateView(front, data.get(currentCollection).get(currentsPage[currentCollection]), currentCollection);

            int positionLeft = collection - 1;
            if (positionLeft < 0) positionLeft = getSize() - 1;
            populateView(previous, data.get(positionLeft).get(currentsPage[positionLeft]), positionLeft);
            previous.setVisibility(GONE);

            int positionRight = collection + 1;
            if (positionRight > getSize() - 1) positionRight = 0;
            populateView(next, data.get(positionRight).get(currentsPage[positionRight]), positionRight);
            next.setVisibility(GONE);
        }

        loadPages();
    }

    /**
     * A negative collection only resets the visuals and keeps currentCollection and the vertical
     * panels as they are.
     */
    @Override
    public void resetHorizontal(int collection) {
        if (collection >= 0) {
            currentCollection = collection;
            loadPages();
        }

        // Raising next and then front leaves front on top with next directly beneath it, above
        // previous, top and bottom.
        next.bringToFront();
        front.bringToFront();

        // Only rotationY is reset here, because horizontal transforms change rotationY and not
        // rotationX.
        front.setAlpha(1.0f);
        front.setScaleX(1.0f);
        front.setScaleY(1.0f);
        front.setTranslationX(0f);
        front.setTranslationY(0);
        front.setRotationY(0);

        next.setAlpha(1.0f);
        next.setScaleX(1.0f);
        next.setScaleY(1.0f);
        next.setTranslationX(0f);
        next.setTranslationY(0);
        next.setRotationY(0);

        previous.setAlpha(1.0f);
        previous.setScaleX(1.0f);
        previous.setScaleY(1.0f);
        previous.setTranslationX(0f);
        previous.setTranslationY(0);
        previous.setRotationY(0);

        if (options != null) {
            options.setAlpha(1.0f);
            options.setScaleX(1.0f);
            options.setScaleY(1.0f);
            options.setTranslationX(0f);
            options.setTranslationY(0);
            options.setRotationY(0);
        }

        // Ends with only front visible among the horizontal panels; top and bottom visibility is
        // left to loadPages.
        front.setVisibility(VISIBLE);
        previous.setVisibility(GONE);
        next.setVisibility(GONE);
    }

    /**
     * Resets the transforms of this CardView itself, not of its child panels.
     */
    public void resetBoundView() {
        setAlpha(1.0f);
        setScaleX(1.0f);
        setScaleY(1.0f);
        setTranslationX(0f);
        setTranslationY(0);
    }

    /**
     * Repopulates front from the remembered page of the current collection; it reads currentsPage
     * before the null check, so setData must have run.
     */
    public void loadFront() {
        int currentPage = currentsPage[currentCollection];
        if (data != null) {
            populateView(front, data.get(currentCollection).get(currentPage), currentCollection);
        }
    }

    /**
     * page is expected to be a valid index for the current collection; it becomes the remembered
     * page before the front and the vertical neighbours are refilled.
     */
    public void loadPage(int page) {
        currentsPage[currentCollection] = page;
        loadFront();
        loadPages();
    }

    /**
     * Fills the hidden bottom panel with the last page of the current collection. last() promotes
     * bottom to front without repopulating it, so this must run first for last() to show the last
     * page.
     */
    public void loadForcingLastPageInBottom(int page) {
        if (data != null) {
            int positionBottom = getPagesCount() - 1;
            populateView(bottom, data.get(currentCollection).get(positionBottom), currentCollection);
            bottom.setVisibility(GONE);
        }
    }

    /**
     * Unlike top() and bottom(), there is no wrap-around here. A neighbour that does not exist is
     * left with its old content and only hidden: on page 2 of 3, top gets page 1 and bottom is not
     * refilled. hasTop and hasBottom are meant to keep such a panel from being shown.
     */
    public void loadPages() {
        int currentPage = currentsPage[currentCollection];
        if (data != null) {
            int positionTop = currentPage - 1;
            if (positionTop >= 0)
                populateView(top, data.get(currentCollection).get(positionTop), currentCollection);
            top.setVisibility(GONE);

            int positionBottom = currentPage + 1;
            if (positionBottom <= getPagesCount() - 1)
                populateView(bottom, data.get(currentCollection).get(positionBottom), currentCollection);
            bottom.setVisibility(GONE);
        }
    }

    /**
     * Steps to the previous page, wrapping from the first to the last. Top becomes front, the old
     * front becomes bottom, and the old bottom is recycled as top, filled with the page before the
     * new one. With 4 pages on page 0, the new page is 3 and the new top shows page 2.
     */
    public void top() {
        int currentPage = currentsPage[currentCollection];
        currentPage--;
        if (currentPage < 0) currentPage = getPagesCount() - 1;
        currentsPage[currentCollection] = currentPage;

        ViewGroup auxFront = front;
        ViewGroup auxBottom = bottom;

        front = top;
        bottom = auxFront;
        top = auxBottom;

        int positionTop = currentPage - 1;
        if (positionTop < 0) positionTop = getPagesCount() - 1;
        populateView(top, data.get(currentCollection).get(positionTop), currentCollection);

        resetVertical();
    }

    /**
     * Steps to the next page, wrapping from the last to the first. With 4 pages on page 3, the new
     * page is 0 and the recycled bottom shows page 1; the old front becomes top without being
     * refilled.
     */
    public void bottom() {
        int currentPage = currentsPage[currentCollection];
        currentPage++;
        if (currentPage > getPagesCount() - 1) currentPage = 0;
        currentsPage[currentCollection] = currentPage;

        ViewGroup auxFront = front;
        ViewGroup auxTop = top;

        front = bottom;
        top = auxFront;
        bottom = auxTop;

        int positionBottom = currentPage + 1;
        if (positionBottom > getPagesCount() - 1) positionBottom = 0;
        populateView(bottom, data.get(currentCollection).get(positionBottom), currentCollection);

        resetVertical();
    }

    /**
     * Jumps straight to the last page by promoting bottom to front, so loadForcingLastPageInBottom
     * must have filled bottom first. The new bottom wraps to page 0, and the new top keeps the old
     * front's content.
     */
    public void last() {
        int currentPage = getPagesCount() - 1;
        currentsPage[currentCollection] = currentPage;

        ViewGroup auxFront = front;
        ViewGroup auxTop = top;

        front = bottom;
        top = auxFront;
        bottom = auxTop;

        int positionBottom = currentPage + 1;
        if (positionBottom > getPagesCount() - 1) positionBottom = 0;
        populateView(bottom, data.get(currentCollection).get(positionBottom), currentCollection);

        resetVertical();
    }

    /**
     * Raising bottom and then front leaves front on top with bottom directly beneath; previous and
     * next are not touched.
     */
    public void resetVertical() {
        bottom.bringToFront();
        front.bringToFront();

        front.setVisibility(VISIBLE);
        bottom.setVisibility(GONE);
        top.setVisibility(GONE);

        front.setAlpha(1.0f);
        front.setScaleX(1.0f);
        front.setScaleY(1.0f);
        front.setTranslationX(0f);
        front.setTranslationY(0);
        // Only rotationX is reset on the vertical panels, because vertical transforms change
        // rotationX; options are reset on rotationY, as in resetHorizontal.
        front.setRotationX(0);

        bottom.setAlpha(1.0f);
        bottom.setScaleX(1.0f);
        bottom.setScaleY(1.0f);
        bottom.setTranslationX(0f);
        bottom.setTranslationY(0);
        bottom.setRotationX(0);

        top.setAlpha(1.0f);
        top.setScaleX(1.0f);
        top.setScaleY(1.0f);
        top.setTranslationX(0f);
        top.setTranslationY(0);
        top.setRotationX(0);

        if (options != null) {
            options.setAlpha(1.0f);
            options.setScaleX(1.0f);
            options.setScaleY(1.0f);
            options.setTranslationX(0f);
            options.setTranslationY(0);
            options.setRotationY(0);
        }
    }

}
