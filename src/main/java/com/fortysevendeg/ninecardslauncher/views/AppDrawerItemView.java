/*
 * Binds launcher items into app drawer cells, showing each item's title and loading its icon
 * asynchronously through Universal Image Loader. Section header rows reuse the same term view to
 * show the section name. The adapter library builds cells from the two layouts named in the
 * annotation and fills the injected views before calling the bind methods.
 */
package com.fortysevendeg.ninecardslauncher.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ly.apps.api.adapters.BindableView;
import ly.apps.api.adapters.HolderLayout;

import roboguice.inject.InjectView;

@HolderLayout(layout = "app_drawer_item_view", layoutSection = "app_drawer_section_view")
public class AppDrawerItemView implements BindableView<LauncherItem> {

    @InjectView(tag = "item_image")
    ImageView icon;

    @InjectView(tag = "item_term")
    TextView term;

    /**
     * One set of options serves every bind. Images are cached in memory and on disk, and cells
     * stay transparent while loading. RGB_565 stores 2 bytes per pixel instead of 4 and drops
     * alpha. IN_SAMPLE_INT decodes images scaled down by a whole-number sample factor.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
            .showImageOnLoading(android.R.color.transparent)
            .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    private String theme;
    private String componentId;

    @Override
    public void onPostCreate(Context context, String componentId, String theme) {

    }

    @Override
    public void bindView(LauncherItem object, int position, View view, ViewGroup parent) {
        // The icon is the app's image saved by PreloadManager; a recycled cell is cleared when
        // there is none.
        if (!TextUtils.isEmpty(object.getImagePath())) {
            ImageLoader.getInstance().displayImage(AppUtils.getPathContentUri(object.getImagePath()), icon, displayImageOptions);
        } else {
            icon.setImageBitmap(null);
        }
        term.setText(object.getTitle());
    }

    @Override
    public void bindSectionView(String section, int position, View view, ViewGroup parent) {
        // Only the text is set; the icon is left as the section layout provides it.
        term.setText(section);
    }
}
