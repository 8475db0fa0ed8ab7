/*
 * Fills its rectangle with a three-stop linear gradient from the bottom-left (0, height) to the
 * top-right (width, 0). The gradient size is fixed when the drawable is built. The colors array
 * must hold three entries to match the three stop positions.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class BackgroundColorDrawable
        extends ShapeDrawable {

    private final Paint gradientPaint;

    public BackgroundColorDrawable(int width, int height, int[] colors) {
        super(new RectShape());
        // Copies the default paint so the gradient paint keeps its settings.
        gradientPaint = new Paint(getPaint());
        float[] position = new float[3];
        position[0] = 0;
        position[1] = 0.5f;
        position[2] = 1f;
        gradientPaint.setShader(new LinearGradient(0, height, width, 0, colors, position, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // The paint passed in is ignored; the shape is always drawn with the gradient paint.
        shape.draw(canvas, gradientPaint);
    }
}
