/*
 * Draws a list with a letter index strip down its right edge, and lets a touch on that strip jump
 * the list to a section. setAdapter reads the section labels from an adapter that is a
 * SectionIndexer. onDraw paints the strip and stores its left edge and slot height, which
 * onTouchEvent then uses to map a touch's y to a section. dispatchDraw shows the chosen section as
 * a large letter in the middle while the finger is down, so touch mapping relies on a draw having
 * set sx and indexSize first.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.fortysevendeg.ninecardslauncher.R;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class AppIndexerListView extends ListView {

    // Normal ABC String
    public static final String ABC = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Also sets the text sizes in init: half of it for the index letters and double it for the big
     * letter.
     */
    private int indWidth; // Width of indicator

    /**
     * Left edge of the strip, recomputed on every draw; a press with x at or past it starts an
     * index drag.
     */
    private float sx;

    // Instance variables
    private Paint paintLetterIndexEnable;
    private Paint paintLetterIndexDisable;
    private Paint paintBackgroundIndex;
    private Paint paintBackgroundLetter;
    private Paint paintLetter;

    private String[] sections;

    /**
     * Height of one section slot in pixels, found in onDraw by integer division of the padded
     * height by the section count.
     */
    private int indexSize;

    /**
     * showLetter gates the big letter overlay; movingLetters marks a drag that began on the strip,
     * during which the list's own scrolling is bypassed.
     */
    private boolean showLetter = true;
    private boolean movingLetters = false;

    /**
     * Label of the last section touched; it is kept after release but hidden once showLetter is
     * false.
     */
    private String section;

    public AppIndexerListView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public AppIndexerListView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }

    /**
     * Builds the paints from theme colours resolved through the injected ContextUtils; the index
     * letters and the big letter share the enabled colour.
     */
    private void init(Context context) {
        ContextUtils contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        indWidth = (int) context.getResources().getDimension(R.dimen.size_indicator_letters);
        paintLetterIndexEnable = new Paint();
        paintLetterIndexEnable.setColor(contextUtils.getColorResourceFromTheme("app_drawer_enable_color_index"));
        paintLetterIndexEnable.setTextSize(indWidth / 2);
        paintLetterIndexDisable = new Paint();
        paintLetterIndexDisable.setColor(contextUtils.getColorResourceFromTheme("app_drawer_disable_color_index"));
        paintLetterIndexDisable.setTextSize(indWidth / 2);
        paintBackgroundIndex = new Paint();
        paintBackgroundIndex.setColor(contextUtils.getColorResourceFromTheme("card_background_color"));
        paintBackgroundLetter = new Paint();
        paintBackgroundLetter.setColor(contextUtils.getColorResourceFromTheme("app_drawer_background_letter"));
        paintLetter = new Paint();
        paintLetter.setColor(contextUtils.getColorResourceFromTheme("app_drawer_enable_color_index"));
        paintLetter.setTextSize(indWidth * 2);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Sections are read only here, so the strip reflects the adapter's sections as of the last
        // setAdapter call.
        if (adapter instanceof SectionIndexer) {
            this.sections = (String[]) ((SectionIndexer) adapter).getSections();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        sx = getWidth() - indWidth;
        canvas.drawRect(sx, getPaddingTop(), sx + indWidth, getHeight() - getPaddingBottom(), paintBackgroundIndex);
        // Example: a padded height of 540 with 27 sections gives 20-pixel slots; any remainder is
        // left empty at the bottom.
        indexSize = (getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length;
        for (int i = 0; i < sections.length; i++) {
            // Each label's baseline sits at the bottom of its slot, shifted right by half the text
            // size, a quarter of the strip width.
            canvas.drawText(sections[i].toUpperCase(), sx + paintLetterIndexDisable.getTextSize() / 2, getPaddingTop() + indexSize * (i + 1), paintLetterIndexDisable);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the overlay sits on top of the list rows; a null or empty
        // section shows nothing.
        if (showLetter && section != null && !section.equals("")) {

            // Half the side of the square behind the letter, so the square is four strip widths
            // wide.
            int widthRect = indWidth * 2;

            Rect bounds = new Rect();
            paintLetter.getTextBounds(section.toUpperCase(), 0, section.length(), bounds);
            int width = bounds.width();
            int height = bounds.height();

            // The measured text width and height are saved before bounds is reused as the square's
            // position.
            bounds.left = getWidth() / 2 - widthRect;
            bounds.right = getWidth() / 2 + widthRect;
            bounds.top = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 - widthRect;
            bounds.bottom = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + widthRect;

            canvas.drawRect(bounds, paintBackgroundLetter);
            // x centres the text horizontally; the baseline sits half the text height above the
            // view's vertical middle.
            canvas.drawText(section.toUpperCase(), getWidth() / 2 - width / 2, getHeight() / 2 - height / 2, paintLetter);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y;
        int currentPosition;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Only a press inside the strip starts a drag; a press elsewhere falls through to
                // normal list handling.
                if (x >= sx) {
                    showLetter = true;
                    movingLetters = true;
                    y = event.getY() - getPaddingTop();
                    // Example: with 20-pixel slots, a y of 65 gives floor(3.25) = 3, the fourth
                    // section; a y inside the top padding gives a negative index, which the check
                    // below ignores.
                    currentPosition = (int) Math.floor(y / indexSize);
                    Log.d("9Cards", "currentPosition: " + currentPosition + " - y: " + y);
                    if (currentPosition >= 0 && currentPosition < sections.length) {
                        section = sections[currentPosition];
                        // A negative position from the indexer leaves the selection unchanged.
                        int pos = ((SectionIndexer) getAdapter()).getPositionForSection(currentPosition);
                        if (pos >= 0) {
                            setSelection(pos);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Repeats the press mapping on each move, so sliding along the strip keeps
                // updating the letter and the jump.
                if (movingLetters) {
                    y = event.getY() - getPaddingTop();
                    currentPosition = (int) Math.floor(y / indexSize);
                    Log.d("9Cards", "currentPosition: " + currentPosition + " - y: " + y);
                    if (currentPosition >= 0 && currentPosition < sections.length) {
                        section = sections[currentPosition];
                        Log.d("9Cards", "section: " + section);
                        int pos = ((SectionIndexer) getAdapter()).getPositionForSection(currentPosition);
                        if (pos >= 0) {
                            setSelection(pos);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                movingLetters = false;
                showLetter = false;
                // Redraws so dispatchDraw drops the overlay now that showLetter is false.
                invalidate();
                break;
        }

        // Consuming events during a drag keeps the list from scrolling with the finger; after
        // release, or for touches outside the strip, the list handles them.
        if (movingLetters) {
            return true;
        }

        return super.onTouchEvent(event);
    }

}
