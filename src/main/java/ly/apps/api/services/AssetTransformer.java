/*
 * Builds image-server URLs for an asset. A fluent builder collects the source asset, either a raw
 * transformation string or lists of crop and effect arguments, and an output file name; build()
 * joins these into one path segment, appends the file name and the URL-encoded asset URI as a
 * query parameter, plus an optional cache value. The endpoint and cache come from Android
 * resources read in the constructor.
 */
package ly.apps.api.services;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.apps.api.response.AssetResponse;

public class AssetTransformer {

    private String endPoint;
    private AssetResponse assetResponse;
    private String outFilename = "image.png";
    private String transformation;
    private int cache;

    private List<AssetTransformerArg> crops;
    private List<AssetTransformerArg> effects;

    enum TypeTransformer {
        CROP, EFFECT
    }

    /**
     * One transformation step, rendered as its name followed by each argument, all separated by
     * colons.
     */
    public static class AssetTransformerArg {

        private String name;
        private List<Object> args;
        private TypeTransformer typeTransformer;

        public AssetTransformerArg(String name, Object... args) {
            this.args = new ArrayList<Object>();
            this.name = name;
            for (Object obj : args) {
                this.args.add(obj);
            }
        }

        public void setTypeTransformer(TypeTransformer typeTransformer) {
            this.typeTransformer = typeTransformer;
            // Prefixes the name only if it lacks the prefix, so 'fill' and 'c_fill' both end up as
            // 'c_fill' for a crop.
            if (this.typeTransformer.equals(TypeTransformer.CROP) && !name.startsWith("c_")) {
                name = "c_" + name;
            } else if (this.typeTransformer.equals(TypeTransformer.EFFECT) && !name.startsWith("e_")) {
                name = "e_" + name;
            }
        }

        @Override
        public String toString() {
            String val = name;
            if (args != null && args.size() > 0) {
                // Example: name 'c_fill' with args 100 and 200 yields 'c_fill:100:200'; with no
                // args the bare name is returned.
                val = name + ":" + TextUtils.join(":", args);
            }
            return val;
        }
    }

    public AssetTransformer(Context context) {

        // getIdentifier returns 0 when no such resource exists, so a missing endpoint string fails
        // construction at once.
        int id = context.getResources().getIdentifier("appsly_api_image_server_endpoint", "string",
                context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("Missing end point to Image Server");
        }
        endPoint = context.getString(id);

        id = context.getResources().getIdentifier("appsly_api_image_server_cache", "integer",
                context.getPackageName());
        // The cache resource is optional; without it cache stays 0 and build() adds no cache
        // parameter.
        if (id > 0) {
            cache = context.getResources().getInteger(id);
        }
    }

    public AssetTransformer asset(AssetResponse assetResponse) {
        this.assetResponse = assetResponse;
        return this;
    }

    public AssetTransformer transformation(String transformation) {
        this.transformation = transformation;
        return this;
    }

    public String getOutFilename() {
        return outFilename;
    }

    public AssetTransformer outFilename(String outFilename) {
        this.outFilename = outFilename;
        return this;
    }

    public List<AssetTransformerArg> getCrops() {
        return crops;
    }

    /**
     * Each call discards earlier crops and marks every given argument as a crop, renaming it in
     * place.
     */
    public AssetTransformer crops(AssetTransformerArg... args) {

        this.crops = new ArrayList<AssetTransformerArg>();
        for (AssetTransformerArg arg : args) {
            arg.setTypeTransformer(TypeTransformer.CROP);
            this.crops.add(arg);
        }

        return this;
    }

    public List<AssetTransformerArg> getEffects() {
        return effects;
    }

    public AssetTransformer effects(AssetTransformerArg... args) {

        this.effects = new ArrayList<AssetTransformerArg>();
        for (AssetTransformerArg arg : args) {
            arg.setTypeTransformer(TypeTransformer.EFFECT);
            this.effects.add(arg);
        }

        return this;
    }

    public String build() {

        if (assetResponse == null) {
            throw new IllegalArgumentException("Missing asset");
        }

        String transformUrl = "";
        // A non-empty transformation string wins and the crop and effect lists are ignored;
        // otherwise crops come first, then effects, all comma-separated, e.g.
        // 'c_fill:100:200,e_blur:300'.
        if (TextUtils.isEmpty(transformation)) {
            if (crops != null && crops.size() > 0) {
                transformUrl = TextUtils.join(",", crops);
            }

            if (effects != null && effects.size() > 0) {
                if (!TextUtils.isEmpty(transformUrl)) {
                    transformUrl += ",";
                }
                transformUrl += TextUtils.join(",", effects);
            }
        } else {
            transformUrl = transformation;
        }

        // With nothing to apply the segment becomes '_', keeping the path shape
        // endpoint/segment/filename.
        if (TextUtils.isEmpty(transformUrl)) {
            transformUrl = "_";
        }

        String url = endPoint;
        try {
            url += "/" + transformUrl + "/" + outFilename + "?url=" + URLEncoder.encode(assetResponse.getUri(), "UTF-8");
            if (cache > 0) {
                url += "&cache=" + cache;
            }
        } catch (UnsupportedEncodingException e) {
            url = assetResponse.getUri();
        }

        return url;
    }
}
