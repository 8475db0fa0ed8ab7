/*
 * Feeds a list view with app recommendations, one row for each recommended app that is not
 * blacklisted. load replaces the backing list and notifies the view, and getView then binds each
 * row from a recycled or newly inflated layout through a ViewHolder stored as the row's tag. The
 * icon and up to three screenshots load asynchronously through the shared ImageLoader, using one
 * set of display options built in the constructor. The two install buttons share listeners passed
 * in by the caller, and each button carries its row position as a tag so the listener can look the
 * item up with getItem.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.models.GooglePlayRecommendationItems;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListAppsRecommendationsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty and is never replaced, only cleared and refilled by load, so it is never null
     * here.
     */
    private List<GooglePlayRecommendationItems> list = new ArrayList<GooglePlayRecommendationItems>();
    private DisplayImageOptions displayImageOptions;
    private View.OnClickListener clickInstallNow;
    private View.OnClickListener clickInstallLater;
    private ContextUtils contextUtils;

    public ListAppsRecommendationsAdapter(Context context, View.OnClickListener clickInstallNow, View.OnClickListener clickInstallLater) {
        // Caches in memory and on disk, fades images in over 300 ms, shows a transparent
        // placeholder while loading, and decodes to RGB_565, which drops alpha and uses half the
        // memory per pixel of ARGB_8888.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .showImageOnLoading(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        this.context = context;
        this.clickInstallNow = clickInstallNow;
        this.clickInstallLater = clickInstallLater;
        // Resolved through the RoboGuice injector for the given context; getView uses it to look
        // up themed rating drawables by name.
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }

    /**
     * Replaces the current rows with the entries of newList whose app is not blacklisted, keeping
     * their order; e.g. five items with two blacklisted leave three rows. newList must not be
     * null, and every entry must have an app.
     */
    public void load(List<GooglePlayRecommendationItems> newList) {
        this.list.clear();
        for(GooglePlayRecommendationItems googlePlayRecommendationItems : newList) {
            if (!googlePlayRecommendationItems.getApp().isBlackList()) {
                this.list.add(googlePlayRecommendationItems);
            }
        }
        // Must come after the rebuild so the attached view queries getCount and getView again.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public GooglePlayRecommendationItems getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id does not stay with the same item across load calls.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        final GooglePlayRecommendationItems recommendation = list.get(i);

        if (view == null) {
            // View lookups and listener wiring happen only when a row is first inflated; recycled
            // rows reach the same views through the ViewHolder tag.
            view = View.inflate(context, R.layout.simple_list_recomendation_item, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.item_image);
            viewHolder.screenShoot1 = (ImageView) view.findViewById(R.id.item_screenshoot_1);
            viewHolder.screenShoot2 = (ImageView) view.findViewById(R.id.item_screenshoot_2);
            viewHolder.screenShoot3 = (ImageView) view.findViewById(R.id.item_screenshoot_3);
            viewHolder.rating = (ImageView) view.findViewById(R.id.item_rating);
            viewHolder.title = (TextView) view.findViewById(R.id.item_term);
            viewHolder.description = (TextView) view.findViewById(R.id.item_description);
            viewHolder.downloads = (TextView) view.findViewById(R.id.item_downloads);
            viewHolder.price = (TextView) view.findViewById(R.id.item_price);
            viewHolder.installNow = (Button) view.findViewById(R.id.item_install_now);
            viewHolder.installNow.setOnClickListener(clickInstallNow);
            viewHolder.installLater = (Button) view.findViewById(R.id.item_install_later);
            viewHolder.installLater.setOnClickListener(clickInstallLater);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Refreshed on every bind because a recycled row may have shown another position; the
        // shared click listeners read this tag to know which item was tapped.
        viewHolder.installNow.setTag(i);
        viewHolder.installLater.setTag(i);
        String icon = recommendation.getApp().getIcon();
        // Cleared first so a recycled row does not keep the previous app's icon while the new one
        // loads, or when this app has no icon URL.
        viewHolder.icon.setImageBitmap(null);
        if (!TextUtils.isEmpty(icon)) {
            ImageLoader.getInstance().displayImage(icon, viewHolder.icon, displayImageOptions);
        }

        viewHolder.title.setText(recommendation.getApp().getTitle());
        // The description is HTML rendered with Html.fromHtml; an empty or null one blanks the
        // field so no text from a recycled row remains.
        if (!TextUtils.isEmpty(recommendation.getApp().getDescriptionHtml())) {
            viewHolder.description.setText(Html.fromHtml(recommendation.getApp().getDescriptionHtml()));
        } else {
            viewHolder.description.setText("");
        }

        // Shows up to three screenshots and clears the slots past the list size; e.g. with two
        // URLs the third view is emptied. The list must not be null.
        List<String> screenShoots = recommendation.getApp().getScreenShoots();
        int totalScreenShoots = screenShoots.size();
        if (totalScreenShoots > 0) {
            ImageLoader.getInstance().displayImage(screenShoots.get(0), viewHolder.screenShoot1, displayImageOptions);
        } else {
            viewHolder.screenShoot1.setImageBitmap(null);
        }

        if (totalScreenShoots > 1) {
            ImageLoader.getInstance().displayImage(screenShoots.get(1), viewHolder.screenShoot2, displayImageOptions);
        } else {
            viewHolder.screenShoot2.setImageBitmap(null);
        }

        if (totalScreenShoots > 2) {
            ImageLoader.getInstance().displayImage(screenShoots.get(2), viewHolder.screenShoot3, displayImageOptions);
        } else {
            viewHolder.screenShoot3.setImageBitmap(null);
        }

        viewHolder.price.setText(recommendation.getApp().toSimpleAmount(context));

        viewHolder.downloads.setText(recommendation.getApp().getDetails().getAppDetails().getNumDownloads());

        // A rating of 0 shows no stars.
        double rating = recommendation.getApp().getAggregateRating().getStarRating();
        // Maps the star rating to half-star images using thresholds 0.4 below each step: e.g. 4.3
        // is above 4.1 but not above 4.6, giving rating_4_5; exactly 4.6 also gives rating_4_5,
        // and anything up to 1.1, negatives included, gives rating_1.
        if (rating != 0) {
            if (rating > 4.6) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_5"));
            } else if (rating > 4.1) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_4_5"));
            } else if (rating > 3.6) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_4"));
            } else if (rating > 3.1) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_3_5"));
            } else if (rating > 2.6) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_3"));
            } else if (rating > 2.1) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_2_5"));
            } else if (rating > 1.6) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_2"));
            } else if (rating > 1.1) {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_1_5"));
            } else {
                viewHolder.rating.setImageResource(contextUtils.getDrawableResourceFromTheme("rating_1"));
            }
        } else {
            viewHolder.rating.setImageDrawable(null);
        }

        return view;
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ViewHolder {
        ImageView icon;
        ImageView screenShoot1;
        ImageView screenShoot2;
        ImageView screenShoot3;
        ImageView rating;
        TextView title;
        TextView description;
        TextView downloads;
        TextView price;
        Button installNow;
        Button installLater;
    }
}
