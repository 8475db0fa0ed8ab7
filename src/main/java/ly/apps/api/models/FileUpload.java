package ly.apps.api.models;

import java.io.Serializable;

/**
 * An uploaded file as the backend returns it, with the URL it can be fetched from.
 */
public class FileUpload implements Serializable {

    /**
     * Where the backend serves the uploaded file.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
