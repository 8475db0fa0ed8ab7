/*
 * Binds one launcher item into a grid cell for MultiColumnsListAdapter, which reads the
 * HolderLayout annotation to inflate the cell and section layouts and fills the InjectView fields
 * by tag. bindView loads the icon through the shared ImageLoader and sets the title. It dims and
 * strikes through items that have a component name and are already in the collection.
 * bindSectionView only writes a section header. Each branch resets what the other changes, because
 * the same holder is rebound as rows are recycled.
 */
package com.fortysevendeg.ninecardslauncher.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.adapters.LauncherItemData;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ly.apps.api.adapters.BindableView;
import ly.apps.api.adapters.HolderLayout;
import ly.apps.api.services.ContextUtils;

import roboguice.inject.InjectView;

@HolderLayout(layout="simple_grid_item", layoutSection = "recommendations_category_item")
public class ListItemAppView implements BindableView<LauncherItemData> {

    @Inject
    ContextUtils contextUtils;

    @InjectView(tag = "item_image")
    ImageView icon;

    @InjectView(tag = "item_term")
    TextView term;

    @InjectView(tag = "category")
    TextView category;

    /**
     * Caches decoded icons in memory and on disk and shows a transparent placeholder while
     * loading. Icons are decoded as RGB_565 with integer subsampling to keep bitmap memory low.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
            .showImageOnLoading(android.R.color.transparent)
            .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    @Override
    public void onPostCreate(Context context, String resultType, String theme) {
    }

    @Override
    public void bindView(LauncherItemData launcherItemData, int i, View view, ViewGroup viewgroup) {
        LauncherItem launcherItem = launcherItemData.getLauncherItem();
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Installed apps hold a local image path, which is converted to a content URI. Recommended
        // apps pass their image path to the loader unchanged. An empty path clears the icon so a
        // recycled cell doesn't keep the previous image. Any other card type leaves the icon as it
        // was.
        if (launcherItem.getType().equals(CardType.APP)) {
            if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
                ImageLoader.getInstance().displayImage(AppUtils.getPathContentUri(launcherItem.getImagePath()), icon, displayImageOptions);
            } else {
                icon.setImageBitmap(null);
            }
        } else if (launcherItem.getType().equals(CardType.RECOMMENDED_APP)) {
            if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
                ImageLoader.getInstance().displayImage(launcherItem.getImagePath(), icon, displayImageOptions);
            } else {
                icon.setImageBitmap(null);
            }
        }
        term.setText(launcherItem.getTitle());
        String stringComponentName = launcherItem.getStringComponentName();
        // The dimmed look applies only when both conditions hold. An item without a component name
        // is always shown at full strength.
        if (stringComponentName != null && launcherItemData.isInCollection()) {
            term.setPaintFlags(term.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            int colorText = contextUtils.getColorResourceFromTheme("simple_content_text");
            term.setTextColor(AppUtils.applyAlpha(colorText, Constants.DEACTIVATE_ALPHA_MEGA_PLUS));
            // setImageAlpha exists from Jelly Bean on. Older releases fall back to
            // ImageView.setAlpha with the same 0–255 value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                icon.setImageAlpha(Constants.DEACTIVATE_ALPHA_MEGA_PLUS);
            } else {
                icon.setAlpha(Constants.DEACTIVATE_ALPHA_MEGA_PLUS);
            }
        } else {
            // Clears only the strike-through bit and leaves any other paint flags the layout set.
            term.setPaintFlags(term.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            term.setAlpha(255);
            int colorText = contextUtils.getColorResourceFromTheme("simple_content_text");
            term.setTextColor(colorText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                icon.setImageAlpha(Constants.OPAQUE);
            } else {
                icon.setAlpha(Constants.OPAQUE);
            }
        }
    }

    @Override
    public void bindSectionView(String s, int i, View view, ViewGroup viewgroup) {
        // Section rows only show the section name, which the adapter passes from
        // GroupItem.getNameSection.
        category.setText(s);

    }
}
