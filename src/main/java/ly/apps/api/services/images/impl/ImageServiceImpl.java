/*
 * Implements ImageService on top of Universal Image Loader's shared ImageLoader. Strings prefixed
 * "resource:" or "theme:" are resolved to drawable ids through the injected ContextUtils and set
 * directly on the view. Any other string is passed as a URI to ImageLoader with one of two option
 * sets, plain or a 500 ms fade-in; both cache in memory and on disk. Two inner listeners react to
 * loading callbacks by showing a placeholder or error drawable, or by swapping a progress bar with
 * the view. Cache queries check the loader's memory cache before its disk cache.
 */
package ly.apps.api.services.images.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.List;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.response.AssetThumbResponse;
import ly.apps.api.services.ContextUtils;
import ly.apps.api.services.images.ImageAttrs;
import ly.apps.api.services.images.ImageService;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class ImageServiceImpl implements ImageService {

    /**
     * RGB_565 uses two bytes per pixel and keeps no alpha channel, so transparent images lose
     * their transparency. IN_SAMPLE_INT shrinks large images by an integer sample factor while
     * decoding.
     */
    private DisplayImageOptions defaultOptionsImage = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    /**
     * Same as the default options, except that the bitmap fades in over 500 ms.
     */
    private DisplayImageOptions fadeOptionsImage = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .displayer(new FadeInBitmapDisplayer(500))
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    /**
     * Only needed to resolve "resource:" and "theme:" strings to drawable ids.
     */
    @Inject
    ContextUtils contextUtils;

    @Inject
    public ImageServiceImpl(Context context) {
    }

    /**
     * The match is exact and case-sensitive: "image/JPEG" or "image/webp" give false, and so do
     * null and "".
     */
    public boolean isMimeTypeImage(String mime) {
        return !TextUtils.isEmpty(mime) && (mime.equals("image/jpeg") ||
                mime.equals("image/png") ||
                mime.equals("image/bmp") ||
                mime.equals("image/gif"));
    }

    /**
     * image must not be null, because startsWith would throw. URL strings use empty attrs: the
     * view goes blank while loading, with no error image and no fade.
     */
    public void setImage(ImageView target, String image) {
        if (image.startsWith("resource:")) {
            target.setImageResource(contextUtils.getDrawableResource(image.replace("resource:", "")));
        } else if (image.startsWith("theme:")) {
            target.setImageResource(contextUtils.getDrawableResourceFromTheme(image.replace("theme:", "")));
        } else {
            setImage(target, image, new ImageAttrs());
        }
    }

    /**
     * attrs must not be null; it picks the option set and is carried by a new listener for this
     * load only.
     */
    public void setImage(ImageView target, String image, ImageAttrs attrs) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = attrs.isFade() ? fadeOptionsImage : defaultOptionsImage;

        ImageLoadingListener imageLoadingListener = new ImageLoadingListener(attrs);
        imageLoader.displayImage(image, target, options, imageLoadingListener);
    }

    public void setAssetResponse(AssetResponse assetResponse, ImageView target) {
        setAssetResponse(assetResponse, target, new ImageAttrs());
    }

    public void setAssetResponse(AssetResponse assetResponse, ImageView target, String typeAsset) {
        ImageAttrs attrs = new ImageAttrs();
        attrs.setTypeAsset(typeAsset);
        setAssetResponse(assetResponse, target, attrs);

    }

    /**
     * The view is made visible only for an image or untyped asset with a non-empty URI; for
     * example, a "video/mp4" asset or a null response leaves it GONE. For URLs, hasImage is set
     * before the load finishes, so the view stays visible even if the download later fails.
     */
    public void setAssetResponse(AssetResponse assetResponse, ImageView target, ImageAttrs attrs) {
        boolean hasImage = false;
        if (assetResponse != null && (isMimeTypeImage(assetResponse.getContentType()) || TextUtils.isEmpty(assetResponse.getContentType()))) {
            String image = assetResponse.getUri();

            if (!TextUtils.isEmpty(image)) {
                if (image.startsWith("resource:")) {
                    hasImage = true;
                    target.setImageResource(contextUtils.getDrawableResource(image.replace("resource:", "")));
                } else if (image.startsWith("theme:")) {
                    hasImage = true;
                    target.setImageResource(contextUtils.getDrawableResourceFromTheme(image.replace("theme:", "")));
                } else {
                    hasImage = true;

                    // Use the thumbnail of the requested type when one exists
                    if (!TextUtils.isEmpty(attrs.getTypeAsset()) && assetResponse.getThumbs() != null) {
                        for (AssetThumbResponse assetThumbResponse : assetResponse.getThumbs()) {
                            // Every matching thumb overwrites the previous one, so the last match
                            // in the list is used. A thumb with a null type never matches.
                            if (attrs.getTypeAsset().equals(assetThumbResponse.getType())) {
                                image = assetThumbResponse.getUrl();
                            }
                        }
                    }

                    setImage(target, image, attrs);
                }
            }
        }

        target.setVisibility(hasImage ? View.VISIBLE : View.GONE);
    }

    /**
     * The old bitmap is cleared after cancelling, so a recycled view does not keep showing an
     * earlier image.
     */
    public void cancelDisplay(ImageView target) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.cancelDisplayTask(target);
        target.setImageBitmap(null);
    }

    /**
     * This variant always uses the plain options. A null progressBar is allowed, and the listener
     * then changes no visibility.
     */
    public void setImage(ImageView target, String image, ProgressBar progressBar) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = defaultOptionsImage;

        ProgressBarLoadindListener progressBarLoadindListener = new ProgressBarLoadindListener(progressBar);
        imageLoader.displayImage(image, target, options, progressBarLoadindListener);
    }

    /**
     * Only the disk cache is cleared, so bitmaps still in memory stay available.
     */
    public void clearCache() {
        ImageLoader.getInstance().clearDiscCache();
    }

    @Override
    public Bitmap getBitmapCacheFromDisc(String cacheKey) {
        // Decodes the whole cached file at full size on every call, and returns null when no file
        // exists for the key.
        File file = DiscCacheUtil.findInCache(cacheKey, ImageLoader.getInstance().getDiscCache());
        if (file != null && file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return null;
    }

    @Override
    public Bitmap getBitmapCacheFromMemory(String cacheKey) {
        // The memory cache can hold several sizes of the same URI; the first one found is
        // returned.
        List<Bitmap> bitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(cacheKey, ImageLoader.getInstance().getMemoryCache());
        if (bitmaps.size() > 0) {
            return bitmaps.get(0);
        }
        return null;
    }

    @Override
    public boolean isCached(String cacheKey) {
        // The disk cache is checked only after a memory miss.
        List<Bitmap> bitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(cacheKey, ImageLoader.getInstance().getMemoryCache());
        boolean cached = bitmaps.size() > 0;

        if (!cached) {
            File file = DiscCacheUtil.findInCache(cacheKey, ImageLoader.getInstance().getDiscCache());
            if (file != null && file.exists()) {
                cached = true;
            }
        }

        return  cached;
    }

    /**
     * Hides the image view and shows the progress bar while an image loads. It swaps them back
     * when the load completes, fails or is cancelled.
     */
    private class ProgressBarLoadindListener extends SimpleImageLoadingListener {

        private ProgressBar progressBar;

        private ProgressBarLoadindListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * Both helpers do nothing when there is no progress bar, leaving the view's own visibility
         * alone.
         */
        private void showProgressBar(View view) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }
        }

        private void hideProgressBar(View view) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            showProgressBar(view);

            super.onLoadingStarted(imageUri, view);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            hideProgressBar(view);

            super.onLoadingComplete(imageUri, view, loadedImage);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            hideProgressBar(view);

            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            hideProgressBar(view);

            super.onLoadingCancelled(imageUri, view);
        }
    }

    /**
     * Applies the placeholder and error drawables from ImageAttrs around a single load.
     */
    private class ImageLoadingListener extends SimpleImageLoadingListener {

        private ImageAttrs attrs;

        private ImageLoadingListener(ImageAttrs attrs) {
            this.attrs = attrs;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // When there is no placeholder, the view is blanked so that a recycled view does not
            // show a stale image during the load.
            if (attrs.getPlaceholder() != 0) {
                ((ImageView) view).setImageResource(attrs.getPlaceholder());
            } else {
                ((ImageView) view).setImageBitmap(null);
            }

            super.onLoadingStarted(imageUri, view);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // An error id of 0 leaves the view as the start callback left it: the placeholder or
            // blank.
            super.onLoadingFailed(imageUri, view, failReason);

            if (attrs.getError() != 0) {
                ((ImageView) view).setImageResource(attrs.getError());
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The loaded bitmap itself is shown by the displayer from the chosen options, not
            // here.
            super.onLoadingComplete(imageUri, view, loadedImage);

        }
    }
}
