/*
 * Shows one 3x3 page of collections or of the cards in one collection while an item is being
 * dragged, and lets the user reorder it by hovering over cells, move between pages by hovering
 * over two arrow views, or drop it on one of two action views. The expected order is
 * generateCollectionLayout or generateCardsLayout, then setViewPages and setActions, then load.
 * Every drag event reaches onDrag, which tells the targets apart by view id. Hovering starts a 500
 * ms timer on a shared Handler, which either reloads the grid for another page or shifts the
 * cells. currentPosition tracks where the dragged item would land, and the listener receives it
 * when the drag ends.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.GridUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.objects.PositionGrid;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

/**
 * One instance is the drag listener for its nine cells, both arrows and both action views, so
 * onDrag has to tell them apart by the ids that are assigned in setViewPages and setActions.
 */
public class ReorderGridCardLayout
    extends GridLayout implements View.OnDragListener {

    /**
     * Hover time before a page switch or a cell shift fires, and the minimum gap between two
     * entries to the same cell for checkPositionWhenSorting to reorder at once.
     */
    private final static int MILLISECONDS_REORDER = 500;

    public enum TypeLayout {
        COLLECTIONS,
        CARDS
    }

    /**
     * Chosen by whichever generate method ran last; the action labels, the highlight icons and the
     * data source used by load all branch on it.
     */
    public TypeLayout typeLayout = TypeLayout.COLLECTIONS;

    /**
     * Page shown by the most recent load; cells hold the absolute items currentPage * 9 to
     * currentPage * 9 + 8.
     */
    public int currentPage = 0;

    /**
     * Absolute index of the slot where the dragged item would land now; it is reported as the
     * target in onFinishReorder.
     */
    public int currentPosition = 0;

    /**
     * Value of currentPosition at the last load; the dragged cell's translation is measured from
     * this slot.
     */
    private int currentPivotPosition;

    ContextUtils contextUtils;

    LauncherManager launcherManager;

    private ImageView previousPage;

    private ImageView nextPage;

    private TextView action1;

    private TextView action2;

    private List<Collection> collections;

    private Collection collection;

    private ThemeEntity theme;

    /**
     * Created when the field is initialised, so it posts to the looper of the thread that builds
     * the view.
     */
    private Handler handler = new Handler();

    /**
     * The single pending pagination or reorder task; handlerRemoveCallbacks cancels it, so at most
     * one is waiting at a time.
     */
    private Runnable runnable;

    /**
     * Number of 9-item pages for the current data, for example ceil(10 / 9.0) = 2; load uses it to
     * hide the next arrow.
     */
    private int countPages;

    /**
     * Page and absolute position where the drag began; they are passed unchanged to every listener
     * callback.
     */
    private int startPage;

    private int startPosition;

    /**
     * True while the drag may end as a reorder; it is cleared over an action view and after
     * onFinishReorder, so a later ACTION_DRAG_ENDED reports nothing.
     */
    private boolean dragging;

    private int radius;

    /**
     * Time the pending cell was first entered, together with its row and column; -1 means no cell
     * is pending.
     */
    private long auxLastTimeSorting = 0;

    private int auxRowSorting = -1;

    private int auxColumnSorting = -1;

    /**
     * Fixed cell size computed in init and applied to every child, and also the unit for the
     * translations in reorderCardWhenSorting.
     */
    private int widthCards;

    private int heightCards;

    private ReorderGridListener reorderGridListener;

    /**
     * Set while the first shift animation of a reorder is running; new hovers are ignored until it
     * ends.
     */
    private boolean animationSortItemRunning = false;

    /**
     * Set by endSort when it is called during an animation; the animation end listener then calls
     * endSort again.
     */
    private boolean endSortWhenAnimationFinished = false;

    /**
     * Images are cached in memory and on disk, shown transparent while loading, decoded as RGB_565
     * without alpha, and subsampled by an integer factor.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .showImageOnLoading(android.R.color.transparent)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .build();

    /**
     * Tag on each of the nine cells, rewritten on every load.
     */
    private class ViewHolder {
        /**
         * Absolute item index after load; reorderCardWhenSorting replaces it with an in-grid
         * index.
         */
        int position;

        /**
         * True when the cell holds a real item. Since the check is myPosition < size, the sortable
         * cells always form a prefix of the page.
         */
        boolean sortable;

        /**
         * Marks the cell that shows the placeholder for the dragged item.
         */
        boolean sorting;
    }

    private class ViewCollectionHolder
        extends ViewHolder {

        FrameLayout background;

        ImageView image;

        TextView text;
    }

    private class ViewCardsHolder
        extends ViewHolder {
        FrameLayout background;

        ImageView icon;

        ImageView photo;

        FrameLayout cardImage;

        TextView text;
    }

    /**
     * Receives the results of a drag. Each callback gets the starting position rather than where
     * the item now sits.
     */
    public interface ReorderGridListener {

        /**
         * Called once, on the first ACTION_DRAG_ENDED that any cell receives while dragging is
         * still true.
         */
        public void onFinishReorder(TypeLayout typeLayout, int startPosition, int currentPosition);

        public void onAction1(TypeLayout typeLayout, int startPosition);

        public void onAction2(TypeLayout typeLayout, int startPosition);
    }

    public ReorderGridCardLayout(Context context) {
        super(context);
        init();
    }

    public ReorderGridCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReorderGridCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Cancels the pending timer and forgets the pending cell, so the next entry to any cell starts
     * a fresh delay.
     */
    private void handlerRemoveCallbacks() {
        auxRowSorting = -1;
        auxColumnSorting = -1;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    public TypeLayout getTypeLayout() {
        return this.typeLayout;
    }

    /**
     * Both arrows are made visible here, and load hides whichever one does not apply to the page.
     */
    public void setViewPages(ImageView previousPage, ImageView nextPage) {
        previousPage.setVisibility(VISIBLE);
        nextPage.setVisibility(VISIBLE);
        this.previousPage = previousPage;
        this.nextPage = nextPage;
        this.previousPage.setId(R.id.previous);
        this.nextPage.setId(R.id.next);
        this.previousPage.setOnDragListener(this);
        this.nextPage.setOnDragListener(this);
    }

    /**
     * Needs typeLayout to be set first, because the labels depend on it; the collections layout
     * gets share and delete, the cards layout gets move and delete.
     */
    public void setActions(TextView action1, TextView action2) {
        this.action1 = action1;
        this.action2 = action2;
        if (typeLayout.equals(TypeLayout.COLLECTIONS)) {
            this.action1.setText(R.string.share);
            this.action1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_share, 0, 0, 0);
            this.action2.setText(R.string.delete);
            this.action2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_delete, 0, 0, 0);

        } else {
            this.action1.setText(R.string.move);
            this.action1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_move, 0, 0, 0);
            this.action2.setText(R.string.delete);
            this.action2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_delete, 0, 0, 0);
        }
        // Restores the themed text colour. This reads contextUtils, so init must already have run.
        unhightlightAction1();
        unhightlightAction2();
        this.action1.setId(R.id.action1);
        this.action2.setId(R.id.action2);
        this.action1.setOnDragListener(this);
        this.action2.setOnDragListener(this);
    }

    public void setReorderGridListener(ReorderGridListener reorderGridListener) {
        this.reorderGridListener = reorderGridListener;
    }

    /**
     * Gets the helpers from the RoboGuice injector and sizes the cells to the screen width.
     */
    private void init() {
        contextUtils = RoboGuice.getInjector(getContext()).getInstance(ContextUtils.class);
        launcherManager = RoboGuice.getInjector(getContext()).getInstance(LauncherManager.class);
        radius = (int) getResources().getDimension(R.dimen.radius_card);
        int sizePagination = (int) getResources().getDimension(R.dimen.min_size_reorder_pagination);
        int padding = (int) getResources().getDimension(R.dimen.padding_default);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            int height = size.y;
        } else {
            width = display.getWidth();
            int height = display.getHeight();
        }

        // Screen width minus padding on both sides and the two pagination columns, split into
        // three; for example (1080 - 32 - 96) / 3 = 317 with integer division.
        widthCards = (width - padding * 2 - sizePagination * 2) / 3;
        // Cells are 1.5 times as tall as they are wide, so 317 gives (int) 475.5 = 475.
        heightCards = (int) (widthCards * 1.5f);
    }

    /**
     * Inflates nine empty collection cells; load must be called before they show anything.
     */
    public void generateCollectionLayout(int page, int position) {
        this.typeLayout = TypeLayout.COLLECTIONS;
        this.startPosition = position;
        this.startPage = page;
        this.theme = launcherManager.getTheme();
        int row = 0;
        int column = 0;
        removeAllViews();
        dragging = true;
        collections = launcherManager.getCollections();
        // A partly filled last page still counts, so 10 collections give 2 pages and 0 collections
        // give 0.
        countPages = (int) Math.ceil(collections.size() / 9.0);
        // Children are added row by row, so child i sits at row i / 3 and column i % 3.
        for (int i = 0; i < 9; i++) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.collection_item_reorder, null);
            ViewCollectionHolder viewHolder = new ViewCollectionHolder();
            viewHolder.background = (FrameLayout) view.findViewById(R.id.collection_background);
            viewHolder.image = (ImageView) view.findViewById(R.id.collection_image);
            viewHolder.text = (TextView) view.findViewById(R.id.collection_term);
            view.setTag(viewHolder);
            addView(view, getLayoutCellParams(row, column));
            if (column < 2) {
                column++;
            } else {
                column = 0;
                row++;
            }
        }
    }

    /**
     * Same as generateCollectionLayout, but for the items of one collection.
     */
    public void generateCardsLayout(int page, int position, int currentCollection) {
        this.typeLayout = TypeLayout.CARDS;
        this.startPosition = position;
        this.startPage = page;
        this.theme = launcherManager.getTheme();
        int row = 0;
        int column = 0;
        removeAllViews();
        dragging = true;
        // When the index is not below the collection count, no cells are added, the grid stays
        // empty after removeAllViews, and collection and countPages keep their old values.
        if (currentCollection < launcherManager.getCollectionsCount()) {
            collection = launcherManager.getCollection(currentCollection);
            countPages = (int) Math.ceil(collection.size() / 9.0);
            for (int i = 0; i < 9; i++) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.card_item_reorder, null);
                ViewCardsHolder viewHolder = new ViewCardsHolder();
                viewHolder.background = (FrameLayout) view.findViewById(R.id.card_background);
                viewHolder.icon = (ImageView) view.findViewById(R.id.card_icon);
                viewHolder.photo = (ImageView) view.findViewById(R.id.card_photo);
                viewHolder.cardImage = (FrameLayout) view.findViewById(R.id.card_image);
                viewHolder.text = (TextView) view.findViewById(R.id.card_term);
                view.setTag(viewHolder);
                addView(view, getLayoutCellParams(row, column));
                if (column < 2) {
                    column++;
                } else {
                    column = 0;
                    row++;
                }
            }
        }
    }

    /**
     * Puts back the plain icon and text colour after a drag leaves action1.
     */
    private void unhightlightAction1() {
        if (typeLayout.equals(TypeLayout.COLLECTIONS)) {
            this.action1.setTextColor(contextUtils.getColorResourceFromTheme("top_bar_text"));
            this.action1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_share, 0, 0, 0);
        } else if (typeLayout.equals(TypeLayout.CARDS)) {
            this.action1.setTextColor(contextUtils.getColorResourceFromTheme("top_bar_text"));
            this.action1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_move, 0, 0, 0);
        }
    }

    private void unhightlightAction2() {
        if (typeLayout.equals(TypeLayout.COLLECTIONS)) {
            this.action2.setTextColor(contextUtils.getColorResourceFromTheme("top_bar_text"));
            this.action2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_delete, 0, 0, 0);
        } else if (typeLayout.equals(TypeLayout.CARDS)) {
            this.action2.setTextColor(contextUtils.getColorResourceFromTheme("top_bar_text"));
            this.action2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.realign_icon_delete, 0, 0, 0);
        }
    }

    /**
     * mutate() gives this drawable its own state, so the red filter does not tint other uses of
     * the same icon resource.
     */
    private void hightlightAction1() {
        if (typeLayout.equals(TypeLayout.COLLECTIONS)) {
            this.action1.setTextColor(0xffff0000);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.realign_icon_share).getCurrent().mutate();
            drawable.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            this.action1.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else if (typeLayout.equals(TypeLayout.CARDS)) {
            this.action1.setTextColor(0xffff0000);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.realign_icon_move).getCurrent().mutate();
            drawable.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            this.action1.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    private void hightlightAction2() {
        if (typeLayout.equals(TypeLayout.COLLECTIONS)) {
            this.action2.setTextColor(0xffff0000);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.realign_icon_delete).getCurrent().mutate();
            drawable.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            this.action2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else if (typeLayout.equals(TypeLayout.CARDS)) {
            this.action2.setTextColor(0xffff0000);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.realign_icon_delete).getCurrent().mutate();
            drawable.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            this.action2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Each cell gets a fixed widthCards by heightCards size at an explicit row and column.
     */
    private GridLayout.LayoutParams getLayoutCellParams(int row, int column) {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.columnSpec = GridLayout.spec(column);
        lp.rowSpec = GridLayout.spec(row);
        lp.height = heightCards;
        lp.width = widthCards;
        return lp;
    }

    /**
     * Fills all nine cells for a page. It expects generate, setViewPages and setActions to have
     * run first.
     */
    public void load(int page, int position) {
        currentPage = page;
        // Page 0 has no previous page. With countPages 0, page 0 also meets currentPage >= -1, so
        // both arrows are hidden.
        if (currentPage <= 0) {
            previousPage.setVisibility(INVISIBLE);
        } else {
            previousPage.setVisibility(VISIBLE);
        }
        if (currentPage >= countPages - 1) {
            nextPage.setVisibility(INVISIBLE);
        } else {
            nextPage.setVisibility(VISIBLE);
        }
        // When the drag comes back to the start page, the page is rebuilt with the item at its
        // original slot and then shifted to the requested position. For example, start position 2
        // and a return from page 1 with position 8: currentPosition is set to 2, and afterwards
        // cells 3 to 8 shift back one at once.
        boolean repositionScroll = page == startPage && currentPosition != startPosition;
        if (repositionScroll) {
            currentPosition = startPosition;
        } else {
            currentPosition = position;
        }
        // All translations are cleared below, so the pivot becomes the dragged cell's untranslated
        // slot.
        currentPivotPosition = currentPosition;
        for (int i = 0; i < 9; i++) {
            ViewGroup view = (ViewGroup) getChildAt(i);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setOnDragListener(this);
            // Cell i of page p shows absolute item p * 9 + i, for example 9 to 17 on page 1.
            int myPosition = page * 9 + i;
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.position = myPosition;
            // Sorting and the placeholder drawn by the populate methods both depend on
            // currentPosition, which was set above.
            viewHolder.sorting = currentPosition == myPosition;
            if (typeLayout.equals(TypeLayout.COLLECTIONS)) {
                viewHolder.sortable = myPosition < collections.size();
                populateCollectionView(myPosition);
            } else if (typeLayout.equals(TypeLayout.CARDS)) {
                viewHolder.sortable = myPosition < collection.size();
                populateCardsView(myPosition);
            }
        }
        // The cells have been reset, so the shift runs with animate false, which gives it zero
        // duration.
        if (repositionScroll) {
            PositionGrid currentPositionGrid = GridUtils.getPositionGrid(position);
            reorderCardWhenSorting(currentPositionGrid.getColumn(), currentPositionGrid.getRow(), false);
        }
    }

    /**
     * Schedules a move to the next page after the hover delay; the last page does nothing.
     */
    private void checkNextPage() {
        if (currentPage < countPages - 1) {
            handlerRemoveCallbacks();
            runnable = new RunnablePagination(currentPage + 1);
            handler.postDelayed(runnable, MILLISECONDS_REORDER);
        }
    }

    /**
     * Schedules a move to the previous page after the hover delay; page 0 does nothing.
     */
    private void checkPreviousPage() {
        if (currentPage > 0) {
            handlerRemoveCallbacks();
            runnable = new RunnablePagination(currentPage - 1);
            handler.postDelayed(runnable, MILLISECONDS_REORDER);
        }
    }

    /**
     * Runs when a drag enters a cell. The first entry starts a delayed reorder toward that cell.
     */
    private void checkPositionWhenSorting(int position) {
        PositionGrid positionGrid = GridUtils.getPositionGrid(position);
        int row = positionGrid.getRow();
        int column = positionGrid.getColumn();
        ViewHolder viewHolder = (ViewHolder) getChildAt(GridUtils.getPositionInGrid(position)).getTag();
        // Empty cells and hovers during a shift animation are ignored, so the item cannot be
        // placed past the last item.
        if (viewHolder.sortable && !animationSortItemRunning) {
            // Reached only when ENTERED repeats without an EXITED in between, because
            // handlerRemoveCallbacks on exit resets the pending row and column to -1.
            if (auxRowSorting == row && auxColumnSorting == column) {
                // After the delay has passed, the reorder happens at once instead of waiting for
                // the runnable.
                if (new Date().getTime() - auxLastTimeSorting >= MILLISECONDS_REORDER) {
                    handlerRemoveCallbacks();
                    reorderCardWhenSorting(column, row, true);
                }
            } else {
                // Cancelling comes before the pending cell is recorded, because
                // handlerRemoveCallbacks would otherwise wipe auxRowSorting and auxColumnSorting.
                handlerRemoveCallbacks();
                runnable = new RunnablePosition(column, row);
                handler.postDelayed(runnable, MILLISECONDS_REORDER);
                auxLastTimeSorting = new Date().getTime();
                auxRowSorting = row;
                auxColumnSorting = column;
            }
        }
    }

    /**
     * Moves the dragged item to the given cell of this page and shifts the cells between its old
     * and new slots by one place to close the gap.
     */
    private void reorderCardWhenSorting(int column, int row, boolean animate) {
        // from is the placeholder's in-grid slot and to is the target slot, both numbered 0 to 8
        // row by row.
        int from = GridUtils.getPositionInGrid(currentPosition);
        int to = GridUtils.getPositionGrid(row, column);
        Log.d("9Cards", "from: " + from + " - to: " + to);
        boolean first = true;
        for (int i = 0; i < 9; i++) {
            View view = getChildAt(i);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Sortable cells form a prefix of the page, so the loop can stop at the first empty
            // one.
            if (!viewHolder.sortable) break;
            int pos = GridUtils.getPositionInGrid(viewHolder.position);
            PositionGrid myPositionGrid = GridUtils.getPositionGrid(pos);
            int myColumn = myPositionGrid.getColumn();
            int myRow = myPositionGrid.getRow();
            boolean reorderRequired = false;
            int nextColumn = 0;
            int nextRow = 0;
            int nextPosition = pos;
            // The dragged cell jumps straight to the target, offset from the slot it had at load.
            // It keeps its pos, so neither range below shifts it.
            if (viewHolder.sorting) {
                PositionGrid positionGrid = GridUtils.getPositionGrid(currentPivotPosition);
                view.setTranslationX((column - positionGrid.getColumn()) * widthCards);
                view.setTranslationY((row - positionGrid.getRow()) * heightCards);
                viewHolder.position = GridUtils.getPositionGrid(row, column);
            }
            // Moving backward pushes cells to + 1 through from - 1 one place forward, wrapping
            // from column 2 to column 0 of the next row. For example, from 4 to 1 moves 1 to 2, 2
            // to 3 and 3 to 4.
            if (to < from) {
                if (pos >= to && pos <= from - 1) {
                    nextColumn = myColumn + 1;
                    nextRow = myRow;
                    if (nextColumn >= 3) {
                        nextColumn = 0;
                        nextRow++;
                    }
                    nextPosition++;
                    reorderRequired = true;
                }
            } else if (pos <= to && pos > from) {
                nextColumn = myColumn - 1;
                nextRow = myRow;
                if (nextColumn < 0) {
                    nextColumn = 2;
                    nextRow--;
                }
                nextPosition--;
                reorderRequired = true;
            }
            // translationXBy and translationYBy add to any earlier offset, so cells that were
            // shifted before keep adding up from where they are.
            if (reorderRequired) {
                ViewPropertyAnimator anim = view.animate()
                    .translationXBy((nextColumn - myColumn) * widthCards)
                    .translationYBy((nextRow - myRow) * heightCards)
                    .setDuration(animate ? 150 : 0);
                // Only the first shifted cell gets the listener that clears
                // animationSortItemRunning; it runs if the hover guard needs to be released.
                if (first) {
                    animationSortItemRunning = true;
                    first = false;
                    anim.setListener(new AnimatorListenerNineAdapter(view) {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animationSortItemRunning = false;
                            if (endSortWhenAnimationFinished) {
                                endSort();
                            }
                        }
                    });
                } else {
                    anim.setListener(new AnimatorListenerNineAdapter(view));
                }
                anim.start();
                Log.d("9Cards", "current: " + myColumn + "x" + myRow + " - next: " + nextColumn + "x" + nextRow);
                // The stored position becomes the cell's new in-grid slot, so the next reorder
                // computes its range from where the cell now is.
                viewHolder.position = nextPosition;
            }
        }
        // The target slot is converted back to an absolute index on the current page.
        this.currentPosition = currentPage * 9 + to;
    }

    /**
     * Cancels any pending hover. If a shift animation is still running, it leaves
     * endSortWhenAnimationFinished set so the animation end listener calls it again, and that
     * second call clears the flag.
     */
    public void endSort() {
        handlerRemoveCallbacks();
        if (animationSortItemRunning) {
            endSortWhenAnimationFinished = true;
        } else {
            endSortWhenAnimationFinished = false;
        }
    }

    /**
     * There are three states: past the end shows an empty background, the dragged item's slot
     * shows only a stroke outline, and any other slot shows the collection with its themed colour,
     * icon and name.
     */
    private void populateCollectionView(int position) {
        int item = GridUtils.getPositionInGrid(position);
        ViewCollectionHolder viewHolder = (ViewCollectionHolder) (getChildAt(item)).getTag();
        // This check comes first, so a placeholder position beyond the list still draws as an
        // empty cell.
        if (position >= collections.size()) {
            viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                contextUtils.getColorResourceFromTheme("collection_background_empty"),
                theme.getCollectionsAlpha()));
            viewHolder.image.setImageBitmap(null);
            viewHolder.text.setText("");
        } else {
            if (currentPosition == position) {
                viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                    contextUtils.getColorResourceFromTheme("reorder_stroke"), 2,
                    theme.getCollectionsAlpha()));
                viewHolder.image.setImageBitmap(null);
                viewHolder.text.setText("");
            } else {
                // This local shadows the collection field, which is used in the cards layout.
                Collection collection = collections.get(position);
                viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                    theme.getColors(collection.getThemedColorIndex(theme.getCountColors())),
                    theme.getCollectionsAlpha()));
                // A resource id of 0 or less means the theme has no icon for this collection, so
                // the free collection icon is used instead.
                int res = contextUtils.getDrawableResourceFromTheme(Icons.getCollectionAttr(collection.getIcon()));
                Drawable drawable;
                if (res > 0) {
                    drawable = getContext().getResources().getDrawable(res).getCurrent().mutate();
                } else {
                    drawable = getContext().getResources().getDrawable(R.drawable.light_icon_collection_free).getCurrent().mutate();
                }
                // 255 * 0.8 gives 204, the same alpha that applyAlpha uses for the text.
                drawable.setAlpha((int) (255 * 0.8));
                viewHolder.image.setImageDrawable(drawable);
                viewHolder.text.setText(collection.getName());
                int colorText = contextUtils.getColorResourceFromTheme("card_text");
                viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 204));
            }
        }
    }

    /**
     * Same three states as populateCollectionView, but for the items of one card collection.
     */
    private void populateCardsView(int position) {
        int item = GridUtils.getPositionInGrid(position);
        ViewCardsHolder viewHolder = (ViewCardsHolder) (getChildAt(item)).getTag();
        // This check comes first, so a placeholder position beyond the list still draws as an
        // empty cell.
        if (position >= collection.size()) {
            viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                contextUtils.getColorResourceFromTheme("collection_background_empty"),
                theme.getCollectionsAlpha()));
            viewHolder.photo.setImageBitmap(null);
            viewHolder.icon.setImageBitmap(null);
            viewHolder.text.setText("");
        } else {
            // The dragged card's slot shows only a stroke outline, with its image and title
            // cleared.
            if (currentPosition == position) {
                viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                    contextUtils.getColorResourceFromTheme("reorder_stroke"), 2,
                    theme.getCollectionsAlpha()));
                viewHolder.photo.setImageBitmap(null);
                viewHolder.icon.setImageBitmap(null);
                viewHolder.text.setText("");
            } else {
                LauncherItem launcherItem = collection.get(position);
                if (launcherItem.getType().equals(CardType.APP)) {
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else if (launcherItem.getType().equals(CardType.SHORTCUT)) {
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else if (launcherItem.getType().equals(CardType.PROMOTED_APP)) {
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else if (launcherItem.getType().equals(CardType.RECOMMENDED_APP)) {
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else if (launcherItem.getType().equals(CardType.PHONE)) {
                    viewHolder.photo.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.GONE);
                } else if (launcherItem.getType().equals(CardType.EMAIL) || launcherItem.getType().equals(CardType.SMS)) {
                    viewHolder.photo.setVisibility(View.VISIBLE);
                    viewHolder.icon.setVisibility(View.GONE);
                } else {
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                }

                // Contact items (phone, email, SMS) show their image in the round photo view. All
                // other types use the icon view.
                if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
                    ImageLoader.getInstance().displayImage(
                        AppUtils.getPathContentUri(launcherItem.getImagePath()),
                        launcherItem.getType().isContact() ?
                            viewHolder.photo : viewHolder.icon,
                        displayImageOptions);
                } else {
                    viewHolder.icon.setImageBitmap(null);
                    viewHolder.photo.setImageBitmap(null);
                }

                // A card with no image path has both views cleared, so recycled cells do not keep
                // an old image.
                viewHolder.background.setBackgroundResource(contextUtils.getDrawableResourceFromTheme("card_background"));
                viewHolder.text.setText(launcherItem.getTitle());
                int colorText = contextUtils.getColorResourceFromTheme("card_text");
                viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 204));
            }
        }
    }

    /**
     * Dispatches by view id: the arrows start page timers, the action views toggle dragging and
     * handle drops, and any other view is a grid cell.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        // Each arrow schedules its page change on entry and cancels it on exit.
        if (v.getId() == R.id.next) {
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    checkNextPage();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    handlerRemoveCallbacks();
                    break;
            }

        } else if (v.getId() == R.id.previous) {
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    checkPreviousPage();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    handlerRemoveCallbacks();
                    break;
            }
        } else if (v.getId() == R.id.action1) {
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Over an action view, dragging is false, so the ACTION_DRAG_ENDED after the
                    // drop does not also report a reorder.
                    dragging = false;
                    hightlightAction1();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    dragging = true;
                    unhightlightAction1();
                    break;
                case DragEvent.ACTION_DROP:
                    // The drop on an action view reports the starting position only.
                    if (reorderGridListener != null) {
                        reorderGridListener.onAction1(typeLayout, startPosition);
                    }
                    break;
            }
        } else if (v.getId() == R.id.action2) {
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    dragging = false;
                    hightlightAction2();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    dragging = true;
                    unhightlightAction2();
                    break;
                case DragEvent.ACTION_DROP:
                    if (reorderGridListener != null) {
                        reorderGridListener.onAction2(typeLayout, startPosition);
                    }
                    break;
            }
        } else {
            // Grid cells carry a ViewHolder tag, which gives the absolute position to check.
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    checkPositionWhenSorting(viewHolder.position);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    handlerRemoveCallbacks();
                    break;
                // ACTION_DRAG_ENDED reaches every cell that took the drag. Clearing dragging on
                // the first delivery means the reorder is reported only once.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (dragging) {
                        if (reorderGridListener != null) {
                            dragging = false;
                            reorderGridListener.onFinishReorder(typeLayout, startPosition, currentPosition);
                        }
                    }
                    break;
            }
        }
        // Returning true for every event, including ACTION_DRAG_STARTED, keeps all these views
        // receiving the rest of the drag.
        return true;
    }

    /**
     * Deferred page switch, posted by checkNextPage or checkPreviousPage after the hover delay.
     */
    private class RunnablePagination
        implements Runnable {

        private int page;

        private RunnablePagination(int page) {
            this.page = page;
        }

        @Override
        public void run() {
            int position;
            // Going back lands on the last slot of the earlier page, so from page 2 the position
            // is 17. Going forward lands on its first slot, so page 1 gives 9.
            if (currentPage > page) {
                position = currentPage * 9 - 1;
            } else {
                position = page * 9;
            }
            load(page, position);
        }
    }

    /**
     * Deferred reorder posted after the hover delay; it shifts the cells toward the hovered cell
     * with animation.
     */
    private class RunnablePosition
        implements Runnable {

        private int column;

        private int row;

        private RunnablePosition(int column, int row) {
            this.column = column;
            this.row = row;
        }

        @Override
        public void run() {
            reorderCardWhenSorting(column, row, true);
        }
    }
}
