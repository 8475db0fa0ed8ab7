/*
 * Display options for one image: drawable resource ids to show while loading and after a failure
 * (0 means none), whether to fade the image in, and which thumbnail type of an asset to prefer.
 */
package ly.apps.api.services.images;

public class ImageAttrs {
    private int error;
    private boolean fade;
    private int placeholder;
    private String typeAsset;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public boolean isFade() {
        return fade;
    }

    public void setFade(boolean fade) {
        this.fade = fade;
    }

    public int getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
    }

    public String getTypeAsset() {
        return typeAsset;
    }

    public void setTypeAsset(String typeAsset) {
        this.typeAsset = typeAsset;
    }
}
