/*
 * Fills a list of community themes, with one row per theme. Each row shows up to two screenshot
 * thumbnails, the theme's wallpaper, its title, author, an optional description, an install count
 * and a Google +1 button. A row is inflated once, and its child views are cached in a ViewHolder
 * kept in the view's tag, so recycled rows are only rebound. The three click listeners passed in
 * are shared by every row. Each button carries its row position as a tag, so a listener can look
 * the theme up through getItem. load swaps in a new list and add appends to it; both refresh the
 * list view.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.ninecardslauncher.R;
import com.fortysevendeg.ninecardslauncher.models.UserConfigTheme;
import com.fortysevendeg.ninecardslauncher.utils.types.Constants;
import com.google.android.gms.plus.PlusOneButton;
import com.google.inject.Injector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class ListCommunityThemesAdapter extends BaseAdapter {

	private Context context;

	private ContextUtils contextUtils;

	private View.OnClickListener clickApply;

	private View.OnClickListener clickAdd;

	private View.OnClickListener clickOptions;

	private List<UserConfigTheme> list;

	/**
	 * Text color for the +1 counter, read once in the constructor from the theme attribute
	 * "simple_content_text".
	 */
	private int colorTextButtonPlus = 0;

	/**
	 * Shared by every image in every row: memory and disk caching, a 300 ms fade-in, a transparent
	 * placeholder while loading, RGB_565 bitmaps (2 bytes per pixel) and integer-factor
	 * downsampling on decode.
	 */
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisc(true).displayer(new FadeInBitmapDisplayer(300))
			.showImageOnLoading(android.R.color.transparent).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();

	/**
	 * ContextUtils comes from the RoboGuice injector of the given context, so the context must
	 * belong to a RoboGuice-enabled app.
	 */
	public ListCommunityThemesAdapter(Context c, View.OnClickListener clickApply, View.OnClickListener clickAdd, View.OnClickListener clickOptions) {
		this.context = c;
		this.clickApply = clickApply;
		this.clickAdd = clickAdd;
		this.clickOptions = clickOptions;
		Injector injector = RoboGuice.getInjector(context);
		contextUtils = injector.getInstance(ContextUtils.class);
		colorTextButtonPlus = contextUtils.getColorResourceFromTheme("simple_content_text");
	}

	/**
	 * Keeps the passed list itself rather than a copy, so later add calls also grow the caller's
	 * list.
	 */
	public void load(List<UserConfigTheme> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the list set by load, so load must have been called first.
	 */
	public void add(List<UserConfigTheme> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reports zero rows until load has supplied a list.
		return list != null ? list.size() : 0;
	}

	@Override
	public UserConfigTheme getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is reloaded.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserConfigTheme userConfigTheme = this.list.get(position);

		ViewHolder holder = null;
		// Listeners are wired only when a row is first inflated, because the same three listeners
		// serve every row.
		if (convertView == null) {

			convertView = View.inflate(context, R.layout.community_theme_item, null);

			holder = new ViewHolder();
			holder.screenShoot1 = (ImageView) convertView.findViewById(R.id.item_screenshoot_1);
			holder.screenShoot2 = (ImageView) convertView.findViewById(R.id.item_screenshoot_2);
			holder.screenShoot3 = (ImageView) convertView.findViewById(R.id.item_screenshoot_3);
			holder.title = (TextView) convertView.findViewById(R.id.item_term);
			holder.author = (TextView) convertView.findViewById(R.id.item_author);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			holder.tag = (TextView) convertView.findViewById(R.id.item_tag);
			
			holder.apply = (Button) convertView.findViewById(R.id.item_apply_theme);
			holder.apply.setOnClickListener(clickApply);
			holder.add = (Button) convertView.findViewById(R.id.item_add_theme);
			holder.add.setOnClickListener(clickAdd);
			holder.options = (ImageView) convertView.findViewById(R.id.item_options);
			holder.options.setOnClickListener(clickOptions);
			
			holder.plusOneButton = (PlusOneButton) convertView.findViewById(R.id.plus_one_button);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rebound on every call, since a recycled row still holds the previous theme's share link.
		holder.plusOneButton.initialize(userConfigTheme.getShareLink(), Constants.PLUS_ONE_REQUEST_CODE);
		// Walks fixed child indices inside the +1 button to reach its counter text. Any exception
		// on that path is swallowed, and the counter keeps its default color.
		try {
			// Reach into the +1 button's internal layout to tint its counter text
			LinearLayout actionbarButtonView = (LinearLayout) ((ViewGroup) holder.plusOneButton.getChildAt(0)).getChildAt(0);
			TextView plusOneButtonText = ((TextView) ((ViewGroup) actionbarButtonView.getChildAt(5)).getChildAt(1));
			
			plusOneButtonText.setTextColor(colorTextButtonPlus);
		} catch (Exception e) {
		}
		
		// Recycled rows must get the current position, or a click would act on the theme the row
		// showed before.
		holder.apply.setTag(position);
		holder.add.setTag(position);
		holder.options.setTag(position);
		
		// The count appears only when positive: 0 hides the tag, and 12 shows "12".
		if(userConfigTheme.getInstalls() > 0) {
			holder.tag.setVisibility(View.VISIBLE);
			holder.tag.setText(String.format("%d", userConfigTheme.getInstalls()));
		} else {
			holder.tag.setVisibility(View.GONE);
		}

		holder.title.setText(userConfigTheme.getName());
		// A null or empty description hides its view. Otherwise the view is made visible again, in
		// case a recycled row had hidden it.
		if (TextUtils.isEmpty(userConfigTheme.getDescription())) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(userConfigTheme.getDescription());
		}
		
		holder.author.setText(userConfigTheme.getAuthor());

		// Stays 0 when the theme has no screenshot list, which clears both screenshot views below.
		int screenshootsSize = 0;

		List<AssetResponse> screenShoots = userConfigTheme.getScreenshots();
		if (screenShoots != null) {
			screenshootsSize = screenShoots.size();
		}

		// Uses the first thumbnail's URL when the asset has thumbnails; otherwise it falls back to
		// the asset's full URI.
		if (screenshootsSize > 0) {	
			AssetResponse asset = screenShoots.get(0);
			String screenShoot = null;
			if (asset.getThumbs().size() > 0) {
				screenShoot = ((AssetThumbResponse) asset.getThumbs().get(0)).getUrl();
			} else {
				screenShoot = asset.getUri();
			}
			ImageLoader.getInstance().displayImage(screenShoot, holder.screenShoot1, displayImageOptions);
		} else {
			// Clears the view so a recycled row doesn't keep the previous theme's screenshot.
			holder.screenShoot1.setImageBitmap(null);
		}
		
		if (screenshootsSize > 1) {
			AssetResponse asset = screenShoots.get(1);
			String screenShoot = null;
			if (asset.getThumbs().size() > 0) {
				screenShoot = ((AssetThumbResponse) asset.getThumbs().get(0)).getUrl();
			} else {
				screenShoot = asset.getUri();
			}
			ImageLoader.getInstance().displayImage(screenShoot, holder.screenShoot2, displayImageOptions);
		} else {
			holder.screenShoot2.setImageBitmap(null);
		}

		if (!TextUtils.isEmpty(userConfigTheme.getWallpaper())) {
			String wallpaper = userConfigTheme.getWallpaper();
			if (!TextUtils.isEmpty(wallpaper)) {
				if (wallpaper.startsWith("drawable://")) {
					// Decoding a large drawable resource can run out of memory. The error is
					// caught so that binding the row continues.
					try {
						int id = contextUtils.getDrawableResource(wallpaper.replace("drawable://", ""));
						holder.screenShoot3.setImageResource(id);
					} catch (OutOfMemoryError eoom) {
						// On OutOfMemoryError the image is not loaded in the view.
					}
				} else if (wallpaper.startsWith("http://")
						|| wallpaper.startsWith("https://")) {
					ImageLoader.getInstance().displayImage(wallpaper,
							holder.screenShoot3, displayImageOptions);
				} else {
					ImageLoader.getInstance()
							.displayImage(String.format("file://%s", wallpaper),
									holder.screenShoot3, displayImageOptions);
				}
			}
		} else {
			holder.screenShoot3.setImageBitmap(null);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so rebinding skips findViewById.
	 */
	private class ViewHolder {
		ImageView screenShoot1;
		ImageView screenShoot2;
		ImageView screenShoot3;
		TextView title;
		TextView tag;
		TextView description;
		Button apply;
		Button add;
		ImageView options;
		TextView author;
		PlusOneButton plusOneButton;
	}

}
