/*
 * Shows a 3×3 grid of card views in which a horizontal drag switches to the next or previous
 * collection and a vertical drag moves between pages of the current one. Touches go through
 * onInterceptTouchEvent and onTouchEvent; setStateIfNeeded fixes the drag axis once the slop is
 * crossed, and performScrollX or performScrollY then move every card by a clamped signed
 * displacement. On release, computeFling chooses snap or snapDestination, which start the shared
 * mainAnimator; its update listener replays frames through transformViews. Its end listeners post
 * swapViews, swapForceLastView or the collections-menu callbacks to commit the result. The fields
 * displacement, touchState and animationStateScrolling tie these steps together, and load must run
 * once the view has its final size because card sizes come from getWidth and getHeight.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.interfaces.CardItemListener;
import com.fortysevendeg.ninecardslauncher.interfaces.ObservableCollectionTouchListener;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.objects.CardGroup;
import com.fortysevendeg.ninecardslauncher.utils.objects.CardsGroups;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

/**
 * Keeps one CardItemView per card group, laid out row-major in a three-column GridLayout, and
 * forwards every gesture step to all of them at once.
 */
public class CardGalleryLayout
        extends AbstractCardGridLayout<CardItemView> {

    /**
     * Index of the collection on show; next and previous keep it between 0 and getSize() - 1 by
     * wrapping.
     */
    protected int currentCollection;

    /**
     * Stays -1 until the first next or previous call records the collection being left.
     */
    protected int previousCollection = -1;

    /**
     * These constants are also stored in animationStateScrolling, so an animation remembers which
     * axis the finished drag used.
     */
    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING_X = 1;

    private static final int TOUCH_STATE_SCROLLING_Y = 2;

    ContextUtils contextUtils;

    LauncherManager launcherManager;

    private CardTouchListener touchListener;

    /**
     * Paging slop in pixels; a finger must pass it on one axis before a drag axis is chosen.
     */
    private int touchSlop;

    /**
     * Fling thresholds in pixels per second, matching computeCurrentVelocity(1000, ...) in
     * computeFling.
     */
    private int minimumVelocity;

    private int maximumVelocity;

    private float lastMotionX;

    private float lastMotionY;

    /**
     * Obtained lazily on the first handled event and recycled at the end of computeFling.
     */
    private VelocityTracker velocityTracker = null;

    private int touchState = TOUCH_STATE_REST;

    /**
     * Signed drag offset in pixels, clamped to ±getSizeWidget(). It is positive when the finger
     * has moved right or down, because each step subtracts (last - current).
     */
    private float displacement;

    /**
     * Single animator reused by every snap, jump and menu transition; its float values, duration
     * and listeners are replaced before each start.
     */
    private ValueAnimator mainAnimator;

    /**
     * Axis of the running or last animation (TOUCH_STATE_SCROLLING_X or _Y), or 0 after
     * resetAnimators; swapViews and transformViews branch on it.
     */
    private int animationStateScrolling = 0;

    /**
     * Shadows View's enabled state; when false, both touch handlers swallow events without acting
     * on them.
     */
    private boolean enabled = true;

    /**
     * True only while a goToCollection animation runs; it makes transformViews play the
     * collections transition even when a top page exists.
     */
    private boolean forcingGoToCollection = false;

    /**
     * Receivers of horizontal progress, through transformObserves, and of the settled collection,
     * through resetObserves.
     */
    private List<ObservableCollectionTouchListener> observesView = new ArrayList<ObservableCollectionTouchListener>();

    /**
     * Used when a downward vertical drag starts on a card with no top page. At the end, a positive
     * displacement opens the collections menu, while a snap back to 0 restarts it instead.
     */
    private Animator.AnimatorListener goToTopAnimationListener = new AnimatorListenerNineAdapter(this) {

        @Override
        public void onAnimationEnd(Animator animator) {
            // Posting defers the work to a later pass of this thread's message loop, so it runs
            // after the animator has finished its end dispatch.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activeHardwareLayers(false);
                    if (touchListener != null) {
                        if (displacement > 0) {
                            touchListener.startCollectionsMenu(getCurrentCollection());
                        } else {
                            touchListener.restartCollectionsMenu();
                        }
                    }
                    resetBoundView();
                }
            });
            super.onAnimationEnd(animator);
        }

    };

    /**
     * Attached when an animation ends at a non-zero destination; swapViews then commits the
     * collection or page change.
     */
    private Animator.AnimatorListener defaultAfterAnimationListener = new AnimatorListenerNineAdapter(this) {
        @Override
        public void onAnimationEnd(Animator animator) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activeHardwareLayers(false);
                    swapViews();
                }
            });
            super.onAnimationEnd(animator);
        }

    };

    private CardItemListener cardItemListener;

    private CardsGroups groups;

    public CardGalleryLayout(Context context) {
        super(context);
        init(context);
    }

    public CardGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Fetches the injected helpers and system touch thresholds, then creates mainAnimator once
     * with an update listener that turns each animated displacement into a frame.
     */
    private void init(Context context) {
        contextUtils = RoboGuice.getInjector(getContext()).getInstance(ContextUtils.class);
        launcherManager = RoboGuice.getInjector(getContext()).getInstance(LauncherManager.class);
        durationDefault = getResources().getInteger(R.integer.duration_default);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        // Placeholder range; every starter calls setFloatValues before start.
        mainAnimator = ValueAnimator.ofFloat(0, 0);
        mainAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Example: width 1000 gives a widget size of 800, so an animated value of -400
                // yields percent 0.5 with fromLeft false.
                displacement = (Float) valueAnimator.getAnimatedValue();
                float percent = Math.abs(displacement) / getSizeWidget();
                transformViews(percent, displacement > 0);
            }
        });
    }

    /**
     * Only the local flag is read and written here; the superclass setter isn't called.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCardItemListener(final CardItemListener cardItemListener) {
        this.cardItemListener = cardItemListener;
    }

    public int getCurrentCollection() {
        return currentCollection;
    }

    /**
     * These four queries read only the first card view; with no cards, they return -1 or false.
     */
    public int getCurrentPage() {
        return views != null && views.size() > 0 ? views.get(0).getCurrentPage() : -1;
    }

    public int getCurrentPages() {
        return views != null && views.size() > 0 ? views.get(0).getPagesCount() : -1;
    }

    public boolean hasTop() {
        return views != null && views.size() > 0 ? views.get(0).hasTop() : false;
    }

    public boolean hasBottom() {
        return views != null && views.size() > 0 ? views.get(0).hasBottom() : false;
    }

    public int getPreviousCollection() {
        return previousCollection;
    }

    public void setTouchListener(CardTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public CardsGroups getGroups() {
        return groups;
    }

    /**
     * Interface definition for a callback to be invoked when the gallery is touched.
     */
    public interface CardTouchListener {

        public void startCollectionScrolling(int collection, boolean fromLeft);

        public void moveCollectionScrolling(float percent, boolean fromLeft);

        public void endCollectionScrolling(int collection);

        public void startPageScrolling(int numberOfPages, int numPage, boolean fromTop, boolean hasTop);

        public void movePageScrolling(float percent, boolean fromTop, boolean hasTop);

        public void endPageScrolling(int numPage);

        public void startCollectionsMenu(int collection);

        public void restartCollectionsMenu();

    }

    /**
     * Maps grid coordinates to the row-major view index, e.g. row 1, column 2 → 5; positions
     * outside 0..8 are ignored.
     */
    public void update(LauncherItem launcherItem, int numCollection, int column, int row) {
        int pos = (3 * row) + column;
        if (pos >= 0 && pos < 9) {
            views.get(pos).update(launcherItem);
        }
    }

    /**
     * Switches hardware layers on every card; they are turned on when a drag or animation starts
     * and off in the posted end runnables.
     */
    public void activeHardwareLayers(boolean active) {
        for (CardItemView view : views) {
            AppUtils.activeHardwareLayers(view, active);
        }
    }

    /**
     * The collection count is the size of the first card group; it is 0 when there are no groups.
     */
    public int getSize() {
        return groups.getGroups() != null && groups.getGroups().size() > 0 ? groups.getGroups().get(0).size() : 0;
    }

    public boolean isShowingOptions() {
        for (CardItemView view : views) {
            if (view.isShowingOptions()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each card that has its options open also triggers callUnlockListener before hiding them.
     */
    public void hideOptions() {
        for (CardItemView view : views) {
            if (view.isShowingOptions()) {
                callUnlockListener();
                view.hideOptions();
            }
        }
    }

    public void setTypeAnimation(AnimationType typeAnimation) {
        for (CardItemView view : views) {
            view.setTypeAnimation(typeAnimation);
        }
    }

    /**
     * Stored in a list, so adding the same receiver twice makes it notified twice.
     */
    public void addObserve(ObservableCollectionTouchListener cardsScrollReceiver) {
        observesView.add(cardsScrollReceiver);
    }

    private void transformObserves(float percent, boolean fromLeft) {
        for (ObservableCollectionTouchListener observableCollectionTouchListener : observesView) {
            observableCollectionTouchListener.transform(percent, fromLeft);
        }
    }

    private void resetObserves(int currentCollection) {
        for (ObservableCollectionTouchListener observableCollectionTouchListener : observesView) {
            observableCollectionTouchListener.reset(currentCollection);
        }
    }

    /**
     * Refreshes data on the existing cards without rebuilding them; it returns false before the
     * first load. It indexes views 0..8 and groups 0..8 directly, so both need at least nine
     * entries.
     */
    public boolean reload() {
        boolean loadSuccess;
        if (views.size() > 0) {
            groups = launcherManager.getGroups();
            for (int i = 0; i < 9; i++) {
                views.get(i).setData(groups.getGroups().get(i));
            }
            loadSuccess = true;
        } else {
            loadSuccess = false;
        }
        return loadSuccess;
    }

    /**
     * Rebuilds all cards for the given collection. Example: 1080×1800 with a 60px margin gives a
     * dock of 120, so each card is 360×560.
     */
    public void load(int numCollection) {
        currentCollection = numCollection;
        // The margin is applied twice, once for the top of the grid and once for the bottom.
        int heightDock = (int) contextUtils.getDimensionResource("margin_vertical_collection_grid") * 2;
        widthCards = getWidth() / 3;
        heightCards = (getHeight() - heightDock) / 3;

        removeAllViews();
        views.clear();

        groups = launcherManager.getGroups();

        int col = 0;
        int row = 0;
        for (CardGroup cardGroup : groups.getGroups()) {
            CardItemView cardItemView = new CardItemView(getContext());
            cardItemView.setParentCardGalleryLayout(this);

            cardItemView.setColumn(col);
            cardItemView.setRow(row);
            cardItemView.setCardItemListener(cardItemListener);
            cardItemView.setData(cardGroup);
            cardItemView.load(numCollection);
            views.add(cardItemView);
            addView(cardItemView, getLayoutCellParams(row, col));
            // Fills columns 0,1,2 and then wraps to the next row, so card i sits at row i/3 and
            // column i%3.
            if (col < 2) {
                col++;
            } else {
                col = 0;
                row++;
            }
        }
        // Clears any animation state and tells the observers and the listener that the new
        // collection is settled.
        reset();
    }

    private GridLayout.LayoutParams getLayoutCellParams(int row, int col) {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.columnSpec = GridLayout.spec(col);
        lp.rowSpec = GridLayout.spec(row);

        lp.height = heightCards;
        lp.width = widthCards;
        return lp;
    }

    /**
     * Returns true, and so intercepts, when disabled or once a drag axis is set; otherwise it
     * tracks the event and intercepts only after setStateIfNeeded picks an axis.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (enabled) {
            int action = MotionEventCompat.getActionMasked(ev);

            // During an active drag, only the parent is told not to steal the gesture; result
            // stays true, so children get no moves.
            if ((action == MotionEvent.ACTION_MOVE) && (touchState != TOUCH_STATE_REST)) {
                requestDisallowInterceptTouchEvent(true);
            } else {

                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(ev);

                final float x = ev.getX();
                final float y = ev.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastMotionX = x;
                        lastMotionY = y;
                        touchState = TOUCH_STATE_REST;
                        // Listeners are removed before cancel because cancel also fires
                        // onAnimationEnd, which would otherwise commit a swap for the interrupted
                        // animation.
                        if (mainAnimator.isRunning()) {
                            mainAnimator.removeAllListeners();
                            mainAnimator.cancel();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A release seen here still settles the drag, since a gesture can end
                        // before this view consumes it in onTouchEvent.
                        computeFling();
                        touchState = TOUCH_STATE_REST;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setStateIfNeeded(ev, x, y);
                        break;
                }

                // 0 is TOUCH_STATE_REST.
                result = touchState != 0;
            }
        }
        return result;
    }

    /**
     * Ignores multi-touch and events consumed by onUnLockToughEvent, but always returns true so
     * the rest of the gesture keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() <= 1 && enabled && !onUnLockToughEvent()) {
            int action = MotionEventCompat.getActionMasked(ev);
            final float x = ev.getX();
            final float y = ev.getY();
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastMotionX = x;
                    lastMotionY = y;
                    touchState = TOUCH_STATE_REST;
                    if (mainAnimator.isRunning()) {
                        mainAnimator.removeAllListeners();
                        mainAnimator.cancel();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    computeFling();
                    touchState = TOUCH_STATE_REST;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == TOUCH_STATE_SCROLLING_X) {
                        requestDisallowInterceptTouchEvent(true);
                        // Previous minus current, so moving the finger right gives a negative
                        // delta and increases displacement.
                        final int deltaX = (int) (lastMotionX - x);
                        lastMotionX = x;
                        lastMotionY = y;
                        performScrollX(deltaX);
                    } else if (touchState == TOUCH_STATE_SCROLLING_Y) {
                        requestDisallowInterceptTouchEvent(true);
                        final int deltaY = (int) (lastMotionY - y);
                        lastMotionX = x;
                        lastMotionY = y;
                        performScrollY(deltaY);
                    } else {
                        setStateIfNeeded(ev, x, y);
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Runs only while no animation is running and typeLock is NONE. Example with slop 16: xDiff 20
     * and yDiff 5 choose the X axis, and fromLeft is true when the finger moved right.
     */
    private void setStateIfNeeded(MotionEvent ev, float x, float y) {
        boolean lockSet = typeLock == TypeLock.NONE;
        if (!mainAnimator.isRunning() && lockSet) {
            final int xDiff = (int) Math.abs(x - lastMotionX);
            final int yDiff = (int) Math.abs(y - lastMotionY);

            boolean xMoved = xDiff > touchSlop;
            boolean yMoved = yDiff > touchSlop;

            if (xMoved || yMoved) {
                activeHardwareLayers(true);
                if (xDiff > yDiff) {
                    if (touchListener != null) {
                        touchListener.startCollectionScrolling(getCurrentCollection(), (x - lastMotionX) > 0);
                    }
                    touchState = TOUCH_STATE_SCROLLING_X;
                } else {
                    if (touchListener != null) {
                        touchListener.startPageScrolling(getCurrentPages(), getCurrentPage(), (y - lastMotionY) > 0, hasTop());
                    }
                    touchState = TOUCH_STATE_SCROLLING_Y;
                }
                // Re-anchors at the point where the slop was crossed, so the first scroll step
                // doesn't jump by the slop distance.
                lastMotionX = x;
                lastMotionY = y;
            }
        }
    }

    /**
     * Settles the drag on its own axis: above the minimum fling speed it snaps in the fling
     * direction, otherwise to the nearest end.
     */
    private void computeFling() {
        final VelocityTracker velocityTracker = this.velocityTracker;
        // Units of 1000 give pixels per second, capped at maximumVelocity.
        velocityTracker.computeCurrentVelocity(1000, maximumVelocity);

        if (touchState == TOUCH_STATE_SCROLLING_X) {
            animationStateScrolling = TOUCH_STATE_SCROLLING_X;
            int velocityX = (int) velocityTracker.getXVelocity();
            if (Math.abs(velocityX) > minimumVelocity) {
                snap(velocityX);
            } else {
                snapDestination();
            }
        } else if (touchState == TOUCH_STATE_SCROLLING_Y) {
            // An upward drag on a card with no bottom page is undone by animating the cards back
            // instead of snapping; the return skips recycling the tracker below.
            if (displacement < 0 && !hasBottom()) {
                // Last page
                computeScrollingLastPage();
                return;
            }
            animationStateScrolling = TOUCH_STATE_SCROLLING_Y;
            int velocityY = (int) velocityTracker.getYVelocity();
            if (Math.abs(velocityY) > minimumVelocity) {
                snap(velocityY);
            } else {
                snapDestination();
            }
        }

        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    /**
     * reset zeroes displacement and notifies listeners; each card then animates back to zero
     * translation and full alpha over durationDefault.
     */
    private void computeScrollingLastPage() {
        reset();
        int size = views.size();
        for (int i = 0; i < size; i++) {
            final CardItemView view = views.get(i);
            view.animate().translationX(0).translationY(0).alpha(1).setDuration(durationDefault).setListener(new AnimatorListenerNineAdapter(view)).start();
        }
    }

    /**
     * Each card starts pushed outward by its column and row, enlarged 1.8× and transparent, then
     * flies into place. Example: i=7 is column 1, row 2, so it starts at (0, 500), and the middle
     * column finishes in 400ms against 600ms for the sides.
     */
    public void animateIn() {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            int col = i % 3;
            int row = i <= 2 ? 0 : i <= 5 ? 1 : 2;
            final View view = views.get(i);
            view.setTranslationX(col == 0 ? -400 : col == 1 ? 0 : 400);
            view.setTranslationY(row == 0 ? -500 : row == 1 ? 0 : 500);
            view.setAlpha(0);
            view.setScaleX(1.8f);
            view.setScaleY(1.8f);
            view.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1).setDuration(col == 1 ? 400 : 600).setListener(new AnimatorListenerNineAdapter(view)).start();
        }
    }

    /**
     * Plays the downward move into the collections menu without a drag and reports the current
     * collection to callback when done; it does nothing while mainAnimator runs.
     */
    public void goToCollection(final Callback callback) {
        if (!mainAnimator.isRunning()) {
            activeHardwareLayers(true);
            forcingGoToCollection = true;
            AnimatorListenerNineAdapter animatorListenerNineAdapter = new AnimatorListenerNineAdapter(this) {

                @Override
                public void onAnimationEnd(Animator animator) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            forcingGoToCollection = false;
                            activeHardwareLayers(false);
                            if (touchListener != null) {
                                touchListener.startCollectionsMenu(getCurrentCollection());
                            }
                            resetBoundView();
                            callback.onCallback(getCurrentCollection());
                        }
                    });

                    super.onAnimationEnd(animator);
                }

            };
            // Starting at 1 rather than 0 makes displacement positive from the first frame, so
            // transformViews treats it as a downward move.
            animationStateScrolling = TOUCH_STATE_SCROLLING_Y;
            displacement = 1f;
            float destinyFinal = getSizeWidget();
            // No interpolator is set here, so this uses whichever was last set:
            // AccelerateDecelerate from init until animateViews first installs a
            // DecelerateInterpolator.
            mainAnimator.setFloatValues(displacement, destinyFinal);
            mainAnimator.setDuration(durationDefault);
            mainAnimator.removeAllListeners();
            mainAnimator.addListener(animatorListenerNineAdapter);
            mainAnimator.start();
        }
    }

    /**
     * Animates a downward page move from 1 to the widget size. With no top page this opens the
     * collections menu through goToTopAnimationListener; otherwise swapViews calls top() because
     * displacement ends positive.
     */
    public void goToTop() {
        if (!mainAnimator.isRunning()) {
            activeHardwareLayers(true);
            animationStateScrolling = TOUCH_STATE_SCROLLING_Y;
            displacement = 1f;
            float destinyFinal = getSizeWidget();
            mainAnimator.setFloatValues(displacement, destinyFinal);
            mainAnimator.setDuration(durationDefault);
            mainAnimator.removeAllListeners();
            if (!hasTop() && displacement > 0 && animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
                mainAnimator.addListener(goToTopAnimationListener);
            } else if (destinyFinal != 0) {
                mainAnimator.addListener(defaultAfterAnimationListener);
            }
            mainAnimator.start();
        }
    }

    private void performGoToCollections(float percent) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            CardItemView view = views.get(i);
            view.performGoToCollections(percent);
        }
    }

    private void performGoToAddPage(float percent) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            CardItemView view = views.get(i);
            view.performGoToAddPage(percent);
        }
    }

    /**
     * Length of a full swipe: 80% of the width, e.g. 1080 → 864.
     */
    private int getSizeWidget() {
        return (int) (getWidth() * 0.8f);
    }

    public void performScrollX(float deltaX) {
        // Example with size 864: displacement 850 and deltaX -30 gives 880, clamped to 864.
        displacement = Math.max(-getSizeWidget(), Math.min(getSizeWidget(), (int) (displacement - deltaX)));
        float size = getSizeWidget();
        float percent = Math.abs(displacement) / size;
        if (touchListener != null) {
            touchListener.moveCollectionScrolling(percent, displacement > 0);
        }
        int size2 = views.size();
        for (int i = 0; i < size2; i++) {
            CardItemView view = views.get(i);
            view.performScrollX(percent, displacement > 0);
        }
        transformObserves(percent, displacement > 0);
    }

    /**
     * A negative displacement means the finger moved up. Past the last page it plays the add-page
     * transition, and past the first page the collections transition; otherwise cards scroll
     * pages, with the flag true for upward moves.
     */
    public void performScrollY(float deltaY) {
        displacement = Math.max(-getSizeWidget(), Math.min(getSizeWidget(), (int) (displacement - deltaY)));
        float size = getSizeWidget();
        float percent = Math.abs(displacement) / size;
        if (touchListener != null) {
            touchListener.movePageScrolling(percent, displacement > 0, hasTop());
        }

        if (displacement < 0 && !hasBottom()) {
            performGoToAddPage(percent);
        } else if (displacement > 0 && !hasTop()) {
            performGoToCollections(percent);
        } else {
            int size2 = views.size();
            for (int i = 0; i < size2; i++) {
                CardItemView view = views.get(i);
                view.performScrollY(percent, displacement < 0);
            }
        }
    }

    /**
     * A fling commits only if it agrees with the side already dragged; otherwise the target is 0.
     * The duration is (600/|v|)·300 with a floor of 200, e.g. v=500 → 360ms, v=2000 → 200ms;
     * computeFling calls this only above the minimum speed.
     */
    public void snap(float velocity) {
        int destinyFinal = 0;
        if (velocity > 0) {
            if (displacement > 0) {
                // Snap to the right
                destinyFinal = getSizeWidget();
            }
        } else {
            if (displacement < 0) {
                // Snap to the left
                destinyFinal = -getSizeWidget();
            }
        }
        int duration = Math.max((int) ((600f / Math.abs(velocity)) * 300), 200);
        animateViews(destinyFinal, duration, null);
    }

    /**
     * Commits only past half the swipe length; with size 864, displacement 500 passes 432 and goes
     * to 864, while 300 returns to 0.
     */
    public void snapDestination() {
        int destinyFinal = 0;
        if (displacement > (getSizeWidget() * 0.5f)) {
            destinyFinal = getSizeWidget();
        } else if (displacement < (-getSizeWidget() * 0.5f)) {
            destinyFinal = -getSizeWidget();
        }
        animateViews(destinyFinal, durationDefault, null);
    }

    /**
     * An explicit listener wins. Otherwise a downward vertical move with no top page gets the
     * collections-menu listener, even when snapping back to 0, and any other non-zero destination
     * gets the swap listener. A snap back to 0 with neither leaves no end action.
     */
    private void animateViews(int destinyFinal, int duration, Animator.AnimatorListener animatorListener) {
        mainAnimator.setFloatValues(displacement, destinyFinal);
        mainAnimator.setDuration(duration);
        // This replaces the interpolator for every later use of mainAnimator, including
        // goToCollection and goToTop.
        mainAnimator.setInterpolator(new DecelerateInterpolator());
        mainAnimator.removeAllListeners();
        if (animatorListener != null) {
            mainAnimator.addListener(animatorListener);
        } else {
            if (!hasTop() && displacement > 0 && animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
                mainAnimator.addListener(goToTopAnimationListener);
            } else if (destinyFinal != 0) {
                mainAnimator.addListener(defaultAfterAnimationListener);
            }
        }
        mainAnimator.start();
    }

    /**
     * Used after a collection change or reload, unlike the vertical path, which only calls
     * resetAnimators.
     */
    private void reset() {
        resetAnimators();
        resetObserves(currentCollection);
        if (touchListener != null) {
            touchListener.endCollectionScrolling(currentCollection);
        }
    }

    /**
     * Removing listeners before cancel keeps the end listeners, which cancel also triggers, from
     * running.
     */
    private void resetAnimators() {
        animationStateScrolling = 0;
        displacement = 0;
        if (mainAnimator != null) {
            mainAnimator.removeAllListeners();
            mainAnimator.cancel();
        }
    }

    /**
     * Completes jumpToLastPage: each card moves to its last page and reloads its pages before the
     * page listener is told of the new page.
     */
    private void swapForceLastView() {
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
            for (CardItemView view : views) {
                view.last();
                view.loadPages();
            }
            if (touchListener != null) {
                touchListener.endPageScrolling(getCurrentPage());
            }
            resetAnimators();
        }
    }

    /**
     * Commits a finished animation. Horizontally, a negative displacement (finger moved left)
     * moves to the next collection, otherwise the previous one; vertically, negative goes to
     * bottom, otherwise top.
     */
    private void swapViews() {
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_X) {
            if (displacement < 0) {
                next();
            } else {
                previous();
            }
            reset();
        }
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
            if (displacement < 0) {
                bottom();
            } else {
                top();
            }
            if (touchListener != null) {
                touchListener.endPageScrolling(getCurrentPage());
            }
            resetAnimators();
        }
    }

    public void reloadPages() {
        for (CardItemView view : views) {
            view.loadPages();
        }
    }

    public void reloadFront() {
        for (CardItemView view : views) {
            view.loadFront();
        }
    }

    public void reloadPage(int page) {
        for (CardItemView view : views) {
            view.loadPage(page);
        }
    }

    /**
     * When not already on the last page, each card loads that page into its bottom slot, and an
     * upward swipe to -size is animated. The callback fires at animation end, before the posted
     * swapForceLastView runs.
     */
    public void jumpToLastPage(final Callback callback) {
        final int lastPage = getCurrentPages() - 1;
        if (getCurrentPage() != lastPage) {
            animationStateScrolling = TOUCH_STATE_SCROLLING_Y;
            displacement = 1f;
            for (CardItemView view : views) {
                view.loadForcingLastPageInBottom(lastPage);
            }
            Animator.AnimatorListener lastPageAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activeHardwareLayers(false);
                            swapForceLastView();
                        }
                    });
                    callback.onCallback(null);
                }
            };
            animateViews(-getSizeWidget(), durationDefault, lastPageAnimatorListener);
        } else {
            callback.onCallback(null);
        }
    }

    /**
     * Wraps past the end, e.g. with 5 collections, 4 → 0.
     */
    private void next() {
        previousCollection = currentCollection;
        currentCollection = currentCollection + 1;
        if (currentCollection > getSize() - 1) {
            currentCollection = 0;
        }
        for (CardItemView view : views) {
            view.next(currentCollection);
        }
    }

    /**
     * Wraps below zero, e.g. 0 → getSize() - 1.
     */
    private void previous() {
        previousCollection = currentCollection;
        currentCollection = currentCollection - 1;
        if (currentCollection < 0) {
            currentCollection = getSize() - 1;
        }
        for (CardItemView view : views) {
            view.previous(currentCollection);
        }
    }

    public void top() {
        for (CardItemView view : views) {
            view.top();
        }
    }

    public void bottom() {
        for (CardItemView view : views) {
            view.bottom();
        }
    }

    /**
     * Sets the collection directly with no range check and leaves previousCollection unchanged;
     * each card is hidden, reloaded and animated into place. It notifies observers but not
     * touchListener.
     */
    public void jumpToCollection(int jumpCollection) {
        currentCollection = jumpCollection;
        for (CardItemView view : views) {
            view.setAlpha(0);
            view.load(currentCollection);
            view.resetHorizontal(jumpCollection);
            view.animateToMyPositionFromCollection();
        }
        resetAnimators();
        resetObserves(currentCollection);
    }

    public void resetBoundView() {
        for (CardItemView view : views) {
            view.resetBoundView();
        }
    }

    /**
     * Replays one animation frame on the axis stored in animationStateScrolling. For vertical
     * moves fromLeft means downward, so performScrollY receives !fromLeft, which means upward.
     */
    public void transformViews(float percent, boolean fromLeft) {
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_X) {
            if (touchListener != null) {
                touchListener.moveCollectionScrolling(percent, fromLeft);
            }
            for (CardItemView view : views) {
                view.performScrollX(percent, fromLeft);
            }
            transformObserves(percent, fromLeft);
        }

        if (animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
            // The forcing flag overrides the hasTop check, so goToCollection always plays the
            // collections transition.
            boolean performGoToCollections = forcingGoToCollection || (!hasTop() && displacement > 0);
            boolean performGoToAddPage = !hasBottom() && displacement < 0;

            if (touchListener != null) {
                // While forcing, the listener is told there is no top page, matching the
                // transition being played.
                touchListener.movePageScrolling(percent, fromLeft, forcingGoToCollection ? false : hasTop());
            }
            if (performGoToCollections) {
                performGoToCollections(percent);
            } else {
                for (CardItemView view : views) {
                    if (performGoToAddPage) {
                        view.performGoToAddPage(percent);
                    } else {
                        view.performScrollY(percent, !fromLeft);
                    }
                }
            }
        }
    }

}
