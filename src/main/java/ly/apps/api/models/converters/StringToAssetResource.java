/*
 * Wraps a resource name in an AssetResponse with a "resource:" URI and unwraps it again.
 */
package ly.apps.api.models.converters;

import android.content.Context;
import android.text.TextUtils;

import ly.apps.api.response.AssetResponse;
import ly.apps.api.services.ContextUtils;

import roboguice.RoboGuice;

public class StringToAssetResource implements ActorConverter<String, AssetResponse> {

    ContextUtils contextUtils;

    public StringToAssetResource() {}

    @Override
    public void init(Context context) {
        // Fetches ContextUtils from the given Context's injector; neither to() nor from() depends
        // on it.
        contextUtils = RoboGuice.getInjector(context).getInstance(ContextUtils.class);
    }

    @Override
    public String to(AssetResponse out) {
        String in = null;
        // A null response or an empty URI gives null; replace removes every "resource:"
        // occurrence, so "resource:icon" becomes "icon".
        if (out != null && !TextUtils.isEmpty(out.getUri())) {
            in = out.getUri().replace("resource:", "");
        }
        return in;
    }

    @Override
    public AssetResponse from(String in) {
        AssetResponse out = null;
        if (in != null) {
            out = new AssetResponse();
            out.setUri(String.format("resource:%s", in));
        }
        return out;
    }
}
