/*
 * Draws a stroked circle outline with a home icon above it. The icon switches between a default
 * and a pressed bitmap according to the active flag. The drawing size is taken from the view width
 * on the first draw that sees a nonzero width.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.R;

public class HomeTouchDetectorBackgroundView extends View {
	
    private Paint paint = new Paint();

    private Bitmap activeIcon9;

    private Bitmap defaultIcon9;
    
    private int size;
    
    private boolean active;

    private int paddingIcon;

	public HomeTouchDetectorBackgroundView(Context context) {
		super(context);
		init(context);
	}

	public HomeTouchDetectorBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

	public HomeTouchDetectorBackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}

    private void init(Context context) {
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.stroke_touch_detector_arc));
        paint.setColor(Color.parseColor("#55ffffff"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        defaultIcon9 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_home_launcher_default);
        activeIcon9 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_home_launcher_pressed);
        // Half the default icon's width. It centers the icon horizontally and shifts the circle
        // down. getIconPadding also exposes it to callers.
        paddingIcon = defaultIcon9.getWidth()/2;
    }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
        // Forces a redraw so the icon bitmap matches the new state.
        invalidate();
	}

    public int getIconPadding() {
        return paddingIcon;
    }

    /**
     * Latches the width once. If the width is still 0 at a draw, it retries on the next draw.
     * Later width changes are not picked up.
     */
    private void load() {
        if (size == 0) {
            size = getWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        load();

        // The center is (size/2, size + paddingIcon) and the radius is size/2. With size 200 and
        // paddingIcon 24, the center is (100, 224), so the top of the circle sits at y = 124.
        canvas.drawCircle(size / 2, size + paddingIcon, size / 2, paint);

        // A left edge at size/2 - paddingIcon centers a bitmap of width 2 * paddingIcon. Its top
        // is at size/2.
        canvas.drawBitmap(active?activeIcon9:defaultIcon9, size / 2 - paddingIcon, size / 2, new Paint());

    }



}
