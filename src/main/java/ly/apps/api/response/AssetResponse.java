package ly.apps.api.response;

import java.io.Serializable;
import java.util.List;

/**
 * A media asset: its URI (a URL, or "resource:"/"theme:" followed by a drawable name), its content
 * type and its thumbnails.
 */
public class AssetResponse implements Serializable {

    /**
     * Not always a URL: a "resource:" or "theme:" prefix names a drawable instead, e.g.
     * "resource:icon".
     */
    private String uri;
    private String contentType;
    /**
     * Each thumbnail is picked by its type, e.g. "thumb".
     */
    private List<AssetThumbResponse> thumbs;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<AssetThumbResponse> getThumbs() {
        return thumbs;
    }

    public void setThumbs(List<AssetThumbResponse> thumbs) {
        this.thumbs = thumbs;
    }

}
