/*
 * Value object with six fields, each read by a no-argument method and set by a same-named method
 * that takes a value. Parceling writes the fields in a fixed order (icon, badge, term, content
 * description, notification text, click intent), and the private parcel constructor reads them
 * back in that same order. CREATOR is how the receiving side rebuilds an instance from a broadcast
 * extra.
 */
package com.fortysevendeg.ninecardslauncher.api.extensions;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an extension publishes for its card: icon, badge, term, content description, notification
 * text and the intent a tap on the card runs. Setters return this so calls can be chained. It is
 * Parcelable because it travels from the extension's process to the launcher inside a broadcast.
 */
public class ExtensionData implements Parcelable {

    private Uri iconUri;

    private Uri badgeUri;

    private String term;

    private String contentDescription;

    private String notificationText;

    private Intent clickIntent;

    public ExtensionData() {
    }

    /**
     * Must read in the exact order writeToParcel writes: two Uris, three strings, then the Intent.
     * Changing either side alone shifts every later field. Null fields written as null come back
     * as null.
     */
    private ExtensionData(Parcel in) {
        iconUri = in.readParcelable(Uri.class.getClassLoader());
        badgeUri = in.readParcelable(Uri.class.getClassLoader());
        term = in.readString();
        contentDescription = in.readString();
        notificationText = in.readString();
        clickIntent = in.readParcelable(Intent.class.getClassLoader());
    }

    /**
     * Getter and setter share one name and differ only by the argument.
     */
    public Uri iconUri() {
        return iconUri;
    }

    /**
     * Returns this so that calls such as new ExtensionData().term("x").iconUri(uri) can be
     * chained.
     */
    public ExtensionData iconUri(Uri iconUri) {
        this.iconUri = iconUri;
        return this;
    }

    public Uri badgeUri() {
        return badgeUri;
    }

    public ExtensionData badgeUri(Uri badgeUri) {
        this.badgeUri = badgeUri;
        return this;
    }

    public String term() {
        return term;
    }

    public ExtensionData term(String term) {
        this.term = term;
        return this;
    }

    public String contentDescription() {
        return contentDescription;
    }

    public ExtensionData contentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public String notificationText() {
        return notificationText;
    }

    public ExtensionData notificationText(String notificationText) {
        this.notificationText = notificationText;
        return this;
    }

    public Intent clickIntent() {
        return clickIntent;
    }

    public ExtensionData clickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
        return this;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on so the Uris and the Intent are written under the same parcel rules
        // as this object.
        dest.writeParcelable(iconUri, flags);
        dest.writeParcelable(badgeUri, flags);
        dest.writeString(term);
        dest.writeString(contentDescription);
        dest.writeString(notificationText);
        dest.writeParcelable(clickIntent, flags);
    }

    /**
     * Android requires a public static field named CREATOR to unparcel this type from an Intent
     * extra.
     */
    public static final Creator<ExtensionData> CREATOR = new Creator<ExtensionData>() {
        @Override
        public ExtensionData createFromParcel(Parcel in) {
            return new ExtensionData(in);
        }

        @Override
        public ExtensionData[] newArray(int size) {
            // Used when an array of these is unparcelled; the slots start as null.
            return new ExtensionData[size];
        }
    };
}
