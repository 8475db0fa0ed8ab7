package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView over a MultiColumnsListAdapter with sections that keeps the section of the first
 * visible row drawn at the top while the list scrolls. The next section row pushes it up as it
 * arrives. The pinned copy is a section view of the adapter's own, drawn over the rows; a touch
 * that starts on it goes to the list itself (scrolling), not to the cell hidden below.
 */
public class PinnedSectionListView extends ListView {

    private OnScrollListener delegateOnScrollListener;

    private View pinnedView;

    private int pinnedRow = -1;

    private int pinnedOffset;

    private boolean pinnedShown;

    private ListAdapter currentAdapter;

    /**
     * Any data change drops the cached row, so the next scroll builds the pinned view again. It
     * stays hidden until then.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedRow = -1;
            pinnedShown = false;
        }

        @Override
        public void onInvalidated() {
            pinnedRow = -1;
            pinnedShown = false;
        }
    };

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinned(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // The super setter installs the list's own listener. The overridden setter below only
        // stores the caller's listener as a delegate.
        super.setOnScrollListener(onScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(onScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(onScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The caller's listener still gets every call, forwarded by onScrollListener before the
        // pinned view is updated.
        delegateOnScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (currentAdapter != null) {
            currentAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        currentAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // The old pinned view came from the previous adapter, so it is not passed back to the new
        // one.
        pinnedView = null;
        pinnedRow = -1;
        pinnedShown = false;
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pinned view is measured to the width, so it is built again on the next scroll.
        pinnedRow = -1;
    }

    private boolean isSectionRow(int row) {
        // Only a MultiColumnsListAdapter knows its sections; with any other adapter nothing is
        // pinned. Rows out of range are never sections.
        return currentAdapter instanceof MultiColumnsListAdapter && row >= 0 && row < currentAdapter.getCount()
                && ((MultiColumnsListAdapter) currentAdapter).isSection(row);
    }

    /**
     * Pins the last section at or above the first visible row. Nothing is pinned above the first
     * section, nor while a section row itself is the first row and stands below the top edge (the
     * list pulled down at its start).
     */
    private void updatePinned(int firstVisibleItem, int visibleItemCount) {
        pinnedShown = false;
        if (currentAdapter == null || visibleItemCount == 0 || getChildCount() == 0) {
            return;
        }
        int sectionRow = firstVisibleItem;
        // Walks up from the first visible row; the cost grows with the distance to the section
        // above.
        while (sectionRow >= 0 && !isSectionRow(sectionRow)) {
            sectionRow--;
        }
        if (sectionRow < 0) {
            return;
        }
        if (sectionRow == firstVisibleItem && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        if (sectionRow != pinnedRow || pinnedView == null) {
            createPinnedView(sectionRow);
        }
        int pinnedHeight = pinnedView.getMeasuredHeight();
        pinnedOffset = 0;
        // Starts at 1 because child 0 is the first visible row. Example: pinned height 40 and the
        // next section's top at 25 give an offset of -15, so the pinned view is drawn 15 px above
        // the top.
        for (int i = 1; i < getChildCount(); i++) {
            if (isSectionRow(firstVisibleItem + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < pinnedHeight) {
                    pinnedOffset = top - pinnedHeight;
                }
                break;
            }
        }
        pinnedShown = true;
        invalidate();
    }

    private void createPinnedView(int sectionRow) {
        // The previous pinned view is always a section view, so the adapter can bind it again.
        pinnedView = currentAdapter.getView(sectionRow, pinnedView, this);
        pinnedRow = sectionRow;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
        // Exact height when the layout params give a positive one; otherwise as tall as its
        // content wants.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        }
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because dispatchDraw translates the canvas to place it.
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so it covers the rows below.
        super.dispatchDraw(canvas);
        if (pinnedShown && pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnPinned(event)) {
            // Taking the down event sends the whole gesture to the list's own onTouchEvent instead
            // of the row hidden under the pinned view.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    private boolean isOnPinned(MotionEvent event) {
        if (!pinnedShown || pinnedView == null) {
            return false;
        }
        float top = getPaddingTop() + pinnedOffset;
        return event.getY() >= top && event.getY() < top + pinnedView.getHeight()
                && event.getX() >= getPaddingLeft() && event.getX() < getPaddingLeft() + pinnedView.getWidth();
    }
}
