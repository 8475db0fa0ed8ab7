/*
 * Draws a translucent circular drag indicator that slides down from above its laid-out spot and
 * then grows, and it exposes whether the drag has passed the close threshold. Callers run
 * startMove, then move with a progress fraction at each step, then endMove. move sets typeClose
 * and percentNone, which onDraw reads to draw either a white ring with a shrinking hole or the
 * close icon. Hardware layers are on only between startMove and endMove.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;

public class CloseIndicatorView extends View {

    public static enum TypeClose {NONE, CLOSE}

    private Bitmap close;

    private Paint paint;

    private Paint paintCut;

    private int radius;

    /**
     * Translation that puts the view fully above its place at progress 0: its own size plus the
     * top margin.
     */
    private int distanceHidden;

    private int size;

    private TypeClose typeClose = TypeClose.NONE;

    private float percent;

    private float percentNone;

    public CloseIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public CloseIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CloseIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reports the state from the last move, which is CLOSE once progress reached 0.33.
     */
    public TypeClose getTypeClose() {
        return typeClose;
    }

    private void init(Context context) {
        setAlpha(0.6f);
        close = BitmapFactory.decodeResource(context.getResources(), R.drawable.common_icon_close_app);
        size = (int) context.getResources().getDimension(R.dimen.size_close_indicator);
        radius = size / 2;
        distanceHidden = size + AppUtils.getMarginTop(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paintCut = new Paint();
        paintCut.setColor(Color.RED);
        paintCut.setStyle(Paint.Style.FILL);
        paintCut.setAntiAlias(true);
        // SRC_OUT clears the area where this paint overlaps the white disc, so the red circle cuts
        // a hole and leaves a ring instead of painting red.
        paintCut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    }

    public void startMove() {
        AppUtils.activeHardwareLayers(this, true);
        typeClose = TypeClose.NONE;
        move(0f);
        setVisibility(VISIBLE);
    }

    public void move(float percent) {
        // Example: percent 0.2 is NONE, so percentNone is 0.6 and the translation is -0.4 ×
        // distanceHidden.
        if (percent < 0.33f) {
            typeClose = TypeClose.NONE;
        } else {
            typeClose = TypeClose.CLOSE;
        }
        if (typeClose == TypeClose.NONE) {
            percentNone = percent * 3;
            setTranslationY(-distanceHidden + distanceHidden * percentNone);
        } else if (typeClose == TypeClose.CLOSE) {
            // aux runs from 0 at 0.33 to about 2 at 1.0, so the scale grows from 1 to about 1.4.
            float aux = (percent - 0.33f) * 3;
            float scale = 1f + 0.2f * aux;
            setScaleX(scale);
            setScaleY(scale);
        }
        this.percent = percent;
        invalidate();
    }

    public void endMove() {
        setVisibility(GONE);
        AppUtils.activeHardwareLayers(this, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius, radius, radius, paint);
        if (typeClose == TypeClose.NONE) {
            float percentCut = 1 - percentNone;
            // The clamp keeps at least a thin white ring visible at progress 0, where the cut
            // would otherwise cover the whole disc.
            if (percentCut > 0.9f) {
                percentCut = .9f;
            }
            canvas.drawCircle(radius, radius, radius * percentCut, paintCut);
        } else if (typeClose == TypeClose.CLOSE) {
            canvas.drawBitmap(close, radius - close.getWidth() / 2, radius - close.getHeight() / 2, paint);
        }
    }
}
