/*
 * Fills a list of local collections, with one row per collection. Each row shows the collection's
 * theme icon, its name and description, a preview of up to three app icons, and a "+N" label when
 * there are more apps. Tapping the label calls showAllApps, which swaps the preview for a grid of
 * every app icon, four per row, built into the row's iconsContentAll container. Tapping any icon
 * shows a toast with the app name stored in that icon's tag. Every bind resets the row to the
 * collapsed preview and discards any grid built earlier, because rows are recycled.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.fortysevendeg.ninecardslauncher.models.LocalCollection;
import com.fortysevendeg.ninecardslauncher.utils.types.Icons;
import com.google.inject.Injector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListLocalCollectionsAdapter extends BaseAdapter {

	private Context context;

	private ContextUtils contextUtils;

	/**
	 * Shared listener for every row's add button; the button's tag carries the row position.
	 */
	private View.OnClickListener clickAddCollection;

	private List<LocalCollection> list;

	/**
	 * Default padding in pixels, truncated to int, used as the top and bottom margin of each row
	 * in the expanded grid.
	 */
	private int padding;

	/**
	 * Icons carry their app name as a tag. Filler cells in the grid have no tag, so tapping them
	 * does nothing.
	 */
	private View.OnClickListener clickIcon = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				Toast.makeText(context, v.getTag().toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Used for preview icons and for grid icons from the fourth onward, which fade in over 300 ms.
	 */
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).displayer(new FadeInBitmapDisplayer(300))
			.showImageOnLoading(android.R.color.transparent).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();

	/**
	 * Used for the first three grid icons, which load the same URIs as the preview icons and so
	 * appear without a fade.
	 */
	private DisplayImageOptions displayImageOptionsWithoutFade = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).showImageOnLoading(android.R.color.transparent).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();

	public ListLocalCollectionsAdapter(Context c, View.OnClickListener clickAddCollection) {
		this.context = c;
		this.clickAddCollection = clickAddCollection;
		Injector injector = RoboGuice.getInjector(context);
		contextUtils = injector.getInstance(ContextUtils.class);
		padding = (int) context.getResources().getDimension(R.dimen.padding_default);
	}

	/**
	 * Keeps the passed list itself rather than a copy.
	 */
	public void load(List<LocalCollection> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero rows until load has supplied a list.
		return list != null ? list.size() : 0;
	}

	@Override
	public LocalCollection getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * An expanded grid left from an earlier bind is always cleared before the new collection is
	 * bound.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LocalCollection localCollection = this.list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			convertView = View.inflate(context, R.layout.simple_list_local_collection_item, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
			holder.title = (TextView) convertView.findViewById(R.id.item_term);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			holder.moreApps = (TextView) convertView.findViewById(R.id.item_more_apps);
			holder.icon1 = (ImageView) convertView.findViewById(R.id.item_icon_1);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.item_icon_2);
			holder.icon3 = (ImageView) convertView.findViewById(R.id.item_icon_3);
			holder.iconsContent = (LinearLayout) convertView.findViewById(R.id.item_icons_content);
			holder.iconsContentAll = (LinearLayout) convertView.findViewById(R.id.item_icons_content_all);
			holder.addMyCollection = (Button) convertView.findViewById(R.id.item_add_my_collection);
			// Wired only on inflation, since the same listener serves every row.
			holder.addMyCollection.setOnClickListener(clickAddCollection);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Collapses the row and drops any grid rows that showAllApps built for the collection this
		// view showed before.
		holder.iconsContent.setVisibility(View.VISIBLE);
		holder.iconsContentAll.setVisibility(View.GONE);
		holder.iconsContentAll.removeAllViews();

		// Re-tagged on each bind so the add listener sees the current position.
		holder.addMyCollection.setTag(position);

		holder.title.setText(localCollection.getName());
		holder.description.setText(localCollection.getDescription());

		// A total of zero or less hides the preview strip entirely.
		if (localCollection.getTotalApps() <= 0) {
			holder.iconsContent.setVisibility(View.GONE);
		} else {
			holder.iconsContent.setVisibility(View.VISIBLE);
			// For three or more apps, getIconsUri and getNames must each have at least three
			// entries, in the same order.
			if (localCollection.getTotalApps() >= 3) {
				ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(0), holder.icon1, displayImageOptions);
				ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(1), holder.icon2, displayImageOptions);
				ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(2), holder.icon3, displayImageOptions);
				holder.icon1.setTag(localCollection.getNames().get(0));
				holder.icon1.setOnClickListener(clickIcon);
				holder.icon2.setTag(localCollection.getNames().get(1));
				holder.icon2.setOnClickListener(clickIcon);
				holder.icon3.setTag(localCollection.getNames().get(2));
				holder.icon3.setOnClickListener(clickIcon);
			} else if (localCollection.getTotalApps() == 2) {
				ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(0), holder.icon1, displayImageOptions);
				ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(1), holder.icon2, displayImageOptions);
				// Slots not used for this collection have their pending loads cancelled before
				// being cleared. Otherwise a slow load started for an earlier collection could
				// fill them later. Their click listeners are removed as well.
				ImageLoader.getInstance().cancelDisplayTask(holder.icon3);
				holder.icon3.setImageBitmap(null);
				holder.icon1.setTag(localCollection.getNames().get(0));
				holder.icon1.setOnClickListener(clickIcon);
				holder.icon2.setTag(localCollection.getNames().get(1));
				holder.icon2.setOnClickListener(clickIcon);
				holder.icon3.setOnClickListener(null);
			} else if (localCollection.getTotalApps() == 1) {
				ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(0), holder.icon1, displayImageOptions);
				ImageLoader.getInstance().cancelDisplayTask(holder.icon2);
				ImageLoader.getInstance().cancelDisplayTask(holder.icon3);
				holder.icon2.setImageBitmap(null);
				holder.icon3.setImageBitmap(null);
				holder.icon1.setTag(localCollection.getNames().get(0));
				holder.icon1.setOnClickListener(clickIcon);
				holder.icon2.setOnClickListener(null);
				holder.icon3.setOnClickListener(null);
			} else if (localCollection.getTotalApps() == 0) {
				ImageLoader.getInstance().cancelDisplayTask(holder.icon1);
				ImageLoader.getInstance().cancelDisplayTask(holder.icon2);
				ImageLoader.getInstance().cancelDisplayTask(holder.icon3);
				holder.icon1.setImageBitmap(null);
				holder.icon2.setImageBitmap(null);
				holder.icon3.setImageBitmap(null);
				holder.icon1.setOnClickListener(null);
				holder.icon2.setOnClickListener(null);
				holder.icon3.setOnClickListener(null);
			}

			// The label counts apps beyond the three previews: 7 apps give "+4". The listener
			// captures this row's holder and collection and is replaced on each bind.
			if (localCollection.getTotalApps() > 3) {
				final ViewHolder h = holder;
				holder.moreApps.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAllApps(h, localCollection);
					}
				});
				holder.moreApps.setText("+" + (localCollection.getTotalApps() - 3));
			} else {
				holder.moreApps.setOnClickListener(null);
				holder.moreApps.setText("");
			}

		}

		// The collection's icon value is mapped to a theme attribute, resolved to a drawable and
		// set as the row icon's background.
		int res = contextUtils.getDrawableResourceFromTheme(Icons.getCollectionAttr(localCollection.getIcon()));
		holder.icon.setBackgroundResource(res);

		return convertView;
	}

	/**
	 * Builds the grid in iconsContentAll from getIconsUri, with one cell per entry, and relies on
	 * getNames being at least as long.
	 */
	private void showAllApps(ViewHolder holder, LocalCollection localCollection) {

		holder.iconsContent.setVisibility(View.GONE);
		holder.iconsContentAll.setVisibility(View.VISIBLE);

		int count = localCollection.getIconsUri().size();

		LinearLayout content = null;
		LinearLayout.LayoutParams params = null;

		for(int i = 0 ; i < count; i++) {

			// A new row starts at every fourth icon. For 10 icons, rows begin at i = 0, 4 and 8,
			// giving three rows.
			if (i%4 == 0 || content == null) {

				content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.simple_list_collection_icon_content, null);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = padding;
				params.bottomMargin = padding;
				holder.iconsContentAll.addView(content, params);
			}

			FrameLayout iconLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.simple_list_collection_icon, null);
			// The tag holds the app name that clickIcon shows in its toast.
			iconLayout.setTag(localCollection.getNames().get(i));
			iconLayout.setOnClickListener(clickIcon);
			ImageLoader.getInstance().displayImage(localCollection.getIconsUri().get(i), (ImageView) iconLayout.getChildAt(0),
					i < 3 ? displayImageOptionsWithoutFade : displayImageOptions);
			content.addView(iconLayout);
		}

		// Fill the last row with empty icons
		if (count % 4 != 0) {
			for (int i = 0; i < 4-(count % 4); i++) {
				FrameLayout iconLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.simple_list_collection_icon, null);
				content.addView(iconLayout);
			}
		}

	}

	/**
	 * Holds the row's views; showAllApps also uses it to switch between the preview and the
	 * expanded grid.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView description;
		TextView moreApps;
		ImageView icon1;
		ImageView icon2;
		ImageView icon3;
		LinearLayout iconsContent;
		LinearLayout iconsContentAll;
		Button addMyCollection;
	}

}
