/*
 * Displays one collection from a CollectionGroup as a launcher grid card, stacking three inflated
 * card faces (previous, front, next) plus an inherited options panel inside the layout. A
 * horizontal progress value from 0 to 1 drives performScrollX, which picks an outgoing and an
 * incoming face and applies the transform for the configured AnimationType. Once a swipe settles,
 * next or previous rotates the three faces, repopulates only the newly exposed one, and
 * resetHorizontal clears every transform. setData, and setParentCollectionGalleryLayout for
 * clicks, must be called before load; user actions are checked against the parent's lock state and
 * then forwarded to a CollectionsItemListener.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.TypeCardView;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardPreferences;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;
import com.fortysevendeg.ninecardslauncher.utils.objects.CollectionGroup;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;
import com.fortysevendeg.ninecardslauncher.utils.types.CollectionType;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

import ly.apps.api.analytics.AnalyticService;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class CollectionItemView extends AbstractCardLayout implements
        TypeCardView {

    /**
     * Grid cell of this card; getCurrentCollection combines it with row and currentPage.
     */
    private int column;

    private int row;

    /**
     * Flag kept for callers during a drag sort; nothing in this class reads it.
     */
    private boolean sorting;

    /**
     * Cell being tracked during a sort, seeded from column by initSort and then moved by callers.
     */
    private int columnSorting;

    private int rowSorting;

    AnalyticService analyticService;

    LauncherManager launcherManager;

    ContextUtils contextUtils;

    /**
     * Index into data of the collection on the front face; load, next, previous and
     * resetHorizontal move it.
     */
    protected int currentPage;

    protected CollectionGroup data;

    private CollectionsItemListener collectionsItemListener;

    private View.OnLongClickListener longListener;

    private View.OnClickListener listener;

    private OnClickListener optionsListener;

    private ViewGroup front;

    private ViewGroup next;

    private ViewGroup previous;

    private CollectionGalleryLayout parentCollectionGalleryLayout;

    /**
     * Corner radius in pixels, read once from a dimension resource and passed to every
     * BackgroundCollectionDrawable.
     */
    private int radius;

    /**
     * Set by showItemOptions so the delete button removes the collection whose options were
     * opened, not whatever currentPage shows by then.
     */
    private Collection collectionInShowOptions;

    /**
     * The FLIP default applies only until init replaces it with the value from preferences.
     */
    private AnimationType typeAnimation = AnimationType.FLIP;

    /**
     * Every constructor runs init, so each face and injected service exists as soon as the view is
     * built.
     */
    public CollectionItemView(Context context) {
        super(context);
        init(context, null);

    }

    public CollectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CollectionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setTypeAnimation(AnimationType typeAnimation) {
        this.typeAnimation = typeAnimation;
    }

    /**
     * Resolves services through RoboGuice, builds the options animator, then adds previous, next
     * and front in that order, so front is drawn above the other two until resetHorizontal
     * reorders them.
     */
    private void init(Context context, AttributeSet attrs) {
        analyticService = RoboGuice.getInjector(context).
                getInstance(AnalyticService.class);
        launcherManager = RoboGuice.getInjector(context).
                getInstance(LauncherManager.class);

        contextUtils = RoboGuice.getInjector(context).
                getInstance(ContextUtils.class);

        NineCardPreferences nineCardPreferences = RoboGuice.getInjector(context).
                getInstance(NineCardPreferences.class);

        typeAnimation = nineCardPreferences.getAnimationType();

        radius = (int) getResources().getDimension(R.dimen.radius_card);

        // Both ends are zero here; the update listener only maps whatever values the animator
        // produces onto the panel transforms.
        optionsAnimator = ValueAnimator.ofFloat(0, 0);
        optionsAnimator.setInterpolator(new DecelerateInterpolator());
        optionsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator value) {
                float displacement = (Float) value.getAnimatedValue();
                // Displacement is taken as a value out of 100 in either sign: for example -50
                // gives percent 0.5. Both transforms are called with fromLeft true, so opening and
                // closing options always use the left-swipe variant.
                float percent = Math.abs(displacement) / 100;
                transformXPanelCanvasIn(percent, true);
                transformXPanelCanvasOut(percent, true);
            }
        });

        previous = createView();
        previous.setId(R.id.previous);
        addView(previous, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        next = createView();
        next.setId(R.id.next);
        addView(next, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        front = createView();
        front.setId(R.id.current);
        addView(front, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // options can be null here only if createOptionsView is overridden to return null.
        options = createOptionsView();
        // The options panel starts GONE and is added last, so when shown it lies above the three
        // faces.
        if (options != null) {
            options.setId(R.id.options);
            options.setVisibility(GONE);
            addView(options, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

    }

    public void setParentCollectionGalleryLayout(
            CollectionGalleryLayout parentCollectionGalleryLayout) {
        this.parentCollectionGalleryLayout = parentCollectionGalleryLayout;
    }

    public void setCollectionsItemListener(
            CollectionsItemListener collectionsItemListener) {
        this.collectionsItemListener = collectionsItemListener;
    }

    public boolean isSorting() {
        return sorting;
    }

    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }

    /**
     * Captures the cell as the starting point of a sort before setColumnSorting and setRowSorting
     * move it.
     */
    public void initSort() {
        this.columnSorting = this.column;
        this.rowSorting = this.row;
    }

    /**
     * EMPTY and DISCARD cards cannot be dragged; the same rule gates the long-click handler.
     */
    public boolean isSortable() {
        CollectionType type = getCurrentData().getType();
        return !type.equals(CollectionType.EMPTY) && !type.equals(CollectionType.DISCARD);
    }

    public int getColumnSorting() {
        return columnSorting;
    }

    public void setColumnSorting(int columnSorting) {
        this.columnSorting = columnSorting;
    }

    public int getRowSorting() {
        return rowSorting;
    }

    public void setRowSorting(int rowSorting) {
        this.rowSorting = rowSorting;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    /**
     * Assumes nine cells per page in a three-column grid: page 1, row 2, column 0 gives 9 + 6 + 0
     * = 15. The index is unique only while row and column each stay within 0 to 2.
     */
    public int getCurrentCollection() {
        return currentPage * 9 + row * 3 + column;
    }

    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Throws a NullPointerException if called before setData.
     */
    public int getSize() {
        return data.size();
    }

    public void setData(CollectionGroup data) {
        this.data = data;
    }

    public Collection getCurrentData() {
        return data.get(currentPage);
    }

    /**
     * Fills all three faces around page with wrap-around: with 4 collections, page 0 puts index 3
     * on previous and 1 on next, and page 3 puts 0 on next. When data is null only currentPage
     * changes; data must hold at least one collection.
     */
    public void load(int page) {
        int positionLeft;
        int positionRight;
        currentPage = page;
        if (data != null) {
            populateView(front, data.get(currentPage), currentPage);
            positionLeft = currentPage - 1;
            if (positionLeft < 0) {
                positionLeft = getSize() - 1;
            }
            populateView(previous, data.get(positionLeft), positionLeft);
            previous.setVisibility(GONE);
            positionRight = currentPage + 1;
            if (positionRight > getSize() - 1) {
                positionRight = 0;
            }
            populateView(next, data.get(positionRight), positionRight);
            next.setVisibility(GONE);
        }
    }

    /**
     * Same as load, except next always shows the last collection: with 4 collections and page 1,
     * previous gets 0 and next gets 3.
     */
    public void loadForcingLastPageInNext(int page) {
        int positionLeft;
        int positionRight;
        currentPage = page;
        if (data != null) {
            populateView(front, data.get(currentPage), currentPage);
            positionLeft = currentPage - 1;
            if (positionLeft < 0) {
                positionLeft = getSize() - 1;
            }
            populateView(previous, data.get(positionLeft), positionLeft);
            previous.setVisibility(GONE);
            positionRight = getSize() - 1;
            populateView(next, data.get(positionRight), positionRight);
            next.setVisibility(GONE);
        }
    }

    /**
     * One listener instance is created lazily and shared by all three faces, so it reads
     * data.get(currentPage) when it fires rather than the collection its face was filled with.
     */
    private View.OnLongClickListener getLongClickListener() {
        if (longListener == null) {
            longListener = new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Collection collection = data.get(currentPage);
                    if (collectionsItemListener != null) {
                        if (!collection.getType().equals(CollectionType.EMPTY)
                                && !collection.getType().equals(CollectionType.DISCARD)) {
                            collectionsItemListener.startSort(front, row, column);
                        }
                    }
                    // Returning true consumes the long press even when sorting is refused, so no
                    // click follows it.
                    return true;
                }
            };
        }
        return longListener;
    }

    /**
     * Shared by all faces like the long-click listener; it throws if no parent gallery has been
     * set.
     */
    private View.OnClickListener getListener() {

        if (listener == null) {
            listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While the parent is locked, for example with another card's options open, a
                    // tap only releases the lock and performs no action.
                    if (!parentCollectionGalleryLayout.getTypeLock().equals(AbstractCardGridLayout.TypeLock.NONE)) {
                        parentCollectionGalleryLayout.callUnlockListener();
                    } else {
                        Collection collection = data.get(currentPage);
                        // An EMPTY card asks for a collection to be placed in this cell; a DISCARD
                        // card ignores the tap; any other type opens the collection by its grid
                        // index.
                        if (collection.getType().equals(CollectionType.EMPTY)) {
                            if (collectionsItemListener != null) {
                                collectionsItemListener.onChangeItem(getRow(), getColumn());
                            }
                        } else if (!collection.getType().equals(CollectionType.DISCARD)) {
                            if (collectionsItemListener != null) {
                                collectionsItemListener.goToCollection(getCurrentCollection());
                            }
                        }
                    }
                }
            };
        }

        return listener;
    }

    private OnClickListener getOptionsListener() {
        if (optionsListener == null) {
            optionsListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A lock is cleared the same way as in getListener, so a second options tap
                    // closes the open panel instead of opening another.
                    if (!parentCollectionGalleryLayout.getTypeLock().equals(AbstractCardGridLayout.TypeLock.NONE)) {
                        parentCollectionGalleryLayout.callUnlockListener();
                    } else {
                        showItemOptions(data.get(currentPage));
                    }
                }
            };
        }
        return optionsListener;
    }

    /**
     * Only the face entering from the swipe side is made visible; the outgoing face is transformed
     * first, then the incoming one.
     */
    public void performScrollX(float percent, boolean fromLeft) {

        if (fromLeft) {
            next.setVisibility(View.GONE);
            previous.setVisibility(View.VISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
            previous.setVisibility(View.GONE);
        }
        transformXPanelCanvasOut(percent, fromLeft);
        transformXPanelCanvasIn(percent, fromLeft);
    }

    public void transformXPanelCanvasOut(float percent, boolean fromLeft) {
        // While options are closing, the options panel is the face leaving; otherwise the front
        // card is.
        applyTransformerXOut(isClosingOptions() ? options : front, percent, fromLeft);
    }

    /**
     * Maps percent from 0 to 1 onto the leaving face. In FLIP, at 0.4 the scale is 1 - 0.4 * 0.55
     * = 0.78 and the rotation is 72 degrees; from 0.5 on the face is held edge-on at 90 degrees so
     * it disappears at the midpoint.
     */
    private void applyTransformerXOut(View view, float percent, boolean fromLeft) {

        if (typeAnimation.equals(AnimationType.FLIP)) {
            if (percent < 0.5) {
                float variableScalePercent = 1 - percent * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float variablePercent = 0.0f + percent * 2;
                if (fromLeft) {
                    view.setRotationY(variablePercent * 90.0f);
                } else {
                    view.setRotationY(-(variablePercent * 90.0f));
                }
            } else {
                view.setRotationY(90.0f);
            }
        } else if (typeAnimation.equals(AnimationType.ALPHA)) {
            // Alpha transition
            if (percent < 0.6f) {
                // Fades out over the first 60 percent of the swipe: percent 0.3 gives alpha 0.5.
                view.setAlpha(1.0f - (percent / 0.6f));
            } else {
                view.setAlpha(0.0f);
            }
        } else if (typeAnimation.equals(AnimationType.SLIDE)) {
            // In SLIDE a leftward swipe only fades and shrinks the face (percent 0.25 gives 0.75),
            // while the other direction rotates it and pushes it left by half the width times
            // twice percent.
            if (fromLeft) {
                view.setAlpha(1 - percent);
                view.setScaleX(1 - percent);
                view.setScaleY(1 - percent);
            } else {
                float variableScalePercent = 1 - percent * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float variablePercent = percent * 2;
                view.setRotationY(-variablePercent * 90.0f);
                view.setTranslationX(-(getWidth() / 2) * variablePercent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_IN)) {
            // CUBE_IN and CUBE_OUT differ only in rotation sign; getWidth() / 2 is integer
            // division, so a width of 301 moves the face by 150 pixels per unit of percent.
            if (fromLeft) {
                view.setAlpha(1 - percent);

                float variableScalePercent = 1 - percent * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(-percentRotate * 90.0f);
                view.setTranslationX(getWidth() / 2 * percentRotate);
            } else {
                view.setAlpha(1 - percent);

                float variableScalePercent = 1 - percent * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(percentRotate * 90.0f);
                view.setTranslationX(-(getWidth() / 2) * percentRotate);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_OUT)) {
            if (fromLeft) {
                view.setAlpha(1 - percent);
                float variableScalePercent = 1 - percent * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(percentRotate * 90.0f);
                view.setTranslationX(getWidth() / 2 * percentRotate);
            } else {
                view.setAlpha(1 - percent);
                float variableScalePercent = 1 - percent * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(-percentRotate * 90.0f);
                view.setTranslationX(-(getWidth() / 2) * percentRotate);
            }
        }

    }

    /**
     * When options are showing, the incoming face is the front card while closing and the options
     * panel while opening; otherwise the neighbour on the swipe side comes in.
     */
    public void transformXPanelCanvasIn(float percent, boolean fromLeft) {


        if (fromLeft) {
            applyTransformerXIn(isShowingOptions() ? (isClosingOptions() ? front : options) : previous, percent, fromLeft);
        } else {
            applyTransformerXIn(isShowingOptions() ? (isClosingOptions() ? front : options) : next, percent, fromLeft);
        }
    }

    /**
     * Mirrors applyTransformerXOut so the two faces hand over at the midpoint. In FLIP, below 0.5
     * the incoming face waits edge-on at 270 degrees; above it, a left swipe turns it from 270 to
     * 360 and a right swipe from 90 to 0, facing the viewer at percent 1.
     */
    private void applyTransformerXIn(View view, float percent, boolean fromLeft) {

        if (typeAnimation.equals(AnimationType.FLIP)) {
            if (percent >= 0.50) {
                float variableScalePercent = 1 - (1 - percent) * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float variablePercent = (percent - 0.5f) * 2;

                if (fromLeft) {
                    view.setRotationY(270 + variablePercent * 90.0f);
                } else {
                    view.setRotationY(90 - variablePercent * 90.0f);
                }
            } else {
                view.setRotationY(270.0f);
            }
        } else if (typeAnimation.equals(AnimationType.ALPHA)) {
            // Alpha transition
            if (percent >= 0.2f) {
                // Opacity stays zero below 0.2 and then grows by 1/0.6 per unit of percent,
                // reaching about 0.87 at percent 1; resetHorizontal restores full opacity once the
                // swipe ends.
                view.setAlpha((percent / 0.6f) - 0.8f);
            } else{
                view.setAlpha(0.0f);
            }
        } else if (typeAnimation.equals(AnimationType.SLIDE)) {
            // Left SLIDE reuses the FLIP hand-off and also slides the face from half a width left
            // back to zero; the right direction grows alpha and scale directly with percent.
            if (fromLeft) {
                if (percent >= 0.50) {
                    float variableScalePercent = 1 - (1 - percent) * 0.55f;
                    view.setScaleX(variableScalePercent);
                    view.setScaleY(variableScalePercent);

                    float variablePercent = (percent - 0.5f) * 2;

                    view.setRotationY(270 + variablePercent * 90.0f);
                    view.setTranslationX(-(getWidth() / 2) * (1 - variablePercent));
                } else {
                    view.setRotationY(270.0f);
                }
            } else {
                view.setAlpha(percent);
                view.setScaleX(percent);
                view.setScaleY(percent);
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_IN)) {
            // Incoming cube faces rotate from 90 or 270 degrees toward face-on while their offset
            // shrinks by (1 - percent), ending untransformed at percent 1.
            if (fromLeft) {
                view.setAlpha(percent);
                float variableScalePercent = 1 - (1 - percent) * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(90.0f - percentRotate * 90.0f);
                view.setTranslationX(-(getWidth() / 2) * (1 - percentRotate));
            } else {
                view.setAlpha(percent);
                float variableScalePercent = 1 - (1 - percent) * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(270 + percentRotate * 90.0f);
                view.setTranslationX(getWidth() / 2 * (1 - percentRotate));
            }
        } else if (typeAnimation.equals(AnimationType.CUBE_OUT)) {
            if (fromLeft) {
                view.setAlpha(percent);
                float variableScalePercent = 1 - (1 - percent) * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(270 + percentRotate * 90.0f);
                view.setTranslationX(-(getWidth() / 2) * (1 - percentRotate));
            } else {
                view.setAlpha(percent);
                float variableScalePercent = 1 - (1 - percent) * 0.55f;
                view.setScaleX(variableScalePercent);
                view.setScaleY(variableScalePercent);

                float percentRotate = percent;
                view.setRotationY(90.0f - percentRotate * 90.0f);
                view.setTranslationX(getWidth() / 2 * (1 - percentRotate));
            }
        }
    }

    /**
     * Inflates without a parent, so the root's XML layout parameters are ignored and init supplies
     * MATCH_PARENT. The ViewHolder stored as the tag is what populateView, hideItems, showItems
     * and transformIcon cast back, so any face added another way needs the same tag.
     */
    public ViewGroup createView() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.collection_item,
                null);
        view.setOnClickListener(getListener());
        view.setLongClickable(true);
        view.setOnLongClickListener(getLongClickListener());
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.background = (FrameLayout) view.findViewById(R.id.collection_background);
        viewHolder.image = (ImageView) view.findViewById(R.id.collection_image);
        viewHolder.text = (TextView) view.findViewById(R.id.collection_term);
        viewHolder.options = (ImageView) view.findViewById(R.id.collection_options);
        viewHolder.options.setOnClickListener(getOptionsListener());
        int res = contextUtils.getDrawableResourceFromTheme("card_icon_options");
        // mutate() gives this face its own drawable state, so the alpha set next does not change
        // other users of the same resource.
        Drawable drawable = getContext().getResources().getDrawable(res).getCurrent().mutate();
        drawable.setAlpha(Constants.DEACTIVATE_ALPHA_PLUS);
        viewHolder.options.setImageDrawable(drawable);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Records the collection, locks the parent with ITEM_SHOW_OPTIONS and registers a callback
     * that hides options only when that lock type is released, then starts the inherited show
     * animation.
     */
    public void showItemOptions(Collection collection) {
        collectionInShowOptions = collection;
        parentCollectionGalleryLayout.setTypeLock(AbstractCardGridLayout.TypeLock.ITEM_SHOW_OPTIONS, new AbstractCardGridLayout.CardUnlockListener() {
            @Override
            public void unlock(AbstractCardGridLayout.TypeLock typeLock) {
                if (typeLock.equals(AbstractCardGridLayout.TypeLock.ITEM_SHOW_OPTIONS)) {
                    hideItemOptions();
                }
            }
        });
        showOptions();
    }

    /**
     * Releases the parent lock before animating the panel away, so taps on other cards stop being
     * swallowed.
     */
    public void hideItemOptions() {
        parentCollectionGalleryLayout.unlock();
        hideOptions();
    }

    public ViewGroup createOptionsView() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.collection_options,
                null);
        // Share, edit and edit-colors close the panel first and pass the grid index from
        // getCurrentCollection; delete leaves the panel open and passes the Collection recorded by
        // showItemOptions.
        view.findViewById(R.id.card_collection_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideItemOptions();
                if (collectionsItemListener != null) {
                    collectionsItemListener.share(getCurrentCollection(), row, column);
                }
            }
        });
        view.findViewById(R.id.card_collection_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideItemOptions();
                if (collectionsItemListener != null) {
                    collectionsItemListener.edit(getCurrentCollection(), row, column);
                }
            }
        });
        view.findViewById(R.id.card_collection_edit_theme).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideItemOptions();
                if (collectionsItemListener != null) {
                    collectionsItemListener.editColors(getCurrentCollection(), row, column);
                }
            }
        });
        view.findViewById(R.id.icon_collection_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (collectionsItemListener != null) {
                    collectionsItemListener.removeCollection(collectionInShowOptions);
                }
            }
        });
        return view;
    }

    /**
     * Rebuilds a face from scratch for one of three cases, because faces are reused for different
     * collections as pages rotate.
     */
    public void populateView(ViewGroup view, Collection collection,
                             int currentScreen) {

        ThemeEntity theme = launcherManager.getTheme();
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // EMPTY cards show a dimmed add icon and the add-new label, with text at alpha 102 rather
        // than the 204 used for named collections.
        if (collection.getType().equals(CollectionType.EMPTY)) {
            viewHolder.background.setForeground(contextUtils.getContext().getResources()
                    .getDrawable(contextUtils.getDrawableResourceFromTheme("card_foreground")));
            viewHolder.options.setVisibility(GONE);
            viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                    contextUtils.getColorResourceFromTheme("collection_background_empty"), theme.getCollectionsAlpha()));
            int res = contextUtils.getDrawableResourceFromTheme("card_empty");
            Drawable drawable = getContext().getResources().getDrawable(res).getCurrent().mutate();
            drawable.setAlpha(Constants.DEACTIVATE_ALPHA_PLUS);
            viewHolder.image.setImageDrawable(drawable);
            viewHolder.text.setText(R.string.addNew);
            int colorText = contextUtils.getColorResourceFromTheme("card_text");
            viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 102));
        } else if (collection.getType().equals(CollectionType.DISCARD)) {
            viewHolder.background.setForeground(null);
            viewHolder.options.setVisibility(GONE);
            viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                    contextUtils.getColorResourceFromTheme("collection_background_empty"), theme.getCollectionsAlpha()));
            viewHolder.image.setImageBitmap(null);
            viewHolder.text.setText("");
        } else {
            viewHolder.background.setForeground(contextUtils.getContext().getResources()
                    .getDrawable(contextUtils.getDrawableResourceFromTheme("card_foreground")));
            viewHolder.options.setVisibility(VISIBLE);
            viewHolder.background.setBackgroundDrawable(new BackgroundCollectionDrawable(radius,
                    theme.getColors(collection.getThemedColorIndex(theme.getCountColors())), theme.getCollectionsAlpha()));
            try {
                int res = contextUtils.getDrawableResourceFromTheme(
                        Icons.getCollectionAttr(collection.getIcon()));
                Drawable drawable;
                // A theme lookup that does not return a positive resource id falls back to the
                // bundled free-collection icon.
                if (res > 0) {
                    drawable = getContext().getResources().getDrawable(res).getCurrent().mutate();
                } else {
                    drawable = getContext().getResources().
                            getDrawable(R.drawable.light_icon_collection_free)
                            .getCurrent().mutate();
                }
                // Drawable alpha runs from 0 to 255, so 204 draws the icon at 80 percent opacity.
                drawable.setAlpha(204);
                viewHolder.image.setImageDrawable(drawable);
            } catch (java.lang.OutOfMemoryError e) {
                Crashlytics.logException(e);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            viewHolder.text.setText(collection.getName());
            int colorText = contextUtils.getColorResourceFromTheme("card_text");
            viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 204));
        }
    }

    /**
     * Acts on the front face only; the image's visibility serves as the marker for whether the
     * contents are shown.
     */
    public void hideItems() {
        ViewHolder viewHolder = (ViewHolder) front.getTag();
        if (viewHolder.image.getVisibility() == VISIBLE) {
            viewHolder.image.setVisibility(GONE);
            viewHolder.options.setVisibility(GONE);
            viewHolder.text.setVisibility(GONE);
        }
    }

    /**
     * Tests the text rather than the image, because transformIcon can make the image visible while
     * text and options remain hidden.
     */
    public void showItems() {
        ViewHolder viewHolder = (ViewHolder) front.getTag();
        if (viewHolder.text.getVisibility() == GONE) {
            viewHolder.image.setVisibility(VISIBLE);
            viewHolder.options.setVisibility(VISIBLE);
            viewHolder.text.setVisibility(VISIBLE);
        }
    }

    /**
     * Brings back only the icon, using percent directly as its alpha, for example 0.5 for half
     * opacity.
     */
    public void transformIcon(float percent) {
        ViewHolder viewHolder = (ViewHolder) front.getTag();
        if (viewHolder.image.getVisibility() == GONE) {
            viewHolder.image.setVisibility(VISIBLE);
        }
        viewHolder.image.setAlpha(percent);
    }

    /**
     * Refreshes the front face alone, for example after the current collection's data changed.
     */
    public void front() {
        populateView(front, data.get(currentPage), currentPage);
    }

    /**
     * Turns the faces forward: the old next becomes front, the old front becomes previous, and the
     * old previous is reused as next and refilled for page + 1 with wrap-around, so with 5
     * collections and page 4 it shows index 0.
     */
    public void next(int page) {
        ViewGroup auxFront = front;
        ViewGroup auxPrevious = previous;
        front = next;
        previous = auxFront;
        next = auxPrevious;
        int positionRight;
        positionRight = page + 1;
        if (positionRight > getSize() - 1) {
            positionRight = 0;
        }
        populateView(next, data.get(positionRight), positionRight);
        resetHorizontal(page);
    }

    /**
     * Mirror of next: the old previous becomes front and the old next is refilled for page - 1,
     * wrapping page 0 to the last index.
     */
    public void previous(int page) {
        ViewGroup auxFront = front;
        ViewGroup auxNext = next;
        front = previous;
        next = auxFront;
        previous = auxNext;
        int positionLeft;
        positionLeft = page - 1;
        if (positionLeft < 0) {
            positionLeft = getSize() - 1;
        }
        populateView(previous, data.get(positionLeft), positionLeft);
        resetHorizontal(page);
    }

    /**
     * A negative page keeps currentPage. Raising next and then front leaves front on top with next
     * just below it. All swipe and options transforms are cleared because faces are reused and
     * would otherwise keep the rotation, scale or alpha of the last gesture.
     */
    public void resetHorizontal(int page) {
        if (page >= 0) {
            this.currentPage = page;
        }
        next.bringToFront();
        front.bringToFront();
        front.setAlpha(1.0f);
        front.setScaleX(1.0f);
        front.setScaleY(1.0f);
        front.setTranslationX(0.0f);
        front.setTranslationY(0.0f);
        front.setRotationY(0.0f);
        next.setAlpha(1.0f);
        next.setScaleX(1.0f);
        next.setScaleY(1.0f);
        next.setTranslationX(0.0f);
        next.setTranslationY(0.0f);
        next.setRotationY(0.0f);
        previous.setAlpha(1.0f);
        previous.setScaleX(1.0f);
        previous.setScaleY(1.0f);
        previous.setTranslationX(0.0f);
        previous.setTranslationY(0.0f);
        previous.setRotationY(0.0f);
        if (options != null) {
            options.setAlpha(1.0f);
            options.setScaleX(1.0f);
            options.setScaleY(1.0f);
            options.setTranslationX(0.0f);
            options.setTranslationY(0.0f);
            options.setRotationY(0.0f);
        }
        front.setVisibility(VISIBLE);
        previous.setVisibility(GONE);
        next.setVisibility(GONE);
    }

    /**
     * With SLIDE, the fromLeft out-transform fades and shrinks the front while options open, and
     * the SLIDE fromLeft in-transform never sets alpha, so alpha and scale are restored here
     * before the front returns.
     */
    @Override
    void startHideOptionsAnimation() {
        front.setVisibility(View.VISIBLE);
        if (typeAnimation.equals(AnimationType.SLIDE)) {
            front.setAlpha(1.0f);
            front.setScaleX(1.0f);
            front.setScaleY(1.0f);
        }
    }

    /**
     * Hidden once the options panel fully covers the card, so the front's leftover transform is
     * not seen.
     */
    @Override
    void endShowOptionsAnimation() {
        front.setVisibility(View.GONE);
    }

    /**
     * Caches each face's child views so repopulating does not repeat findViewById.
     */
    private class ViewHolder {
        FrameLayout background;
        ImageView image;
        TextView text;
        ImageView options;
    }

    /**
     * Callbacks receive the grid cell, the nine-per-page index from getCurrentCollection, or the
     * Collection object, depending on the action.
     */
    public interface CollectionsItemListener {

        void onChangeItem(int row, int column);

        void goToCollection(int collection);

        void startSort(View v, int row, int column);

        void edit(int collection, int row, int column);

        void share(int collection, int row, int column);

        void editColors(int collection, int row, int column);

        void removeCollection(Collection collection);

    }
}
