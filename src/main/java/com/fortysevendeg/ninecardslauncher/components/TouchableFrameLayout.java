package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that turns touches into a paged gallery's gestures: a drag moves the pages through
 * performScroll, a release settles them with snap (a fling) or snapDestination (a slow drag), and a
 * tap on an AnimatedGalleryView reaches its listener's OnClick. Drags are ignored while the view is
 * disabled; without infinite scrolling the first page cannot be dragged back nor the last forward.
 */
public abstract class TouchableFrameLayout extends FrameLayout {

    /**
     * Chooses the axis used for positions, slop and velocity.
     */
    protected boolean horizontalGallery = true;

    protected boolean infinite = true;

    private VelocityTracker velocityTracker;

    private int touchSlop;

    private int minimumVelocity;

    private int maximumVelocity;

    private float downX;

    private float downY;

    private float lastPosition;

    // Sum of the finger's movement since the drag started, positive toward the previous page.
    private float dragged;

    private boolean dragging;

    private boolean moved;

    public TouchableFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Moves the pages by delta pixels; a negative delta moves them toward the previous page.
     */
    public abstract void performScroll(float delta);

    /**
     * Settles the pages after a fling; a positive velocity goes toward the previous page.
     */
    public abstract void snap(float velocity);

    /**
     * Settles the pages after a drag released without a fling.
     */
    public abstract void snapDestination();

    public abstract boolean isFirst();

    public abstract boolean isLast();

    private float getPosition(MotionEvent event) {
        return horizontalGallery ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger passes the slop along the axis while enabled, returning true
                // takes the rest of the gesture from the children.
                if (!dragging && isEnabled() && passedSlop(event)) {
                    startDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Until a drag starts, children keep the events, so their own taps still work.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isEnabled() && passedSlop(event)) {
                    startDrag(event);
                }
                // Set even while disabled, so a long movement that never drags does not count as a
                // tap.
                if (passedSlop(event)) {
                    moved = true;
                }
                if (dragging) {
                    float position = getPosition(event);
                    drag(position - lastPosition);
                    lastPosition = position;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Pixels per second, capped at the system's maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    float velocity = horizontalGallery ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minimumVelocity) {
                        snap(velocity);
                    } else {
                        snapDestination();
                    }
                } else if (!moved) {
                    tap();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snapDestination();
                }
                endTouch();
                return true;
        }
        // Every event is consumed, so this frame receives the rest of the gesture.
        return true;
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        lastPosition = getPosition(event);
        dragged = 0;
        dragging = false;
        moved = false;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    private boolean passedSlop(MotionEvent event) {
        float distance = horizontalGallery ? event.getX() - downX : event.getY() - downY;
        return Math.abs(distance) > touchSlop;
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        moved = true;
        lastPosition = getPosition(event);
        // Stops a scrolling parent from taking the drag away.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A positive movement (finger toward the end of the axis) shows the previous page, so the
     * pages scroll by its opposite. Without infinite scrolling the sum of the drag is kept out of
     * the side that has no page.
     */
    private void drag(float movement) {
        // Example without infinite scrolling, on the first page: dragged -20, movement +50. The
        // target 30 is clamped to 0, so delta is 20 and the pages scroll by -20.
        float target = dragged + movement;
        if (!infinite) {
            if (isFirst() && target > 0) {
                target = 0;
            }
            if (isLast() && target < 0) {
                target = 0;
            }
        }
        float delta = target - dragged;
        dragged = target;
        if (delta != 0) {
            performScroll(-delta);
        }
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            // Recycled at the end of every gesture and obtained again on the next touch.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void tap() {
        if (this instanceof AnimatedGalleryView) {
            clickGallery((AnimatedGalleryView<?>) this);
        }
    }

    /**
     * The type parameter lets get(position) and OnClick agree on T.
     */
    private static <T> void clickGallery(AnimatedGalleryView<T> gallery) {
        int position = gallery.getCurrentScreen();
        // No click without a listener or data, or when the current screen is past the last item.
        if (gallery.hasListener() && gallery.getData() != null && position < gallery.getSize()) {
            gallery.animatedGalleryListener.OnClick(position, gallery.get(position));
        }
    }

}
