/*
 * A serializable model of one launcher card. It stores a card type, an intent kept as a JSON
 * string, Play store statistics, and display fields. getIntent parses the JSON on every call. The
 * component-name helpers read a "class_name" extra only for application-type cards. getMFIndex
 * turns the star rating and three counters into one averaged score. equals compares databaseId and
 * title only.
 */
package com.fortysevendeg.ninecardslauncher.utils.objects;

import android.content.ComponentName;
import android.text.TextUtils;

import com.fortysevendeg.ninecardslauncher.utils.NineCardIntent;
import com.fortysevendeg.ninecardslauncher.utils.types.CardType;

import java.io.Serializable;

public class LauncherItem implements Serializable {

    private CardType type;

    private String intent;

    private int databaseId;

    private int ratingsCount;

    private int commentCount;

    private double starRating;

    private String numDownloads;

    private String packageName;

    private String title;

    private String imagePath;

    private String category;

    private String notification;

    private int micros;

    public LauncherItem() {
        // Items start as EMPTY cards until a type is set.
        this.type = CardType.EMPTY;
    }

    /**
     * Parses the stored JSON on every call, so each call builds a new NineCardIntent.
     */
    public NineCardIntent getIntent() {
        return NineCardIntent.fromJson(intent);
    }

    public String getJsonIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public int getRatingsCount() {
        return ratingsCount;
    }

    public void setRatingsCount(int ratingsCount) {
        this.ratingsCount = ratingsCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public double getStarRating() {
        return starRating;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public String getNumDownloads() {
        return numDownloads;
    }

    public void setNumDownloads(String numDownloads) {
        this.numDownloads = numDownloads;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public int getMicros() {
        return micros;
    }

    public void setMicros(int micros) {
        this.micros = micros;
    }

    /**
     * Returns null unless the type is an application and the intent extras hold a non-empty
     * "class_name". Otherwise it builds the ComponentName from packageName and that class name.
     */
    public ComponentName getComponentName() {
        ComponentName componentName = null;
        if (type.isApplication()) {
            NineCardIntent intent = getIntent();
            String className = intent.getIntentExtras().containsKey("class_name") ? (String) intent.getIntentExtras().get("class_name") : null;
            if (!TextUtils.isEmpty(className)) {
                componentName = new ComponentName(packageName, className);
            }
        }
        return componentName;
    }

    /**
     * Same lookup as getComponentName, but returns "package/class". When "class_name" is absent or
     * empty it falls back to packageName alone, and it returns null for non-application types.
     */
    public String getStringComponentName() {
        String componentName = null;
        if (type.isApplication()) {
            NineCardIntent intent = getIntent();
            String className = intent.getIntentExtras().containsKey("class_name") ? (String) intent.getIntentExtras().get("class_name") : null;
            if (!TextUtils.isEmpty(className)) {
                componentName = String.format("%s/%s", packageName, className);
            } else {
                componentName = packageName;
            }
        }
        return componentName;
    }

    /**
     * Averages the star rating with three banded scores for downloads, rating count and comment
     * count. For example, star 4.2, "1,000,000+" downloads (band 4), 30000 ratings (band 3.5) and
     * 12000 comments (band 3.5) give (4.2+4+3.5+3.5)/4 = 3.8.
     */
    public double getMFIndex() {
        double downloadsValue = 1;

        // Commas and plus signs are stripped before parsing. A null value, non-numeric text or a
        // number too large for Integer throws, and the catch leaves downloadsValue at 1.
        try {
            String downloads = numDownloads.replace(",", "").replace("+", "");
            Integer downloadsInt = Integer.valueOf(downloads);
            if (downloadsInt >= 10000000) {
                downloadsValue = 5;
            } else if (downloadsInt >= 5000000) {
                downloadsValue = 4.5;
            } else if (downloadsInt >= 1000000) {
                downloadsValue = 4;
            } else if (downloadsInt >= 500000) {
                downloadsValue = 3.5;
            } else if (downloadsInt >= 100000) {
                downloadsValue = 3;
            } else if (downloadsInt >= 50000) {
                downloadsValue = 2;
            } else {
                downloadsValue = 1;
            }
        } catch (Exception e) {
        }

        // Ratings bands run from 1 (below 500) up to 5 (500000 or more).
        double countRatingValue = 1;
        if (ratingsCount >= 500000) {
            countRatingValue = 5;
        } else if (ratingsCount >= 100000) {
            countRatingValue = 4.5;
        } else if (ratingsCount >= 50000) {
            countRatingValue = 4;
        } else if (ratingsCount >= 25000) {
            countRatingValue = 3.5;
        } else if (ratingsCount >= 10000) {
            countRatingValue = 3;
        } else if (ratingsCount >= 1000) {
            countRatingValue = 2.5;
        } else if (ratingsCount >= 500) {
            countRatingValue = 2;
        } else {
            countRatingValue = 1;
        }

        // Comment bands run from 1 (below 500) up to 5 (200000 or more); both 500 to 999 and 1000
        // to 4999 score 2.
        double commentsValue = 1;
        if (commentCount >= 200000) {
            commentsValue = 5;
        } else if (commentCount >= 100000) {
            commentsValue = 4.5;
        } else if (commentCount >= 50000) {
            commentsValue = 4;
        } else if (commentCount >= 10000) {
            commentsValue = 3.5;
        } else if (commentCount >= 5000) {
            commentsValue = 3;
        } else if (commentCount >= 1000) {
            commentsValue = 2;
        } else if (commentCount >= 500) {
            commentsValue = 2;
        } else {
            commentsValue = 1;
        }

        return (starRating + downloadsValue + countRatingValue + commentsValue) / 4;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LauncherItem that = (LauncherItem) o;

        if (databaseId != that.databaseId) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (databaseId ^ (databaseId >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
