package com.fortysevendeg.ninecardslauncher.utils.objects;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * An app that can receive a shared text: its label, its icon and the intent that sends the text
 * to it.
 */
public class ShareItem {

    private String name;

    private Bitmap bitmap;

    private Intent intent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Sorts the items by name, ignoring case.
     */
    public static void sort(List<ShareItem> items) {
        Collections.sort(items, new Comparator<ShareItem>() {
            @Override
            public int compare(ShareItem item1, ShareItem item2) {
                return item1.getName().compareToIgnoreCase(item2.getName());
            }
        });
    }
}
