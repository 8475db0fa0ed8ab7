/*
 * Paints a three-stop diagonal gradient across the whole view, with each collection page having
 * its own three colours taken from a theme. load builds one AwesomeColors per collection in list
 * order, so a collection's index is its page index. During a swipe, transform blends the colours
 * of the current page toward the neighbouring page (wrapping at the ends) and moves the gradient
 * sideways. setPage then snaps to the chosen page. goToCollection animates from the theme base
 * colours to a collection. The alpha, preview and changeColor/undo methods temporarily override
 * the drawn colours. onDraw reads only color1-3, page, widthPage, percent and typeJump.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.interfaces.ObservableCollectionTouchListener;
import com.fortysevendeg.ninecardslauncher.providers.ThemeEntity;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.Collection;

import java.util.ArrayList;
import java.util.List;

public class AwesomeBackground
        extends View
        implements ObservableCollectionTouchListener {

    /**
     * Marks that a swipe crosses from the last page to the first, or from the first to the last,
     * so onDraw positions the gradient from the view width rather than the page index.
     */
    enum TypeJump {
        NONE, JUMP_TO_FIRST, JUMP_TO_LAST;
    }

    private AwesomeColors baseColors;
    private AwesomeColors previewColors;

    private int durationDefault;
    private List<AwesomeColors> awesomeColors;
    private ValueAnimator mainAnimator;
    /**
     * color1-3 are the colours onDraw actually paints; most setters store them with the current
     * alpha already applied.
     */
    private int color1;
    private int color2;
    private int color3;
    /**
     * Despite its name, this holds a pixel offset (widthPage times the swipe fraction) that is
     * added to the gradient start.
     */
    private float percent;
    private int width;
    private int height;
    private int page;
    private int previousColor;
    /**
     * Horizontal share of the view per collection, from integer division: 1080 px over 4
     * collections gives 270.
     */
    private float widthPage;
    private TypeJump typeJump;
    private Paint paint;

    private int alpha;
    private int previousAlpha;

    // Preview
    private boolean preview;
    private int previewPosition;

    public AwesomeBackground(Context context) {
        super(context);
        paint = new Paint();
        baseColors = new AwesomeColors();
        awesomeColors = new ArrayList<AwesomeColors>();
        typeJump = TypeJump.NONE;
        init();
    }

    public AwesomeBackground(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        baseColors = new AwesomeColors();
        awesomeColors = new ArrayList<AwesomeColors>();
        typeJump = TypeJump.NONE;
        init();
    }

    public AwesomeBackground(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        baseColors = new AwesomeColors();
        awesomeColors = new ArrayList<AwesomeColors>();
        typeJump = TypeJump.NONE;
        init();
    }

    private void init() {
        durationDefault = getResources().getInteger(R.integer.duration_default);
        // Runs from 0 to 100; the update listener divides by 100 to get a 0-1 blend fraction.
        mainAnimator = ValueAnimator.ofFloat(0f, 100f);
        mainAnimator.setInterpolator(new DecelerateInterpolator());
        mainAnimator.setDuration(durationDefault);
    }

    public List<AwesomeColors> getAwesomeColors() {
        return awesomeColors;
    }

    public void load(ThemeEntity theme, final List<Collection> collections) {
        // Clearing the list first means repeated loads replace the pages instead of adding to
        // them.
        awesomeColors.clear();
        reloadBaseColors(theme);
        alpha = theme.getAlpha();
        int count = collections.size();
        for (int i = 0; i < count; i++) {
            Collection collection = collections.get(i);
            // The theme chooses the colour set for this collection's themed index, and only the
            // first three entries of the returned array are used.
            int[] colors = theme.getColors(collection.getThemedColorIndex(theme.getCountColors()));
            AwesomeColors color = new AwesomeColors();
            color.setColor1(colors[0]);
            color.setColor2(colors[1]);
            color.setColor3(colors[2]);
            awesomeColors.add(color);
        }
    }

    public void reloadBaseColors(ThemeEntity theme) {
        int[] colors = theme.getBaseColor();
        baseColors.setColor1(colors[0]);
        baseColors.setColor2(colors[1]);
        baseColors.setColor3(colors[2]);
    }

    @Override
    public void transform(float displacement, boolean fromLeft) {
        if (fromLeft) {
            movePrevious(displacement);
        } else {
            moveNext(displacement);
        }
    }

    public void goToCollection(final int collection) {
        // Removing old update listeners leaves a single listener driving the colours for this
        // animation.
        mainAnimator.removeAllUpdateListeners();
        mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                float displacement = (Float) animation.getAnimatedValue();
                moveFromBaseColor(displacement / 100, collection);
            }
        });
        mainAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // When the animation ends, the page index is committed and the colours snap
                // exactly to that collection's colours.
                setPage(collection);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
        mainAnimator.start();
    }

    public void setPreviousAlpha(int alpha) {
        this.previousAlpha = alpha;
    }

    /**
     * Applies the new alpha to the base colours, so the view shows the theme base, not the current
     * page, until something redraws a page.
     */
    public void changeAlpha(int alpha) {
        this.alpha = alpha;
        color1 = AppUtils.applyAlpha(baseColors.getColor1(), alpha);
        color2 = AppUtils.applyAlpha(baseColors.getColor2(), alpha);
        color3 = AppUtils.applyAlpha(baseColors.getColor3(), alpha);
        invalidate();
    }

    /**
     * Restores the alpha saved by setPreviousAlpha and repaints the base colours with it.
     */
    public void undoAlpha() {
        this.alpha = previousAlpha;
        color1 = AppUtils.applyAlpha(baseColors.getColor1(), alpha);
        color2 = AppUtils.applyAlpha(baseColors.getColor2(), alpha);
        color3 = AppUtils.applyAlpha(baseColors.getColor3(), alpha);
        invalidate();
    }

    public AwesomeColors getPreviewColors() {
        return previewColors;
    }

    public int getPreviewPosition() {
        return previewPosition;
    }

    /**
     * Keeps a reference to the given AwesomeColors, so the previewColor methods below change that
     * same object.
     */
    public void preview(int position, AwesomeColors awesomeColors) {
        previewPosition = position;
        this.previewColors = awesomeColors;
        preview = true;
        color1 = AppUtils.applyAlpha(awesomeColors.getColor1(), alpha);
        color2 = AppUtils.applyAlpha(awesomeColors.getColor2(), alpha);
        color3 = AppUtils.applyAlpha(awesomeColors.getColor3(), alpha);
        invalidate();
    }

    /**
     * preview must have been called first, because previewColors is otherwise unset.
     */
    public void previewColor1(int color) {
        previewColors.setColor1(color);
        color1 = AppUtils.applyAlpha(color, alpha);
        invalidate();
    }

    public void previewColor2(int color) {
        previewColors.setColor2(color);
        color2 = AppUtils.applyAlpha(color, alpha);
        invalidate();
    }

    public void previewColor3(int color) {
        previewColors.setColor3(color);
        color3 = AppUtils.applyAlpha(color, alpha);
        invalidate();
    }

    public void finishPreview() {
        preview = false;
    }

    @Override
    public void reset(final int start) {
        // Ignores start and recalculates the page width from the width captured at the first draw.
        widthPage = width / awesomeColors.size();
    }

    public void moveNext(float displacement) {
        int next = page + 1;
        // Moving past the last page wraps to page 0 and flags the jump for onDraw.
        if (next >= awesomeColors.size()) {
            typeJump = TypeJump.JUMP_TO_FIRST;
            next = 0;
        } else {
            typeJump = TypeJump.NONE;
        }

        // With widthPage 270 and displacement 0.5, the gradient shifts 135 px to the right.
        this.percent = widthPage * displacement;
        move(displacement, next);
    }

    public void movePrevious(float displacement) {
        int previous = page - 1;
        if (previous < 0) {
            typeJump = TypeJump.JUMP_TO_LAST;
            previous = awesomeColors.size() - 1;
        } else {
            typeJump = TypeJump.NONE;
        }

        // Negative offset: the gradient shifts left toward the previous page.
        this.percent = -widthPage * displacement;
        move(displacement, previous);
    }

    public void setPreviousColor(int previousColor) {
        this.previousColor = previousColor;
    }

    public void changeColor(String color, int colorToSet) {
        // Only the keys "color1", "color2" and "color3" are recognised; any other key changes
        // nothing but still triggers a redraw.
        if (color.equals("color1")) {
            color1 = AppUtils.applyAlpha(colorToSet, alpha);
        } else if (color.equals("color2")) {
            color2 = AppUtils.applyAlpha(colorToSet, alpha);
        } else if (color.equals("color3")) {
            color3 = AppUtils.applyAlpha(colorToSet, alpha);
        }
        invalidate();
    }

    public void undo(String color) {
        if (color.equals("color1")) {
            // previousColor is assigned exactly as stored, with no alpha applied.
            color1 = previousColor;
        } else if (color.equals("color2")) {
            color2 = previousColor;
        } else if (color.equals("color3")) {
            color3 = previousColor;
        }
        invalidate();
    }

    /**
     * Blends from the current page's colours to the base colours by displacement, from 0 (page) to
     * 1 (base).
     */
    public void moveToBaseColor(final float displacement) {
        int currenty1 = AppUtils.applyAlpha(awesomeColors.get(page).getColor1(), alpha);
        int currenty2 = AppUtils.applyAlpha(awesomeColors.get(page).getColor2(), alpha);
        int currenty3 = AppUtils.applyAlpha(awesomeColors.get(page).getColor3(), alpha);

        int to1 = AppUtils.applyAlpha(baseColors.getColor1(), alpha);
        int to2 = AppUtils.applyAlpha(baseColors.getColor2(), alpha);
        int to3 = AppUtils.applyAlpha(baseColors.getColor3(), alpha);

        color1 = evaluate(displacement, currenty1, to1);
        color2 = evaluate(displacement, currenty2, to2);
        color3 = evaluate(displacement, currenty3, to3);
        invalidate();
    }

    public void setBase() {
        color1 = AppUtils.applyAlpha(baseColors.getColor1(), alpha);
        color2 = AppUtils.applyAlpha(baseColors.getColor2(), alpha);
        color3 = AppUtils.applyAlpha(baseColors.getColor3(), alpha);
        invalidate();
    }

    private void moveFromBaseColor(final float displacement, final int to) {
        try {
            int currenty1 = AppUtils.applyAlpha(baseColors.getColor1(), alpha);
            int currenty2 = AppUtils.applyAlpha(baseColors.getColor2(), alpha);
            int currenty3 = AppUtils.applyAlpha(baseColors.getColor3(), alpha);

            int to1 = AppUtils.applyAlpha(awesomeColors.get(to).getColor1(), alpha);
            int to2 = AppUtils.applyAlpha(awesomeColors.get(to).getColor2(), alpha);
            int to3 = AppUtils.applyAlpha(awesomeColors.get(to).getColor3(), alpha);

            color1 = evaluate(displacement, currenty1, to1);
            color2 = evaluate(displacement, currenty2, to2);
            color3 = evaluate(displacement, currenty3, to3);
            invalidate();
        } catch (IndexOutOfBoundsException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Blends the colours of page toward those of page to. page itself only changes when setPage is
     * called.
     */
    private void move(float displacement, int to) {
        int currenty1 = AppUtils.applyAlpha(awesomeColors.get(page).getColor1(), alpha);
        int currenty2 = AppUtils.applyAlpha(awesomeColors.get(page).getColor2(), alpha);
        int currenty3 = AppUtils.applyAlpha(awesomeColors.get(page).getColor3(), alpha);

        int to1 = AppUtils.applyAlpha(awesomeColors.get(to).getColor1(), alpha);
        int to2 = AppUtils.applyAlpha(awesomeColors.get(to).getColor2(), alpha);
        int to3 = AppUtils.applyAlpha(awesomeColors.get(to).getColor3(), alpha);

        color1 = evaluate(displacement, currenty1, to1);
        color2 = evaluate(displacement, currenty2, to2);
        color3 = evaluate(displacement, currenty3, to3);
        invalidate();
    }

    public void setPage(int page) {
        // Indices at or past the list size are ignored, leaving the page and colours unchanged.
        if (page < awesomeColors.size()) {
            this.page = page;
            color1 = AppUtils.applyAlpha(awesomeColors.get(page).getColor1(), alpha);
            color2 = AppUtils.applyAlpha(awesomeColors.get(page).getColor2(), alpha);
            color3 = AppUtils.applyAlpha(awesomeColors.get(page).getColor3(), alpha);
            // Resetting the offset brings the gradient back to the page's resting position.
            percent = 0;
            invalidate();
        }
    }

    private void load() {
        // The size is captured once, on the first draw with a non-zero width. With no collections,
        // a page takes the full width.
        if (width == 0) {
            width = getWidth();
            height = getHeight();
            widthPage = awesomeColors.size() == 0 ? (float) width : width / awesomeColors.size();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        load();
        float x1;
        if (typeJump.equals(TypeJump.JUMP_TO_FIRST)) {
            // Both wrap cases start from the full width plus the swipe offset, instead of the page
            // position.
            x1 = width + percent;
        } else if (typeJump.equals(TypeJump.JUMP_TO_LAST)) {
            x1 = width + percent;
        } else {
            // For example, with page 1, widthPage 270 and no offset, x1 is 270 and the gradient
            // runs from (270, height) to (810, 0).
            x1 = page * widthPage + percent;
        }
        int[] colors = new int[3];
        colors[0] = color1;
        colors[1] = color2;
        colors[2] = color3;
        float[] position = new float[3];
        position[0] = 0;
        position[1] = 0.5f;
        position[2] = 1f;
        // The gradient runs from bottom-left toward top-right and mirrors around the centre as x1
        // moves; colours past the ends are clamped.
        paint.setShader(new LinearGradient(x1, height, width - x1, 0, colors, position, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
    }

    /**
     * Blends two ARGB ints channel by channel, truncating each step. For example, fraction 0.5
     * from 0x00 to 0xFF gives 0 + (int) 127.5 = 127 for that channel.
     */
    public int evaluate(float fraction, int startValue, int endValue) {
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;
        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;
        return ((startA + (int) (fraction * (endA - startA))) << 24) |
                ((startR + (int) (fraction * (endR - startR))) << 16) |
                ((startG + (int) (fraction * (endG - startG))) << 8) |
                (startB + (int) (fraction * (endB - startB)));
    }
}
