/*
 * Shows a horizontal strip of icons and snaps to the icon nearest the strip's center when
 * scrolling settles. The strip holds the app icon, a Google search icon when its launch intent
 * resolves, and one icon per stored collection in position order. The centered icon's id is stored
 * in TouchDetectorPreferences under keyButton. On the first global layout, the content is padded
 * so any icon can be centered, the view scrolls to currentCollectionId and then becomes visible.
 * The scroll and touch callbacks share the touching, scrolling and animating flags. These decide
 * when computeAnimation picks the nearest icon and moveOffset animates to it. When the animation
 * ends, goToCollectionId saves the choice and highlights it.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorPreferences;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorService;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;

import java.util.ArrayList;
import java.util.List;

public class HorizontalIconsGalleryView extends HorizontalScrollView {

    /**
     * The id of the selected icon. It matches the Integer tag set on each icon.
     */
    private int currentCollectionId;

    private List<CollectionEntity> collectionEntities;

    private int width;

    /**
     * The full slot width of one icon, including its margins on both sides.
     */
    private int widthIcon;

    private float size3ButtonsIcon;

    private int margin3ButtonsIcons;

    private int marginEmptyIcons;

    private int padding;

    private String keyButton;

    private boolean currentlyTouching;

    private boolean currentlyScrolling;

    private boolean currentlyAnimating;

    /**
     * The latest horizontal scroll offset, so a touch release can snap from it.
     */
    private int currentX;

    private TouchDetectorPreferences touchDetectorPreferences;

    private ValueAnimator valueAnimator;

    /**
     * Kept in the same order as the content children, so an index here equals the slot position.
     */
    private List<ImageView> icons = new ArrayList<ImageView>();

    private TextView label;

    public HorizontalIconsGalleryView(Context context) {
        super(context);
        init();
    }

    public HorizontalIconsGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalIconsGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        size3ButtonsIcon = getResources().getDimension(R.dimen.size_3buttons_icon);
        margin3ButtonsIcons = (int) getResources().getDimension(R.dimen.margin_3buttons_icon);
        padding = (int) getResources().getDimension(R.dimen.margin_default);
        touchDetectorPreferences = new TouchDetectorPreferences(getContext());
        // Loads every collection, ordered by the position column.
        collectionEntities = CollectionEntity.list(getContext().getContentResolver(), "", "position asc");
        setHorizontalScrollBarEnabled(false);
        setSmoothScrollingEnabled(true);
        setHorizontalFadingEdgeEnabled(false);
        setScrollbarFadingEnabled(false);
        setFadingEdgeLength(0);
        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        addView(content);
        // Every icon is a fixed square with padding on all sides. The slot width is therefore
        // size3ButtonsIcon + 2 * padding, which matches widthIcon.
        LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams((int) size3ButtonsIcon,
                (int) size3ButtonsIcon);
        paramsIcon.setMargins(padding, padding, padding, padding);
        // ICON_9CARDS and ICON_GOOGLE are fixed tags for the app and Google entries, checked
        // again in goToCollectionId.
        content.addView(createIcon(TouchDetectorService.ICON_9CARDS, R.drawable.light_icon_9cards), paramsIcon);
        // The Google icon is added only when this launch intent exists. Every later slot index
        // depends on that.
        Intent intentOpenApp = getContext().getPackageManager().getLaunchIntentForPackage("com.google.android.googlequicksearchbox");
        if (intentOpenApp != null) {
            content.addView(createIcon(TouchDetectorService.ICON_GOOGLE, R.drawable.light_icon_google_now), paramsIcon);
        }
        // The drawable is looked up by name. getIdentifier returns 0 when no drawable has that
        // name.
        for (CollectionEntity collectionEntity : collectionEntities) {
            content.addView(
                    createIcon(collectionEntity.getId(), getDrawableResource("light_" + Icons.getCollectionAttr(collectionEntity.getIcon()))), paramsIcon);
        }
        // Kept hidden until the first layout has padded and scrolled the strip.
        setVisibility(INVISIBLE);
        // preload painting before showing
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener makes this a one-time setup. Older APIs only have the
                // deprecated method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }


                width = getWidth();
                widthIcon = (int) (size3ButtonsIcon + padding * 2);
                // With a width of 720 and a widthIcon of 120, the padding is 300 per side. A
                // scroll offset of k * widthIcon then centers icon k.
                marginEmptyIcons = (width - widthIcon) / 2;
                content.setPadding(marginEmptyIcons, 0, marginEmptyIcons, 0);
                // Writes currentCollectionId under keyButton and scrolls to it. Both setters are
                // therefore expected to run before the first layout.
                goToCollectionId(true);
                setVisibility(VISIBLE);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        currentX = l;
        // A step over 3 px means a scroll or fling is still moving. A smaller step means it is
        // settling. If no finger is down and no animation is running, that triggers a snap.
        if (Math.abs(l - oldl) > 3) {
            currentlyScrolling = true;
        } else {
            currentlyScrolling = false;
            if (!currentlyTouching && !currentlyAnimating) {
                computeAnimation(l);
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentlyTouching = true;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentlyTouching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                currentlyTouching = false;
                // If the release was not mid-scroll, it snaps now and consumes the event.
                // Otherwise onScrollChanged snaps once the steps become small.
                if (!currentlyScrolling) {
                    computeAnimation(currentX);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Finds the slot nearest offset l and the signed distance to it. With widthIcon 120 and l =
     * 290: position 2, offset 50, which is at most 60, so it moves -50 to 240. With l = 310:
     * offset 70 is over 60, so it moves +50 and position becomes 3.
     */
    private void computeAnimation(int l) {
        Log.d("9Cards", "computeAnimation: " + l);
        int position = 0;
        if (l > widthIcon) {
            position = l / widthIcon;
        }
        int offset = l - widthIcon * position;
        int i = -offset;
        if (offset > widthIcon / 2) {
            i = widthIcon - offset;
            position++;
        }
        currentCollectionId = (Integer) icons.get(position).getTag();
        moveOffset(l, i);
    }

    /**
     * Saves the selection, then highlights the matching icon (alpha 204, enabled background) and
     * dims all the others (alpha 51). It also sets the label to the app name, the Google search
     * string or the collection's name. If no icon matches, nothing scrolls and every icon stays
     * dimmed.
     */
    private void goToCollectionId(boolean move) {
        touchDetectorPreferences.setButton(keyButton, currentCollectionId);
        int newPosition = -1;
        int i = 0;
        for (int t = icons.size(); i < t; i++) {
            int collectionId = (Integer) icons.get(i)
                    .getTag();
            if (currentCollectionId == collectionId) {
                newPosition = i;
                if (label != null) {
                    if (collectionId == TouchDetectorService.ICON_9CARDS) {
                        label.setText(getContext().getString(R.string.appName));
                    } else if (collectionId == TouchDetectorService.ICON_GOOGLE) {
                        label.setText(getContext().getString(R.string.googleSearch));
                    } else {
                        String collectionName = "";
                        for (CollectionEntity collectionEntity : collectionEntities) {
                            if (collectionEntity.getId() == collectionId) {
                                collectionName = collectionEntity.getName();
                                break;
                            }
                        }
                        label.setText(collectionName);
                    }
                }
                icons.get(i).setBackgroundResource(R.drawable.light_background_icon_3buttons);
                icons.get(i).setAlpha(204);
            } else {
                icons.get(i).setBackgroundResource(R.drawable.light_background_icon_3buttons_disable);
                icons.get(i).setAlpha(51);
            }
        }
        if (move) {
            if (newPosition >= 0) {
                goToItem(newPosition);
            }
        }
    }

    /**
     * Animates from offset 0 to pos * widthIcon. Because of the side padding, that centers icon
     * pos.
     */
    private void goToItem(int pos) {
        moveOffset(0, widthIcon * pos);
    }

    /**
     * Animates a delta from 0 to target that is added to current. Cancelling the previous animator
     * first keeps two animators from scrolling at once. ValueAnimator.cancel also runs that
     * animator's end callback.
     */
    private void moveOffset(final int current, int target) {

        if (valueAnimator != null) {
            valueAnimator.cancel();
        }

        valueAnimator = ValueAnimator.ofInt(0, target);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int aux = (Integer) valueAnimator.getAnimatedValue();
                // While currentlyAnimating is set, these scrolls do not start another snap in
                // onScrollChanged.
                smoothScrollTo(current + aux, 0);
            }
        });
        valueAnimator.addListener(new AnimatorListenerNineAdapter(this){
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                currentlyAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                currentlyAnimating = false;
                // Saves and highlights the id chosen by computeAnimation, without moving again.
                goToCollectionId(false);
            }
        });
        valueAnimator.start();
    }

    /**
     * Registers the icon in icons, in child order, tagged with its id and initially dimmed.
     */
    private ImageView createIcon(int id, int resIcon) {
        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setBackgroundResource(R.drawable.light_background_icon_3buttons_disable);
        icon.setImageResource(resIcon);
        icon.setAlpha(51);
        icon.setTag(id);
        icons.add(icon);
        return icon;
    }

    /**
     * Holds the collection id to select.
     */
    public void setCurrentCollectionId(int currentCollectionId) {
        this.currentCollectionId = currentCollectionId;
    }

    /**
     * Returns 0 when the package has no drawable with this name.
     */
    public int getDrawableResource(String name) {
        return getResources().getIdentifier(name,
                "drawable", getContext().getPackageName());
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void setKeyButton(String keyButton) {
        this.keyButton = keyButton;
    }
}
