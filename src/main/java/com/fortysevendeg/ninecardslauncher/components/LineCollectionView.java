/*
 * Draws a thin background line across the view and a filled segment marking the current
 * collection. Each segment is the view width divided by the collection count. move shifts the
 * segment by a fraction of a segment during a swipe. At the first or last collection it also draws
 * an extra segment on the opposite edge to show wrap-around. widthLine is computed only in
 * setCollections, so that must run after the view has a width and before setCurrentCollection or
 * move.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.ninecardslauncher.R;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class LineCollectionView extends View {

    private Paint paint;

    private Paint paintLineBackground;

    /**
     * Reused on every draw. Only left and right change, while top and bottom stay fixed at the bar
     * height.
     */
    private Rect rect;

    private Rect auxRect;

    private int widthLine;

    private int xAuxPosition = 0;

    private int x2AuxPosition = 0;

    private int xPosition = 0;

    private boolean showAuxLine = false;

    private int countCollections;

    private int currentCollection;

    private ContextUtils contextUtils;

    public LineCollectionView(Context context) {
        super(context);
        init(context);
    }

    public LineCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineCollectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // ContextUtils comes from the RoboGuice injector and supplies the theme colors below.
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        int heightTopBar = (int) context.getResources().getDimension(R.dimen.height_top_bar_line);
        rect = new Rect();
        rect.top = 0;
        rect.bottom = heightTopBar;

        auxRect = new Rect();
        auxRect.top = 0;
        auxRect.bottom = heightTopBar;

        paint = new Paint();
        paint.setColor(contextUtils.getColorResourceFromTheme("top_bar_color_line"));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paintLineBackground = new Paint();
        paintLineBackground.setColor(contextUtils.getColorResourceFromTheme("top_bar_background_line"));
        paintLineBackground.setStyle(Paint.Style.STROKE);
        paintLineBackground.setStrokeWidth(1);
        paintLineBackground.setAntiAlias(true);
    }

    public void setCollections(int countCollections) {
        this.countCollections = countCollections;
        // Uses integer division: a width of 1000 with 3 collections gives 333. A count of zero
        // throws ArithmeticException.
        widthLine = getWidth() / countCollections;
    }

    /**
     * Snaps the segment to its slot and clears any wrap-around segment.
     */
    public void setCurrentCollection(int currentCollection) {
        this.currentCollection = currentCollection;
        xPosition = widthLine * currentCollection;
        xAuxPosition = 0;
        x2AuxPosition = 0;
        showAuxLine = false;
        invalidate();
    }

    /**
     * diff is a fraction of one segment. faster moves the segment left and otherwise right.
     */
    public void move(float diff, boolean faster) {
        int currentPos = currentCollection * widthLine;
        if (faster) {
            xPosition = (int) (currentPos - widthLine * diff);
        }
        else {
            xPosition = (int) (currentPos + widthLine * diff);
        }
        // With a width of 1080, widthLine 270, current 0, faster and diff 0.5: xPosition is -135,
        // and the extra segment spans 945 to 1080 on the right edge.
        if (currentCollection == 0 && faster) {
            int offset = getWidth() + xPosition;
            xAuxPosition = offset;
            x2AuxPosition = offset - xPosition;
            showAuxLine = true;
        }
        else if (currentCollection >= countCollections - 1 && !faster) {
            xAuxPosition = 0;
            x2AuxPosition = xPosition - (widthLine * (countCollections - 1));
            showAuxLine = true;
        }
        else {
            xAuxPosition = 0;
            x2AuxPosition = 0;
            showAuxLine = false;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h2 = getHeight() / 2;
        canvas.drawLine(0, h2, getWidth(), h2, paintLineBackground);
        // With one collection or fewer, only the background line is drawn.
        if (countCollections > 1) {
            rect.left = xPosition;
            rect.right = xPosition + widthLine;
            canvas.drawRect(rect, paint);
            if (showAuxLine) {
                auxRect.left = xAuxPosition;
                auxRect.right = x2AuxPosition;
                canvas.drawRect(auxRect, paint);
            }
        }
    }

}
