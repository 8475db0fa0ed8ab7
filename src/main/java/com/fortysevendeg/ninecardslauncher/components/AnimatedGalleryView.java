/*
 * Swipeable gallery that shows one item of a list at a time and reuses three panels: previous,
 * front and next. performScroll moves the front panel by the drag displacement and transforms the
 * neighbour coming in. snap and snapDestination then animate displacement either back to 0 or to
 * one full panel size. When a full-size animation ends, swapViews rotates the panels, moves
 * currentScreen with wrap-around, and reset repopulates all three through populateView. Attributes
 * choose the orientation, the animation style and an optional page indicator.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.fortysevendeg.ninecardslauncher.R;

import java.util.List;

import ly.apps.api.services.modules.RequestContext;

public abstract class AnimatedGalleryView<T> extends TouchableFrameLayout {

    public static enum PositionPager {
        TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT
    }

    public static enum TypeAnimation {
        ELEGANT_SCALE, SCALE, ELEGANT_TRANSLATE, TRANSLATE_X, CUBE, ALPHA;

        /**
         * Cycles through the styles in declaration order and wraps from ALPHA to ordinal 0. For
         * example, CUBE (4) gives ALPHA, and ALPHA gives ELEGANT_SCALE.
         */
        public TypeAnimation next() {
            int next = 0;
            if (!equals(ALPHA)) {
                next = ordinal() + 1;
            }
            return TypeAnimation.values()[next];
        }
    }

    public interface AnimatedGalleryListener<T> {
        void OnClick(int position, T item);

        void onItem(int position);
    }

    /**
     * next() and previous() swap these three references, so each ViewGroup changes role as the
     * user pages. The ids set in createViews stay with the original objects.
     */
    private ViewGroup previous;

    private ViewGroup front;

    private ViewGroup next;

    /**
     * Index into data of the item on the front panel, kept in 0..size-1 by the wrap-around in
     * next() and previous().
     */
    protected int currentScreen;

    private int durationAnimation;

    private ObjectAnimator mainAnimator;

    protected AnimatedGalleryListener<T> animatedGalleryListener;

    protected List<T> data;

    private PositionPager positionPager = PositionPager.BOTTOM_MIDDLE;

    private TypeAnimation typeAnimation = TypeAnimation.TRANSLATE_X;

    private RelativeLayout pagerContent;

    private PagerLayout pagerLayout;

    private boolean displayPager = false;

    private int marginPager = 0;

    private RequestContext requestContext;

    private String theme;

    /**
     * Offset of the front panel along the gallery axis, clamped to plus or minus the widget size.
     * A positive value reveals previous; a negative value reveals next.
     */
    private float displacement;

    private int configShortAnimationTime;

    public AnimatedGalleryView(Context context) {
        super(context);
        init(null);
    }

    public AnimatedGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AnimatedGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void setAnimatedGalleryListener(AnimatedGalleryListener<T> animatedGalleryListener) {
        this.animatedGalleryListener = animatedGalleryListener;
    }

    public boolean hasListener() {
        return animatedGalleryListener != null;
    }

    public void init(String theme, RequestContext requestContext) {
        this.theme = theme;
        this.requestContext = requestContext;
    }

    public String getTheme() {
        return theme;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    public int getSize() {
        return data.size();
    }

    public List<T> getData() {
        return data;
    }

    public T get(int position) {
        return data.get(position);
    }

    /**
     * Updates only the indicator's count and selection; the panels are refilled only by reset.
     */
    public void setData(List<T> data) {
        this.data = data;
        if(pagerLayout != null){
            pagerLayout.setSize(data.size());
            pagerLayout.setSelected(currentScreen);
        }
    }

    public abstract void populateView(View root, T data, int position);

    public ViewGroup getViewPrevious() {
        return previous;
    }

    public ViewGroup getViewFront() {
        return front;
    }

    public ViewGroup getViewNext() {
        return next;
    }

    public TypeAnimation getTypeAnimation() {
        return typeAnimation;
    }

    public void setTypeAnimation(TypeAnimation typeAnimation) {
        this.typeAnimation = typeAnimation;
    }

    public void nextAnimation() {
        this.typeAnimation = typeAnimation.next();
    }

    /**
     * When attrs is null the defaults stay and the views are still created. The duration falls
     * back to the system short animation time when the attribute is absent or 0.
     */
    private void init(AttributeSet attrs) {
        configShortAnimationTime = getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        boolean createViews = true;
        if (attrs != null) {
            // Indices into the AnimatedGalleryView styleable
            TypedArray styled = getContext().obtainStyledAttributes(attrs,
                    R.styleable.AnimatedGalleryView);
            durationAnimation = styled.getInteger(4, configShortAnimationTime);
            displayPager = styled.getBoolean(0, false);
            marginPager = (int)styled.getDimension(2, 0);
            int pPager = styled.getInt(3, PositionPager.BOTTOM_MIDDLE.ordinal());
            positionPager = PositionPager.values()[pPager];
            int animation = styled.getInt(5, TypeAnimation.TRANSLATE_X.ordinal());
            typeAnimation = TypeAnimation.values()[animation];
            int orientation = styled.getInt(6, 0);
            // Orientation 0 means horizontal. Any other value makes the gallery vertical, which
            // switches every translation to the Y axis.
            horizontalGallery = orientation == 0;
            createViews = styled.getBoolean(1, true);
            infinite = styled.getBoolean(7, true);
        }
        if (durationAnimation == 0) {
            durationAnimation = configShortAnimationTime;
        }
        if (createViews) {
            createViews();
        }
    }

    /**
     * Adds previous and next before front so that front draws above them. The indicator container
     * is added last, spans the whole gallery and positions the indicator by positionPager;
     * TOP_LEFT adds no rule. The closing reset also builds mainAnimator.
     */
    public void createViews() {
        previous = createView();
        previous.setId(R.id.previous);
        addView(previous, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        next = createView();
        next.setId(R.id.next);
        addView(next, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        front = createView();
        front.setId(R.id.current);
        addView(front, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if(displayPager){
            pagerContent = new RelativeLayout(getContext());
            pagerLayout = new PagerLayout(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            switch (positionPager){
                case BOTTOM_LEFT:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    break;
                case BOTTOM_RIGHT:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    break;
                case BOTTOM_MIDDLE:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    break;
                case TOP_MIDDLE:
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    break;
                case TOP_RIGHT:
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    break;
            }
            lp.setMargins(marginPager, marginPager, marginPager, marginPager);
            pagerContent.addView(pagerLayout, lp);
            addView(pagerContent, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        reset();
    }

    /**
     * percent is the drag distance as a fraction of the widget size. With a 1000 px widget and
     * displacement -250, percent is 0.25 and the next panel is transformed.
     */
    private void transformPanelCanvas() {
        float percent = Math.abs(displacement) / getSizeWidget();
        if (displacement > 0) {
            applyTransformer(previous, percent, true);
        } else {
            applyTransformer(next, percent, false);
        }
    }

    private int getSizeWidget() {
        return horizontalGallery ? getWidth() : getHeight();
    }

    private void applyTranslation(View view, float translate) {
        if (horizontalGallery) {
            view.setTranslationX(translate);
        } else {
            view.setTranslationY(translate);
        }
    }

    /**
     * Each style maps percent 0..1 onto the incoming panel so that it reaches its resting state at
     * 1. For TRANSLATE_X on a 1000 px widget at 0.25, next sits at 1000-250=750 and previous at
     * -1000+250=-750.
     */
    private void applyTransformer(View view, float percent, boolean fromLeft) {
        if (typeAnimation == TypeAnimation.ELEGANT_SCALE) {
            view.setAlpha(0.4f + (0.6f * percent));
            view.setScaleX(0.4f + (0.6f * percent));
            view.setScaleY(0.4f + (0.6f * percent));
            if (fromLeft) {
                // The previous panel starts 40% of the size before the start edge and the next
                // panel starts 60% along; both move to 0. At 1000 px and percent 0.5 they sit at
                // -200 and 300.
                int startLeft = (int)-(getSizeWidget() * 0.4f);
                int translateLeft = startLeft - (int)(startLeft * percent);
                applyTranslation(view, translateLeft);
            } else {
                int startRight = getSizeWidget() - (int)(getSizeWidget() * 0.4f);
                int translateRight = startRight - (int)(startRight * percent);
                applyTranslation(view, translateRight);
            }
        }

        if (typeAnimation == TypeAnimation.SCALE) {
            view.setScaleX(percent);
            view.setScaleY(percent);
        }

        if (typeAnimation == TypeAnimation.CUBE) {
            view.setAlpha(percent);
            if (fromLeft) {
                view.setScaleX(percent);
                view.setScaleY(0.2f + (0.8f * percent));
                // Rotation runs from 270 to 360 degrees as percent goes from 0 to 1, and is
                // negated for the next panel, whose pivot is at the widget size.
                view.setRotationY(270 + (percent * 90));
                view.setPivotX(0);
            } else {
                view.setScaleX(percent);
                view.setScaleY(0.2f + (0.8f * percent));
                view.setRotationY((270 + (percent * 90)) * -1);
                view.setPivotX(getSizeWidget());
            }
        }

        if (typeAnimation == TypeAnimation.TRANSLATE_X) {
            if (fromLeft) {
                int translateLeft = -getSizeWidget() - (int)(-getSizeWidget() * percent);
                applyTranslation(view, translateLeft);
            } else {
                int translateRight = getSizeWidget() - (int)(getSizeWidget() * percent);
                applyTranslation(view, translateRight);
            }
        }

        if (typeAnimation == TypeAnimation.ALPHA) {
            view.setAlpha(percent);
        }

        if (typeAnimation == TypeAnimation.ELEGANT_TRANSLATE) {
            view.setAlpha(percent);
            if (fromLeft) {
                int startLeft = (int)-(getSizeWidget() * 0.4f);
                int translateLeft = startLeft - (int)(startLeft * percent);
                applyTranslation(view, translateLeft);
            } else {
                int startRight = getSizeWidget() - (int)(getSizeWidget() * 0.4f);
                int translateRight = startRight - (int)(startRight * percent);
                applyTranslation(view, translateRight);
            }
        }
    }

    @Override
    public boolean isFirst() {
        return currentScreen == 0;
    }

    @Override
    public boolean isLast() {
        // Uses >= so that an empty list, where size-1 is -1, also counts as last.
        return currentScreen >= data.size() - 1;
    }

    /**
     * Cancels any running snap first so that its updates cannot overwrite displacement. Then it
     * subtracts x, truncates to int and clamps: at 1000 px, displacement 900 with x -300 gives
     * 1000. Only the neighbour on the revealed side is made visible.
     */
    @Override
    public void performScroll(float x) {
        mainAnimator.removeAllListeners();
        mainAnimator.cancel();
        displacement = Math.max(-getSizeWidget(), Math.min(getSizeWidget(), (int) (displacement - x)));
        if (displacement > 0) {
            next.setVisibility(GONE);
            previous.setVisibility(VISIBLE);
        } else {
            next.setVisibility(VISIBLE);
            previous.setVisibility(GONE);
        }
        applyTranslation(front, displacement);
        transformPanelCanvas();
    }

    @Override
    public void snap(float velocity) {
        int destinyFinal = 0;
        mainAnimator.cancel();
        if (velocity > 0) {
            if (displacement > 0) {
                destinyFinal = getSizeWidget();
            }
        } else {
            if (displacement < 0) {
                destinyFinal = -getSizeWidget();
            }
        }
        animateViews(destinyFinal, durationAnimation);
    }

    /**
     * Without a fling, the page turns only past 60% of the size. At 1000 px, displacement 650
     * animates to 1000 and 550 animates back to 0.
     */
    @Override
    public void snapDestination() {
        if (displacement > (getSizeWidget() * 0.6f)) {
            animateViews(getSizeWidget(), durationAnimation);
        } else if (displacement < -(getSizeWidget() * 0.6f)) {
            animateViews(-getSizeWidget(), durationAnimation);
        } else {
            animateViews(0, durationAnimation);
        }
        invalidate();
    }

    /**
     * The swap is posted with a 1 ms delay, so reset, which cancels and replaces mainAnimator,
     * runs after this animator has finished its end callbacks.
     */
    private Animator.AnimatorListener hideAfterAnimationListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swapViews();
                }
            }, 1l);
            super.onAnimationEnd(animation);
        }
    };

    /**
     * Animates the front panel's translation from the current displacement; the update listener
     * from reset copies each value back into displacement. Only a non-zero destination attaches
     * the swap listener, so returning to 0 never pages.
     */
    private void animateViews(int dest, int duration) {
        mainAnimator.setFloatValues(displacement, dest);
        mainAnimator.setDuration(duration);
        if (dest != 0) {
            mainAnimator.addListener(hideAfterAnimationListener);
        } else {
            mainAnimator.removeAllListeners();
        }
        mainAnimator.start();
    }

    /**
     * The old front becomes previous, and the old previous is recycled as the new next for reset
     * to refill. currentScreen wraps from the last index to 0.
     */
    private void next() {
        ViewGroup auxFrom = front;
        ViewGroup auxLeft = previous;
        front = next;
        previous = auxFrom;
        next = auxLeft;
        currentScreen++;
        if (currentScreen > getSize() - 1) {
            currentScreen = 0;
        }
    }

    private void previous() {
        ViewGroup auxFrom = front;
        ViewGroup auxRight = next;
        front = previous;
        next = auxFrom;
        previous = auxRight;
        currentScreen--;
        if (currentScreen < 0) {
            currentScreen = getSize() - 1;
        }
    }

    /**
     * A negative displacement means the next panel came in, so the gallery pages forward.
     * Displacement still holds the final animated value because reset has not run yet.
     */
    private void swapViews() {
        if (displacement < 0) {
            next();
        } else {
            previous();
        }
        reset();
    }

    /**
     * Fills front, previous and next with the current item and its wrap-around neighbours: with 5
     * items and currentScreen 0, previous shows 4 and next shows 1. The gallery is disabled when
     * there are fewer than two items.
     */
    public void reset() {
        if (data != null && data.size() > currentScreen) {
            if(pagerLayout != null){
                pagerLayout.setSelected(currentScreen);
            }
            populateView(getViewFront(), data.get(currentScreen), currentScreen);
            int position = currentScreen - 1;
            if (position < 0) {
                position = getSize() - 1;
            }
            populateView(getViewPrevious(), data.get(position), position);
            position = currentScreen + 1;
            if (position > getSize() - 1) {
                position = 0;
            }
            populateView(getViewNext(), data.get(position), position);
            if(animatedGalleryListener != null){
                animatedGalleryListener.onItem(currentScreen);
            }
        }

        setEnabled(data != null && data.size() > 1);

        front.clearAnimation();
        if (mainAnimator != null) {
            mainAnimator.removeAllListeners();
            mainAnimator.cancel();
        }
        displacement = 0;

        front.setVisibility(VISIBLE);
        previous.setVisibility(GONE);
        next.setVisibility(GONE);

        // Bringing next, then front, then the indicator to the front puts front above next and
        // keeps the indicator above both.
        next.bringToFront();
        front.bringToFront();
        if(pagerContent != null){
            pagerContent.bringToFront();
        }

        applyTranslation(front, displacement);
        // Parks each neighbour one full size off its side, ready to slide in.
        applyTranslation(next, getSizeWidget());
        applyTranslation(previous, -getSizeWidget());

        // A new animator is needed because front may now be a different ViewGroup. animateViews
        // replaces its placeholder 0 to 0 values.
        mainAnimator = ObjectAnimator.ofFloat(front, horizontalGallery ? "translationX" : "translationY", 0, 0);
        mainAnimator.setInterpolator(new DecelerateInterpolator());
        mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                displacement = (Float) valueAnimator.getAnimatedValue();
                transformPanelCanvas();
            }
        });
    }

    public abstract ViewGroup createView();

}
