/*
 * Base grid of card views that keeps a lock state and fades cards to highlight a chosen cell.
 * Subclasses fill views, widthCards, heightCards and durationDefault. setTypeLock stores a lock
 * type together with a listener, onUnLockToughEvent forwards to that listener while a lock is
 * active, and unlock clears both. The highlight methods animate every card's alpha from its row
 * and column.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.interfaces.TypeCardView;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCardGridLayout<T extends View & TypeCardView> extends GridLayout {

    private static final int MILLISECONDS_REORDER = 500;

    public interface CardUnlockListener {
        void unlock(TypeLock typeLock);
    }

    public enum TypeLock {
        NONE,
        ITEM_SHOW_OPTIONS,
        SHOWING_SIMPLE_CONTENT,
        ITEM_SELECTION_COLORS
    }

    protected int heightCards;

    protected int widthCards;

    private CardUnlockListener cardUnlockListener;

    /**
     * NONE means unlocked; any other value makes onUnLockToughEvent consume the event.
     */
    protected TypeLock typeLock = TypeLock.NONE;

    protected List<T> views = new ArrayList<T>();

    /**
     * Not assigned in this class; the highlight methods use it as their fade duration.
     */
    protected int durationDefault;

    public AbstractCardGridLayout(Context context) {
        super(context);
    }

    public AbstractCardGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractCardGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getHeightCards() {
        return heightCards;
    }

    public int getWidthCards() {
        return widthCards;
    }

    /**
     * Indexes the views list directly, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public T getView(int position) {
        return views.get(position);
    }

    public TypeLock getTypeLock() {
        return typeLock;
    }

    public void setTypeLock(TypeLock typeLock, CardUnlockListener cardUnlockListener) {
        this.typeLock = typeLock;
        this.cardUnlockListener = cardUnlockListener;
    }

    /**
     * Also drops the listener, so a later callUnlockListener does nothing.
     */
    public void unlock() {
        this.typeLock = TypeLock.NONE;
        this.cardUnlockListener = null;
    }

    public void callUnlockListener() {
        if (cardUnlockListener != null) {
            cardUnlockListener.unlock(typeLock);
        }
    }

    /**
     * Returns true and notifies the listener while any lock is set, so the caller can swallow the
     * touch. The lock is not cleared here.
     */
    public boolean onUnLockToughEvent() {
        boolean unLock = false;
        if (!typeLock.equals(TypeLock.NONE)) {
            callUnlockListener();
            unLock = true;
        }
        return unLock;
    }

    public void highlightOneCard(int row, int column) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            T view = views.get(i);
            if (view.getRow() == row && view.getColumn() == column) {
                // Each card gets a fresh AnimatorListenerNineAdapter, which replaces any listener
                // left on its animator by an earlier fade.
                view.animate().alpha(1f).setListener(null).setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(view)).start();
            } else {
                view.animate().alpha(0.2f).setListener(null).setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(view)).start();
            }
        }
    }

    /**
     * Uses three levels: the matching cell fades to 1, the rest of its row to 0.2, and every other
     * row to 0. For example, highlight(1, 2) leaves card (1,2) at 1, card (1,0) at 0.2 and card
     * (0,2) at 0.
     */
    public void highlight(int row, int column) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            T view = views.get(i);
            if (view.getRow() == row && view.getColumn() == column) {
                view.animate().alpha(1f).setListener(null).setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(view)).start();
            } else if (view.getRow() == row) {
                view.animate().alpha(0.2f).setListener(null).setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(view)).start();
            } else {
                view.animate().alpha(0f).setListener(null).setDuration(durationDefault)
                        .setListener(new AnimatorListenerNineAdapter(view)).start();
            }
        }
    }

    /**
     * Restores full opacity with a fixed 300 ms instead of durationDefault.
     */
    public void unhighlight() {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            T view = views.get(i);
            view.animate().alpha(1f).setListener(null).setDuration(300)
                    .setListener(new AnimatorListenerNineAdapter(view)).start();
        }
    }
}
