/*
 * Draws an HSV colour picker as a custom view and reports each picked colour. The hsv array and
 * colorAlpha hold the colour, and everything reads from them. onSizeChanged lays out a square
 * wheel above a bar and builds the shaders. onDraw paints from the current hsv. A touch down
 * chooses wheel or bar, and each later move or release goes through pick. pick writes hue and
 * saturation or value, redraws, and calls the listener. setColor replaces the colour without any
 * callback.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue, saturation and value picker drawn on a canvas. The wheel gives hue by angle (clockwise from
 * the right, as the sweep gradient runs) and saturation by distance from the centre; the bar below
 * gives value from black (left) to the full colour (right). Every touch on either part sends the
 * new colour to the listener.
 */
public class HSVColorPickerDialog extends View {

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    /**
     * Seven stops with red at both ends, so the sweep closes on itself; with null positions they
     * are spread evenly, one every 60 degrees, matching HSV hue (0 red, 60 yellow, 120 green and
     * so on).
     */
    private static final int[] HUES = new int[]{
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private OnColorSelectedListener listener;

    /**
     * Hue in degrees, then saturation and value in 0..1; it starts as white (saturation 0, value
     * 1).
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};

    /**
     * Only setColor changes this; picks keep the alpha and change hue, saturation and value alone.
     */
    private int colorAlpha = 255;

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF barRect = new RectF();

    private float centerX;

    private float centerY;

    private float radius;

    private float density;

    // Which part the current touch started on, so a drag stays on it.
    private boolean touchingWheel;

    private boolean touchingBar;

    public HSVColorPickerDialog(Context context) {
        super(context);
        init();
    }

    public HSVColorPickerDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HSVColorPickerDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given colour without telling the listener.
     */
    public void setColor(int color) {
        colorAlpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        updateBarShader();
        invalidate();
    }

    public int getCurrentColor() {
        return Color.HSVToColor(colorAlpha, hsv);
    }

    private float getBarHeight() {
        return 32 * density;
    }

    private float getGap() {
        return 16 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the parent, the view asks for 240dp of content width.
        int defaultWidth = (int) (240 * density);
        int width = resolveSize(defaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int wheel = width - getPaddingLeft() - getPaddingRight();
        // The height asks for a wheel as tall as the content width, plus the gap and the bar.
        int height = resolveSize((int) (wheel + getGap() + getBarHeight()) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        // The wheel takes the smaller of the width and the height left after gap and bar, floored
        // at 0. At density 1 with the default size, the content is 240 by 288, so the diameter is
        // min(240, 288 - 48) = 240 and the radius is 120.
        float diameter = Math.max(0, Math.min(contentWidth, contentHeight - getGap() - getBarHeight()));
        radius = diameter / 2f;
        centerX = getPaddingLeft() + contentWidth / 2f;
        centerY = getPaddingTop() + radius;
        barRect.set(getPaddingLeft(), getPaddingTop() + diameter + getGap(),
                getPaddingLeft() + contentWidth, getPaddingTop() + diameter + getGap() + getBarHeight());
        // RadialGradient rejects a radius that is not positive, so the shaders are only built when
        // there is room for the wheel.
        if (radius > 0) {
            huePaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
            saturationPaint.setShader(new RadialGradient(centerX, centerY, radius,
                    Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
        updateBarShader();
    }

    private void updateBarShader() {
        if (barRect.width() > 0) {
            // The bar runs from black to the current hue and saturation at full value. It has to
            // be rebuilt whenever hue or saturation changes, but not when only the value changes.
            int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
            barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0,
                    Color.BLACK, full, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) {
            return;
        }
        // Wheel: hue around, white toward the centre, darkened by the current value.
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        // A black overlay whose alpha grows as value drops. For example, value 0.25 gives alpha
        // 191, darkening the whole wheel.
        valuePaint.setColor(Color.argb((int) ((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(centerX, centerY, radius, valuePaint);

        // Corner radius is a quarter of the bar height: 8dp for the 32dp bar.
        float corner = barRect.height() / 4f;
        canvas.drawRoundRect(barRect, corner, corner, barPaint);

        // Markers are drawn white on dark colours and black on light ones.
        markerPaint.setColor(hsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
        double angle = Math.toRadians(hsv[0]);
        // The marker sits at angle hue and distance saturation times radius. With y growing
        // downward, hue 90 puts it straight below the centre, matching the clockwise sweep.
        float markerX = centerX + (float) (Math.cos(angle) * hsv[1] * radius);
        float markerY = centerY + (float) (Math.sin(angle) * hsv[1] * radius);
        canvas.drawCircle(markerX, markerY, 6 * density, markerPaint);
        // The value marker is drawn at value times the bar width from the bar's left edge.
        float barX = barRect.left + hsv[2] * barRect.width();
        markerPaint.setColor(Color.WHITE);
        canvas.drawRect(barX - 2 * density, barRect.top, barX + 2 * density, barRect.bottom, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchingWheel = Math.hypot(x - centerX, y - centerY) <= radius;
                // The bar's touch band reaches half the gap above and below it: at density 1, from
                // 8px above the bar to 8px below it.
                touchingBar = !touchingWheel && y >= barRect.top - getGap() / 2 && y <= barRect.bottom + getGap() / 2;
                if (!touchingWheel && !touchingBar) {
                    return false;
                }
                // Keeps a scrolling parent from taking over the drag once it has started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                pick(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                pick(x, y);
                // The colour is picked at the release point before the flags are cleared, so later
                // events without a new down are ignored by pick.
                touchingWheel = false;
                touchingBar = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchingWheel = false;
                touchingBar = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void pick(float x, float y) {
        if (touchingWheel) {
            float dx = x - centerX;
            float dy = y - centerY;
            // atan2 with y downward gives clockwise degrees in -180..180, which are folded into
            // 0..360. For example, dx 0 and dy -60 gives -90, stored as 270.
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (hue < 0) {
                hue += 360f;
            }
            hsv[0] = hue;
            // Distance from the centre over the radius, capped at 1. A drag outside the wheel
            // still follows the angle at full saturation. A touch 60px from the centre of a 120px
            // wheel gives 0.5.
            hsv[1] = Math.min(1f, (float) (Math.hypot(dx, dy) / radius));
            updateBarShader();
        } else if (touchingBar) {
            // Clamped to 0..1: with a bar from 0 to 240, x 60 gives 0.25 and x -10 gives 0.
            hsv[2] = Math.max(0f, Math.min(1f, (x - barRect.left) / barRect.width()));
        } else {
            return;
        }
        invalidate();
        if (listener != null) {
            listener.colorSelected(getCurrentColor());
        }
    }
}
