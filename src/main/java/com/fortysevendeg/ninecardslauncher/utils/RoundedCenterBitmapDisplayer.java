package com.fortysevendeg.ninecardslauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Shows the image scaled to cover its view, centred, with rounded corners. The radius is in dp; a
 * radius larger than half the view makes the image a circle (or an ellipse in a view that is not
 * square).
 */
public class RoundedCenterBitmapDisplayer implements BitmapDisplayer {

    protected final float cornerRadius;

    public RoundedCenterBitmapDisplayer(Context context, int radius) {
        this.cornerRadius = radius * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        imageAware.setImageDrawable(new RoundedCenterDrawable(bitmap, cornerRadius));
    }

    protected static class RoundedCenterDrawable extends Drawable {
        private final float cornerRadius;
        private final int bitmapWidth;
        private final int bitmapHeight;

        private final RectF rect = new RectF();
        private final Matrix matrix = new Matrix();

        private final BitmapShader bitmapShader;
        private final Paint paint;

        RoundedCenterDrawable(Bitmap bitmap, float cornerRadius) {
            this.cornerRadius = cornerRadius;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            // Centre crop: the larger of the two scales covers the bounds and the overflow is
            // split evenly on both sides.
            float scale = Math.max(rect.width() / bitmapWidth, rect.height() / bitmapHeight);
            float dx = rect.left + (rect.width() - bitmapWidth * scale) / 2f;
            float dy = rect.top + (rect.height() - bitmapHeight * scale) / 2f;
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            bitmapShader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return bitmapWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmapHeight;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }
}
