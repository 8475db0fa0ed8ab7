/*
 * Builds its whole screen in code: a vertical root with three rows, one per button, each a bold
 * one-line label above a HorizontalIconsGalleryView. onCreate reads dimensions, creates the
 * preferences and the root, and loads collections ordered by position. onPostCreate then adds the
 * rows in first, second, third order. Each gallery is given a preference key, the collection id
 * TouchDetectorPreferences currently holds for that button, and its label.
 */
package com.fortysevendeg.ninecardslauncher.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.components.HorizontalIconsGalleryView;
import com.fortysevendeg.ninecardslauncher.providers.CollectionEntity;
import com.fortysevendeg.ninecardslauncher.services.TouchDetectorPreferences;
import com.google.inject.Inject;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.activity.RoboFragmentActivity;

public class Edit3ButtonsDetectorActivity extends RoboFragmentActivity {

    @Inject ContextUtils contextUtils;

    private List<CollectionEntity> collectionEntities;

    private LinearLayout icons3Buttons;

    private TouchDetectorPreferences touchDetectorPreferences;

    private float size3ButtonsLayout;

    private float size3ButtonsIcon;

    private int margin3ButtonsIcons;

    private int padding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        // Source of the collection id each gallery starts on.
        touchDetectorPreferences = new TouchDetectorPreferences(this);
        this.size3ButtonsLayout = getResources().getDimension(R.dimen.size_3buttons_layout);
        this.size3ButtonsIcon = getResources().getDimension(R.dimen.size_3buttons_icon);
        this.margin3ButtonsIcons = (int) getResources().getDimension(R.dimen.margin_3buttons_icon);
        this.padding = (int) getResources().getDimension(R.dimen.margin_default);

        // Full width, height of the content, centred; used as the root's layout params.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        icons3Buttons = new LinearLayout(this);
        icons3Buttons.setOrientation(LinearLayout.VERTICAL);
        setContentView(icons3Buttons, params);
        // Collections come back sorted by ascending position.
        collectionEntities = CollectionEntity.list(getContentResolver(), "", "position asc");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Each key is paired with the id currently stored for it; only the first lookup takes no
        // context.
        createHorizontalGallery("__touch_detector_3buttons_first__",
                touchDetectorPreferences.getButtonFirst());
        createHorizontalGallery("__touch_detector_3buttons_second__",
                touchDetectorPreferences.getButtonSecond(this));
        createHorizontalGallery("__touch_detector_3buttons_third__",
                touchDetectorPreferences.getButtonThird(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    private void createHorizontalGallery(String keyButton, int collectionId) {
        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Spacing below each row keeps the three rows apart.
        paramsLayout.bottomMargin = margin3ButtonsIcons;
        // Row and label use the base context; the gallery gets the activity.
        LinearLayout linearLayout = new LinearLayout(getBaseContext());
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView text = new TextView(getBaseContext());
        text.setLines(1);
        text.setPadding(0, 0, 0, padding);
        // A single argument means scaled pixels, so 22 follows the user's font size setting.
        text.setTextSize(22);
        text.setTypeface(null, Typeface.BOLD);
        // Radius 1, offset one pixel right and down, in partly transparent black.
        text.setShadowLayer(1, 1, 1, Color.parseColor("#aa000000"));
        linearLayout.addView(text, paramsText);

        HorizontalIconsGalleryView horizontalIconsGalleryView = new HorizontalIconsGalleryView(this);
        // The gallery receives its key, starting id and label view before it is added to the row.
        horizontalIconsGalleryView.setKeyButton(keyButton);
        horizontalIconsGalleryView.setCurrentCollectionId(collectionId);
        horizontalIconsGalleryView.setLabel(text);
        horizontalIconsGalleryView.setBackgroundColor(Color.TRANSPARENT);
        horizontalIconsGalleryView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        horizontalIconsGalleryView.setDrawingCacheEnabled(true);
        // The starting id is also kept as the view's tag, boxed to an Integer.
        horizontalIconsGalleryView.setTag(collectionId);
        linearLayout.addView(horizontalIconsGalleryView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        icons3Buttons.addView(linearLayout, paramsLayout);
    }
}
