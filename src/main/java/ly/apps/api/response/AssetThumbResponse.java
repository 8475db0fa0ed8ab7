package ly.apps.api.response;

import java.io.Serializable;

/**
 * A thumbnail of an asset: its URL and the type name it is picked by (e.g. "thumb").
 */
public class AssetThumbResponse implements Serializable {

    /**
     * Name a thumbnail is looked up by, e.g. "thumb".
     */
    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
