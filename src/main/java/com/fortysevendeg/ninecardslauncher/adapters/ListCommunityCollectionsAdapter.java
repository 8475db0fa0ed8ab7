/*
 * Feeds a list view with shared community collections, one row per collection, showing its name,
 * author, description, install count, a +1 button and a preview of up to three app icons. load
 * swaps in the caller's list and notifies the view, and getView binds each recycled or new row
 * through a ViewHolder. Tapping the "+N" label calls showAllApps, which replaces the preview with
 * every app icon laid out in rows of four inside the same row view. The add and options buttons
 * share caller listeners and carry the row position as a tag, while icon taps show the app title
 * in a toast.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.models.SharedCollection;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;
import com.google.android.gms.plus.PlusOneButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListCommunityCollectionsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until load is first called; getCount then reports zero, so getView is not asked for any
     * rows.
     */
    private List<SharedCollection> list;
    private DisplayImageOptions displayImageOptions;
    /**
     * The same options as displayImageOptions without the fade; showAllApps uses them for the
     * first three icons.
     */
    private DisplayImageOptions displayImageOptionsWithoutFade;
    private View.OnClickListener clickAddCollection;
    private View.OnClickListener clickOptions;
    private ContextUtils contextUtils;
    /**
     * Themed text color that getView applies to the label of the +1 button.
     */
    private int colorTextButtonPlus = 0;
    /**
     * Margin in pixels above and below each row of four icons in showAllApps.
     */
    private int padding;

    public ListCommunityCollectionsAdapter(Context context, View.OnClickListener clickAddCollection, View.OnClickListener clickOptions) {
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .showImageOnLoading(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        displayImageOptionsWithoutFade = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnLoading(android.R.color.transparent)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        this.context = context;
        this.clickAddCollection = clickAddCollection;
        this.clickOptions = clickOptions;
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
        colorTextButtonPlus = contextUtils.getColorResourceFromTheme("simple_content_text");

        padding = (int) context.getResources().getDimension(R.dimen.padding_default);
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes show up after the
     * next notifyDataSetChanged; a null list shows an empty view.
     */
    public void load(List<SharedCollection> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public SharedCollection getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        final SharedCollection sharedCollection = list.get(i);

        if (view == null) {
            view = View.inflate(context, R.layout.simple_list_collection_item, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.item_image);
            viewHolder.title = (TextView) view.findViewById(R.id.item_term);
            viewHolder.name = (TextView) view.findViewById(R.id.item_name);
            viewHolder.tag = (TextView) view.findViewById(R.id.item_tag);
            viewHolder.description = (TextView) view.findViewById(R.id.item_description);
            viewHolder.moreApps = (TextView) view.findViewById(R.id.item_more_apps);
            viewHolder.icon1 = (ImageView) view.findViewById(R.id.item_icon_1);
            viewHolder.icon2 = (ImageView) view.findViewById(R.id.item_icon_2);
            viewHolder.icon3 = (ImageView) view.findViewById(R.id.item_icon_3);
            viewHolder.options = (ImageView) view.findViewById(R.id.item_options);
            viewHolder.options.setOnClickListener(clickOptions);
            viewHolder.iconsContent = (LinearLayout) view.findViewById(R.id.item_icons_content);
            viewHolder.iconsContentAll = (LinearLayout) view.findViewById(R.id.item_icons_content_all);
            viewHolder.addMyCollection = (Button) view.findViewById(R.id.item_add_my_collection);
            viewHolder.addMyCollection.setOnClickListener(clickAddCollection);
            viewHolder.plusOneButton = (PlusOneButton) view.findViewById(R.id.plus_one_button);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A recycled row may still show another collection's expanded grid from showAllApps, so
        // the preview is restored and the grid emptied before binding.
        viewHolder.iconsContent.setVisibility(View.VISIBLE);
        viewHolder.iconsContentAll.setVisibility(View.GONE);
        viewHolder.iconsContentAll.removeAllViews();

        // Positions are refreshed on every bind so the shared listeners can find the tapped
        // collection with getItem.
        viewHolder.addMyCollection.setTag(i);
        viewHolder.options.setTag(i);

        // Points the +1 button at this collection's share link; the request code identifies the
        // result of any activity the button starts.
        viewHolder.plusOneButton.initialize(sharedCollection.getShareLink(), Constants.PLUS_ONE_REQUEST_CODE);
        // Reaches into the button's view tree (first child, then its first child, its sixth child,
        // and that one's second child) to recolor the label text.
        try {
            ((TextView)((ViewGroup)((LinearLayout)((ViewGroup)viewHolder.plusOneButton.getChildAt(0)).getChildAt(0)).getChildAt(5)).getChildAt(1)).setTextColor(colorTextButtonPlus);
        }catch (Exception e) {
            // the internal layout of PlusOneButton may differ; the text color is left as is
        }

        // The install-count badge is hidden for zero or negative counts; e.g. 12 installs shows
        // "12".
        if (sharedCollection.getInstalls()>0) {
            viewHolder.tag.setVisibility(View.VISIBLE);
            viewHolder.tag.setText(String.format("%d", sharedCollection.getInstalls()));
        } else {
            viewHolder.tag.setVisibility(View.GONE);
        }
        viewHolder.title.setText(sharedCollection.getName());
        // Hidden when empty or null so the row collapses instead of showing a blank line.
        if (TextUtils.isEmpty(sharedCollection.getDescription())) {
            viewHolder.description.setVisibility(View.GONE);
        } else {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(sharedCollection.getDescription());
        }
        viewHolder.name.setText(sharedCollection.getAuthor());

        // With no resolved packages the icon strip is hidden; otherwise the first one to three
        // icons are shown, each tagged with its app title for the toast.
        int total = sharedCollection.getResolvedPackages().size();
        if (total<=0) {
            viewHolder.iconsContent.setVisibility(View.GONE);
        } else {
            viewHolder.iconsContent.setVisibility(View.VISIBLE);
            if (total>=3) {
                ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(0).getIcon(), viewHolder.icon1, displayImageOptions);
                ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(1).getIcon(), viewHolder.icon2, displayImageOptions);
                ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(2).getIcon(), viewHolder.icon3, displayImageOptions);
                viewHolder.icon1.setTag(sharedCollection.getResolvedPackages().get(0).getTitle());
                viewHolder.icon1.setOnClickListener(clickIcon);
                viewHolder.icon2.setTag(sharedCollection.getResolvedPackages().get(1).getTitle());
                viewHolder.icon2.setOnClickListener(clickIcon);
                viewHolder.icon3.setTag(sharedCollection.getResolvedPackages().get(2).getTitle());
                viewHolder.icon3.setOnClickListener(clickIcon);
            } else if (total==2) {
                ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(0).getIcon(), viewHolder.icon1, displayImageOptions);
                ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(1).getIcon(), viewHolder.icon2, displayImageOptions);
                // Cancels any pending load from an earlier bind of this recycled view so a late
                // image does not land in the now empty slot.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon3);
                viewHolder.icon3.setImageBitmap(null);
                viewHolder.icon1.setTag(sharedCollection.getResolvedPackages().get(0).getTitle());
                viewHolder.icon1.setOnClickListener(clickIcon);
                viewHolder.icon2.setTag(sharedCollection.getResolvedPackages().get(1).getTitle());
                viewHolder.icon2.setOnClickListener(clickIcon);
                // Empty slots lose their listener; their tags may still hold an old title, but no
                // tap reaches clickIcon.
                viewHolder.icon3.setOnClickListener(null);
            } else if (total==1) {
                ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(0).getIcon(), viewHolder.icon1, displayImageOptions);
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon2);
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon3);
                viewHolder.icon2.setImageBitmap(null);
                viewHolder.icon3.setImageBitmap(null);
                viewHolder.icon1.setTag(sharedCollection.getResolvedPackages().get(0).getTitle());
                viewHolder.icon1.setOnClickListener(clickIcon);
                viewHolder.icon2.setOnClickListener(null);
                viewHolder.icon3.setOnClickListener(null);
            } else if (total==0) {
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon1);
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon2);
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon3);
                viewHolder.icon1.setImageBitmap(null);
                viewHolder.icon2.setImageBitmap(null);
                viewHolder.icon3.setImageBitmap(null);
                viewHolder.icon1.setOnClickListener(null);
                viewHolder.icon2.setOnClickListener(null);
                viewHolder.icon3.setOnClickListener(null);
            }
            // Apps beyond the three previewed are counted in the label, e.g. 7 packages show "+4";
            // tapping it expands the row in place.
            if (total>3){
                // Copied into a final local so the anonymous listener can reach this row's holder;
                // the listener is rebuilt on each bind, so it refers to the collection currently
                // shown.
                final ViewHolder holder = viewHolder;
                viewHolder.moreApps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAllApps(holder, sharedCollection);
                    }
                });
                viewHolder.moreApps.setText("+"+(total-3));
            } else {
                viewHolder.moreApps.setOnClickListener(null);
                viewHolder.moreApps.setText("");
            }
        }

        // The collection's lowercased icon name goes through Icons.getCollectionAttr, and the
        // result is resolved against the theme to get the row's main icon background.
        int icon = contextUtils.getDrawableResourceFromTheme(Icons.getCollectionAttr(sharedCollection.getIcon().toLowerCase()));
        viewHolder.icon.setBackgroundResource(icon);
        return view;
    }

    /**
     * Builds the full icon grid into iconsContentAll, starting a new horizontal row every four
     * icons. It only appends views, so it relies on getView having emptied the grid when the row
     * was bound; e.g. 6 packages give two rows, the second with two icons and two blank cells.
     */
    private void showAllApps(final ViewHolder viewHolder, SharedCollection sharedCollection) {
        viewHolder.iconsContent.setVisibility(View.GONE);
        viewHolder.iconsContentAll.setVisibility(View.VISIBLE);
        int total = sharedCollection.getResolvedPackages().size();
        LinearLayout linearLayout = null;
        for (int i=0;i<total;i++) {
            // linearLayout is null only on the first pass, where i is also 0, so a row exists
            // before the addView below.
            if (i%4==0 || linearLayout==null) {
                linearLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.simple_list_collection_icon_content, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = padding;
                layoutParams.bottomMargin = padding;
                viewHolder.iconsContentAll.addView(linearLayout, layoutParams);
            }
            FrameLayout frameLayout = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.simple_list_collection_icon, null);
            frameLayout.setTag(sharedCollection.getResolvedPackages().get(i).getTitle());
            frameLayout.setOnClickListener(clickIcon);
            // The first three icons skip the fade because the collapsed preview already showed
            // them.
            ImageLoader.getInstance().displayImage(sharedCollection.getResolvedPackages().get(i).getIcon(), ((ImageView)frameLayout.getChildAt(0)), i<3?displayImageOptionsWithoutFade:displayImageOptions);
            linearLayout.addView(frameLayout);
        }
        // Pads the last row with empty cells up to four so its icons line up with the full rows;
        // e.g. a total of 6 adds 2 cells. With a total of 0 there is no row, and this block is
        // skipped because 0 % 4 is 0.
        if (total%4!=0) {
            for (int i=0;i<(4-(total%4));i++) {
                FrameLayout frameLayout = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.simple_list_collection_icon, null);
                linearLayout.addView(frameLayout);
            }
        }
    }

    /**
     * Shows the tapped icon's tag, which is its app title, as a short toast; views without a tag
     * are ignored.
     */
    private View.OnClickListener clickIcon = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag()!=null) {
                Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Holds a row's child views so rebinding a recycled row skips findViewById.
     */
    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView name;
        TextView description;
        TextView moreApps;
        TextView tag;
        ImageView icon1;
        ImageView icon2;
        ImageView icon3;
        ImageView options;
        Button addMyCollection;
        LinearLayout iconsContent;
        LinearLayout iconsContentAll;
        PlusOneButton plusOneButton;
    }
}
