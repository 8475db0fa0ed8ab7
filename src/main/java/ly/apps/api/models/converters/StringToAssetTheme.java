/*
 * Converts between a bare theme name and an AssetResponse whose URI carries a "theme:" prefix. The
 * "to" direction strips the prefix and the "from" direction adds it, so "dark" and a URI of
 * "theme:dark" map to each other.
 */
package ly.apps.api.models.converters;

import android.content.Context;
import android.text.TextUtils;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class StringToAssetTheme implements ActorConverter<String, AssetResponse> {

    ContextUtils contextUtils;

    /**
     * Fetches ContextUtils from the RoboGuice injector for this context and stores it on the
     * converter.
     */
    @Override
    public void init(Context context) {
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }



    @Override
    public String to(AssetResponse out) {
        String in = null;

        // A null response or a null or empty URI yields null. The replace call removes every
        // "theme:" occurrence, not only a leading one.
        if(!(out == null || TextUtils.isEmpty(out.getUri()))) {
            in = out.getUri().replace("theme:", "");
        }

        return in;
    }

    @Override
    public AssetResponse from(String in) {
        AssetResponse out = null;

        // A null name gives a null response rather than one with the URI "theme:null".
        if(in != null) {
            out = new AssetResponse();
            out.setUri(String.format("theme:%s", in));
        }

        return out;
    }
}
