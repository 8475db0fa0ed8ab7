// Stand-in for the ShowcaseView library (com.espian.showcaseview), which is not available here.
// A small working replacement: a dimmed overlay over the activity's content with a ring around the
// target, a title, a text and a button. A showcase with shotType 1 (one shot) is shown once per
// showcaseId: dismissing it (button, a touch outside with hideOnClickOutside, or markAsView) marks
// the id as seen in the "showcase_internal" preferences, and clearMarks forgets all marks.
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.Target;

public class ShowcaseView extends RelativeLayout implements View.OnClickListener {

    private static final String PREFS_SHOWCASE_INTERNAL = "showcase_internal";

    /**
     * How the showcase behaves; read when it is inserted.
     */
    public static class ConfigOptions {
        public boolean blockAll = true;
        public boolean hideOnClickOutside = false;
        public int shotType = 0;
        public int showcaseId = 0;
        public RelativeLayout.LayoutParams buttonLayoutParams = null;
    }

    private final Target target;

    private final ConfigOptions options;

    private final Button button;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float ringRadius;

    private OnShowcaseEventListener onShowcaseEventListener;

    private ShowcaseView(Context context, Target target, String title, String text, ConfigOptions options) {
        super(context);
        this.target = target;
        this.options = options;
        setWillNotDraw(false);
        setBackgroundColor(0xB3000000);
        setVisibility(GONE);
        ringRadius = dp(48);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(4));
        ringPaint.setColor(Color.WHITE);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) dp(24);
        texts.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setText(title);
        texts.addView(titleView);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(text);
        texts.addView(textView);
        RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textsParams.addRule(CENTER_VERTICAL);
        addView(texts, textsParams);

        button = new Button(context);
        button.setText(android.R.string.ok);
        button.setOnClickListener(this);
        RelativeLayout.LayoutParams buttonParams = options.buttonLayoutParams;
        if (buttonParams == null) {
            buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(ALIGN_PARENT_BOTTOM);
            buttonParams.addRule(ALIGN_PARENT_RIGHT);
        }
        addView(button, buttonParams);
    }

    /**
     * Adds a showcase over the activity's content and shows it, unless it is a one-shot showcase
     * whose id is already marked as seen: then it stays hidden and detached.
     */
    public static ShowcaseView insertShowcaseView(Target target, Activity activity, String title, String text, ConfigOptions options) {
        ShowcaseView showcaseView = new ShowcaseView(activity, target, title, text, options);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(showcaseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showcaseView.init();
        return showcaseView;
    }

    public static void clearMarks(Context context) {
        context.getSharedPreferences(PREFS_SHOWCASE_INTERNAL, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Shows the showcase (once; calling it again does nothing) or, when already seen, detaches it.
     */
    public void init() {
        if (hasShot()) {
            setVisibility(GONE);
            detach();
        } else if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (onShowcaseEventListener != null) {
                onShowcaseEventListener.onShowcaseViewShow(this);
            }
        }
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        onShowcaseEventListener = listener;
    }

    /**
     * Marks the showcase id as seen, for one-shot showcases.
     */
    public void markAsView() {
        if (options.shotType == 1) {
            getContext().getSharedPreferences(PREFS_SHOWCASE_INTERNAL, Context.MODE_PRIVATE).edit()
                    .putBoolean("hasShot" + options.showcaseId, true).commit();
        }
    }

    public void hide() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (onShowcaseEventListener != null) {
            onShowcaseEventListener.onShowcaseViewHide(this);
        }
        setVisibility(GONE);
        detach();
        if (onShowcaseEventListener != null) {
            onShowcaseEventListener.onShowcaseViewDidHide(this);
        }
    }

    /**
     * Moves a round marker from the start point to the end point (coordinates of this view), as a
     * finger showing a swipe, then removes it.
     */
    public void animateGesture(float startX, float startY, float endX, float endY) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        final int size = (int) dp(40);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xCCFFFFFF);
        final View finger = new View(getContext());
        finger.setBackgroundDrawable(circle);
        addView(finger, new RelativeLayout.LayoutParams(size, size));
        finger.setX(startX - size / 2);
        finger.setY(startY - size / 2);
        finger.animate().x(endX - size / 2).y(endY - size / 2).setStartDelay(500).setDuration(1000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(finger);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        markAsView();
        hide();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (options.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            markAsView();
            post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        }
        return options.blockAll;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point point = target.getPoint();
        int[] location = new int[2];
        getLocationInWindow(location);
        canvas.drawCircle(point.x - location[0], point.y - location[1], ringRadius, ringPaint);
    }

    private boolean hasShot() {
        return options.shotType == 1 && getContext().getSharedPreferences(PREFS_SHOWCASE_INTERNAL, Context.MODE_PRIVATE)
                .getBoolean("hasShot" + options.showcaseId, false);
    }

    private void detach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
