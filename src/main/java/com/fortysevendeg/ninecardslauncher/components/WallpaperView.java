/*
 * Shows the theme wallpaper zoomed 1.5 times around a pivot placed on a 3 by 3 grid of cells, one
 * cell per collection. setPosition and reset fix the current cell and pivot. move slides the pivot
 * toward a neighbouring cell by a fraction, and transform blends the zoom back toward full size.
 * Cell sizes are cached from the first measured layout. setPosition and move do nothing while the
 * backgroundAnimation preference is off.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.AnimatorListenerNineAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

import ly.apps.api.services.ContextUtils;

public class WallpaperView extends ImageView {

    private static float WALLPAPER_RATIO_BACKGROUND = 1.5f;

    private int widthCards;

    private int heightCards;

    private int collection;

    /**
     * Grid cell from 0 to 8 for the current collection. move starts its pivot from here, and only
     * setPosition and reset change it.
     */
    private int currentPositionCard;

    private boolean moveBackground = true;

    private int durationDefault;

    public WallpaperView(Context context) {
        super(context);
        init(context);
    }

    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WallpaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        durationDefault = getResources().getInteger(R.integer.duration_default);
        setMoveBackground(context);
    }

    /**
     * Reads backgroundAnimation, defaulting to true. Call this again to pick up a changed
     * preference.
     */
    public void setMoveBackground(Context context) {
        moveBackground = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("backgroundAnimation", true);
    }

    /**
     * Images are cached in memory and on disc, decoded as RGB_565 and downsampled by an integer
     * factor.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    public void setCurrentWallpaper(ThemeEntity theme, ContextUtils contextUtils) {
        if (theme != null && !TextUtils.isEmpty(theme.getLocalWallpaper())) {
            String nameMultiWallpaper = theme.getLocalWallpaper();
            if (!TextUtils.isEmpty(nameMultiWallpaper)) {
                try {
                    if (nameMultiWallpaper.startsWith("drawable://")) {
                        String wallporaperName = nameMultiWallpaper.replace("drawable://", "");
                        setImageResource(contextUtils.getDrawableResource(wallporaperName));
                    } else {
                        File file = new File(nameMultiWallpaper);
                        if (file != null && file.exists()) {
                            ImageLoader.getInstance().displayImage(AppUtils.getPathContentUri(nameMultiWallpaper), this, displayImageOptions);
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    // wallpaper too large to load; keep the current image
                }
            }
        }
    }

    private void loadSizes() {
        // Sizes are taken only once. If the view has no width yet, they stay 0 and are retried on
        // the next call.
        if (widthCards == 0) {
            widthCards = getWidth() / 3;
            heightCards = getHeight() / 3;
        }
    }

    private void calculatePivot(int goToColumn, int goToRow) {
        // With cells w/3 wide, the 1.5 factor puts columns 0, 1 and 2 at pivot x 0, half the width
        // and the full width. Rows work the same way on height.
        setPivotX(widthCards * goToColumn * 1.5f);
        setPivotY(heightCards * goToRow * 1.5f);
    }

    public void allImage() {
        setScaleX(1.0f);
        setScaleY(1.0f);
    }

    public void setPosition(int collection) {
        if (moveBackground) {
            loadSizes();
            this.collection = collection;
            // Collections past nine wrap onto the grid. For example, collection 11 gives cell 2,
            // which is row 0, column 2, so the pivot sits at the top right corner.
            currentPositionCard = collection >= 9 ? collection % 9 : collection;
            int goToRow = currentPositionCard / 3;
            int goToColumn = currentPositionCard % 3;
            setScaleX(WALLPAPER_RATIO_BACKGROUND);
            setScaleY(WALLPAPER_RATIO_BACKGROUND);
            calculatePivot(goToColumn, goToRow);
        }
    }

    public void transform(float percent) {
        // A percent of 0 keeps the 1.5 zoom, 1 gives full size, and 0.5 gives 1.25.
        setScaleX(WALLPAPER_RATIO_BACKGROUND - (WALLPAPER_RATIO_BACKGROUND - 1.0f) * percent);
        setScaleY(WALLPAPER_RATIO_BACKGROUND - (WALLPAPER_RATIO_BACKGROUND - 1.0f) * percent);
    }

    public void move(float percent, boolean toLeft, int numCollections) {
        if (moveBackground) {
            int goToRow = currentPositionCard / 3;
            int goToColumn = currentPositionCard % 3;
            // Moving left from the first collection targets the last occupied cell; with 4
            // collections that is cell 3, row 1, column 0, and with 9 it is cell 8.
            if (collection == 0 && toLeft) {
                // Counts above nine are reduced onto the grid. For example, 12 collections become
                // 3, so the target is cell 2.
                numCollections = (numCollections - 1) % 9 + 1;
                goToRow = (numCollections - 1) / 3;
                goToColumn = (numCollections - 1) % 3;
            } else if (collection >= numCollections - 1 && !toLeft) {
                goToRow = 0;
                goToColumn = 0;
            } else if (toLeft) {
                goToColumn--;
                if (goToColumn < 0) {
                    goToColumn = 2;
                    goToRow--;
                    if (goToRow < 0) {
                        goToRow = 2;
                    }
                }
            } else {
                goToColumn++;
                if (goToColumn >= 3) {
                    goToColumn = 0;
                    goToRow++;
                    if (goToRow >= 3) {
                        goToRow = 0;
                    }
                }
            }

            int prevGoToRow = currentPositionCard / 3;
            int prevGoToColumn = currentPositionCard % 3;

            int incX = goToColumn - prevGoToColumn;
            int incY = goToRow - prevGoToRow;

            // The pivot moves in a straight line from the current cell by percent of one step.
            // From cell 0 to cell 1 at 0.5, pivot x is w/3 × 1.5 × 0.5, a quarter of the width.
            float pivotX = widthCards * prevGoToColumn * 1.5f;
            float pivotY = heightCards * prevGoToRow * 1.5f;

            pivotX = pivotX + widthCards * incX * 1.5f * percent;
            pivotY = pivotY + heightCards * incY * 1.5f * percent;
            setPivotX(pivotX);
            setPivotY(pivotY);
        }
    }

    public void reset(int collection) {
        // With panning off, the pivot is fixed at cell 4, the centre, but the zoom animation below
        // still runs.
        if (!moveBackground) {
            collection = 4;
        }
        loadSizes();
        this.collection = collection;
        currentPositionCard = collection >= 9 ? collection % 9 : collection;
        int goToRow = currentPositionCard / 3;
        int goToColumn = currentPositionCard % 3;
        calculatePivot(goToColumn, goToRow);
        animate().scaleX(WALLPAPER_RATIO_BACKGROUND).scaleY(WALLPAPER_RATIO_BACKGROUND)
                .setDuration(durationDefault)
                .setListener(new AnimatorListenerNineAdapter(this))
                .start();
    }
}
