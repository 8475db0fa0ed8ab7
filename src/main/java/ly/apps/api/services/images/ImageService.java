/*
 * Contract for putting images into ImageView widgets from URLs, drawable references or asset
 * responses. It supports optional placeholders, error images, fade-in and a progress bar, and lets
 * callers look up the memory and disk image caches by key.
 */
package ly.apps.api.services.images;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ly.apps.api.response.AssetResponse;

public interface ImageService {

    boolean isMimeTypeImage(String mime);

    /**
     * The string may be a URL or a "resource:" or "theme:" drawable reference.
     */
    void setImage(ImageView target, String image);

    void setImage(ImageView target, String url, ImageAttrs attrs);

    void setAssetResponse(AssetResponse assetResponse, ImageView target);

    void setAssetResponse(AssetResponse assetResponse, ImageView target, String typeAsset);

    void setAssetResponse(AssetResponse assetResponse, ImageView target, ImageAttrs attrs);

    void cancelDisplay(ImageView target);

    void setImage(ImageView target, String image, ProgressBar progress);

    void clearCache();

    Bitmap getBitmapCacheFromDisc(String cacheKey);

    Bitmap getBitmapCacheFromMemory(String cacheKey);

    boolean isCached(String cacheKey);

}
