/*
 * Shows a three-column grid of collection cells, one per CollectionGroup from the LauncherManager,
 * and pages every cell together through its group's entries when the user drags sideways. Touch
 * events pass through onInterceptTouchEvent and onTouchEvent into setStateIfNeeded, which locks a
 * gesture to one axis. performScrollX and performScrollY then move the shared displacement value,
 * and on release computeFling picks a target that animateViews reaches with mainAnimator. Each
 * animator frame writes displacement and calls transformViews, and the end listener calls
 * swapViews, which advances currentPage with wrap-around and reports the new page through reset.
 * Vertical drags only report progress to CollectionsGridListener, and load must run before paging
 * because it fetches the groups and builds the cells.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.Callback;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.CollectionGroup;
import com.fortysevendeg.ninecardslauncher.utils.objects.CollectionsGroups;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class CollectionGalleryLayout extends AbstractCardGridLayout<CollectionItemView> {

    /**
     * Gesture axis states; the same values also fill animationStateScrolling, which records the
     * axis an animation belongs to.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING_X = 1;
    private static final int TOUCH_STATE_SCROLLING_Y = 2;

    // Maximum overscroll allowed on the first and last page
    private static float MAXIMUM_PERCENT_LOCK = 0.15f;

    ContextUtils contextUtils;
    LauncherManager launcherManager;

    /**
     * One animator is reused for every snap. Its update listener from init stays attached across
     * removeAllListeners calls, because those calls drop only the start and end listeners.
     */
    private ValueAnimator mainAnimator;
    private VelocityTracker velocityTracker = null;
    private int touchState = TOUCH_STATE_REST;
    /**
     * Axis captured when a gesture ends or jumpToLastPage starts; transformViews and swapViews
     * branch on it, and resetAnimators sets it back to rest.
     */
    private int animationStateScrolling = 0;
    private int touchSlop;
    private int maximumVelocity;
    private int minimumVelocity;
    /**
     * Before an axis is chosen, these hold the touch-down point for the slop check; after that,
     * they hold the previous event's position for per-event deltas.
     */
    private float lastMotionX;
    private float lastMotionY;
    /**
     * Index into every cell's group entries, from 0 to getSize() - 1; next and previous wrap
     * between the two ends.
     */
    protected int currentPage;
    /**
     * Signed offset in pixels, clamped to plus or minus getSizeWidget(). Horizontally, a positive
     * value comes from a rightward drag and makes swapViews call previous(), while a negative
     * value calls next(); mainAnimator frames overwrite it.
     */
    private float displacement;
    private CollectionsGridListener collectionsGridListener;
    private CollectionsGroups groups;
    private boolean enabled = true;
    /**
     * True only while jumpToLastPage's animation runs; it mutes movePageScrolling to the listener,
     * but the cells still scroll.
     */
    private boolean movingToLastPage;

    public CollectionGalleryLayout(Context context) {
        super(context);
        init();
    }

    public CollectionGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Reads the scaled paging slop and fling velocities in pixels; the animator is created with an
     * empty 0-to-0 range and gets its real range in animateViews.
     */
    private void init() {
        contextUtils = RoboGuice.getInjector(getContext()).getInstance(ContextUtils.class);
        launcherManager = RoboGuice.getInjector(getContext()).getInstance(LauncherManager.class);
        durationDefault = getResources().getInteger(R.integer.duration_default);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mainAnimator = ValueAnimator.ofFloat(0, 0);
        mainAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator value) {
                displacement = (Float) value.getAnimatedValue();
                // Turns each frame into a fraction of a full page, e.g. width 1000 gives a size of
                // 800, so displacement -400 gives percent 0.5 with fromLeft false.
                float percent = Math.abs(displacement) / getSizeWidget();
                transformViews(percent, displacement > 0);
            }
        });
    }

    /**
     * Callbacks raised by the layout. Every call site checks for a null listener, so events are
     * dropped when none is set. Page and vertical callbacks come from the touch and animation
     * path, and the item callbacks are forwarded from each cell through collectionsItemListener.
     */
    public static interface CollectionsGridListener {

        public void edit(int collection, int x, int y);

        public void editColors(int collection, int x, int y);

        public void endPageScrolling(int page);

        public void endVerticalScrolling();

        public void goToCollection(int position);

        public void movePageScrolling(float percent, boolean next);

        public void moveVerticalScrolling(float percent, boolean down);

        public void onChangeItem(int x, int y);

        public void reloadCollections();

        public void removeCollection(Collection collection);

        public void share(int collection, int x, int y);

        public void startPageScrolling(int page, boolean next);

        public void startSort(View view, int x, int y);

        public void startVerticalScrolling(boolean down);

    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The page count is the number of entries in the first group only; it is 0 when there are no
     * groups. groups is null until load runs, so calling this earlier throws a
     * NullPointerException.
     */
    public int getSize() {
        return groups.getPages() != null && groups.getPages().size() > 0 ? groups.getPages().get(0).size() : 0;
    }

    public boolean isShowingOptions() {
        for (CollectionItemView view : views) {
            if (view.isShowingOptions()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each cell that shows options, the unlock listener is called before its options are
     * hidden, so it can be called more than once.
     */
    public void hideOptions() {
        for (CollectionItemView view : views) {
            if (view.isShowingOptions()) {
                callUnlockListener();
                view.hideOptions();
            }
        }
    }

    public void setTypeAnimation(AnimationType typeAnimation) {
        for (CollectionItemView view : views) {
            view.setTypeAnimation(typeAnimation);
        }
    }

    /**
     * Fades and slides the grid down together, e.g. percent 0.25 gives alpha 0.75 and a drop of a
     * quarter of the card height.
     */
    public void transformOut(float percent) {
        setAlpha(1f - percent);
        setTranslationY(getHeightCards() * percent);
    }

    /**
     * A position past 8 folds onto cell position % 9, e.g. 13 becomes 4 (row 1, column 1). Scale
     * falls from 4 at percent 0 to 1 at percent 1, while alpha rises with percent.
     */
    public void transformIn(float percent, int position) {
        if (position >= 9) {
            position = position % 9;
        }
        // The icon transform runs only in the last fifth and maps 0.8..1 onto 0..1, so percent 0.9
        // gives 0.5.
        if (percent > 0.8f) {
            views.get(position).transformIcon(5 * (percent - 0.8f));
        }
        int goToRow = position / 3;
        int goToColumn = position % 3;
        setScaleX(4f - (3 * percent));
        setScaleY(4f - (3 * percent));
        setAlpha(percent);
        int auxX = 0;
        int auxY = 0;
        if (goToColumn == 0) {
            auxX = widthCards / 5;
        } else if (goToColumn == 2) {
            auxX = -(widthCards / 5);
        }
        if (goToRow == 0) {
            auxY = heightCards / 5;
        } else if (goToRow == 2) {
            auxY = -(heightCards / 5);
        }
        // The pivot is the column times 1.5 card widths, nudged a fifth of a card toward the
        // middle for the outer columns. With widthCards 300, pivotX is 60, 450 or 840 for columns
        // 0, 1 and 2; rows work the same way with heightCards.
        setPivotX((widthCards * goToColumn) + ((widthCards / 2) * goToColumn) + auxX);
        setPivotY((heightCards * goToRow) + ((heightCards / 2) * goToRow) + auxY);
    }

    public void setCollectionsGridListener(CollectionsGridListener collectionsGridListener) {
        this.collectionsGridListener = collectionsGridListener;
    }

    /**
     * Needs the view already laid out. Cards are a third of the width, and a third of the height
     * after the vertical margin is taken off twice, e.g. width 900 gives widthCards 300.
     */
    public void load() {
        int marginVerticalCollectionGrid = (int) contextUtils.getDimensionResource("margin_vertical_collection_grid") * 2;
        widthCards = getWidth() / 3;
        heightCards = (getHeight() - marginVerticalCollectionGrid) / 3;
        views.clear();
        removeAllViews();
        groups = launcherManager.getCollectionsGroups();
        int column = 0;
        int row = 0;
        // Cells fill row by row in three columns, so the sixth group (index 5) lands in row 1,
        // column 2. Every group gets a cell, and rows keep growing past 2 if there are more than
        // nine.
        for (CollectionGroup collectionGroup : groups.getPages()) {
            CollectionItemView view = new CollectionItemView(getContext());
            view.setCollectionsItemListener(collectionsItemListener);
            view.setColumn(column);
            view.setRow(row);
            view.setData(collectionGroup);
            view.setParentCollectionGalleryLayout(this);
            // Each new cell starts on page 0. reset afterwards clears any leftover displacement
            // and reports endPageScrolling.
            view.load(0);
            views.add(view);
            addView(view, getLayoutCellParams(row, column));
            if (column < 2) {
                column++;
            } else {
                column = 0;
                row++;
            }
        }
        reset();
    }

    /**
     * Opens a gap of spaceColors next to the chosen row. Row 0 moves cells 3 to 8 down, row 1
     * moves cells 6 to 8 down, and any other row moves cells 0 to 5 up. The indices reach 8, so
     * nine cells must exist.
     */
    public void openCollectionForColors(int currentRow, int spaceColors) {
        if (currentRow < 2) {
            int startCollection = 0;
            if (currentRow == 0) {
                startCollection = 3;
            } else {
                startCollection = 6;
            }
            for (int i = startCollection; i < 9; i++) {
                final View view = views.get(i);
                view.animate().translationY(spaceColors)
                  .setDuration(durationDefault)
                  .setListener(new AnimatorListenerNineAdapter(view))
                  .start();
            }
        } else {
            for (int i = 0; i < 6; i++) {
                final View view = views.get(i);
                view.animate().translationY(-spaceColors)
                  .setDuration(durationDefault)
                  .setListener(new AnimatorListenerNineAdapter(view))
                  .start();
            }
        }
    }

    /**
     * Returns all nine cells to their resting vertical position.
     */
    public void closeCollectionForColors() {
        for (int i = 0; i < 9; i++) {
            final View view = views.get(i);
            view.animate().translationY(0)
              .setDuration(durationDefault)
              .setListener(new AnimatorListenerNineAdapter(view))
              .start();
        }
    }

    public boolean hasViews() {
        return views.size() > 0;
    }

    /**
     * Returns false without change when load has built no cells. An IndexOutOfBoundsException
     * anywhere in the first pass switches to page 0 and restarts from cell 0. The second pass has
     * no catch, so a further exception of that kind reaches the caller.
     */
    public boolean reload() {
        if (views.size() > 0) {
            groups = launcherManager.getCollectionsGroups();
            try {
                for (int i = 0; i < 9; i++) {
                    views.get(i).setData(groups.getPages().get(i));
                    views.get(i).load(currentPage);
                }
            } catch (IndexOutOfBoundsException  e) {
                currentPage = 0;
                for (int i = 0; i < 9; i++) {
                    views.get(i).setData(groups.getPages().get(i));
                    views.get(i).load(currentPage);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Cells are hidden first so none shows at its resting place before the posted runnable moves
     * them. The zero-delay post runs after the current message on the calling thread's looper.
     */
    public void animateIn() {
        int count = views.size();
        for (int i = 0; i < count; i++) {
            views.get(i).setVisibility(INVISIBLE);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final int count = CollectionGalleryLayout.this.views.size();
                for (int i = 0; i < count; i++) {
                    // Indices 6 and above all count as row 2. Column 0 starts 400 px left and row
                    // 0 starts 500 px up; the middle column settles in 400 ms and the outer
                    // columns in 600 ms.
                    int col = i % 3;
                    int row;
                    if (i <= 2) {
                        row = 0;
                    } else if (i <= 5) {
                        row = 1;
                    } else {
                        row = 2;
                    }

                    final CollectionItemView view = CollectionGalleryLayout.this.views.get(i);
                    view.setVisibility(VISIBLE);
                    view.setTranslationX(col == 0 ? -400f : col == 1 ? 0f : 400f);
                    view.setTranslationY(row == 0 ? -500f : row == 1 ? 0f : 500f);
                    view.setAlpha(0f);
                    view.setScaleX(1.8f);
                    view.setScaleY(1.8f);
                    view.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).alpha(1f)
                      .setDuration(col == 1 ? 400 : 600)
                      .setListener(new AnimatorListenerNineAdapter(view))
                      .start();
                }
            }
        }, 0);
    }

    /**
     * Distance of one full page move: 80% of the width, e.g. 1080 gives 864.
     */
    private int getSizeWidget() {
        return (int) (getWidth() * 0.8f);
    }

    /**
     * Uses the same clamp as the horizontal case but has no edge lock. Only the listener receives
     * the progress; the cells are not moved here.
     */
    public void performScrollY(float delta) {
        // The int cast drops the fraction; e.g. displacement 100 and delta 30 give 70, and a size
        // of 800 caps the result at plus or minus 800.
        displacement = Math.max(-getSizeWidget(), Math.min(getSizeWidget(), (int) (displacement - delta)));
        float size = getSizeWidget();
        float percent = Math.abs(displacement) / size;
        if (collectionsGridListener != null) {
            collectionsGridListener.moveVerticalScrolling(percent, displacement > 0);
        }
    }

    public void performScrollX(float delta) {
        displacement = Math.max(-getSizeWidget(), Math.min(getSizeWidget(), (int) (displacement - delta)));
        float size = getSizeWidget();
        float percent = Math.abs(displacement) / size;
        // Edge lock: on the first page with size 800, a drag to 200 gives percent 0.25, which
        // exceeds 0.15, so displacement becomes 120. The last page mirrors this on the negative
        // side, and with one page both checks apply.
        if (currentPage == 0 && displacement > 0 && percent > MAXIMUM_PERCENT_LOCK) {
            displacement = MAXIMUM_PERCENT_LOCK * size;
            percent = MAXIMUM_PERCENT_LOCK;
        }
        if (currentPage == getSize() - 1 && displacement < 0 && percent > MAXIMUM_PERCENT_LOCK) {
            displacement = -size * MAXIMUM_PERCENT_LOCK;
            percent = MAXIMUM_PERCENT_LOCK;
        }
        // The listener is muted while jumpToLastPage runs, but the cells below are still moved.
        if (collectionsGridListener != null && !movingToLastPage) {
            collectionsGridListener.movePageScrolling(percent, displacement > 0);
        }
        int count = views.size();
        for (int i = 0; i < count; i++) {
            views.get(i).performScrollX(percent, displacement > 0);
        }
    }

    public void activeHardwareLayers(boolean activeHardware) {
        for (CollectionItemView view : views) {
            AppUtils.activeHardwareLayers(view, activeHardware);
        }
    }

    /**
     * Cells get a fixed size from widthCards and heightCards, so load sets those before any params
     * are built.
     */
    private android.support.v7.widget.GridLayout.LayoutParams getLayoutCellParams(int row, int col) {
        android.support.v7.widget.GridLayout.LayoutParams lp = new android.support.v7.widget.GridLayout.LayoutParams();
        lp.columnSpec = android.support.v7.widget.GridLayout.spec(col);
        lp.rowSpec = android.support.v7.widget.GridLayout.spec(row);
        lp.height = heightCards;
        lp.width = widthCards;
        return lp;
    }

    /**
     * When disabled, this returns true and steals every event, which onTouchEvent then ignores.
     * Once an axis is locked, moves skip tracking and return true so onTouchEvent handles them.
     * Otherwise the event is stolen only after setStateIfNeeded picks an axis.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (enabled) {
            final int action = MotionEventCompat.getActionMasked(ev);
            if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST) {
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
                        // Listeners are removed before the cancel so the cancelled run's end
                        // callback cannot call swapViews. displacement keeps its mid-animation
                        // value, so the new drag continues from there.
                        if (mainAnimator.isRunning()) {
                            mainAnimator.removeAllListeners();
                            mainAnimator.cancel();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setStateIfNeeded(ev, x, y);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // The snap target is chosen before the state is cleared, because
                        // computeFling branches on touchState.
                        computeFling();
                        touchState = TOUCH_STATE_REST;
                        break;
                }
                result = touchState != TOUCH_STATE_REST;
            }
        }
        return result;
    }

    /**
     * Ignored when more than one pointer is down or onUnLockToughEvent returns true. It always
     * returns true so the rest of the gesture keeps arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() <= 1 && enabled && !onUnLockToughEvent()) {
            final int action = MotionEventCompat.getActionMasked(ev);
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
                case MotionEvent.ACTION_MOVE:
                    if (touchState == TOUCH_STATE_SCROLLING_X) {
                        requestDisallowInterceptTouchEvent(true);
                        // The delta is previous minus current, so a rightward move is negative and
                        // raises displacement, e.g. lastMotionX 200 and x 230 give deltaX -30 and
                        // displacement +30.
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
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    computeFling();
                    touchState = TOUCH_STATE_REST;
                    break;
            }
        }
        return true;
    }

    /**
     * No axis is picked while mainAnimator runs or typeLock is not NONE. Movement from the down
     * point is compared with the slop, and the larger axis wins, with ties going vertical; e.g. 20
     * px in x and 12 in y with a slop of 16 gives horizontal. Hardware layers turn on here and
     * hideAfterAnimationListener turns them off.
     */
    private void setStateIfNeeded(MotionEvent ev, float x, float y) {
        if (!mainAnimator.isRunning()) {
            if (typeLock == TypeLock.NONE) {
                boolean xMoved = (int) Math.abs(x - lastMotionX) > touchSlop;
                boolean yMoved = (int) Math.abs(y - lastMotionY) > touchSlop;
                if (xMoved || yMoved) {
                    activeHardwareLayers(true);
                    if ((int) Math.abs(x - lastMotionX) > (int) Math.abs(y - lastMotionY)) {
                        if (collectionsGridListener != null) {
                            collectionsGridListener.startPageScrolling(currentPage, (x - lastMotionX) > 0);
                        }
                        touchState = TOUCH_STATE_SCROLLING_X;
                    } else {
                        if (collectionsGridListener != null) {
                            collectionsGridListener.startVerticalScrolling((y - lastMotionY) > 0);
                        }
                        touchState = TOUCH_STATE_SCROLLING_Y;
                    }
                    // Resetting the reference means the first scroll delta excludes the slop
                    // distance already travelled.
                    lastMotionX = x;
                    lastMotionY = y;
                }
            }
        }
    }

    /**
     * The tracker must be non-null; both callers add the event just before. Velocity is in pixels
     * per second, capped at maximumVelocity. Pulls beyond the first or last page always spring
     * back to 0, and the tracker is recycled and cleared so the next gesture obtains a fresh one.
     */
    private void computeFling() {
        velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
        if (touchState == TOUCH_STATE_SCROLLING_X) {
            animationStateScrolling = TOUCH_STATE_SCROLLING_X;
            if (currentPage == 0 && displacement > 0) {
                animateViews(0, durationDefault, null);
            } else if (currentPage == getSize() - 1 && displacement < 0) {
                animateViews(0, durationDefault, null);
            } else {
                int velocity = (int) velocityTracker.getXVelocity();
                if (Math.abs(velocity) > minimumVelocity) {
                    snap(velocity);
                } else {
                    snapDestination();
                }
            }
        } else if (touchState == TOUCH_STATE_SCROLLING_Y) {
            // A vertical release records the axis and notifies the listener, but starts no
            // animation, so displacement keeps its value until reset or backToInitialPosition.
            animationStateScrolling = TOUCH_STATE_SCROLLING_Y;
            if (collectionsGridListener != null) {
                collectionsGridListener.endVerticalScrolling();
            }
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * After a vertical release, the axis is vertical, so animateViews attaches the end listener
     * and resetAnimators clears the state. After a horizontal one, it only settles displacement at
     * 0.
     */
    public void backToInitialPosition() {
        int destinyFinal = 0;
        animateViews(destinyFinal, durationDefault, null);
    }

    /**
     * A positive velocity (finger moving right) goes to the previous page unless on the first, and
     * a non-positive one goes to the next unless on the last; otherwise the target is 0. Duration:
     * 600 / 1200 * 300 = 150, which is raised to the 200 floor, while a velocity of 400 gives 450
     * ms.
     */
    public void snap(float velocity) {
        int destinyFinal = 0;
        if (velocity > 0 && currentPage > 0) {
            destinyFinal = getSizeWidget();
        }
        if (velocity <= 0 && currentPage < getSize() - 1) {
            destinyFinal = -getSizeWidget();
        }
        int duration = Math.max((int) (600 / Math.abs(velocity) * 300), 200);
        animateViews(destinyFinal, duration, null);
    }

    /**
     * A move past half a page commits, e.g. size 800 and displacement -450 give -800 (next page),
     * while 300 gives 0.
     */
    public void snapDestination() {
        int destinyFinal = 0;
        if (displacement > getSizeWidget() * 0.5f) {
            destinyFinal = getSizeWidget();
        } else if (displacement < -getSizeWidget() * 0.5f) {
            destinyFinal = -getSizeWidget();
        }
        animateViews(destinyFinal, durationDefault, null);
    }

    private void animateViews(int destinyFinal, int duration, Animator.AnimatorListener listener) {
        // Reached with no distance left to animate, so the page swap happens at once instead of
        // waiting for an animation end; a drag that ends at 0 only clears the scroll state.
        if (displacement == destinyFinal) {
            if (destinyFinal != 0) {
                swapViews();
            } else {
                resetAnimators();
            }
        } else {
            // The animation runs from the current displacement. Old end listeners are removed so
            // an earlier run's listener cannot fire, and a horizontal return to 0 gets none, so it
            // leaves animationStateScrolling as it is.
            mainAnimator.setFloatValues(displacement, destinyFinal);
            mainAnimator.setDuration(duration);
            mainAnimator.removeAllListeners();
            if (destinyFinal != 0 || animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
                if (listener != null) {
                    mainAnimator.addListener(listener);
                } else {
                    mainAnimator.addListener(hideAfterAnimationListener);
                }
            }
            mainAnimator.start();
        }
    }

    /**
     * Clears scroll state and then tells the listener which page is now current.
     */
    private void reset() {
        resetAnimators();
        if (collectionsGridListener != null) {
            collectionsGridListener.endPageScrolling(currentPage);
        }
    }

    /**
     * Listeners are removed before the cancel so no end callback runs; the update listener stays
     * attached.
     */
    public void resetAnimators() {
        animationStateScrolling = TOUCH_STATE_REST;
        displacement = 0;
        if (mainAnimator != null) {
            mainAnimator.removeAllListeners();
            mainAnimator.cancel();
        }
    }

    /**
     * The sign of displacement picks the direction, and reset then reports the new page. A
     * vertical run only clears the state.
     */
    private void swapViews() {
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_X) {
            if (displacement < 0) {
                next();
            } else {
                previous();
            }
            reset();
        } else if (animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
            resetAnimators();
        }
    }

    /**
     * The cells already show the last page as the incoming content; this makes it current, reloads
     * each cell, realigns it and clears the flag.
     */
    private void swapForceLastView() {
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_X) {
            movingToLastPage = false;
            currentPage = getSize() - 1;
            for (CollectionItemView view : views) {
                view.load(currentPage);
                view.resetHorizontal(currentPage);
            }
            reset();
        }
    }

    /**
     * Wraps forward, e.g. with 3 pages, page 2 becomes 0.
     */
    private void next() {
        currentPage++;
        if (currentPage > getSize() - 1) {
            currentPage = 0;
        }
        for (CollectionItemView view : views) {
            view.next(currentPage);
        }
    }

    /**
     * Wraps backward, e.g. page 0 becomes getSize() - 1.
     */
    private void previous() {
        currentPage--;
        if (currentPage < 0) {
            currentPage = getSize() - 1;
        }
        for (CollectionItemView view : views) {
            view.previous(currentPage);
        }
    }

    /**
     * The swap and layer change are posted so they run after the animator's end callback returns,
     * not inside it.
     */
    private Animator.AnimatorListener hideAfterAnimationListener = new AnimatorListenerNineAdapter(this) {
        @Override
        public void onAnimationEnd(Animator animation) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activeHardwareLayers(false);
                    swapViews();
                }
            });
            super.onAnimationEnd(animation);
        }
    };

    /**
     * Relays each cell event to the grid listener, or drops it when none is set.
     */
    private CollectionItemView.CollectionsItemListener collectionsItemListener = new CollectionItemView.CollectionsItemListener() {

        @Override
        public void onChangeItem(int x, int y) {
            if (collectionsGridListener != null) {
                collectionsGridListener.onChangeItem(x, y);
            }
        }

        @Override
        public void share(int collection, int x, int y) {
            if (collectionsGridListener != null) {
                collectionsGridListener.share(collection, x, y);
            }
        }

        @Override
        public void edit(int collection, int x, int y) {
            if (collectionsGridListener != null) {
                collectionsGridListener.edit(collection, x, y);
            }
        }

        @Override
        public void editColors(int collection, int x, int y) {
            if (collectionsGridListener != null) {
                collectionsGridListener.editColors(collection, x, y);
            }
        }

        @Override
        public void removeCollection(Collection collection) {
            if (collectionsGridListener != null) {
                collectionsGridListener.removeCollection(collection);
            }
        }

        @Override
        public void goToCollection(int position) {
            if (collectionsGridListener != null) {
                collectionsGridListener.goToCollection(position);
            }
        }

        @Override
        public void startSort(View view, int x, int y) {
            if (collectionsGridListener != null) {
                collectionsGridListener.startSort(view, x, y);
            }
        }

    };

    /**
     * Splits a flat index into a page and a cell, e.g. 20 gives page 2 and cell 2, while an index
     * under 9 gives page 0.
     */
    public void startGoToCollection(int position) {
        int page = position >= 9 ? position / 9 : 0;
        int positionItem = position >= 9 ? position % 9 : position;
        jumpToPage(page);
        setVisibility(View.VISIBLE);
        views.get(positionItem).hideItems();
    }

    /**
     * Undoes the scale and alpha set by transformIn; the pivot is left where it is.
     */
    public void endGoToCollection(int position) {
        int positionItem = position >= 9 ? position % 9 : position;
        views.get(positionItem).showItems();
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
    }

    /**
     * Switches without animation. page is not range-checked, and reset cancels any running
     * animator.
     */
    public void jumpToPage(int page) {
        currentPage = page;
        for (CollectionItemView view : views) {
            view.load(page);
            view.resetHorizontal(page);
        }
        reset();
    }

    /**
     * Starts displacement at 1 rather than its current value and animates to one full next-page
     * move while the cells show the last page as the incoming content. The callback runs at
     * animation end, before the posted swapForceLastView. When already on the last page, it runs
     * at once.
     */
    public void jumpToLastPage(final Callback callback) {
        if (currentPage < getSize() - 1) {
            movingToLastPage = true;
            animationStateScrolling = TOUCH_STATE_SCROLLING_X;
            displacement = 1;
            for (CollectionItemView view : views) {
                view.loadForcingLastPageInNext(currentPage);
            }
            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swapForceLastView();
                        }
                    });
                    callback.onCallback(null);
                }
            };
            animateViews(-getSizeWidget(), durationDefault, listener);
        } else {
            callback.onCallback(null);
        }
    }

    /**
     * fromLeft is displacement > 0. In the rest state, this does nothing.
     */
    public void transformViews(float percent, boolean fromLeft) {
        if (animationStateScrolling == TOUCH_STATE_SCROLLING_X) {
            if (collectionsGridListener != null && !movingToLastPage) {
                collectionsGridListener.movePageScrolling(percent, fromLeft);
            }
            for (CollectionItemView view : views) {
                view.performScrollX(percent, fromLeft);
            }
        } else if (animationStateScrolling == TOUCH_STATE_SCROLLING_Y) {
            if (collectionsGridListener != null) {
                collectionsGridListener.moveVerticalScrolling(percent, fromLeft);
            }
        }
    }

}
