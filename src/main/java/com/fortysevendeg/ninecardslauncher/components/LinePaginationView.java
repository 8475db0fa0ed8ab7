/*
 * Draws a vertical page indicator: a filled bar one page tall (the view height divided by the page
 * count) whose top edge follows scrolling. A caller sets the pages with resetPages, feeds scroll
 * progress to move, then calls endMovement to snap the bar to the final page and hide it after a
 * delay. hide slides the bar out sideways and then sets it GONE. The hide animator and the delayed
 * hide runnable are shared by these calls, so move cancels both before it redraws.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class LinePaginationView extends View {

    private ContextUtils contextUtils;

    private int heightLine;

    private int yPosition = 0;

    private int countPages;

    private int currentPage;

    private boolean enabled = true;

    private Rect rect;
    private Paint paint;

    private ValueAnimator hideAnimator;

    private Handler handlerHideLine;

    /**
     * Runs once, after endMovement's delay. Clearing the handler afterwards turns a later
     * removeCallbacks into a no-op.
     */
    private Runnable runnableHideLine = new Runnable() {
        @Override
        public void run() {
            hide();
            handlerHideLine = null;
        }
    };

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Keeps its own flag, which only move reads. While it is false, the bar ignores scroll
     * updates.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LinePaginationView(Context context) {
        super(context);
        init(context);
    }

    public LinePaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LinePaginationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        // This dimension sets the bar's fixed horizontal extent. rect.left and rect.right never
        // change after this; onDraw sets only top and bottom.
        int widthTopBar = (int) contextUtils.getDimensionResource("height_top_bar_line");
        rect = new Rect();
        rect.left = 0;
        rect.right = widthTopBar;
        paint = new Paint();
        paint.setColor(contextUtils.getColorResourceFromTheme("top_bar_color_line"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The start and end values are placeholders. hide sets them to the view width each time it
        // runs.
        hideAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
        hideAnimator.setDuration(600);
    }

    /**
     * Hides the bar; show() or move() must make it visible again.
     */
    public void resetPages(int countPages, int currentPage) {
        this.countPages = countPages;
        this.currentPage = currentPage;
        setVisibility(View.GONE);
        if (countPages > 1) {
            // Example: a 900 px tall view with 3 pages gives heightLine 300, and currentPage 1
            // puts the bar at 300. Before layout, getHeight() is 0, so heightLine stays 0 until
            // move recomputes it.
            heightLine = getHeight() / countPages;
            yPosition = heightLine * currentPage;
        }
    }

    /**
     * Snaps the bar to the page, then replaces any pending hide with a new one a second later. The
     * new Handler binds to the calling thread's looper.
     */
    public void endMovement(int page) {
        currentPage = page;
        yPosition = heightLine * page;
        invalidate();
        removeCallbacks();
        handlerHideLine = new Handler();
        handlerHideLine.postDelayed(runnableHideLine, 1000);
    }

    public void removeCallbacks() {
        if (handlerHideLine != null) {
            handlerHideLine.removeCallbacks(runnableHideLine);
        }
    }

    /**
     * With a 300 px line on page 1 and percent 0.5, the bar moves to 450 when fromTop is false and
     * to 150 when it is true.
     */
    public void move(float percent, boolean fromTop) {
        if (countPages > 0 && enabled) {
            setVisibility(View.VISIBLE);
            if (heightLine == 0) {
                heightLine = getHeight() / countPages;
            }
            removeCallbacks();
            // Listeners are removed before cancel because cancelling fires onAnimationEnd. That
            // callback would otherwise set the view GONE right after move made it visible.
            if (hideAnimator.isRunning()) {
                hideAnimator.removeAllListeners();
                hideAnimator.cancel();
                setTranslationX(0);
            }
            int currentPos = currentPage * heightLine;
            if (!fromTop) {
                yPosition = (int) (currentPos + (heightLine * percent));
            } else {
                yPosition = (int) (currentPos - (heightLine * percent));
            }
            invalidate();
        }
    }

    public void show() {
        if (countPages > 1) {
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            hideAnimator.setFloatValues(0, getWidth());
            hideAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            setTranslationX((Float) valueAnimator.getAnimatedValue());
                        }
                    });
            hideAnimator.addListener(new AnimatorListenerNineAdapter(this) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setVisibility(View.GONE);
                    setTranslationX(0);
                }
            });
            hideAnimator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.top = yPosition;
        // The bar spans exactly one page slot, so at rest on page n it covers n × heightLine up to
        // (n + 1) × heightLine.
        rect.bottom = yPosition + heightLine;
        canvas.drawRect(rect, paint);
    }

}
