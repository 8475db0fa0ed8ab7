/*
 * Renders one launcher card in a grid of three by three cards and routes taps on it to a
 * CardItemListener. createView and createOptionsView inflate the card face and its options panel,
 * and each stores a holder of its child views as the view's tag. updateView fills that face
 * according to the item's CardType, and update writes an item back through LauncherManager at the
 * slot computed from page, row and column. Taps on the face and on its options button first check
 * the parent CardGalleryLayout's lock: while it is locked they only ask the gallery to unlock, and
 * otherwise they become click, sort or options actions. performGoToCollections and
 * performGoToAddPage turn a progress value from 0 to 1 into translation, scale and alpha for
 * screen transitions.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.api.extensions.ExtensionData;
import com.fortysevendeg.ninecardslauncher.components.AbstractCardGridLayout.CardUnlockListener;
import com.fortysevendeg.ninecardslauncher.components.AbstractCardGridLayout.TypeLock;
import com.fortysevendeg.ninecardslauncher.extensions.ExtensionManager;
import com.fortysevendeg.ninecardslauncher.interfaces.CardItemListener;
import com.fortysevendeg.ninecardslauncher.interfaces.TypeCardView;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.LauncherManager;
import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNine;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.AnimationType;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import roboguice.RoboGuice;

/**
 * Relies on state inherited from CardView: data holds items by collection and then by page,
 * currentCollection and currentsPage pick the page shown, and row and column give this card's cell
 * in the grid.
 */
public class CardItemView extends CardView implements TypeCardView {

    /**
     * Receives every item callback. Only the long-click path checks it for null, so it must be set
     * before the card or its options panel can be tapped.
     */
    private CardItemListener cardItemListener;

    /**
     * Vertical shift applied at full progress by performGoToAddPage to a card in row 1. Cards in
     * row 0 or in any row other than 1 and 2 are not moved.
     */
    private float distanceAddPageRow1;

    private float distanceAddPageRow2;

    /**
     * Source of the lock state. Every tap handler and showItemOptions/hideItemOptions use it
     * without a null check, so it must be set before the card is shown or tapped.
     */
    private CardGalleryLayout parentCardGalleryLayout;

    /**
     * Created lazily by getListener and then reused, so every face view that createView inflates
     * shares one instance.
     */
    private View.OnClickListener listener;

    private View.OnLongClickListener longListener;

    /**
     * Top padding of the title text, in pixels truncated from the dimension. marginDefault is the
     * left padding, and paddingRightText is the right padding used when the options button is
     * visible.
     */
    private int marginCard;

    private int marginDefault;

    private int paddingRightText;

    /**
     * Set and read by the sorting code through TypeCardView. Nothing in this class changes it on
     * its own.
     */
    private boolean sorting;

    /**
     * Cell the card occupies while being sorted. initSort seeds it and the row from the real
     * position, and the setters then move it without touching row and column.
     */
    private int columnSorting;

    private int rowSorting;

    /**
     * Shared by every image load in updateView. Results are cached in memory and on disc, the
     * image stays transparent while loading and shows placeholder_app on failure. RGB_565 stores a
     * pixel in 16 bits without alpha, and IN_SAMPLE_INT downsamples by an integer factor.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .showImageOnLoading(android.R.color.transparent)
            .showImageOnFail(R.drawable.placeholder_app)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    ExtensionManager extensionManager;

    LauncherManager launcherManager;

    private SharedPreferences sharedPreferences;

    private View.OnClickListener optionsListener;

    /**
     * Item whose options panel is open. The panel buttons report this item rather than re-reading
     * getCurrentData, and it keeps its value after the panel is hidden.
     */
    private LauncherItem launcherItemInShowOptions;

    /**
     * All three constructors pass to init after the superclass has set up its own state.
     */
    public CardItemView(Context context) {
        super(context);
        init(context, null);
    }

    public CardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CardItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Called as the options panel starts to hide. The front view comes back before the animation
     * runs, and for SLIDE its alpha and scale are put back to 1 so it reappears at full size and
     * opacity.
     */
    @Override
    void startHideOptionsAnimation() {
        front.setVisibility(VISIBLE);
        if (typeAnimation.equals(AnimationType.SLIDE)) {
            front.setAlpha(1f);
            front.setScaleX(1f);
            front.setScaleY(1f);
        }
    }

    /**
     * Once the options panel is fully shown, the front view is removed from layout so it neither
     * draws nor takes taps.
     */
    @Override
    void endShowOptionsAnimation() {
        front.setVisibility(GONE);
    }

    private void init(Context context, AttributeSet attrs) {
        // LauncherManager comes from the RoboGuice injector for this context, so it is whatever
        // instance the injector binds for that type.
        launcherManager = RoboGuice.getInjector(context).getInstance(LauncherManager.class);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        distanceAddPageRow1 = context.getResources().getDimension(R.dimen.distance_add_page_row1);
        distanceAddPageRow2 = context.getResources().getDimension(R.dimen.distance_add_page_row2);
        // Margins and padding are truncated to whole pixels for setPadding, while the two add-page
        // distances stay floats for setTranslationY.
        marginCard = (int) context.getResources().getDimension(R.dimen.margin_cards);
        marginDefault = (int) context.getResources().getDimension(R.dimen.margin_default);
        paddingRightText = (int) context.getResources()
                .getDimension(R.dimen.padding_right_card_text);
        extensionManager = ExtensionManager.getInstance(context);
    }

    public void setParentCardGalleryLayout(CardGalleryLayout parentCardGalleryLayout) {
        this.parentCardGalleryLayout = parentCardGalleryLayout;
    }

    @Override
    public boolean isSorting() {
        return sorting;
    }

    /**
     * EMPTY and DISCARD cards cannot be picked up, and the long-click handler applies the same
     * filter before starting a sort.
     */
    @Override
    public boolean isSortable() {
        final CardType cardType = getCurrentData().getType();
        return !cardType.equals(CardType.EMPTY) && !cardType.equals(CardType.DISCARD);
    }

    @Override
    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }

    /**
     * Must be called before a sort moves the card, so that the sorting cell starts from the card's
     * real row and column.
     */
    @Override
    public void initSort() {
        this.columnSorting = column;
        this.rowSorting = row;
    }

    @Override
    public int getColumnSorting() {
        return columnSorting;
    }

    @Override
    public void setColumnSorting(int columnSorting) {
        this.columnSorting = columnSorting;
    }

    @Override
    public int getRowSorting() {
        return rowSorting;
    }

    @Override
    public void setRowSorting(int rowSorting) {
        this.rowSorting = rowSorting;
    }

    @Override
    public int getColumn() {
        return column;
    }

    /**
     * Row and column feed the click callbacks, the slot computed in update and both transition
     * animations, so changing them moves where this card reads and writes.
     */
    public void setColumn(int column) {
        this.column = column;
    }

    @Override
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Looks up the page currently shown in the current collection. It throws if either index is
     * out of range of data.
     */
    public LauncherItem getCurrentData() {
        return data.get(currentCollection).get(currentsPage[currentCollection]);
    }

    public void setCardItemListener(CardItemListener cardItemListener) {
        this.cardItemListener = cardItemListener;
    }

    /**
     * Lazily builds one long-click handler shared by every face view.
     */
    private View.OnLongClickListener getLongClickListener() {

        if (longListener == null) {
            longListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // While the gallery holds any lock other than NONE, a long press only triggers
                    // its unlock listener and never starts a sort.
                    if (!parentCardGalleryLayout.getTypeLock().equals(TypeLock.NONE)) {
                        parentCardGalleryLayout.callUnlockListener();
                    } else {

                        LauncherItem item = getCurrentData();
                        // Empty and discarded cards are skipped, and the null check means a card
                        // without a listener simply ignores long presses.
                        if (cardItemListener != null && !item.getType().equals(CardType.EMPTY) && !item
                                .getType().equals(CardType.DISCARD)) {
                            cardItemListener.onSortItem(getViewFront(), item,
                                    currentCollection, row, column);
                        }
                    }
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            };
        }
        return longListener;
    }

    /**
     * Lazily builds the single click handler for the card face. It reads the item from data
     * directly, which gives the same result as getCurrentData.
     */
    private View.OnClickListener getListener() {

        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!parentCardGalleryLayout.getTypeLock().equals(TypeLock.NONE)) {
                        parentCardGalleryLayout.callUnlockListener();
                    } else {
                        LauncherItem item = data.get(currentCollection).
                                get(currentsPage[currentCollection]);
                        // Tapping an EMPTY card asks to choose an item for this slot, a DISCARD
                        // card does nothing, and any other type is reported as a click.
                        if (item.getType().equals(CardType.EMPTY)) {
                            cardItemListener
                                    .onChangeItem(item, currentCollection, row, column);
                        } else if (!item.getType().equals(CardType.DISCARD)) {
                            cardItemListener
                                    .onClickItem(item, currentCollection, row, column);
                        }
                    }
                }
            };
        }
        return listener;

    }

    /**
     * Handles the small options button on the face. It adapts the options panel to the item type
     * before showing it.
     */
    private View.OnClickListener getOptionsListener() {

        if (optionsListener == null) {
            optionsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!parentCardGalleryLayout.getTypeLock().equals(TypeLock.NONE)) {
                        parentCardGalleryLayout.callUnlockListener();
                    } else {
                        LauncherItem launcherItem = data.get(currentCollection).
                                get(currentsPage[currentCollection]);
                        ViewHolderOptions viewHolderOptions
                                = (ViewHolderOptions) options.getTag();
                        // For a promoted app the first row of buttons becomes INVISIBLE, keeping
                        // its space in the layout, the label shows and the change button reads
                        // refresh. Any other type gets the edit buttons and the editItem caption.
                        if (CardType.PROMOTED_APP.equals(launcherItem.getType())) {
                            viewHolderOptions.firstButtons.setVisibility(INVISIBLE);
                            viewHolderOptions.label.setVisibility(VISIBLE);
                            viewHolderOptions.change.setText(R.string.refresh);
                        } else {
                            viewHolderOptions.firstButtons.setVisibility(VISIBLE);
                            viewHolderOptions.label.setVisibility(GONE);
                            viewHolderOptions.change.setText(R.string.editItem);
                        }
                        showItemOptions(launcherItem);
                    }
                }
            };
        }
        return optionsListener;

    }

    /**
     * Moves this card toward the cell of the current collection, where percentageValue 0 is the
     * card's own place and 1 is the collection cell. At 1 all nine cards land inside that one cell
     * at a third of their size, each offset by a third of its own column and row.
     */
    public void performGoToCollections(float percentageValue) {

        int position = currentCollection;
        // Collection indexes of 9 and above wrap, so collection 10 maps to cell 1, just like
        // collection 1.
        if (position >= 9) {
            position %= 9;
        }

        // Cells are laid out row by row, so position 5 gives goToRow 1 and goToColumn 2.
        int goToRow = position / 3;
        int goToColumn = position % 3;

        float x = getWidth() * column;
        float y = getHeight() * row;
        // With a width of 300, column 2 and goToColumn 0, distanceX is 0 - 600 + 100 * 2 = -400,
        // so at full progress the card's left edge sits at 200, two thirds of a cell in.
        // getWidth() / 3 is integer division.
        float distanceX = (getWidth() * goToColumn - x) + (getWidth() / 3) * column;
        float distanceY = (getHeight() * goToRow - y) + (getHeight() / 3) * row;

        setTranslationX(distanceX * percentageValue);
        setTranslationY(distanceY * percentageValue);
        // Simplifies to 1 - 0.66 * percentageValue, which gives 1 at 0, 0.67 at 0.5 and 0.34 at 1.
        setScaleX(0.66f - 0.66f * percentageValue + 0.34f);
        setScaleY(0.66f - 0.66f * percentageValue + 0.34f);
        // Scaling from the top-left corner keeps the translation above pointing at the card's
        // top-left corner.
        setPivotX(0);
        setPivotY(0);
        // Fades only over the last fifth: at 0.9 the alpha is 0.5 and at 1 it is 0. At or below
        // 0.8 the alpha is not touched, so it keeps whatever was last set.
        if (percentageValue > 0.8f) {

            setAlpha(1f - (5 * (percentageValue - 0.8f)));
        }
    }

    /**
     * At percentageValue 1 a row-1 card moves down by distanceAddPageRow1 and a row-2 card by
     * distanceAddPageRow2. Other rows get a translation of 0.
     */
    public void performGoToAddPage(float percentageValue) {

        float distanceY = 0f;
        if (row == 1) {
            distanceY = distanceAddPageRow1;
        } else if (row == 2) {
            distanceY = distanceAddPageRow2;
        }

        setTranslationY(distanceY * percentageValue);
    }

    public void animateToMyPositionFromCollection() {
        // Runs from 100 down to 0, which becomes progress 1 to 0, so the card grows back out of
        // the collection cell into its own place.
        ValueAnimator animator = ValueAnimator.ofFloat(100, 0);
        animator.setDuration(durationDefault);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float displacement = (Float) animation.getAnimatedValue();
                performGoToCollections(displacement / 100);
            }
        });
        animator.addListener(new AnimatorListenerNine(this) {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // performGoToCollections leaves the alpha alone at or below 0.8, so the last frame
                // can leave the card slightly transparent. This forces it back to fully opaque.
                setAlpha(1f);
            }
        });
        animator.start();
    }

    /**
     * Inflates the card face with no parent and wires the shared click and long-click handlers. It
     * stores a ViewHolder as the tag, which updateView later casts back.
     */
    @Override
    public ViewGroup createView() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.card_item, null);
        view.setOnClickListener(getListener());
        view.setLongClickable(true);
        view.setOnLongClickListener(getLongClickListener());
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.background = (FrameLayout) view.findViewById(R.id.card_background);
        viewHolder.cardImage = (FrameLayout) view.findViewById(R.id.card_image);
        viewHolder.badge = (ImageView) view.findViewById(R.id.card_badge);
        viewHolder.icon = (ImageView) view.findViewById(R.id.card_icon);
        viewHolder.photo = (ImageView) view.findViewById(R.id.card_photo);
        viewHolder.text = (TextView) view.findViewById(R.id.card_term);
        viewHolder.notification = (TextView) view.findViewById(R.id.card_notification);
        viewHolder.starts = (ImageView) view.findViewById(R.id.card_starts);
        viewHolder.tagBottom = (TextView) view.findViewById(R.id.card_tag_bottom);
        viewHolder.options = (ImageButton) view.findViewById(R.id.card_options);
        viewHolder.options.setOnClickListener(getOptionsListener());
        int res = contextUtils.getDrawableResourceFromTheme("card_icon_options");
        // mutate gives this drawable its own state, so the alpha change below does not spread to
        // other drawables loaded from the same resource.
        Drawable drawable = getContext().getResources().getDrawable(res).getCurrent().mutate();
        drawable.setAlpha(Constants.DEACTIVATE_ALPHA_PLUS);
        viewHolder.options.setImageDrawable(drawable);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Locks the gallery with ITEM_SHOW_OPTIONS before showing the panel, so later taps on any
     * card's face only unlock. The unlock callback hides this panel only when the lock being
     * released is ITEM_SHOW_OPTIONS.
     */
    public void showItemOptions(LauncherItem launcherItem) {
        this.launcherItemInShowOptions = launcherItem;
        parentCardGalleryLayout
                .setTypeLock(TypeLock.ITEM_SHOW_OPTIONS, new CardUnlockListener() {
                    @Override
                    public void unlock(TypeLock typeLock) {
                        if (typeLock.equals(TypeLock.ITEM_SHOW_OPTIONS)) {
                            hideItemOptions();
                        }
                    }
                });
        showOptions();
    }

    /**
     * Releases the gallery lock first and then runs the inherited hide animation.
     */
    public void hideItemOptions() {
        parentCardGalleryLayout.unlock();
        hideOptions();
    }

    /**
     * Inflates the options panel and stores a ViewHolderOptions as its tag, which the options
     * button handler reads to switch the layout for promoted apps.
     */
    @Override
    public ViewGroup createOptionsView() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.card_options, null);
        ViewHolderOptions viewHolderOptions = new ViewHolderOptions();
        viewHolderOptions.configure = (Button) view.findViewById(R.id.card_option_configure);
        viewHolderOptions.change = (Button) view.findViewById(R.id.card_option_change);
        viewHolderOptions.delete = (Button) view.findViewById(R.id.card_option_delete);
        viewHolderOptions.edit = (Button) view.findViewById(R.id.card_option_edit);
        viewHolderOptions.firstButtons = (LinearLayout) view
                .findViewById(R.id.card_option_first_buttons);
        viewHolderOptions.label = (TextView) view.findViewById(R.id.card_option_label);

        // Change, edit and configure each close the panel and unlock the gallery before reporting
        // launcherItemInShowOptions with this card's collection and cell.
        viewHolderOptions.change.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideItemOptions();
                cardItemListener
                        .onChangeItem(launcherItemInShowOptions, currentCollection, row, column);
            }
        });
        viewHolderOptions.edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideItemOptions();
                cardItemListener
                        .onEditItem(launcherItemInShowOptions, currentCollection, row, column);

            }
        });
        viewHolderOptions.configure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideItemOptions();
                cardItemListener
                        .onConfigureItem(launcherItemInShowOptions, currentCollection, row, column);

            }
        });
        // Delete only reports the item to the listener and leaves the panel and the gallery lock
        // as they are here.
        viewHolderOptions.delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cardItemListener
                        .onRemoveItem(launcherItemInShowOptions, currentCollection, row, column);

            }
        });
        view.setTag(viewHolderOptions);
        return view;
    }

    /**
     * currentScreen is not used; the face is filled from the item alone.
     */
    @Override
    public void populateView(ViewGroup view, LauncherItem launcherItem, int currentScreen) {
        updateView(view, launcherItem);
    }

    /**
     * Writes launcherItem into the storage slot this card shows. It inserts a new record when the
     * slot holds nothing and otherwise replaces the existing record by its database id.
     */
    public void update(LauncherItem launcherItem) {
        // Each page holds 9 slots in row order, so page 1, row 2, column 0 gives 9 + 6 + 0 = 15.
        int position = (currentsPage[currentCollection]) * 9
                + row * 3 + column;
        LauncherItem currentLauncherItem = launcherManager.getCollection(currentCollection)
                .get(position);
        // An empty slot is a null entry here, not an item of type EMPTY.
        if (currentLauncherItem == null) {
            // Add item
            launcherManager.add(launcherItem, currentCollection);
        } else {
            launcherManager.update(currentLauncherItem.getDatabaseId(), launcherItem,
                    currentCollection, currentsPage[currentCollection], column, row);
        }
    }

    /**
     * Fills a face built by createView, so the view's tag must be its ViewHolder. Face views are
     * refilled in place, so each branch sets the visibility of the child views it relies on.
     */
    public void updateView(ViewGroup view, LauncherItem launcherItem) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Done before the type branches so that every type resets the line count, the stars and
        // the bottom tag, and only promoted apps show the last two.
        if (launcherItem.getType().equals(CardType.PROMOTED_APP)) {
            viewHolder.text.setLines(1);
            viewHolder.starts.setVisibility(View.VISIBLE);
            viewHolder.tagBottom.setVisibility(View.VISIBLE);
        } else {
            viewHolder.text.setLines(2);
            viewHolder.starts.setVisibility(View.GONE);
            viewHolder.tagBottom.setVisibility(View.GONE);
        }

        // An empty slot shows a dimmed add prompt with centred text and no options button.
        if (launcherItem.getType().equals(CardType.EMPTY)) {
            // Add new item
            viewHolder.cardImage.setVisibility(View.VISIBLE);
            viewHolder.background.setForeground(contextUtils.getContext().getResources().
                    getDrawable(contextUtils
                            .getDrawableResourceFromTheme("card_foreground")));
            viewHolder.options.setVisibility(View.GONE);
            viewHolder.notification.setVisibility(View.GONE);
            viewHolder.badge.setVisibility(View.GONE);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.VISIBLE);
            int res = contextUtils.getDrawableResourceFromTheme("card_empty");
            Drawable drawable = getContext().getResources().getDrawable(res).getCurrent()
                    .mutate();
            drawable.setAlpha(Constants.DEACTIVATE_ALPHA_PLUS);
            viewHolder.icon.setImageDrawable(drawable);
            viewHolder.background.setBackgroundResource(contextUtils
                    .getDrawableResourceFromTheme("card_background_empty"));
            viewHolder.text.setText(R.string.addNew);
            viewHolder.text.setGravity(Gravity.CENTER_HORIZONTAL);
            viewHolder.text.setPadding(marginDefault, marginCard, marginDefault, 0);
            int colorText = contextUtils.getColorResourceFromTheme("card_text");
            // The text colour from the theme gets alpha 102, dimmer than the 204 used for filled
            // cards below.
            viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 102));
        } else if (launcherItem.getType().equals(CardType.DISCARD)) {

            // A discarded slot shows only the themed discard background, with no foreground, icons
            // or text.
            viewHolder.cardImage.setVisibility(View.VISIBLE);
            viewHolder.background.setForeground(null);
            viewHolder.options.setVisibility(View.GONE);
            viewHolder.notification.setVisibility(View.GONE);
            viewHolder.badge.setVisibility(View.GONE);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.GONE);
            viewHolder.background.setBackgroundResource(contextUtils
                    .getDrawableResourceFromTheme("card_background_discard"));
            viewHolder.text.setText("");
        } else if (launcherItem.getType().equals(CardType.NINE_CARDS_EXTENSION)) {
            // An extension card is drawn from the latest data of the active extension named by the
            // package_name and class_name extras.
            NineCardIntent nineCardIntent = launcherItem.getIntent();
            // If either extra is missing, the extension is not active or it has no data yet,
            // nothing below runs and the holder's views keep what an earlier call set. The
            // background and foreground are not set on this path either.
            if (nineCardIntent.getIntentExtras() != null && nineCardIntent.getIntentExtras()
                    .containsKey("package_name")
                    && nineCardIntent.getIntentExtras().containsKey("class_name")) {
                String packageName = (String) nineCardIntent.getIntentExtras().get("package_name");
                String className = (String) nineCardIntent.getIntentExtras().get("class_name");
                ComponentName componentName = new ComponentName(packageName, className);
                ExtensionManager.ExtensionWithData extensionWithData = extensionManager
                        .getActiveExtensionData(componentName);
                if (extensionWithData != null) {
                    ExtensionData latestData = extensionWithData.latestData;
                    if (latestData != null) {
                        Uri badgeUri = latestData.badgeUri();
                        if (badgeUri != null) {
                            viewHolder.badge.setVisibility(View.VISIBLE);
                            viewHolder.badge.setImageURI(badgeUri);
                        } else {
                            viewHolder.badge.setVisibility(View.GONE);
                        }
                        Uri iconUri = latestData.iconUri();
                        if (iconUri != null) {
                            viewHolder.icon.setVisibility(View.VISIBLE);
                            viewHolder.icon.setImageURI(iconUri);
                        } else {
                            viewHolder.icon.setVisibility(View.GONE);
                        }
                        viewHolder.photo.setVisibility(View.GONE);
                        viewHolder.text.setText(latestData.term());
                        viewHolder.text.setContentDescription(latestData.contentDescription());
                        viewHolder.text.setGravity(Gravity.LEFT);
                        viewHolder.text.setPadding(marginDefault, marginCard, paddingRightText, 0);
                        int colorText = contextUtils.getColorResourceFromTheme("card_text");
                        viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 204));
                        viewHolder.options.setVisibility(View.VISIBLE);
                        // The notification shows only when the extension supplies non-empty text;
                        // null and "" both hide it.
                        if (TextUtils.isEmpty(latestData.notificationText())) {
                            viewHolder.notification.setVisibility(View.GONE);
                        } else {
                            viewHolder.notification.setVisibility(View.VISIBLE);
                            viewHolder.notification.setText(latestData.notificationText());
                        }
                    }
                }
            }
        } else {
            // Normal view
            viewHolder.cardImage.setVisibility(View.VISIBLE);
            // Normal cards share the themed foreground. Each type below picks which of badge, icon
            // and photo to show, and a type not listed keeps the previous visibility of those
            // three.
            viewHolder.background.setForeground(contextUtils.getContext().getResources().
                    getDrawable(contextUtils
                            .getDrawableResourceFromTheme("card_foreground")));
            if (launcherItem.getType().equals(CardType.APP)) {
                viewHolder.badge.setVisibility(View.GONE);
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.VISIBLE);
            } else if (launcherItem.getType().equals(CardType.SHORTCUT)) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge
                        .setImageResource(contextUtils.getDrawableResourceFromTheme("badge_shortcut"));
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.VISIBLE);
            } else if (launcherItem.getType().equals(CardType.PROMOTED_APP)) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge
                        .setImageResource(contextUtils.getDrawableResourceFromTheme("badge_store"));
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.VISIBLE);
                // A price of zero micros shows the free-app tag, and any other price leaves the
                // tag blank.
                if (launcherItem.getMicros() == 0) {
                    viewHolder.tagBottom.setText(R.string.freeApp);
                } else {
                    viewHolder.tagBottom.setText("");
                }
                // Ratings map to half-star images with strict thresholds: 4.3 gives
                // card_rating_4_5, exactly 4.6 also gives 4_5, and anything at or below 1.1 gives
                // card_rating_1.
                double starRating = launcherItem.getStarRating();
                if (starRating > 4.6) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_5"));
                } else if (starRating > 4.1) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_4_5"));
                } else if (starRating > 3.6) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_4"));
                } else if (starRating > 3.1) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_3_5"));
                } else if (starRating > 2.6) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_3"));
                } else if (starRating > 2.1) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_2_5"));
                } else if (starRating > 1.6) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_2"));
                } else if (starRating > 1.1) {
                    viewHolder.starts.setImageResource(
                            contextUtils.getDrawableResourceFromTheme("card_rating_1_5"));
                } else {
                    viewHolder.starts
                            .setImageResource(contextUtils.getDrawableResourceFromTheme("card_rating_1"));
                }
            } else if (launcherItem.getType().equals(CardType.RECOMMENDED_APP)) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge
                        .setImageResource(contextUtils.getDrawableResourceFromTheme("badge_store"));
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.VISIBLE);
            } else if (launcherItem.getType().equals(CardType.PHONE)) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge
                        .setImageResource(contextUtils.getDrawableResourceFromTheme("badge_phone"));
                viewHolder.photo.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
            } else if (launcherItem.getType().equals(CardType.EMAIL)) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge
                        .setImageResource(contextUtils.getDrawableResourceFromTheme("badge_email"));
                viewHolder.photo.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
            } else if (launcherItem.getType().equals(CardType.SMS)) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge
                        .setImageResource(contextUtils.getDrawableResourceFromTheme("badge_sms"));
                viewHolder.photo.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
            }

            // null and "" both hide the notification text.
            if (TextUtils.isEmpty(launcherItem.getNotification())) {
                viewHolder.notification.setVisibility(View.GONE);
            } else {
                viewHolder.notification.setVisibility(View.VISIBLE);
                viewHolder.notification.setText(launcherItem.getNotification());
            }

            // Contact types load their image into the round photo view, and every other type loads
            // it into the icon. The path is turned into a content URI first.
            if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
                if (launcherItem.getType().isContact()) {
                    ImageLoader.getInstance().displayImage(
                            AppUtils.getPathContentUri(launcherItem.getImagePath()),
                            viewHolder.photo,
                            displayImageOptions,
                            new ImageLoadingListener() {
                                // The listener only adjusts the scale type: FIT_CENTER while the
                                // photo loads and CENTER_INSIDE when the load fails and the
                                // placeholder is shown.
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                } else {
                    ImageLoader.getInstance()
                            .displayImage(AppUtils.getPathContentUri(launcherItem.getImagePath()),
                                    viewHolder.icon, displayImageOptions);
                }
            } else {
                // With no image path, the icon falls back to the placeholder right away, without
                // going through the image loader.
                viewHolder.icon.setImageResource(R.drawable.placeholder_app);
            }

            // Every normal card shows the options button, the themed background, its title aligned
            // left, and text at alpha 204.
            viewHolder.options.setVisibility(View.VISIBLE);
            viewHolder.background
                    .setBackgroundResource(contextUtils.getDrawableResourceFromTheme("card_background"));
            viewHolder.text.setText(launcherItem.getTitle());
            viewHolder.text.setGravity(Gravity.LEFT);
            viewHolder.text.setPadding(marginDefault, marginCard, paddingRightText, 0);
            int colorText = contextUtils.getColorResourceFromTheme("card_text");
            viewHolder.text.setTextColor(AppUtils.applyAlpha(colorText, 204));
        }
    }

    /**
     * Child views of one card face, cached as the face's tag so updateView does not look them up
     * again.
     */
    private class ViewHolder {

        FrameLayout background;

        FrameLayout cardImage;

        ImageView badge;

        ImageView icon;

        ImageView photo;

        TextView text;

        TextView notification;

        ImageButton options;

        /**
         * Shows the star-rating image and is visible only for promoted apps.
         */
        ImageView starts;

        TextView tagBottom;
    }

    /**
     * Child views of the options panel. getOptionsListener reads them to adapt the panel to the
     * item type.
     */
    private class ViewHolderOptions {

        Button configure;

        Button change;

        Button delete;

        Button edit;

        /**
         * Holds the buttons that are hidden for promoted apps, which show the label instead.
         */
        LinearLayout firstButtons;

        TextView label;
    }

}
