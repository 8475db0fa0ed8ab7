/*
 * Shows an image loaded by Universal Image Loader as a card icon: the bitmap is scaled to a square
 * and drawn as a rounded shape over a background picture chosen by a friends count. display wraps
 * each bitmap in a RoundedDrawable and hands it to the image view. The drawable prepares its
 * paints and background once in its constructor. It lays out its two rectangles whenever its
 * bounds change, and draw uses those rectangles.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.ninecardslauncher.R;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class GetItFreeBitmapDisplayer implements BitmapDisplayer {

    protected final int cornerRadius;
    protected final int size;
    protected final int friends;
    protected Context context;

    public GetItFreeBitmapDisplayer(Context context, int friends) {
        // A radius this large rounds the icon as far as its rectangle allows, whatever the icon
        // size.
        this.cornerRadius = 1000;
        this.size = (int) context.getResources().getDimension(R.dimen.size_card_icon);
        this.friends = friends;
        this.context = context;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only ImageView-backed targets are accepted; any other ImageAware makes display throw.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        // A new drawable, with a freshly decoded background, is built for every bitmap shown.
        imageAware.setImageDrawable(new RoundedDrawable(context, bitmap, cornerRadius, size, friends));
    }

    protected static class RoundedDrawable extends Drawable {
        private final float cornerRadius;
        private final int friends;
        /**
         * Inset of the icon from each edge of the drawable, read from a dimension resource.
         */
        private int padding;

        private final RectF rectIcon = new RectF();
        private final Rect rectBackgroundDst = new Rect();
        private final Rect rectBackgroundSrc = new Rect();

        private final BitmapShader bitmapShader;
        private final Paint paint;
        private final Paint paintBackground;

        private Bitmap background;

        RoundedDrawable(Context context, Bitmap bitmap, int cornerRadius, int size, int friends) {
            this.cornerRadius = cornerRadius;
            this.friends = friends;
            this.padding = (int) context.getResources().getDimension(R.dimen.margin_default);

            // If scaling fails, the error is logged and the unscaled bitmap is used for the shader
            // instead.
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            } catch (OutOfMemoryError e) {
                Crashlytics.logException(e);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            // CLAMP extends the bitmap's edge pixels past its borders instead of tiling it.
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);

            paintBackground = new Paint();
            paintBackground.setAntiAlias(true);
            // A friends count of 0, 1 or 2 picks its own background; any other value, including
            // negatives and counts above 2, keeps the third one.
            int resBackground = R.drawable.card_icon_pro_friend_third;
            if (friends == 0) {
                resBackground = R.drawable.card_icon_pro_friend_cero;
            } else if (friends == 1) {
                resBackground = R.drawable.card_icon_pro_friend_first;
            } else if (friends == 2) {
                resBackground = R.drawable.card_icon_pro_friend_second;
            }
            // If decoding or measuring fails, the error is logged and background stays null, so
            // draw shows the icon alone.
            try {
                background = BitmapFactory.decodeResource(context.getResources(), resBackground);
                rectBackgroundSrc.set(0, 0, background.getWidth(), background.getHeight());
            } catch (OutOfMemoryError e) {
                Crashlytics.logException(e);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The background fills the whole drawable from its own origin. Example: 96 by 96
            // bounds with a padding of 8 give an icon rectangle from 8,8 to 88,88.
            rectBackgroundDst.set(0, 0, bounds.width(), bounds.height());
            rectIcon.set(padding, padding, bounds.width() - padding, bounds.height() - padding);
        }

        @Override
        public void draw(Canvas canvas) {
            // The background is drawn first, then the rounded icon on top, filled through the
            // shader.
            if (background != null) {
                canvas.drawBitmap(background, rectBackgroundSrc, rectBackgroundDst, paintBackground);
            }
            canvas.drawRoundRect(rectIcon, cornerRadius, cornerRadius, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Alpha and the colour filter apply only to the icon paint; the background is drawn
         * unchanged.
         */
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
