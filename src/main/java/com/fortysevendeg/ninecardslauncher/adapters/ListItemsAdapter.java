/*
 * Fills a grid with launcher items (installed apps and recommended apps), showing an icon and a
 * title for each. Items whose package name is in packagesInCollection are drawn struck through and
 * faded; all others are drawn normally. The constructor's smallIcons flag picks the item layout
 * for the whole grid. Rows are inflated once and rebound through a ViewHolder kept in the view
 * tag.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.utils.AppUtils;
import com.fortysevendeg.ninecardslauncher.utils.objects.LauncherItem;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.google.inject.Injector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListItemsAdapter extends BaseAdapter {

	private Context context;

	private ContextUtils contextUtils;
	
	private List<LauncherItem> list;
	
	/**
	 * Package names already in a collection; the list starts empty. Changing it does not refresh
	 * the grid by itself, so rows only reflect it when next bound.
	 */
	private List<String> packagesInCollection = new ArrayList<String>();

	/**
	 * Fixed at construction, so every inflated row uses the same layout and any recycled view fits
	 * any position.
	 */
	private boolean smallIcons = false;
	
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).showImageOnLoading(android.R.color.transparent).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();

	public ListItemsAdapter(Context c) {
		this.context = c;
		Injector injector = RoboGuice.getInjector(context);
		contextUtils = injector.getInstance(ContextUtils.class);
	}
	
	public ListItemsAdapter(Context c, boolean smallIcons) {
		this.context = c;
		Injector injector = RoboGuice.getInjector(context);
		contextUtils = injector.getInstance(ContextUtils.class);
		this.smallIcons = smallIcons;
	}

	public void setPackagesInCollection(List<String> packagesInCollection) {
		// Replaces the list reference, so later addPackagesInCollection calls add to the caller's
		// list.
		this.packagesInCollection = packagesInCollection;
	}

	public void addPackagesInCollection(String packageName) {
		this.packagesInCollection.add(packageName);
	}

	public void load(List<LauncherItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Ignored until load has supplied a list.
	 */
	public void add(List<LauncherItem> list) {
		if (this.list != null) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// Zero rows until load has supplied a list.
		return list != null ? list.size() : 0;
	}

	@Override
	public LauncherItem getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LauncherItem launcherItem = this.list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			// Views are inflated only when no recycled view is offered, using the layout chosen by
			// smallIcons.
			convertView = View.inflate(context, smallIcons?R.layout.simple_grid_item_small:R.layout.simple_grid_item, null);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			holder.text = (TextView) convertView.findViewById(R.id.item_term);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset on each bind so every icon is scaled the same way, whatever the row showed before.
		holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// An APP image path is turned into a content URI through AppUtils, while a RECOMMENDED_APP
		// image path is already loadable and is passed as it is. A missing path clears the icon.
		// Other card types leave the image untouched.
		if (launcherItem.getType().equals(CardType.APP)) {
			if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
				ImageLoader.getInstance().displayImage(AppUtils.getPathContentUri(launcherItem.getImagePath()), holder.image, displayImageOptions);
			} else {
				holder.image.setImageBitmap(null);
			}
		} else if (launcherItem.getType().equals(CardType.RECOMMENDED_APP)) {
			if (!TextUtils.isEmpty(launcherItem.getImagePath())) {
				ImageLoader.getInstance().displayImage(launcherItem.getImagePath(), holder.image, displayImageOptions);
			} else {
				holder.image.setImageBitmap(null);
			}
		}

		holder.text.setText(launcherItem.getTitle());
		
		String packageName = launcherItem.getPackageName();
		// The strike-through flag is set with a bitwise OR and cleared with AND-NOT, so the text's
		// other paint flags survive both ways. The text color gets the DEACTIVATE_ALPHA_MEGA_PLUS
		// alpha applied, and the icon is faded the same way.
		if(packageName != null && packagesInCollection.contains(packageName)) {
			holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			int colorText = contextUtils.getColorResourceFromTheme("simple_content_text");	
			holder.text.setTextColor(AppUtils.applyAlpha(colorText, Constants.DEACTIVATE_ALPHA_MEGA_PLUS));
			// API 16 and above use setImageAlpha; older versions fall back to the setAlpha(int)
			// method.
			if (Build.VERSION.SDK_INT >= 16) {
				holder.image.setImageAlpha(Constants.DEACTIVATE_ALPHA_MEGA_PLUS);
			} else {
				holder.image.setAlpha(Constants.DEACTIVATE_ALPHA_MEGA_PLUS);
			}
		} else {
			// Every part of the faded look is undone here, because a recycled row may have been
			// drawn faded for an earlier item.
			holder.text.setPaintFlags(holder.text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			holder.text.setAlpha(255);
			int colorText = contextUtils.getColorResourceFromTheme("simple_content_text");
			holder.text.setTextColor(colorText);
			if (Build.VERSION.SDK_INT >= 16) {
				holder.image.setImageAlpha(Constants.OPAQUE);
			} else {
				holder.image.setAlpha(Constants.OPAQUE);
			}
		}
		
		return convertView;
	}

	/**
	 * Holds the row's icon and title so rebinding skips findViewById.
	 */
	private class ViewHolder {
		ImageView image;
		TextView text;
	}

}
