package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListMyThemesAdapter extends BaseAdapter {

    private Context context;

    private List<UserConfigTheme> list;

    private View.OnClickListener clickApply;

    private View.OnClickListener clickPublish;

    private View.OnClickListener clickOptions;

    /**
     * Every image load here uses these options: memory and disc caching, a 300 ms fade-in and a
     * transparent placeholder while loading. Images decode as RGB_565 (2 bytes per pixel instead
     * of 4) and are downsampled by an integer factor, which keeps row bitmaps small.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .showImageOnLoading(android.R.color.transparent)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    private ContextUtils contextUtils;

    public ListMyThemesAdapter(Context context, View.OnClickListener clickApply,
            View.OnClickListener clickPublish, View.OnClickListener clickOptions) {
        this.context = context;
        this.clickApply = clickApply;
        this.clickPublish = clickPublish;
        this.clickOptions = clickOptions;
        // Taken from the RoboGuice injector for this context, and needed by setWallpaper to turn a
        // drawable name into a resource id.
        this.contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }

    /**
     * Keeps the caller's list object itself, so later add calls append into that same list; a null
     * list makes getCount report 0.
     */
    public void load(List<UserConfigTheme> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    /**
     * load must have run first, because this appends to the list stored there; new items go after
     * existing ones, so earlier positions keep their meaning.
     */
    public void add(List<UserConfigTheme> list) {
        this.list.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list != null ? this.list.size() : 0;
    }

    @Override
    public UserConfigTheme getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final UserConfigTheme item = this.list.get(position);
        // Listeners and view lookups happen only when a row is first inflated. A recycled row
        // brings its holder and listeners along, so everything below must reset every view or the
        // previous theme's data would show.
        if ((convertView == null)) {
            convertView = View.inflate(this.context, R.layout.my_theme_item, null);
            viewHolder = new ViewHolder();
            viewHolder.screenShoot1 = (ImageView) convertView.findViewById(R.id.item_screenshoot_1);
            viewHolder.screenShoot2 = (ImageView) convertView.findViewById(R.id.item_screenshoot_2);
            viewHolder.screenShoot3 = (ImageView) convertView.findViewById(R.id.item_screenshoot_3);
            viewHolder.title = (TextView) convertView.findViewById(R.id.item_term);
            viewHolder.description = (TextView) convertView.findViewById(R.id.item_description);
            viewHolder.apply = (Button) convertView.findViewById(R.id.item_apply_theme);
            viewHolder.apply.setOnClickListener(clickApply);
            viewHolder.publish = (Button) convertView.findViewById(R.id.item_publish_theme);
            viewHolder.publish.setOnClickListener(clickPublish);
            viewHolder.options = (ImageView)convertView.findViewById(R.id.item_options);
            viewHolder.options.setOnClickListener(clickOptions);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (item.isSystem()) {
            viewHolder.options.setVisibility(View.GONE);
        } else {
            viewHolder.options.setVisibility(View.VISIBLE);
        }
        // Re-stamped on every bind so that a recycled button carries its current row, letting a
        // shared listener map the clicked view back to getItem.
        viewHolder.apply.setTag(position);
        viewHolder.publish.setTag(position);
        viewHolder.options.setTag(position);
        // Shown only for themes that are neither shared nor system; a shared user theme, for
        // example, hides it.
        viewHolder.publish.setVisibility(!item.isShared() && !item.isSystem() ? View.VISIBLE : View.GONE);
        viewHolder.title.setText(item.getName());
        viewHolder.description.setText(item.getDescription());
        List<AssetResponse> assets = item.getScreenshots();
        int assetsSize = assets != null ? assets.size() : 0;
        if (assetsSize > 0) {
            AssetResponse asset = assets.get(0);
            // The first thumbnail's URL is used when the asset has thumbs, otherwise the full
            // asset URI; an asset with an empty thumb list loads its URI.
            String thumbUrl = asset.getThumbs() != null && asset.getThumbs().size() > 0 ?
                    ((AssetThumbResponse) asset.getThumbs().get(0)).getUrl() :
                    asset.getUri();

            ImageLoader.getInstance().displayImage(thumbUrl, viewHolder.screenShoot1, displayImageOptions);
        } else {
            // Clearing matters on recycled rows: without it, a theme with no screenshots would
            // show the previous row's image.
            viewHolder.screenShoot1.setImageBitmap(null);
        }

        if (assetsSize > 1) {
            AssetResponse asset = assets.get(1);
            // Second slot prefers thumb 0 of screenshot 1, as the first slot does.
            String thumbUrl = asset.getThumbs() != null && asset.getThumbs().size() > 0 ?
                    ((AssetThumbResponse) asset.getThumbs().get(0)).getUrl() :
                    asset.getUri();

            ImageLoader.getInstance().displayImage(thumbUrl, viewHolder.screenShoot2, displayImageOptions);
        } else {
            viewHolder.screenShoot2.setImageBitmap(null);
        }

        // The local wallpaper wins over the remote one, and with neither the third slot is
        // cleared; local empty and remote set, for example, loads the remote.
        if (!TextUtils.isEmpty(item.getLocalWallpaper())) {
            setWallpaper(item.getLocalWallpaper(), viewHolder);
        } else if (!TextUtils.isEmpty(item.getWallpaper())) {
            setWallpaper(item.getWallpaper(), viewHolder);
        } else {
            viewHolder.screenShoot3.setImageBitmap(null);
        }

        return convertView;
    }

    private void setWallpaper(String wallpaper, ViewHolder viewHolder) {
        if (!TextUtils.isEmpty(wallpaper)) {
            if (wallpaper.startsWith("drawable://")) {
                try {
                    viewHolder.screenShoot3.setImageResource(contextUtils.getDrawableResource(wallpaper.replace("drawable://", "")));
                }catch(OutOfMemoryError e) {}
            } else if (wallpaper.startsWith("http://")
                    || wallpaper.startsWith("https://")) {
                ImageLoader.getInstance().displayImage(wallpaper, viewHolder.screenShoot3, displayImageOptions);
            } else {
                ImageLoader.getInstance().displayImage(String.format("file://%s", wallpaper), viewHolder.screenShoot3,
                        displayImageOptions);
            }
        }
    }

    private class ViewHolder {
        ImageView screenShoot1;
        ImageView screenShoot2;
        ImageView screenShoot3;
        TextView title;
        TextView description;
        Button apply;
        Button publish;
        ImageView options;
    }

}
