package com.fortysevendeg.ninecardslauncher.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Rounded rectangle behind a collection or card: filled with one colour, filled with a diagonal
 * gradient from the bottom-left to the top-right corner, or only outlined. The alpha (0-255)
 * replaces the colour's own alpha and fades the gradient as a whole.
 */
public class BackgroundCollectionDrawable extends Drawable {

    private final Paint paint;

    private final float radius;

    private final RectF rect = new RectF();

    private int[] colors;

    /**
     * Zero for the filled variants. Only the outline shrinks the rectangle.
     */
    private float inset;

    private BackgroundCollectionDrawable(int radius) {
        this.radius = radius;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public BackgroundCollectionDrawable(int radius, int color, int alpha) {
        this(radius);
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    public BackgroundCollectionDrawable(int radius, int[] colors, int alpha) {
        this(radius);
        this.colors = colors;
        paint.setAlpha(alpha);
    }

    /**
     * Outline only; the stroke is kept inside the bounds.
     */
    public BackgroundCollectionDrawable(int radius, int strokeColor, int strokeWidth, int alpha) {
        this(radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        paint.setAlpha(alpha);
        // Half the stroke lies outside the path, so the rectangle is shrunk by half the width. For
        // example, a 4 px stroke gives a 2 px inset on each side.
        inset = strokeWidth / 2f;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        rect.inset(inset, inset);
        if (colors != null) {
            // Rebuilt on every bounds change, because the gradient's end points are the corners of
            // the bounds.
            paint.setShader(new LinearGradient(bounds.left, bounds.bottom, bounds.right, bounds.top,
                    colors, null, Shader.TileMode.CLAMP));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the alpha and colours may be partial and the
        // rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
