package com.fortysevendeg.ninecardslauncher.request;


/**
 * One page of the first-run tutorial: its message and the URI of its video.
 */
public class WizardRequest {

    private String description;

    private String video;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
