/*
 * Pairs an extension's component with the data it published and flattens both into a Parcel so the
 * pair can cross a process boundary. The private Parcel constructor reads the fields back in the
 * same order that writeToParcel writes them. CREATOR is what Android calls to rebuild single
 * instances and arrays from that Parcel.
 */
package com.fortysevendeg.ninecardslauncher.dashclock.api;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.dashclock.api.ExtensionData;

/**
 * One extension shown by the DashClock host and the data it published, as IDashClockDataProvider
 * hands it to other processes.
 */
public class VisibleExtension implements Parcelable {

    public ComponentName componentName;

    public ExtensionData data;

    public VisibleExtension(ComponentName componentName, ExtensionData data) {
        this.componentName = componentName;
        this.data = data;
    }

    /**
     * Reads the component first and the data second, matching writeToParcel. The ExtensionData
     * class loader is passed so the nested Parcelable can be resolved in the receiving process.
     */
    private VisibleExtension(Parcel in) {
        componentName = ComponentName.readFromParcel(in);
        data = in.readParcelable(ExtensionData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ComponentName.writeToParcel(componentName, dest);
        dest.writeParcelable(data, flags);
    }

    public static final Creator<VisibleExtension> CREATOR = new Creator<VisibleExtension>() {
        @Override
        public VisibleExtension createFromParcel(Parcel in) {
            return new VisibleExtension(in);
        }

        @Override
        public VisibleExtension[] newArray(int size) {
            return new VisibleExtension[size];
        }
    };
}
